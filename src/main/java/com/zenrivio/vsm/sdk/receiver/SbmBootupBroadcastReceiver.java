/*
 * Puts boot handling behind a license check. Only when the check runs PassListener does the normal
 * boot logic execute, setting the shared boot flag and notifying boot listeners.
 */
package com.zenrivio.vsm.sdk.receiver;

import android.content.Context;
import android.content.Intent;

import com.intel.android.log.Logger;
import com.zenrivio.vsm.ext.SbmAuthLicenseAdmin;

public class SbmBootupBroadcastReceiver extends BootupBroadcastReceiver {

	@Override
	protected void handleBroadcast(Context context, Intent intent) {
		Logger.debug(TAG, "handleBroadcast = " + intent.getAction());
		PassListener mPassListener = new PassListener(context, intent);
		FailListener mFailListener = new FailListener(context, intent);
		// Nothing is set here; the outcome depends on which runnable the check runs.
		SbmAuthLicenseAdmin.getInstance(context).checkLicense(mPassListener, mFailListener,
				3, false, true);
	}
	
	public class PassListener implements Runnable {
		private Context mContext;
		private Intent mIntent;
		
		public PassListener(Context context, Intent intent) {
			mContext = context;
			mIntent = intent;
		}
		@Override
		public void run() {
			Logger.debug(BootupBroadcastReceiver.TAG, "PASS");
			// A fresh instance works because the boot flag and listener list are static, so the
			// effect is the same as on this receiver.
			new BootupBroadcastReceiver().handleBroadcast(
					mContext, mIntent);
		}
	}
	public class FailListener implements Runnable {
		private Context mContext;
		private Intent mIntent;
		
		public FailListener(Context context, Intent intent) {
			mContext = context;
			mIntent = intent;
		}
		
		@Override
		public void run() {
			// On failure the boot flag stays unset and no boot listener is called.
			Logger.debug(BootupBroadcastReceiver.TAG, "FAIL");
		}
	}

}
