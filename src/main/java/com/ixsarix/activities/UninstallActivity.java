/*
 * Confirms an app uninstall and decides whether a PIN is needed first. onCreate drops device admin
 * and leaves when admin is active but the app is not activated, or neither SecurePhone nor free
 * mode is on; otherwise it shows OK and Cancel and kills the settings and package-installer
 * background processes. OK uninstalls directly when PIN features are off; otherwise request code
 * 11 goes through the main-menu PIN screen when admin is inactive, or straight to the result
 * handler with 999 when it is active. That handler either sends the device-admin lock broadcast
 * and goes home, or starts the uninstall.
 */
package com.ixsarix.activities;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.Button;

import com.zenrivio.app.BaseActivity;
import com.zenrivio.resources.R;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.StateManager;
import com.ixsarix.dataStorage.WSFeatureConfig;
import com.ixsarix.managers.DeviceManager2;
import com.ixsarix.utils.CommonPhoneUtils;
import com.ixsarix.utils.QuaveVexIntents;
import com.intel.android.log.Logger;

public class UninstallActivity extends BaseActivity implements View.OnClickListener {
	private final String tag = "UninstallActivity";
	private final int pinRequestCode = 10, cancelRequestCode = 10;
	private Context context;
	StateManager stateManager;
	/**
	 * From the GO_BACK_ON_CANCEL extra; when true, the back key works and goHome does nothing.
	 */
	private boolean goBackOnCancel = false;
	
	/**
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.uninstall);
		context = this;
		
		goBackOnCancel = getIntent().getBooleanExtra("GO_BACK_ON_CANCEL", false);
		stateManager = StateManager.getInstance(this.context);
	
		DeviceManager2 deviceManager2 = DeviceManager2.getInstance(getApplicationContext());
		if (deviceManager2.isAdminActive()) {
			boolean isSMSCallEnabledMainMenu = WSFeatureConfig.EMainMenu_SecurePhone.isEnabled(this.context);
			boolean isFreeMode = ConfigManager.getInstance(context).getBooleanConfig(ConfigManager.Configuration.IS_FREE_UNLIMITED_PRODUCT);
			// Example: an activated app with SecurePhone off and free mode off still takes this
			// exit and drops admin.
			if (!stateManager.isActivated() || (!isSMSCallEnabledMainMenu && !isFreeMode)) {
				Logger.debug(tag, "onCreate device adming set and we are not active or in free mode");
				DeviceManager2.getInstance(getApplicationContext()).disableAdmin();
				// The uninstall starts here only when SecurePhone is off and the caller asked to
				// go back on cancel.
				if (!isSMSCallEnabledMainMenu && goBackOnCancel) {
					CommonPhoneUtils.uninstallApplication(this);
				}
				finish();
				return;
			}
		}
		Button uninstallOKBtn = (Button) findViewById(R.id.uninstallOKBtn);
		Button uninstallCancelBtn = (Button) findViewById(R.id.uninstallCancelBtn);
		// Each button gets half the display width less 10 pixels so both fit on one row.
		int buttonWid = (getWindowManager().getDefaultDisplay().getWidth() / 2);
		uninstallOKBtn.setWidth(buttonWid - 10);
		uninstallCancelBtn.setWidth(buttonWid - 10);
		uninstallOKBtn.setOnClickListener(this);
		uninstallCancelBtn.setOnClickListener(this);
		killSettingsProcesses();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning true with no items added gives an empty options menu.
		return true;
	}

	/**
	 * @see com.zenrivio.app.BaseActivity#onCustomActivityResult(int, int,
	 *      Intent)
	 */
	@Override
	protected void onCustomActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Code 11 is the PIN flow: 1 leaves without uninstalling, 999 proceeds, and other result
		// codes for 11 are ignored.
		if (requestCode == 11) {
			if(resultCode == 1) {
				finish();
			} else if (resultCode == 999) {
				if (DeviceManager2.getInstance(
						getApplicationContext()).isAdminActive()) {
					
					// The uninstalling flag is set before the broadcast and before the uninstall
					// call in the other branch.
					CommonPhoneUtils.setUninstalling(true);
					Intent i = QuaveVexIntents.DEVICEADMIN_EXECUTE_LOCK.getIntent(context);
					i.putExtra("isadb", 8);
					context.sendBroadcast(i);
					goHome();
					finish();
				}
				else
				{
					CommonPhoneUtils.setUninstalling(true);
					CommonPhoneUtils.uninstallApplication(context);
					finish();
				}
			}
		} else {
			super.onCustomActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * @see android.app.Activity#onKeyDown(int, KeyEvent)
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is swallowed unless GO_BACK_ON_CANCEL was given; every other key goes to the base
		// class.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && !goBackOnCancel) {
			// don't let him press back
		} else {
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}
	
	/*
	 * Kills the settings and package installer processes.
	 */
	private void killSettingsProcesses() {
		ActivityManager activityMgr= (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		// Below API 8 restartPackage is used; from API 8 on, killBackgroundProcesses.
		if(Build.VERSION.SDK_INT<8){ 
			activityMgr.restartPackage("com.android.settings");
			activityMgr.restartPackage("com.android.packageinstaller");
	    }else {
	    	activityMgr.killBackgroundProcesses("com.android.settings");
	    	activityMgr.killBackgroundProcesses("com.android.packageinstaller");
	    }
	}
	
	private void goHome() {
		// Only go to the home screen when not asked to go back on cancel.
        if(!goBackOnCancel)
        {
        	final Intent intent = new Intent();
            intent.setAction(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
			this.startActivity(intent);
        }
        return;
    }
	
	@Override
	public void onClick(View view) {
		if (R.id.uninstallOKBtn == view.getId()) {
			DeviceManager2 deviceManager = DeviceManager2
					.getInstance(getApplicationContext());
			// With PIN features off there is nothing to confirm, so admin is dropped and the
			// uninstall starts at once.
			if (!stateManager.arePINFeaturesEnabled()) {
				Logger.debug(tag, "ws is disabled (pin feature is disabled)");
				deviceManager.disableAdmin();
				CommonPhoneUtils.uninstallApplication(this);
			} else {
				if (!deviceManager.isAdminActive()) {
					Logger.debug(tag, "device admin is not enabled");
					startActivityForResult(QuaveVexIntents.SHOW_MAIN_MENU_ASK_PIN.getIntent(getApplicationContext()),11);
				} else {
					Logger.debug(tag, "device admin is enabled");
					// With admin active the PIN screen is skipped and the 999 path runs directly,
					// sending the device-admin broadcast.
					onCustomActivityResult(11, 999, null);
				}
			}
		} else if (R.id.uninstallCancelBtn == view.getId()) {
			// Cancel clears the uninstalling flag, kills the same processes again and leaves.
			CommonPhoneUtils.setUninstalling(false);
			killSettingsProcesses();
			goHome();
			finish();
		}
	}

}
