/*
 * Entry activity that runs a license check and then either forwards to the splash screen or
 * closes. If the last check stored the app as expired, the resident icon is cancelled before the
 * new check starts. checkLicense gets PassListener and FailListener as callbacks. On pass, the
 * icon is shown if the EULA is accepted and the launch intent's extras go on to SplashActivity. On
 * failure, the icon is cancelled if the EULA is accepted. Either way this activity finishes.
 */
package com.zenrivio.vsmandroid;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.intel.android.log.Logger;
import com.zenrivio.actionbar.ActionBarPluginExclusion;
import com.zenrivio.activityplugins.NotificationsMenuPluginExclusion;
import com.zenrivio.app.BaseActivity;
import com.zenrivio.app.SplashActivity;
import com.zenrivio.vsm.config.VsmConfig;
import com.zenrivio.vsm.ext.SBMGlobal;
import com.zenrivio.vsm.ext.SbmAuthLicenseAdmin;
import com.zenrivio.wsstorage.StateManager;

public class Launcher extends BaseActivity implements ActionBarPluginExclusion,NotificationsMenuPluginExclusion {
	private static final String TAG = "LauncherActivity";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Intent intent = getIntent();
		
		//check the expired state
		VsmConfig vsmConfig = VsmConfig.getInstance(getApplicationContext());
		if (vsmConfig.getBoolValue("APP", "AppExpiredOnLastCheck", false) == true) {
			SBMGlobal.cancelMemoryResidentIcon(getApplicationContext());
		}
		
		PassListener pListener = new PassListener(this, intent);
		FailListener fListener = new FailListener(this, intent);
		Logger.d(TAG, "User launch Check subscription");
		// Each listener posts its icon change through runOnUiThread, so the callbacks do not have
		// to arrive on the UI thread.
		SbmAuthLicenseAdmin.getInstance(this).checkLicense(pListener, fListener, true, true);  
		Logger.d(TAG, "User launch Check subscription done");
		
	}
	 class PassListener implements Runnable {
		 private Context mContext;
			private Intent mIntent;
			
			public PassListener(Context c, Intent intent){
				mContext = c.getApplicationContext();
				mIntent = intent;
			}
			public void run() {
				Logger.i(TAG, "User Launch Launch Splash Screen");
				runOnUiThread(new Runnable(){
					public void run() {
						if(StateManager.getInstance(mContext).hasEULABeenAccepted()){
							SBMGlobal.showMemoryResidentIcon(getApplicationContext());
						}
					}});
				final Intent newIntent = new Intent(mContext, SplashActivity.class);
				// SINGLE_TOP reuses a SplashActivity already at the top of the stack instead of
				// stacking a second one.
				newIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				final Bundle extras = mIntent.getExtras();
				// Extras are copied only when the launch intent carries some, so a plain launch
				// starts the splash screen with none.
				if(extras != null)
					newIntent.putExtras(extras);
				startActivity(newIntent);
				// Finishing removes the launcher, so going back from the splash screen does not
				// return here.
				finish();
			}
		}
		class FailListener implements Runnable {
			private Context mContext;
			private Intent mIntent;
			
			public FailListener(Context c, Intent intent){
				mContext = c.getApplicationContext();
				mIntent = intent;
			}
			
			public void run() {
				runOnUiThread(new Runnable(){
					public void run() {
						if(StateManager.getInstance(mContext).hasEULABeenAccepted()){
							SBMGlobal.cancelMemoryResidentIcon(getApplicationContext());
						}
					}});
				finish();
				Logger.i(TAG,"User Launch Expired");
			}
		}
}
