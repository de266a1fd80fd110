/*
 * Asks the user, during an upgrade, whether to go through the disconnect step, then runs the
 * upgrade. execute shows a Yes/No dialog only while a policy flag is set, and clears that flag
 * right after showing it. Yes saves the version code and phone id into static fields, marks the
 * branding id to be kept, and opens the PIN screen with request code 11. A result of 999 for that
 * request reapplies the OEM branding id, then runs the upgrade and a device check with the saved
 * values. No runs the upgrade directly, and any other PIN result finishes the hosting activity.
 */
package com.ixsarix.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.view.KeyEvent;

import com.intel.android.log.Logger;
import com.zenrivio.app.AlertDialog;
import com.zenrivio.dynamicbranding.DynamicBrandingManagerDelegate;
import com.zenrivio.fragment.toolkit.TaskFragment;
import com.zenrivio.provider.Product;
import com.zenrivio.resources.R;
import com.zenrivio.wsstorage.OEMBranding;
import com.zenrivio.wsstorage.StateManager;
import com.ixsarix.dataStorage.PolicyManager;
import com.ixsarix.dataStorage.WSConfigManager;
import com.ixsarix.utils.CommonPhoneUtils;
import com.ixsarix.utils.StringUtils2;
import com.ixsarix.utils.QuaveVexIntents;

public class ConfirmDCForUpgradeTaskFragment extends TaskFragment {

	private final static String LOG_TAG =  "ConfirmDCForUpgradeTaskFragment";
	/**
	 * Extra keys for the PIN screen: one carries the message it shows and the other carries its
	 * submit-button label.
	 */
	private static String sEnterPinExtra 
	= "com.zenrivio.pinmanager.MainMenuPinActivity.enterPin";
	private static String sSubmitPinExtra 
	= "com.zenrivio.pinmanager.MainMenuPinActivity.submit";
	/**
	 * These are static, so they outlive this fragment instance. A Yes click writes them, and both
	 * the No click and onActivityResult read them. If No is clicked before any Yes in the process,
	 * they still hold their initial values.
	 */
	private static String svedVersionCode = "";
	private static String svedPhoneId = "";

	//consume the search key
	private static final DialogInterface.OnKeyListener sSearchKeyListener = new DialogInterface.OnKeyListener() {
		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			// Returning true consumes the search key so it has no effect on the dialog. Every
			// other key returns false and is handled normally.
			if (KeyEvent.KEYCODE_SEARCH == keyCode) {
				return true;
			}
			return false;
		}
	};

	private void launchPinActivity() {
		// Ask for the PIN before continuing
		getActivity();
		Intent intent = QuaveVexIntents.SHOW_MAIN_MENU_ASK_PIN.createIntent(getActivity());
		intent.putExtra(sEnterPinExtra, getString(R.string.ws_activation_upgrade_disconnection_msg));
		intent.putExtra(sSubmitPinExtra, getString(R.string.ws_btn_continue_free));
		// Request code 11 must match the check in onActivityResult, or the PIN result is treated
		// as a failure.
		startActivityForResult(intent, 11);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Logger.debug(LOG_TAG, "Step 1: Create disconneciton dialog.");
		
		Dialog dialog = null;
		final Activity activity = getActivity();
		// Only id 1 builds a dialog. Any other id, or a fragment with no activity, returns null.
		if (null != activity && 1 == id) {
			Logger.debug(LOG_TAG, "Step 2: Create disconnection dialog.");
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);

			String product_name = Product.getString(getActivity(), "product_name");

			// The product name fills the placeholder in the disconnection message and is also used
			// as the title.
			String message = StringUtils2.formatPlaceholders(activity.getResources().getString(R.string.ws_activation_upgrade_disconnection_msg), 
					new String[] { product_name } );   
			if (Logger.isLoggable(LOG_TAG, Log.DEBUG)) {
				Logger.debug(LOG_TAG, "Step 2a: Disconnection msg: " + message);
			}
			builder.setTitle(product_name);
			builder.setMessage(message);
			builder.setCancelable(true);
			
			//Yes button
			builder.setPositiveButton(R.string.ws_yes, 1, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					Logger.debug(LOG_TAG, "Step 3: Clicked yes on disconneciton dialog.");

					// The version code and phone id are saved, and the branding id is marked to be
					// kept, before the PIN screen opens. The upgrade itself waits for the PIN
					// result.
					PolicyManager policyManager = PolicyManager.sharedInstance(activity);
					svedVersionCode = StateManager.getInstance(activity).getVersionCode();
					svedPhoneId =  CommonPhoneUtils.getPhoneId(activity);
					policyManager.setKeepBrandingIDAfterDisconnect(true);
					dialog.dismiss();
					launchPinActivity();
				}
			});

			//no button
			builder.setNegativeButton(R.string.ws_no, 1, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
					// No skips the PIN screen and upgrades at once with whatever the static fields
					// currently hold.
					WSConfigManager.onUpgrade(getActivity(), svedVersionCode, svedPhoneId);
				}
			});

			dialog = builder.create();
			dialog.setOnKeyListener(sSearchKeyListener);
		}
		else {
			dialog = null;
		}
		return dialog;
	}

	@Override
	public void execute() {
		Activity a = this.getActivity();
		if (a != null) {
			Context c = a;
			PolicyManager policyManager = PolicyManager.sharedInstance(c);
			
			Logger.debug(LOG_TAG, "Step 0a: execute.");
			
			// Clearing the flag after showDialog limits the dialog to one showing each time the
			// flag is set. When the flag is off, the task finishes straight away.
			if (policyManager.getShowDisconnectOnUpgradeDialog())
			{
				Logger.debug(LOG_TAG, "Step b: execute: showDialog");
				
				showDialog(1);
				policyManager.setShowDisconnectOnUpgradeDialog(false);
			}
			else{
				finish();
			}
		}
	}


	@Override
	public void onActivityResult(int requestCode,int resultCode,Intent data) {
		final Activity a = this.getActivity();
		if(a == null){
			super.onActivityResult(requestCode, resultCode, data);
			return;
		}

		// Only request 11 with result 999 continues. The branding id is set from the OEM branding
		// before onUpgrade and requestDeviceCheck run.
		if (requestCode ==  11 && resultCode == 999) {
			Context c = ConfirmDCForUpgradeTaskFragment.this.getActivity();
			String brandId = OEMBranding.getOEMBrandingId(c);
			DynamicBrandingManagerDelegate brandMgrDelegate = new DynamicBrandingManagerDelegate(c);
			brandMgrDelegate.setBrandingId(brandId);

			WSConfigManager.onUpgrade(a, svedVersionCode, svedPhoneId);
			WSConfigManager.requestDeviceCheck(a);
		}
		else
		{  //any other request or result
			super.onActivityResult(requestCode, resultCode, data);
			// Any other outcome, including backing out of the PIN screen, finishes the whole
			// hosting activity, not just this task.
			a.finish();
		}
	}

}
