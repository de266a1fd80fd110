/*
 * Menu entry fragment that, through the vsm_log menu item, opens the class named LogFragment in
 * the subPane container on the VSMStack back stack.
 */
package com.zenrivio.vsmandroid;

import android.content.Context;

import com.zenrivio.fragment.toolkit.MenuFragment;
import com.zenrivio.resources.R;

public class VsmActivityLogFragment extends MenuFragment {

	@Override
	protected void onInitializeAttributes(Context context) {
		// The base defaults are set first and then overwritten here.
		super.onInitializeAttributes(context);
		mAttrResId = R.menu.vsm_log;
		mAttrItemId = R.id.vsm_menu_log;
		mAttrFragmentClass = "com.zenrivio.vsmandroid.LogFragment";
		mAttrFragmentContainerView = R.id.subPane;
		mAttrFragmentStack = "VSMStack";
	}
	
}
