/*
 * Runs the security scan main screen and may prompt the user about automatic scanning when the
 * view is created. On a fresh start, the settings dialog is shown only when the threat manager
 * reports no infected objects, reminders are enabled, the auto-scan state is not 0 and settings
 * are not read-only. This dialog names the current state and links to the settings screen.
 * Pressing Done on it can chain to a reminder dialog, whose "no" button turns reminders off for
 * later visits. mCurrentDialog tracks the visible dialog, and a boolean flag in the saved state
 * records whether one was up. The fragment listens for config changes only while resumed, and
 * turning on read-only mode dismisses any open dialog.
 */
package com.zenrivio.main;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.intel.android.log.Logger;
import com.zenrivio.app.AlertDialog;
import com.zenrivio.app.InternalIntent;
import com.zenrivio.fragment.toolkit.SubPaneFragment;
import com.zenrivio.report.builder.ReportBuilder;
import com.zenrivio.resources.R;
import com.zenrivio.vsm.config.VsmConfig;
import com.zenrivio.vsm.sdk.ThreatMgr;
import com.zenrivio.vsm.sdk.VirusScanMgr;

import java.util.Locale;

public class MainFragment extends SubPaneFragment implements VsmConfig.ConfigChangeObserver {
	public static final boolean FEATURE_MENUBAR = true;
	public static final String TUTORIAL_CONTEXT = "VSM";
	public static final String HELP_CONTEXT = "VSM";

	public static final String SETTINGS_LAUNCH_ACTION = "mcafee.intent.action.settings.vsm";
	protected static final String SHOWING_DIALOG = "mfe:showing_dialog";
	/**
	 * Dialog ids passed to showDialog and removeDialog, and dispatched by onCreateDialog.
	 */
	protected static final int DIALOG_AUTO_SETTING_OFF = 1;
	protected static final int DIALOG_AUTO_SETTING_OFF_REMINDER = 2;

	/**
	 * Dialog last built by onCreateDialog; every button and link handler resets it to null, so
	 * onSaveInstanceState can tell whether a dialog is up.
	 */
	protected Dialog mCurrentDialog = null;
	/**
	 * Auto-scan state cached in onCreateView for the settings dialog title: 0 is labelled on, 1
	 * limited and 2 off.
	 */
	protected int mAutoScanState = 0;

	private void reportScreenSecurityMain(Context context) {
		ReportBuilder.reportScreen(context, "Security Scan - Main Screen",
				"Security", null, true, null);
		Logger.log("REPORT", "reportScreenSecurityMain");
	}

