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
		// The parent's resume logic runs on every resume; on an unsupported device the pane is
		// popped once the resume is over, as the back stack can't be popped from within it.
		if (!TopAppMonitor.getInstance(getActivity()).isSupported()) {
			finishDelayed();
		}
		super.onResume();
	}
}
