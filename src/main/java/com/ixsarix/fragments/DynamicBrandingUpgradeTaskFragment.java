/*
 * Runs the dynamic-branding upgrade step and finishes the task once branding succeeds or is not
 * needed. execute asks the branding manager for its state. A non-zero state with a usable network
 * shows a progress dialog and starts branding with a DynamicBrandingFinishObserver. With no
 * network, it shows a no-internet dialog for subscription type 0 and finishes otherwise. When
 * branding finishes, the observer either swaps the progress dialog for the no-internet dialog or,
 * on success, records tablet and preinstall state and then finishes the fragment. Both OK and Back
 * on the no-internet dialog end the whole activity with an "error" extra. onDestroy unregisters
 * the observer and clears its fragment reference, so a later callback neither shows dialogs nor
 * finishes the fragment.
 */
package com.ixsarix.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.NetworkInfo;
import android.util.Log;
import android.view.KeyEvent;

import com.intel.android.concurrent.UiThreadUtils;
import com.intel.android.log.Logger;
import com.zenrivio.app.AlertDialog;
import com.zenrivio.dynamicbranding.DynamicBrandingManager;
import com.zenrivio.dynamicbranding.DynamicBrandingManagerDelegate;
import com.zenrivio.dynamicbranding.DynamicBrandingObserver;
import com.zenrivio.fragment.toolkit.TaskFragment;
import com.zenrivio.license.LicenseManagerDelegate;
import com.zenrivio.network.NetworkManagerDelegate;
import com.zenrivio.registration.storage.RegPolicyManager;
import com.zenrivio.resources.R;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.StateManager;
import com.ixsarix.utils.CommonPhoneUtils;

public class DynamicBrandingUpgradeTaskFragment extends TaskFragment {

    /**
     * Kept so onDestroy can unregister it. It is null when branding was never started, and again
     * after teardown.
     */
    protected DynamicBrandingFinishObserver brandingObserver;
    
