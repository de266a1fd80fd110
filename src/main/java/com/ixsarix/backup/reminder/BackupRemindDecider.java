/*
 * Decides whether the periodic backup reminder is scheduled. When the reminder fires, it counts
 * new contacts and SMS and hands the counts to registered CountsListener objects. register()
 * subscribes the single instance to license changes, the default SharedPreferences and the
 * "ws.cfg" storage, then evaluates the state once. Each relevant change re-runs
 * refreshReminderState. A BackupCheckReminder is scheduled only when both backup features are
 * enabled, "enable_backup_reminder" and "on_backup_reminder" are true, the user is registered and
 * auto backup is off; otherwise the schedule is deleted. checkBackupData notifies listeners only
 * when Wi-Fi is enabled and at least one count is positive.
 */
package com.ixsarix.backup.reminder;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.intel.android.concurrent.AsyncExecutor;
import com.intel.android.log.Logger;
import com.intel.android.storage.Storage;
import com.intel.android.storage.StorageManager;
import com.zenrivio.fw.ws.WSSettings;
import com.zenrivio.license.LicenseManagerDelegate;
import com.zenrivio.license.LicenseObserver;
import com.zenrivio.network.NetworkManagerDelegate;
import com.zenrivio.provider.User;
import com.zenrivio.schedule.DailyTrigger;
import com.zenrivio.schedule.ScheduleManagerDelegate;
import com.zenrivio.schedule.ScheduleReminder;
import com.ixsarix.backup.BackupManager;
import com.ixsarix.backup.DataTypes;
import com.ixsarix.dataStorage.WSFeatureConfig;

import java.util.ArrayList;
import java.util.Calendar;

