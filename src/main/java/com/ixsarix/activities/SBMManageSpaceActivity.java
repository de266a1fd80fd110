/*
 * Screen that, after an optional PIN check, wipes the app's local data and then kills the process.
 * onCreate closes at once when the device is locked or manage-space is not allowed, decides
 * whether a PIN is needed, and wires the PIN field and buttons. A correct PIN, or a submit when no
 * PIN is needed, calls startCleanup, which shows a wait dialog and wipes on a background thread;
 * onCleanupFinished then posts the CLEARED_DATA dialog to the UI thread. displayMessage holds the
 * name of the dialog on screen so it survives recreation, and cleaningData makes onPause end the
 * app while a wipe or its final dialog is in progress.
 */
package com.ixsarix.activities;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Process;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenrivio.actionbar.ActionBarPluginExclusion;
import com.zenrivio.activityplugins.NotificationsMenuPluginExclusion;
import com.zenrivio.activitystack.ActivitySelectors;
import com.zenrivio.activitystack.ActivityStackDelegate;
import com.zenrivio.app.BaseActivity;
import com.zenrivio.utils.PINUtils;
import com.zenrivio.vsm.ext.SBMGlobal;
import com.zenrivio.resources.R;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.StateManager;
import com.intel.android.concurrent.AsyncExecutor;
import com.intel.android.log.Logger;
import com.intel.android.service.ServiceManager;
import com.ixsarix.dataStorage.PolicyManager;
import com.ixsarix.dataStorage.WSConfigManager;
import com.ixsarix.managers.BrandManager;
import com.ixsarix.managers.DeviceManager2;
import com.ixsarix.taskScheduler.SecurityQuestionUserTipSchedulerTask;
import com.ixsarix.utils.CommonPhoneUtils;
import com.ixsarix.utils.Constants;
import com.ixsarix.utils.QuaveVexIntents;
import com.ixsarix.utils.MessageUtils;
import com.ixsarix.utils.StringUtils2;

import java.io.File;