    /**
     * Returns true only for the search key, which consumes it; every other key gets default
     * handling.
     */
    private static final DialogInterface.OnKeyListener MENU_KEY_LISTENER = new DialogInterface.OnKeyListener() {
		
		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			// consume the search key so it does not dismiss the dialog
			boolean notSearchKey = false;
			if(KeyEvent.KEYCODE_SEARCH == keyCode) 
			{
				notSearchKey = true;
			}
			return  notSearchKey;
		}
	}; 
	
    @Override
    protected Dialog onCreateDialog(int id) {
    	final Activity act = getActivity();
    	Dialog ret = null;
    	// A detached fragment falls back to the base class for every id.
    	if(act == null) {
    		ret = super.onCreateDialog(id);
    	}
    	else if(DIALOG_ID_CHECKING_PROGRESS == id) {
    		ProgressDialog progress = new ProgressDialog(act);
    		ret = progress;
    		progress.setTitle(R.string.ws_activation_prog_checking_account_title);
    		progress.setMessage(act.getText(R.string.ws_configuration_msg));
    		progress.setIndeterminate(false);
    		// The dialog cannot be cancelled, and outside touches do nothing, so it stays up until
    		// removeDialog is called from the observer.
    		progress.setCancelable(false);
    		progress.setOnKeyListener(MENU_KEY_LISTENER);
    		progress.setCanceledOnTouchOutside(false);
    	}
    	else if(DIALOG_ID_NO_INTERNET == id) {
    		    String msg = getString(R.string.ws_error_no_internet);
				AlertDialog.Builder builder = new AlertDialog.Builder(act);
				builder.setTitle(StateManager.getInstance(act).getAppName());
				builder.setMessage(msg);
				// OK ends the activity through finishForNoNetwork rather than retrying.
				builder.setPositiveButton(R.string.ok_string, 
						1, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								finishForNoNetwork(act);
							}
				 });
				
				final AlertDialog ad = builder.create();
				
				ret = ad;
				// Back behaves like OK, the search key is swallowed, and every other key falls
				// through as unhandled.
				ad.setOnKeyListener(new DialogInterface.OnKeyListener() {

					@Override
					public boolean onKey(DialogInterface dialog,
							int keyCode, KeyEvent event) {

						boolean handled = true;
						if(KeyEvent.KEYCODE_BACK == keyCode) {
							finishForNoNetwork(act);
						}
						else if(KeyEvent.KEYCODE_SEARCH == keyCode) {
							// search key is consumed
						}
						else {
							handled = false;
						}
						return handled;
					}
				});
				ad.setCanceledOnTouchOutside(false);
			
    	}
    	else {
    		ret = super.onCreateDialog(id);
    	}
    	
    	return ret;
    }
    
	@Override
	public void execute() {
		
		final Activity act = getActivity();
		if(act != null) {
			Context context = act.getApplicationContext();
			
			DynamicBrandingManager branding = new DynamicBrandingManagerDelegate(context);
			int state = branding.getDynamicBrandingState();
			
			// A state of 0 skips branding and finishes at once; any other value goes on to the
			// network check.
			if(0 != state) {
				NetworkManagerDelegate connManager = 
						new NetworkManagerDelegate(act.getApplicationContext());
				NetworkInfo network = connManager.getActiveNetworkInfo();
				// The network info must be non-null and report isAvailable; otherwise the offline
				// branch runs.
				if(network != null && network.isAvailable()) {
					showDialog(DIALOG_ID_CHECKING_PROGRESS);
					// The observer gets this fragment; that reference is what releaseAndFinish and
					// the UI runnable later check and clear.
					brandingObserver = new DynamicBrandingFinishObserver(act.getApplicationContext(), this);
					branding.startDynamicBranding(brandingObserver);
				}
				else {
					LicenseManagerDelegate lm = new LicenseManagerDelegate(context);
					// Only subscription type 0 is blocked by a missing network. Other types finish
					// the task without branding.
					if(0 == lm.getSubscriptionType()) {
						showDialog(DIALOG_ID_NO_INTERNET);
					}
					else {
						this.finish();
					}
				}
			}
			else {
				this.finish();
			}
		}
		
	}

	/**
	 * Puts error=1 on the activity's intent, when it has one, and then finishes the activity
	 * itself rather than just this task.
	 */
	private void finishForNoNetwork(Activity act) {
		if(act != null) {
			Intent intent = act.getIntent();
			if(Logger.isLoggable(DYNA_BRANDING_TASK_FG, Log.DEBUG)) {
				Logger.debug(DYNA_BRANDING_TASK_FG, "finish activity for no network: ");
			}
			if(intent != null) {
				intent.putExtra("error", 1);
			}
			act.finish();
		}
	}
	
	@Override
	public void onDestroy() {

		// Unregistering and clearing the fragment reference keep a pending finish callback from
		// finishing, or showing dialogs on, a destroyed fragment.
		if(brandingObserver != null) {
			new DynamicBrandingManagerDelegate(brandingObserver.context)
					.unregisterDynamicBrandingObserver(brandingObserver);
			brandingObserver.fragment = null;
			brandingObserver = null;
		}
		super.onDestroy();
	}
	
	//////////////////////////////////////////////////////////////// helper class
	private class DynamicBrandingFinishObserver implements DynamicBrandingObserver {

		private Context context;
		private TaskFragment fragment;
		
		DynamicBrandingFinishObserver(Context context,
				TaskFragment fragment) {
			this.context = context.getApplicationContext();
			this.fragment = fragment;
		}
		@Override
		public void onDynamicBrandingStart() {

		}

		@Override
		public void onPrimaryDynamicBrandingFinish(int result) {

		}

		@Override
		public void onSecondaryDynamicBrandingFinish(int result) {

		}

		/**
		 * The fragment is taken and cleared under the lock, so concurrent callers finish it at
		 * most once. The finish call itself runs outside the lock.
		 */
		private void releaseAndFinish() {

			TaskFragment tmp = null;
			synchronized(this) {
				tmp = this.fragment;
				this.fragment = null;
			}
			
			if(tmp != null) {
				tmp.finish();
			}
		}
		
		@Override
		public void onDynamicBrandingFinish(int result) {
			if(Logger.isLoggable(DYNA_BRANDING_TASK_FG, Log.DEBUG)) {
				Logger.debug(DYNA_BRANDING_TASK_FG, "result = "+result);
			}
			// The observer removes itself first, whichever branch follows.
			DynamicBrandingManager branding = new DynamicBrandingManagerDelegate(context);
			branding.unregisterDynamicBrandingObserver(this);
			LicenseManagerDelegate lm = new LicenseManagerDelegate(context);
			// Example: subscription type 0 with result 3 shows the no-internet dialog. Type 0 with
			// result 0, or any other type with any result, takes the else branch and finishes.
			if(0 == lm.getSubscriptionType() && result != 0) {

				UiThreadUtils.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						// The fragment reference is cleared by onDestroy and releaseAndFinish, so
						// a null value here means the dialogs must not be touched.
						if(DynamicBrandingFinishObserver.this.fragment == null) {
							return;
						}
						// The progress dialog is removed, not just dismissed, before the
						// no-internet dialog replaces it.
						DynamicBrandingUpgradeTaskFragment.this.removeDialog(DIALOG_ID_CHECKING_PROGRESS);
						DynamicBrandingUpgradeTaskFragment.this.showDialog(DIALOG_ID_NO_INTERNET);
					}
				});
			}
			else {
				// State is recorded only on success, result 0. A failed result for a non-zero
				// subscription type still finishes the task.
				if(result == 0) {
					if (CommonPhoneUtils.isTabletDevice(context)) {
						StateManager.getInstance(context).setTablet();
					}
					// The preinstalled flag is rewritten on each success to match the config's
					// preload setting.
					if (ConfigManager.getInstance(context).isPreLoadEnabled()) {
						RegPolicyManager.getInstance(context).setPreInstalled(true);
					} 
					else {
						RegPolicyManager.getInstance(context).setPreInstalled(false);
					}
				}

				releaseAndFinish();
			}
		}
	};

	private static final String DYNA_BRANDING_TASK_FG = "DynamicBrandingUpgradeTaskFragment";
    /**
     * These dialog ids are shared by onCreateDialog, execute and the observer's UI runnable.
     */
    static final int DIALOG_ID_CHECKING_PROGRESS = 1; 
    static final int DIALOG_ID_NO_INTERNET = 2; 
}