public class BackupRemindDecider implements
		SharedPreferences.OnSharedPreferenceChangeListener, Storage.Listener, LicenseObserver {

	private static BackupRemindDecider instance = null;

	private Context context = null;

	/**
	 * Guarded by synchronized(listeners) both when adding and when copying for notification.
	 */
	protected ArrayList<CountsListener> listeners = new ArrayList<CountsListener>();

	private BackupRemindDecider(Context context) {
		this.context = context.getApplicationContext();
	}

	/**
	 * Only the first caller's context is used; later calls return the same instance whatever
	 * context they pass.
	 */
	synchronized public static BackupRemindDecider getInstance(Context context) {
		if (instance == null) {
			synchronized (BackupRemindDecider.class) {
				if (instance == null) {
					instance = new BackupRemindDecider(context);
				}
			}
		}

		return instance;
	}

	private void refreshReminderState() {
		boolean isBackupFeatureEanbled = (WSFeatureConfig.EBackup_Contacts
				.isEnabled(context) && WSFeatureConfig.EBackup_Sms
				.isEnabled(context));

		boolean isEnabled = WSSettings.getBoolean(context,
				"enable_backup_reminder", false);

		boolean isTurnoffLocally = WSSettings.getBoolean(context,
				"on_backup_reminder", true);

		SharedPreferences sharedPrefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		boolean autoBackupEnabled = sharedPrefs.getBoolean(
				"pref_auto_backup_enabled_key", false);

		// All five conditions must hold to schedule. For example, turning auto backup on while
		// everything else is true deletes the schedule.
		if (isBackupFeatureEanbled
				&& isEnabled
				&& isTurnoffLocally // quick turn off the reminder
				&& User.getBoolean(context, "user_registered")
				&& !autoBackupEnabled) {

			this.scheduleReminder();
		} else {
			this.cancelReminder();
		}

		if (Logger.isLoggable("RemindDecider", Log.DEBUG)) {
			Logger.debug("RemindDecider", "update: isBackupFeatureEanbled="
					+ isBackupFeatureEanbled);
			Logger.debug("RemindDecider", "update: isEnabled=" + isEnabled);
			Logger.debug("RemindDecider", "update: isTurnoffLocally="
					+ isTurnoffLocally);
			Logger.debug("RemindDecider", "update: AUTO_BACKUP_KEY="
					+ autoBackupEnabled);
			Logger.debug("RemindDecider",
					"update: PROPERTY_USER_REGISTERED="
							+ User.getBoolean(context,
									"user_registered"));
		}
	}

	/**
	 * Ends with onLicenseChanged so the schedule matches the current settings at once, without
	 * waiting for a change event.
	 */
	public void register() {
		new LicenseManagerDelegate(context).registerLicenseObserver(this);

		SharedPreferences sharedPrefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		sharedPrefs.registerOnSharedPreferenceChangeListener(this);

		Storage storage = new StorageManager(context)
				.getStorage("ws.cfg");
		storage.registerOnStorageChangeListener(this);

		this.onLicenseChanged();
	}

	/**
	 * A listener already in the list is not added twice.
	 */
	public void addListener(CountsListener listener) {
		synchronized (listeners) {
			if (!listeners.contains(listener)) {
				listeners.add(listener);
			}
		}
	}

	protected void scheduleReminder() {
		synchronized (this) {
			String reminderName = "mfe.schedule.backup.remind";

			// An existing schedule with this name is kept as is, so repeated refreshes do not move
			// its start time.
			if (new ScheduleManagerDelegate(context)
					.get(reminderName) != null) {
				return;
			}

			// create a schedule trigger
			int days = WSSettings.getInt(context,
					"period_check_backup_reminder", 5);

			Calendar now = Calendar.getInstance();
			// The period comes from "period_check_backup_reminder" (default 5), and the time of
			// day is the moment of scheduling. For example, a refresh at 14:30:05 with no stored
			// period builds DailyTrigger(5, 14, 30, 5).
			DailyTrigger trigger = new DailyTrigger(days, now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), now.get(Calendar.SECOND));

			ScheduleReminder reminder = new BackupCheckReminder();
			new ScheduleManagerDelegate(context).set(reminderName, trigger,
					reminder);

			if (Logger.isLoggable("RemindDecider", Log.DEBUG)) {
				Logger.debug("RemindDecider",
						"started at:" + trigger.toString());
			}
		}
	}

	protected void cancelReminder() {
		synchronized (this) {

			String reminderName = "mfe.schedule.backup.remind";
			// Uses the same name as scheduleReminder, so it removes exactly the schedule that
			// method created.
			new ScheduleManagerDelegate(context).delete(reminderName);
		}

		if (Logger.isLoggable("RemindDecider", Log.DEBUG))
			Logger.debug("RemindDecider", "stopped!");
	}

	public static class BackupCounts {
		public int smsCount = 0;
		public int contactCount = 0;

		public boolean hasAnyCount() {
			// Only positive counts are ever stored by checkBackupData, so here a nonzero count
			// means a positive one.
			return (smsCount != 0 || contactCount != 0);
		}
	}

	public interface CountsListener {
		void onCountsReady(BackupCounts counts);
	}

	public void checkBackupData() {
		if (Logger.isLoggable("RemindDecider", Log.DEBUG)) {
			Logger.debug("RemindDecider", "check data");
		}

		// Runs off the caller's thread, and listeners are called on this background thread.
		AsyncExecutor.execute(new Runnable() {
			@Override
			public void run() {
				// Without Wi-Fi nothing is counted or reported; this method does not retry.
				if (!new NetworkManagerDelegate(context).isWifiEnabled()) {
					Logger.debug("RemindDecider", "wifi is not available.");
					return;
				}

				BackupCounts counts = new BackupCounts();

				BackupManager manager = BackupManager.getInstance(context, null);
				// With no BackupManager both counts stay 0, so hasAnyCount is false and no
				// listener is called.
				if (manager != null) {
					int count = manager.getNewCount(DataTypes.CONTACTS);
					// Zero or negative counts leave the field at 0. For example, contacts 3 and
					// sms -1 report contactCount 3 and smsCount 0.
					if (count > 0) {
						counts.contactCount = count;
					}
					if (Logger.isLoggable("RemindDecider", Log.DEBUG)) {
						Logger.debug("RemindDecider", "contacts count:" + count);
					}

					count = manager.getNewCount(DataTypes.SMS);
					if (count > 0) {
						counts.smsCount = count;
					}
					if (Logger.isLoggable("RemindDecider", Log.DEBUG)) {
						Logger.debug("RemindDecider", "sms count:" + count);
					}
				}

				if (counts.hasAnyCount()) {
					ArrayList<CountsListener> cloneList = null;

					// Listeners are copied under the lock and called outside it, so a callback
					// that calls addListener neither blocks nor changes the list being iterated.
					synchronized (listeners) {
						cloneList = new ArrayList<CountsListener>(listeners);
					}
					if (cloneList != null && cloneList.size() > 0) {
						for (CountsListener listener : cloneList) {
							listener.onCountsReady(counts);
						}
					}
				}
			}
		});
	}

	@Override
	public void onLicenseChanged() {
		if (Logger.isLoggable("RemindDecider", Log.DEBUG))
			Logger.debug("RemindDecider", "onLicenseChanged");

		this.refreshReminderState();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// Only the auto-backup key triggers a refresh; other preference changes are ignored.
		if ("pref_auto_backup_enabled_key".equals(key)) {
			if (Logger.isLoggable("RemindDecider", Log.DEBUG)) {
				Logger.debug("RemindDecider", "setting changed, key:" + key);
			}

			this.refreshReminderState();
		}
	}

	@Override
	public void onStorageChanged(Storage storage, String key) {
		// Reacts only to "on_backup_reminder" in the "ws.cfg" storage, which is the key
		// setReminderOn writes.
		if ("on_backup_reminder".equals(key)) {
			if (Logger.isLoggable("RemindDecider", Log.DEBUG)) {
				Logger.debug("RemindDecider",
						"reminder setting changed, key:" + key);
			}

			this.refreshReminderState();
		} 
	}

}
