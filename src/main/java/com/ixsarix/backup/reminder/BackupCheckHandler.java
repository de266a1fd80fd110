/*
 * Turns backup-reminder events into actions the user sees. onCountsReady gets the new-item counts
 * and passes them to showReminder. Unless the "on_backup_reminder" setting is false, showReminder
 * launches BackupCheckPopupActivity with the counts as extras. The popup calls back into a new
 * handler to start an SMS and contacts backup, to switch the reminder off and show an alert, or to
 * store its checkbox state. BackupRemindDecider also reads "on_backup_reminder" when it decides
 * whether to schedule the reminder.
 */
package com.ixsarix.backup.reminder;

import android.content.Context;
import android.content.Intent;

import com.intel.android.concurrent.AsyncExecutor;
import com.intel.android.concurrent.UiThreadUtils;
import com.zenrivio.app.ToastUtils;
import com.zenrivio.fw.ws.WSSettings;
import com.zenrivio.resources.R;
import com.ixsarix.backup.BackupManager;
import com.ixsarix.backup.BaseBackup;
import com.ixsarix.backup.DataTypes;

public class BackupCheckHandler implements BackupRemindDecider.CountsListener {
	/**
	 * Holds the application context, so a handler built from the popup activity does not keep that
	 * activity alive after it finishes.
	 */
	private Context context;

	public BackupCheckHandler(Context context) {
		this.context = context.getApplicationContext();
	}

	public void showAlert() {
		String text = context.getString(R.string.ws_backup_check_alert);
	    ToastUtils.makeText(context, text, 1).show();
	}

	public void showReminder(int smsCount, int contactCount) {
		// The default of true means the popup shows until setReminderOn(false) stores false under
		// this key.
		boolean enable = WSSettings.getBoolean(context,
				"on_backup_reminder", true);
		if (enable) {
			Intent intent = new Intent();

			intent.putExtra("sms_count", smsCount);
			intent.putExtra("contact_count", contactCount);

			// FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the
			// application context rather than from an Activity.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP
					| Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setClass(context, BackupCheckPopupActivity.class);
			context.startActivity(intent);
		}
	}

	@Override
	public void onCountsReady(BackupRemindDecider.BackupCounts counts) {
		// A null counts object is ignored and no popup is launched.
		if (counts != null) {
			showReminder(counts.smsCount, counts.contactCount);
		}
	}

	public void setReminderOn(boolean isOn) {
		WSSettings
				.setBoolean(context, "on_backup_reminder", isOn);
	}

	/**
	 * Shows the start toast on the calling thread. SMS and then contacts backups run on an
	 * AsyncExecutor thread, and the result toast is posted back to the UI thread.
	 */
	public void startBackup() {
		ToastUtils.makeText(context, R.string.ws_backup_check_start, 3000)
				.show();

		AsyncExecutor.execute(new Runnable() {
			@Override
			public void run() {
				final BackupManager backupManager = BackupManager.getInstance(context, null);

				backupManager.startBackup(DataTypes.SMS, false);
				backupManager.startBackup(DataTypes.CONTACTS, false);

				UiThreadUtils.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// States are read after both startBackup calls return. Only FINISHED for
						// both counts as success; any other state of either shows the failure
						// toast.
						BaseBackup.BackupState smsState = backupManager.getBackup(DataTypes.SMS).getState();
						BaseBackup.BackupState contactsState = backupManager.getBackup(DataTypes.CONTACTS).getState();						
						if (smsState == BaseBackup.BackupState.FINISHED && contactsState == BaseBackup.BackupState.FINISHED) {
							ToastUtils.makeText(context, R.string.ws_backup_check_end, 3000).show();
						} else {
							ToastUtils.makeText(context, R.string.ws_backup_check_failed, 3000).show();
						}						
					}
				});
			}
		});
	}

	public void setAutoBackupReminderUi(boolean isShown) {
		// Stores the popup checkbox value under "reminder_ui_on_auto_backup".
		WSSettings.setBoolean(context, "reminder_ui_on_auto_backup",
				isShown);
	}
}
