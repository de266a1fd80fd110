/*
 * Runs dynamic branding as an optional upgrade step while a progress dialog is on screen. execute
 * finishes at once if the branding state is 0, and returns without action when there is no
 * available network. Otherwise it shows dialog 1, registers a BrandingFinishObserver and starts
 * branding. When branding finishes, the observer removes the dialog on the UI thread and
 * unregisters itself. On error code 0 it also records the tablet and pre-installed flags, and in
 * every case it finishes the fragment. onDestroy detaches and unregisters the observer so a late
 * callback cannot touch a destroyed fragment.
 */
package com.ixsarix.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.NetworkInfo;
import android.util.Log;
import android.view.KeyEvent;

import com.intel.android.concurrent.UiThreadUtils;
import com.intel.android.log.Logger;
import com.zenrivio.dynamicbranding.DynamicBrandingManager;
import com.zenrivio.dynamicbranding.DynamicBrandingManagerDelegate;
import com.zenrivio.dynamicbranding.DynamicBrandingObserver;
import com.zenrivio.fragment.toolkit.TaskFragment;
import com.zenrivio.network.NetworkManagerDelegate;
import com.zenrivio.registration.storage.RegPolicyManager;
import com.zenrivio.resources.R;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.StateManager;
import com.ixsarix.utils.CommonPhoneUtils;

public class DMOptionalUpgradeTaskFragment extends TaskFragment {
	/**
	 * Kept so that onDestroy can detach and unregister the observer that execute started.
	 */
	protected BrandingFinishObserver brandingObserver;

	//consume the search key
	private static final DialogInterface.OnKeyListener sSearchKeyListener = new DialogInterface.OnKeyListener() {
		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			if (KeyEvent.KEYCODE_SEARCH == keyCode) {
				return true;
			}
			return false;
		}
	};

	private class BrandingFinishObserver implements DynamicBrandingObserver {
		private TaskFragment fragment;
		private Context appContext;

		BrandingFinishObserver(Context context, final TaskFragment fragment) {
			// The application context stays valid after the activity goes away, so the observer
			// can still reach the managers in a late callback.
			appContext = context.getApplicationContext();
			this.fragment = fragment;
		}

		/**
		 * Takes the fragment and nulls it under the lock, so finish runs at most once even if
		 * onDestroy or another callback races it. finish itself is called outside the lock.
		 */
		private void finishFragment() {
			TaskFragment oldFragment = null;
			synchronized(this) {
				oldFragment = fragment;
				fragment = null;
			}
			if(oldFragment!=null){
				oldFragment.finish();
			}
		}

		@Override
		public void onDynamicBrandingStart() {
		}

		@Override
		public void onDynamicBrandingFinish(int errorCode) {
			if (Logger.isLoggable("DMOptionalUpgradeTaskFragment", Log.DEBUG)) {
				Logger.debug("DMOptionalUpgradeTaskFragment", "result = " + errorCode);
			}

			// removeDialog must run on the UI thread, so it is posted there whichever thread
			// delivers this callback.
			UiThreadUtils.runOnUiThread(new Runnable() {
				public void run() {
					DMOptionalUpgradeTaskFragment.this.removeDialog(1);
				}
			});

			DynamicBrandingManagerDelegate brandingManager = 
					new DynamicBrandingManagerDelegate(appContext);
			// The observer is unregistered before finishing, so no later branding events reach it.
			brandingManager.unregisterDynamicBrandingObserver(this);

			// Only error code 0 updates the tablet and pre-installed flags. Any other code skips
			// them, but the fragment still finishes.
			if (errorCode == 0) {
				if (CommonPhoneUtils.isTablet(appContext)) {
					StateManager.getInstance(appContext).setTablet();
				}
				if (ConfigManager.getInstance(appContext).isPreLoadEnabled()) {
					// The pre-installed flag is rewritten on every success to match the current
					// preload setting, true or false.
					RegPolicyManager.getInstance(appContext).setPreInstalled(true);
				} else {
					RegPolicyManager.getInstance(appContext).setPreInstalled(false);
				}
			}
			finishFragment();
		}

		@Override
		public void onPrimaryDynamicBrandingFinish(int errorCode) {
			// Only the overall finish callback drives this task; the primary and secondary
			// callbacks do nothing.
			return;
		}

		@Override
		public void onSecondaryDynamicBrandingFinish(int errorCode) {
			return;
		}   
	}

	@Override
	public void execute() {
		final Activity activity = this.getActivity();

		if(activity == null){
			return;
		}

		// check DM first


		Context c = activity.getApplicationContext();
		DynamicBrandingManager brandingManager = new DynamicBrandingManagerDelegate(c);
		int dmState = brandingManager.getDynamicBrandingState();
		// A branding state of 0 ends the task without showing the dialog or starting branding.
		if (dmState == 0) {
			finish();
			return;
		}

		NetworkManagerDelegate mgrDelegate =  new NetworkManagerDelegate(activity.getApplicationContext());
		NetworkInfo nwInfo = mgrDelegate.getActiveNetworkInfo();

		// With no active or available network the method returns without finishing, so no dialog
		// shows and no branding starts on this call.
		if(nwInfo == null || !nwInfo.isAvailable()){
			return;
		}
		// The dialog is shown before branding starts, so a finish callback that arrives quickly
		// still finds dialog 1 to remove.
		showDialog(1);
		brandingObserver = new BrandingFinishObserver(activity.getApplicationContext(), DMOptionalUpgradeTaskFragment.this);
		brandingManager.startDynamicBranding(brandingObserver);
	}

	@Override
	protected Dialog onCreateDialog(int id) {

		Activity activity = this.getActivity();
		Dialog dialog = null;
		// With no activity there is nothing to attach a dialog to, so the superclass decides.
		if (activity == null) {
			dialog = super.onCreateDialog(id);
			return dialog;
		}

		switch(id) {

		// The progress dialog cannot be cancelled by back, by an outside touch or by the search
		// key. It stays up until the branding callback removes dialog 1.
		case 1:
			ProgressDialog dlg = new ProgressDialog(activity);
			dialog = dlg;
			dlg.setTitle(R.string.ws_activation_prog_checking_account_title);// title
			CharSequence message = activity.getText(R.string.ws_configuration_msg);

			dlg.setMessage(message);
			dlg.setIndeterminate(false);
			dlg.setCancelable(false);
			dialog.setOnKeyListener(sSearchKeyListener);
			dialog.setCanceledOnTouchOutside(false);
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	public void onDestroy() {
		if (brandingObserver != null) {
			// Detaches the fragment so a late branding callback cannot finish a destroyed
			// fragment, and unregisters the observer so later branding events no longer reach it.
			synchronized (brandingObserver) {
				brandingObserver.fragment = null;
			}
			new DynamicBrandingManagerDelegate(brandingObserver.appContext)
					.unregisterDynamicBrandingObserver(brandingObserver);
			// Clearing the field means a second onDestroy will not repeat the detach.
			brandingObserver = null;
		}
		super.onDestroy();
	}

}
