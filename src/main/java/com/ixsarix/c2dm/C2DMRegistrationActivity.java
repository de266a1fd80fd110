/*
 * Screen that drives a C2DMRegistrar and shows a dialog for its state: a wait dialog while
 * progressing, then a single-button alert whose OK finishes the activity. The registrar is held in
 * a static field so it outlives recreation of the activity. Each new instance reattaches as
 * listener in onCreate, and onDestroy stops and drops the registrar only when the activity is
 * finishing. regState is saved in the instance bundle and restored in onCreate. State changes
 * coming from onCreate, the registrar or onResume all reach the screen through showStateDialog.
 */
package com.ixsarix.c2dm;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;

import com.intel.android.log.Logger;
import com.zenrivio.actionbar.ActionBarPluginExclusion;
import com.zenrivio.activityplugins.NotificationsMenuPluginExclusion;
import com.zenrivio.app.AlertDialog;
import com.zenrivio.app.BaseActivity;
import com.zenrivio.provider.Product;
import com.zenrivio.resources.R;
import com.ixsarix.activities.WsProgressDialog;
import com.ixsarix.network.NetworkChecker;
import com.ixsarix.utils.Constants;

public class C2DMRegistrationActivity 
			extends BaseActivity
			implements ActionBarPluginExclusion, NotificationsMenuPluginExclusion, C2DMRegistrar.StateListener {

	/**
	 * Shared across instances; it is set in onCreate and cleared only when a finishing instance is
	 * destroyed.
	 */
	private static C2DMRegistrar registrar;
	private String regState = C2DMRegistrar.STATE_PROGRESSING;
	private Dialog progressDialog;
	/**
	 * Id of the dialog last passed to onPrepareDialog. Together with progressDialog it tells
	 * showStateDialog whether the wanted dialog is already up.
	 */
	private int shownDialogId;

	/**
	 * Maps a state to a dialog id, with 0 meaning the wait dialog. Any state not listed, including
	 * null from an exception without a message, gets C2DM_PHONE_REGISTRATION_ERROR. Example:
	 * SERVICE_NOT_AVAILABLE yields the ordinal of C2DM_SERVICE_NOT_AVAILABLE_ERROR.
	 */
	private static int dialogIdForState(String state) {
		return C2DMRegistrar.STATE_PROGRESSING.equals(state)  ? 0
						: C2DMRegistrar.STATE_SUCCESS.equals(state) ? Constants.DialogID.C2DM_SUCCESS.ordinal()
								: C2DMRegistrar.STATE_TIMEOUT.equals(state) ? Constants.DialogID.C2DM_TIMEOUT_ERROR.ordinal()
										: C2DMRegistrar.STATE_NOT_NETWORK.equals(state) ? Constants.DialogID.ERROR_NO_INTERNET.ordinal() 
											: C2DMRegistrar.SERVICE_NOT_AVAILABLE.equals(state) ? Constants.DialogID.C2DM_SERVICE_NOT_AVAILABLE_ERROR.ordinal()
													: C2DMRegistrar.AUTHENTICATION_FAILED.equals(state) ? Constants.DialogID.C2DM_AUTHENTICATION_FAILED_ERROR.ordinal()
														: C2DMRegistrar.INVALID_SENDER.equals(state) ? Constants.DialogID.C2DM_INVALID_SENDER_ERROR.ordinal()
																: C2DMRegistrar.ACCOUNT_MISSING.equals(state) ? Constants.DialogID.C2DM_ACCOUNT_MISSING_ERROR.ordinal()
																			: C2DMRegistrar.TOO_MANY_REGISTRATIONS.equals(state) ? Constants.DialogID.C2DM_TOO_MANY_REGISTRATIONS_ERROR.ordinal()
																					: Constants.DialogID.C2DM_PHONE_REGISTRATION_ERROR.ordinal();
	}

	private void showStateDialog() {
		int dlgid = dialogIdForState(regState);
		// Shows a dialog only when none has been prepared yet or the wanted id differs, so
		// repeated calls from onResume don't stack dialogs. The old dialog is dismissed first.
		if (progressDialog==null || shownDialogId != dlgid) {
			if (progressDialog!=null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			showDialog(dlgid);
		}
	}

	@Override
	public void onStateChanged() {
		// Runs on the UI thread through the registrar's post. The registrar may already be null if
		// a finishing instance was destroyed.
		if (registrar != null) {
			regState = registrar.getState();
			showStateDialog();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.c2dm_registration_view);
		if (savedInstanceState!=null) {
			regState = savedInstanceState.getString("RegActivity.reg_state", regState);
		}
		// Only a progressing state touches the network check or the registrar. A restored final
		// state just shows its dialog in onResume.
		if (C2DMRegistrar.STATE_PROGRESSING.equals(regState)) {
			if (!NetworkChecker.isNetworkAvailable(this)) {
				regState = C2DMRegistrar.STATE_NOT_NETWORK;
			} else {			
				if (registrar == null) {
					registrar = new C2DMRegistrar(this);
				}
				registrar.setStateListener(this);
				String state = registrar.getState();
				// A fresh registrar is started. A registrar kept from an earlier instance is
				// already running or done, so its state is adopted instead.
				if (C2DMRegistrar.STATE_INITIAL.equals(state)) {
					registrar.start();
				} else {
					regState = state;
				}
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		String title = Product.getString(this, "product_name");
		
		// Id 0 is the wait dialog from dialogIdForState; any other id gets an alert. An id not
		// matched below leaves the message empty.
		if (id==0) {
            dialog = WsProgressDialog.createWaitDialog(this, title, this.getText(R.string.ws_c2md_registring_in_progress));
		} else {
		
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
	
			String mMessageString = "";
			
			if (Constants.DialogID.C2DM_SUCCESS.ordinal() == id) {
				mMessageString = getString(R.string.ws_c2dm_success);
			} else if (Constants.DialogID.C2DM_SERVICE_NOT_AVAILABLE_ERROR.ordinal() == id) {
				mMessageString = getString(R.string.ws_c2dm_service_not_available_error);
			} else if (Constants.DialogID.C2DM_ACCOUNT_MISSING_ERROR.ordinal() == id) {
				mMessageString = getString(R.string.ws_c2dm_account_missing_error);
			} else if (Constants.DialogID.C2DM_AUTHENTICATION_FAILED_ERROR.ordinal() == id) {
				mMessageString = getString(R.string.ws_c2dm_authentication_failed_error);
			} else if (Constants.DialogID.C2DM_TOO_MANY_REGISTRATIONS_ERROR.ordinal() == id) {
				mMessageString = getString(R.string.ws_c2dm_too_many_registrations_error);
			} else if (Constants.DialogID.C2DM_INVALID_SENDER_ERROR.ordinal() == id) {
				mMessageString = getString(R.string.ws_c2dm_invalid_sender_error);
			} else if (Constants.DialogID.C2DM_PHONE_REGISTRATION_ERROR.ordinal() == id) {
				mMessageString = getString(R.string.ws_c2dm_phone_registration_error);
			} else if (Constants.DialogID.C2DM_TIMEOUT_ERROR.ordinal() == id) {
				mMessageString = getString(R.string.ws_c2dm_timeout_error);
			} else if (Constants.DialogID.ERROR_NO_INTERNET.ordinal() == id) {
				mMessageString = getString(R.string.ws_activation_sms_error_timeout);
			}
				
			if (Logger.isLoggable("C2DMRegistrationActivity", Log.DEBUG))
				Logger.debug("C2DMRegistrationActivity", "show reult: " + mMessageString);
	
			builder.setMessage(mMessageString)
			.setTitle(title)
			.setCancelable(false)
			.setOnKeyListener(AlertDialog.DISABLE_SEARCH_KEY)
			.setNeutralButton(R.string.ok_string, 1, new DialogInterface.OnClickListener() {
				// OK closes the screen. With setCancelable(false), this button is the way out of
				// the alert.
				public void onClick(DialogInterface d, int i) {
		            finish();
				}
			});
	
			dialog = builder.create();
		}

		return dialog;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The listener is detached whenever a registrar exists, so the registrar won't call this
		// destroyed instance. On a configuration change the registrar keeps running for the next
		// instance.
		if (registrar != null) {
			registrar.setStateListener(null);
			if (isFinishing()) {
				registrar.stop();
				registrar = null;
			}
		}
	}

	@Override
	@Deprecated
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
		super.onPrepareDialog(id, dialog, args);
		// showDialog calls this each time a managed dialog is shown, so these fields track the
		// dialog currently displayed.
		progressDialog = dialog;
		shownDialogId = id;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		showStateDialog();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Read back in onCreate under the same key.
		outState.putString("RegActivity.reg_state", regState);
	}
}