public class SBMManageSpaceActivity extends BaseActivity implements
		ActionBarPluginExclusion, NotificationsMenuPluginExclusion {

	private final static String TAG = "ManageSpaceActivity";

	/**
	 * Wait dialog shown during the wipe; dismissed by onCleanupFinished on the UI thread or by
	 * onDestroy.
	 */
	WsProgressDialog progressDialog;

	private PolicyManager dataStorage;
	/**
	 * Enum name of the dialog on screen, or null once it is closed; saved under BUNDLE_DISPLAY_MSG
	 * and turned back into a DialogID in onResume.
	 */
	private String displayMessage = null;
	private Dialog dialog = null;
	/**
	 * Outer instance used by the anonymous Runnables and listeners below.
	 */
	private final Activity activity = this;

	/**
	 * True while a wipe runs or while a finishAfter dialog is up; onPause then finishes and kills
	 * the process.
	 */
	private boolean cleaningData = false;
	/**
	 * Set in onCreate when PIN features are on and silent activation is off; together with
	 * isActivated it decides whether the PIN field is shown and checked.
	 */
	private boolean pinRequired = false;

	/**
	 * Show the specified dialog and store it's ID to allow re-creation upon
	 * re-creation of the activity (i.e. on screen on/off or orientation
	 * changes).
	 */
	private void showDialog(Context context, Constants.DialogID id,
			final boolean finishAfter) {
		displayMessage = id.toString();
		// With finishAfter true, leaving the screen while this dialog is up makes onPause end the
		// app.
		cleaningData = finishAfter;
		dialog = MessageUtils.showDialog(context, id,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						displayMessage = null;
						if (finishAfter) {
							cleaningData = false;
							finish();
							exitApp();
						}
					}
				});
		// Dismissing without OK, e.g. with the back key, takes the same exit path; after OK,
		// finish() has already run, so the isFinishing check stops the exit from repeating.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				if (!SBMManageSpaceActivity.this.isFinishing()) {
					displayMessage = null;
					if (finishAfter) {
						cleaningData = false;
						finish();
						exitApp();
					}
				}
			}
		});
	}

	/**
	 * Called on the worker thread at the end of startCleanup: clears the status-bar icons,
	 * finishes every other activity, then posts the UI work.
	 */
	private void onCleanupFinished() {

		// Failures here are swallowed so the activity cleanup and final dialog still happen.
		try {
			Context appContext = this.getApplicationContext();

			SBMGlobal.cancelMemoryResidentIcon(appContext);
			SBMGlobal.cancelNotifyOnStatusBar(appContext, 202);
			SBMGlobal.hidePermissionNotification(appContext);
		} catch (Exception e) {
		}

		// Close all the other running activities.
		ActivityStackDelegate activityStackDelegate;
		activityStackDelegate = new ActivityStackDelegate(this);
		activityStackDelegate
				.finishActivities(new ActivitySelectors.Others(
						SBMManageSpaceActivity.this));

		// Dialogs must be touched on the main thread, and this method runs on the AsyncExecutor
		// worker.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}

				if (activity != null && !activity.isFinishing()) {
					// display message, user should click OK. Once user clicks
					// exit app
					showDialog(activity, Constants.DialogID.CLEARED_DATA, true);
				}
			}
		});
	}

	/**
	 * Finishes every tracked activity, this one included, then kills the process, so nothing after
	 * the call runs.
	 */
	private void exitApp() {
		ActivityStackDelegate activityStackDelegate;
		activityStackDelegate = new ActivityStackDelegate(this);
		activityStackDelegate.finishActivities(ActivitySelectors.Any);
		Process.killProcess(Process.myPid());
	}

	/**
	 * Shows the wait dialog on the calling UI thread, with the app name from PolicyManager filled
	 * into the message, then hands the wipe to a background thread.
	 */
	protected void startCleanup() {
		progressDialog = WsProgressDialog.showWaitDialog(activity, "",
				StringUtils2.formatPlaceholders(
						getString(R.string.ws_clearing_data),
						new String[] { dataStorage.getAppName() }));

		// Run clean up task in the background.
		AsyncExecutor.execute(new Runnable() {
			@Override
			public void run() {
				// Set first so that leaving the screen mid-wipe triggers the exit in onPause.
				cleaningData = true;
				// reset all the services and related data.
				ServiceManager.getInstance(getApplicationContext()).resetAll();

				// Deactivate the device admin.
				if (DeviceManager2.getInstance(getApplicationContext())
						.isAdminActive()) {
					DeviceManager2.getInstance(getApplicationContext())
							.disableAdmin();
				}

				// A failure in the file, branding, alarm or notification steps is logged and the
				// rest of this block skipped; the preference clear and onCleanupFinished below
				// still run.
				try {
					Logger.debug(TAG, "*****Start cleanup file*****");
					ApplicationInfo info = getApplicationContext()
							.getPackageManager().getApplicationInfo(
									getApplicationContext().getPackageName(), 0);
					File dataDir = new File(info.dataDir);
					File[] files = dataDir.listFiles();

					// Entries of the data directory whose names contain "lib" or "files" are kept;
					// for example a directory named databases is deleted, while files survives.
					for (File file : files) {
						if (file.getName().contains("lib")
								|| file.getName().contains("files"))
							continue;

						CommonPhoneUtils.deleteFile(file);
					}

					// The files directory was kept above, so only its res subfolder is removed
					// here.
					String resPath = activity.getFilesDir()
							.getAbsolutePath()
							+ "/res";
					File resFile = new File(resPath);
					CommonPhoneUtils.deleteFile(resFile);

					// Clear cached branding images.
					BrandManager.deleteBrandingImages(activity);

					SecurityQuestionUserTipSchedulerTask
							.scheduleUserTipAlarm(activity);

					String ns = Context.NOTIFICATION_SERVICE;
					NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);
					mNotificationManager.cancel(Constants.NOTIFICATION_ID);
				} catch (Exception ex) {
					Logger.error(TAG, "exception ", ex);
				}

				// Clear shared preference at last.
				StateManager.getInstance(getApplicationContext()).clear();
				StateManager.resetInstance(getApplicationContext());

				// Runs on the worker thread; onCleanupFinished posts its own UI work.
				onCleanupFinished();
			}
		});
	}

	/**
	 * Routes a typed PIN by PINUtils.verifyPIN: the real PIN starts the wipe, a temporary PIN
	 * opens the change-PIN screen with request code 1, handled in onCustomActivityResult, and any
	 * other result shows the matching error dialog without exiting.
	 */
	public void onPinEntered(String pinText) {
		PINUtils.PIN_CHECK pinCheck = PINUtils.verifyPIN(pinText);

		if (pinCheck == PINUtils.PIN_CHECK.CORRECT_PIN) {
			startCleanup();
		} else if (pinCheck == PINUtils.PIN_CHECK.TEMP_PIN_CORRECT) {
			startActivityForResult(
					QuaveVexIntents.CHANGE_PIN_FROM_TEMP_PIN
							.getIntent(getApplicationContext())
							.putExtra("com.ixsarix.temp_pin", pinText),
					1);
		} else {
			showDialog(activity, PINUtils.convertPIN_CHECKToDialogID(pinCheck),
					false);
		}
	}

	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		dataStorage = PolicyManager.sharedInstance(getApplicationContext());
		ConfigManager configManager;
		// A locked device may not wipe data, so the screen closes before any layout is set.
		if (dataStorage.isDeviceLocked()) {
			Logger.debug(TAG, "***Device is locked user trying to clean the data***");
			finish();
			return;
		}

		WSConfigManager wsConfigManager = WSConfigManager
				.getInstance(getApplicationContext());
		if (!wsConfigManager.isManageSpaceAllowed()) {
			Logger.debug(TAG, "***ManageSpace Not allowed***");
			finish();
			return;
		}

		configManager = ConfigManager.getInstance(getApplicationContext());
		// A PIN is asked when registration PIN features are on or CREATE_ASK_PIN is set, unless
		// silent activation is enabled.
		boolean isPINEnabled = StateManager.getInstance(
				getApplicationContext()).areRegistrationPINFeaturesEnabled()
				|| configManager
						.getBooleanConfig(ConfigManager.Configuration.CREATE_ASK_PIN);

		if (isPINEnabled && !configManager.isSilentActivationEnabled()) {
			pinRequired = true;
		}

		setContentView(R.layout.sbm_clear_data);
		View logoImage = findViewById(R.id.logo);
		// Sizes the logo view to its drawable's intrinsic size; the branded drawable set below is
		// shown within that same size.
		if (logoImage != null && logoImage instanceof ImageView) {
			Drawable d = ((ImageView) logoImage).getDrawable();
			ViewGroup.LayoutParams params = logoImage.getLayoutParams();
			params.height = d.getIntrinsicHeight();
			params.width = d.getIntrinsicWidth();
			logoImage.setLayoutParams(params);
		}
		Drawable brandDrawable = BrandManager.getBrandDrawable(
				getApplicationContext(), 2);
		if (brandDrawable != null && logoImage instanceof ImageView) {
			((ImageView) logoImage).setImageDrawable(brandDrawable);
		}

		String labelMessage;
		// The PIN prompt is used only for an activated app that needs a PIN; the label's
		// placeholder is then filled with the app_name string.
		if (dataStorage.isActivated() && pinRequired) {
			labelMessage = getString(R.string.ws_enter_pin_clear_data);
		} else {
			labelMessage = getString(R.string.ws_clear_data);
		}
		String replacements[] = {
			this.getResources().getString(com.zenrivio.csp.R.string.app_name)
		};
		labelMessage = StringUtils2.formatPlaceholders(labelMessage,
				replacements);
		TextView tv = (TextView) findViewById(R.id.LabelClearData);
		tv.setText(labelMessage);

		final Button button = (Button) findViewById(R.id.btn_submit);
		final EditText pinInput = (EditText) findViewById(R.id.edittext_pin);
		if (dataStorage.isActivated() && pinRequired) {
			// Enter on a hardware key down or the IME Done action submits a non-empty PIN;
			// returning true consumes every editor action.
			pinInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId,
						KeyEvent event) {
					boolean returnValue = true;
					if (((event != null) && (event.getAction() == KeyEvent.ACTION_DOWN))
							|| (actionId == EditorInfo.IME_ACTION_DONE)) {
						if (pinInput.getText().toString().length() > 0) {
							onPinEntered(pinInput.getText().toString());
						}
					}
					return returnValue;
				}
			});

			// Submit starts disabled and is enabled by the watcher once the field has text.
			button.setEnabled(false);
			pinInput.addTextChangedListener(new TextWatcher() {
				public void afterTextChanged(Editable s) {
					if (s.length() == 0) {
						button.setEnabled(false);
					} else {
						button.setEnabled(true);
					}
				}

				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
					if (s.length() == 0) {
						button.setEnabled(false);
					} else {
						button.setEnabled(true);
					}
				}

				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
				}
			});

		} else {
			// Without a PIN the field is hidden and the button wipes directly.
			pinInput.setVisibility(View.GONE);
		}

		// Uses the same condition as above: submit the PIN when one is required, otherwise start
		// the wipe at once.
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (dataStorage.isActivated() && pinRequired) {
					onPinEntered(pinInput.getText().toString());
				} else {
					startCleanup();
				}

			}
		});

		((Button) findViewById(R.id.btn_cancel))
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						finish();
					}
				});
	}

	/**
	 * @see com.zenrivio.app.BaseActivity#onCustomActivityResult(int, int,
	 *      android.content.Intent)
	 */
	@Override
	protected void onCustomActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onCustomActivityResult(requestCode, resultCode, data);

		if (Logger.isLoggable(TAG, Log.DEBUG)) {
			Logger.debug(TAG, "requestCode = " + requestCode + "resultCode = "
					+ resultCode);
		}

		// RESULT_OK returns early; the change-PIN screen for request code 1 reports success with
		// result code 3, which starts the wipe.
		if (resultCode == Activity.RESULT_OK) {
			return;
		}

		switch (requestCode) {
		case 1:
			if (resultCode == 3) {
				Logger.debug(TAG, "Change Pin successfully");
				startCleanup();
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		Logger.debug(TAG, "onDestroy");

		// Dialogs are dismissed so they do not outlive the window; displayMessage, saved in
		// onSaveInstanceState, lets onResume show the message again.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
			progressDialog = null;
		}

		if (dialog != null) {
			dialog.dismiss();
		}

		super.onDestroy();
	}

	/**
	 * Consumes the home item of the action bar.
	 */
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// Returning true for the home item stops the base class from handling it.
		return (android.R.id.home == item.getItemId()) ? true : super
				.onMenuItemSelected(featureId, item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Leaving the screen during a wipe or while the CLEARED_DATA dialog is up ends the app
		// instead of waiting for OK.
		if (cleaningData) {
			cleaningData = false;
			finish();
			exitApp();
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Read back before onResume, which re-shows the dialog by name.
		displayMessage = savedInstanceState.getString("BUNDLE_DISPLAY_MSG");
	}

	@Override
	protected void onResume() {
		super.onResume();
		Logger.debug(TAG, "onResume");

		// Only re-shows when no dialog is up; CLEARED_DATA is re-shown with finishAfter so OK
		// still exits.
		if (dialog == null || !dialog.isShowing()) {
			if ((displayMessage != null)) {
				Constants.DialogID id = Constants.DialogID.valueOf(displayMessage);
				if (id != null) {
					showDialog(this, id,
							id.equals(Constants.DialogID.CLEARED_DATA));
				}
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only stored while a dialog is up; a missing key restores displayMessage as null.
		if (displayMessage != null) {
			outState.putString("BUNDLE_DISPLAY_MSG", displayMessage);
		}
	}

}
