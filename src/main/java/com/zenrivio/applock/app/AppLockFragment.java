package com.zenrivio.applock.app;

import android.content.Context;

import com.intel.android.log.Logger;
import com.zenrivio.monitor.TopAppMonitor;
import com.zenrivio.pinmanager.PinProtectedSubPaneFragment;
import com.zenrivio.resources.R;

/**
 * Pane that finishes itself on devices without app-lock support and otherwise shows the app lock
 * layout.
 */
public class AppLockFragment extends PinProtectedSubPaneFragment {
	@Override
	protected void onInitializeAttributes(Context context) {
		super.onInitializeAttributes(context);
		mAttrFeature = context.getString(R.string.feature_applock);
		mAttrLayout = R.layout.applock_main;
	}
	@Override
	public void onResume() {
		Logger.debug("AppLockFragment", "onResume");
		// if the device does not support app lock, finish this fragment
		if (!TopAppMonitor.getInstance(getActivity()).isSupported()) {
			finish();
		} else {
			// The parent's resume logic runs only when app lock is supported; an unsupported
			// device finishes without it.
			super.onResume();
		}
	}
}