	/**
	 * Returns null when detached from an activity. "Later" only closes the dialog and keeps
	 * reminders enabled. "No" stores the string "false" under SETTINGS/autoReminder, which
	 * onCreateView reads, so the settings dialog stops appearing on later visits.
	 */
	protected Dialog createReminderDialog() {
		Dialog dialog = null;
		final Activity activity = getActivity();

		if (activity != null) {
			AlertDialog.Builder adb = new AlertDialog.Builder(activity);
			adb.setBtnPaneOrientation(LinearLayout.HORIZONTAL);
			adb.setTitle(R.string.vsm_auto_security_reminder_dialog_msg);
			adb.setPositiveButton(
							R.string.auto_security_reminder_dialog_btn_later,
							0,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dlg,
										int whichButton) {
									// removeDialog drops the cached dialog, so the next showDialog
									// with this id rebuilds it through onCreateDialog.
									removeDialog(DIALOG_AUTO_SETTING_OFF_REMINDER);
									mCurrentDialog = null;
								}
							});
			adb.setNegativeButton(
							R.string.auto_security_reminder_dialog_btn_no,
							1,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dlg,
										int whichButton) {
									VsmConfig
											.getInstance(activity)
											.setValue(
													"SETTINGS",
													"autoReminder",
													Boolean.valueOf(false)
															.toString());
									removeDialog(DIALOG_AUTO_SETTING_OFF_REMINDER);
									mCurrentDialog = null;
								}
							});

			dialog = adb.create();
		}

		return dialog;
	}

	protected Dialog createSettingsDialog() {
		Dialog dialog = null;
		final Activity activity = getActivity();

		if (activity != null) {
			AlertDialog.Builder b = new AlertDialog.Builder(activity);

			LayoutInflater factory = LayoutInflater.from(activity);

			View dialogView = factory.inflate(
					R.layout.vsm_popup_auto_preference, null);

			// Any state outside 0..2 keeps this "on" label, because the default branch leaves it
			// unchanged. For example, with state 1 the title is filled with the limited label in
			// lower case.
			int value = R.string.state_on;

			switch (mAutoScanState) {
			case 0:
				value = R.string.state_on;
				break;

			case 1:
				value = R.string.vsm_state_limited;
				break;

			case 2:
				value = R.string.state_off;
				break;

			default:
				break;
			}

			b.setTitle(getString(R.string.vsm_popup_settings_title,
					getString(value).toLowerCase(Locale.getDefault())));
			TextView detailView = (TextView) dialogView
					.findViewById(R.id.details);
			String link = getString(R.string.vsm_popup_settings_msg_link);
			String msg = getString(R.string.vsm_popup_settings_msg, link);
			detailView.setText(msg, TextView.BufferType.SPANNABLE);
			// Without LinkMovementMethod, the ClickableSpan added below would not respond to taps.
			detailView.setMovementMethod(LinkMovementMethod.getInstance());

			// Position of the link text inside the formatted message. For example, with message
			// "Open settings now" and link "settings", start is 5 and end is 13.
			int start = msg.indexOf(link);
			int end = start + link.length();
			// The cast holds because the text was set with BufferType.SPANNABLE just above.
			Spannable spanText = (Spannable) detailView.getText();

			ClickableSpan clickSpan = new ClickableSpan() {
				@Override
				public
				void onClick(View widget) {
					// Tapping the link closes the dialog and opens settings through an internal
					// intent; this path never shows the reminder.
					removeDialog(DIALOG_AUTO_SETTING_OFF);
					mCurrentDialog = null;

					Intent intent = InternalIntent.get(activity, SETTINGS_LAUNCH_ACTION);
					startActivity(intent);
				}
			};

			spanText.setSpan(clickSpan, start, end,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			b.setView(dialogView);

			b.setPositiveButton(R.string.btn_done,
					1,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dlg,
								int whichButton) {
							// The state is read again here rather than taken from mAutoScanState,
							// so a change made in settings in the meantime decides whether the
							// reminder follows.
							removeDialog(DIALOG_AUTO_SETTING_OFF);

							mCurrentDialog = null;

							boolean settingsReadonly = VsmConfig
									.getInstance(activity).isSettingsReadOnly();
							int autoState = getAutoScanState();

							// show reminder dialog
							if (autoState != 0
									&& !settingsReadonly) {
								showDialog(DIALOG_AUTO_SETTING_OFF_REMINDER);
							}
						}
					});
			dialog = b.create();
		}
		return dialog;
	}

	/**
	 * Falls back to 2, the "off" state, when the fragment is detached.
	 */
	protected int getAutoScanState() {
		int autoState = 2;
		Activity activity = getActivity();

		if (activity != null) {
			autoState = VsmConfig.getInstance(activity).getAutoScanState();
		}

		return autoState;
	}

	@Override
	public void onConfigChanged(String section, String key) {
		Activity activity = getActivity();

		// if turn on read-only mode, reminder dialog is not necessary
		if (activity != null) {
			if ("SettingsReadonly".equals(section)) {
				if (VsmConfig.getInstance(activity).isSettingsReadOnly()) {
					if (mCurrentDialog != null) {
						mCurrentDialog.dismiss();
						removeDialog(DIALOG_AUTO_SETTING_OFF);
						removeDialog(DIALOG_AUTO_SETTING_OFF_REMINDER);
						mCurrentDialog = null;
					}
				}
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Activity activity = getActivity();

		if (activity != null) {
			// The application context is passed to the screen report, not the activity.
			reportScreenSecurityMain(activity.getApplicationContext());
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG_AUTO_SETTING_OFF:
			mCurrentDialog = createSettingsDialog();
			break;

		case DIALOG_AUTO_SETTING_OFF_REMINDER:
			mCurrentDialog = createReminderDialog();
			break;
		default:
			break;
		}
		mCurrentDialog.setCanceledOnTouchOutside(false);
		mCurrentDialog.setCancelable(false);

		return mCurrentDialog;
	}

	@Override
	@SuppressWarnings("deprecation")
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			android.os.Bundle savedInstanceState) {
		FragmentActivity activity = getActivity();
		boolean settingsReadonly = VsmConfig.getInstance(activity)
				.isSettingsReadOnly();
		boolean autoReminder = VsmConfig.getInstance(activity).getBoolValue(
				"SETTINGS",
				"autoReminder", true);

		// Cached before showDialog, because createSettingsDialog reads this field to build its
		// title.
		mAutoScanState = getAutoScanState();

		// The prompt is only considered when no dialog was showing at the time the state was
		// saved.
		if (savedInstanceState != null
				&& savedInstanceState.getBoolean(SHOWING_DIALOG)) {
			// restore previous visible dialog
		} else {

			ThreatMgr threatMgr = (ThreatMgr) VirusScanMgr.getInstance(
					activity).getVsmMgr("sdk:ThreatMgr");

			// No prompt is shown when the threat manager is unavailable or reports one or more
			// infected objects.
			if (threatMgr != null) {
				int threatCount = threatMgr.getInfectedObjCount();

				if (threatCount <= 0) {
					if (autoReminder
							&& mAutoScanState != 0
							&& !settingsReadonly) {
						showDialog(DIALOG_AUTO_SETTING_OFF);
					}
				}
			}
		}

		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		FragmentActivity activity = getActivity();
		if (activity == null) {
		}
	}

	@Override
	protected void onInitializeAttributes(Context context) {
		super.onInitializeAttributes(context);
		// Sets the inherited attributes: the feature name from resources and the vsm_main layout.
		mAttrFeature = context.getString(R.string.feature_vsm_mainpage);
		mAttrLayout = R.layout.vsm_main;
	}

	@Override
	public void onPause() {
		super.onPause();

		FragmentActivity activity = getActivity();
		// Pairs with the registration in onResume, so config callbacks arrive only while the
		// fragment is resumed.
		VsmConfig.getInstance(activity).unregisterConfigChangeObserver(this);
	}

	@Override
	public void onResume() {
		super.onResume();

		FragmentActivity activity = getActivity();

		// Read-only mode may have been turned on while paused and unregistered, so it is checked
		// again on resume.
		if (VsmConfig.getInstance(activity).isSettingsReadOnly()) {
			if (mCurrentDialog != null) {
				mCurrentDialog.dismiss();
				removeDialog(DIALOG_AUTO_SETTING_OFF);
				removeDialog(DIALOG_AUTO_SETTING_OFF_REMINDER);
				mCurrentDialog = null;
			}
		}

		VsmConfig.getInstance(activity).registerConfigChangeObserver(this);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean(SHOWING_DIALOG, mCurrentDialog != null);
	}
}
