/*
 * Adds a menu entry that resets device control data. onInitializeAttributes binds the dc_reset
 * menu item to the subPane container and the APStack back stack. takeAction hands the manager's
 * reset to a background executor and returns true at once.
 */
package com.zenrivio.devicecontrol.fragments;

import android.content.Context;

import com.intel.android.concurrent.AsyncExecutor;
import com.zenrivio.devicecontrol.sdk.DeviceControlMgr;
import com.zenrivio.fragment.toolkit.MenuFragment;
import com.zenrivio.resources.R;

public class DeviceControlResetMenuFragment extends MenuFragment {

	@Override
	protected void onInitializeAttributes(Context context) {
		super.onInitializeAttributes(context);

		mAttrResId = R.menu.dc_reset;
		mAttrItemId = R.id.dc_reset;
		mAttrFragmentContainerView = R.id.subPane;
		mAttrFragmentStack = "APStack";
	}

	@Override
	public boolean takeAction() {
		Runnable reset = new Runnable() {

			@Override
			public void run() {
				DeviceControlMgr.getInstance(getActivity()).reset();
			}

		};
		AsyncExecutor.execute(reset);
		return true;
	}

}
