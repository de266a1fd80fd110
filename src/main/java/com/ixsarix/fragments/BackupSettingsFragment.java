/*
 * Runs the backup settings screen: a master auto-backup switch, per-item switches for call logs,
 * SMS and contacts, a Wi-Fi-only switch, and a notification group that shows either a reminder row
 * or a notification row. onCreatePreferences calls initPreferences, which hides or disables items
 * the device or feature config cannot support and records the usable items in three flags.
 * onPreferenceChange reads those flags to keep at least one item selected while the master switch
 * is on, and routes turning it off, or clearing the last item, through a confirmation dialog. A
 * ReminderChangeListener shares the category and row fields, swaps rows, mirrors the reminder
 * setting, and listens to "ws.cfg" between onCreate and onDestroy.
 */
package com.ixsarix.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.intel.android.concurrent.UiThreadUtils;
import com.intel.android.log.Logger;
import com.intel.android.storage.Storage;
import com.intel.android.storage.StorageManager;
import com.zenrivio.app.AlertDialog;
import com.zenrivio.app.BaseActivity;
import com.zenrivio.app.ToastUtils;
import com.zenrivio.fragment.toolkit.PreferenceFragment;
import com.zenrivio.fw.ws.WSSettings;
import com.zenrivio.preference.OnOffPreference;
import com.zenrivio.provider.Product;
import com.zenrivio.resources.R;
import com.zenrivio.utils.PermissionUtil;
import com.ixsarix.backup.BackupManager;
import com.ixsarix.dataStorage.PolicyManager;
import com.ixsarix.dataStorage.WSFeatureConfig;
import com.ixsarix.taskScheduler.AutoBackupTask;
import com.ixsarix.utils.CommonPhoneUtils;
import com.ixsarix.utils.MessageUtils;

/**
 * Backup settings
 */
public class BackupSettingsFragment extends PreferenceFragment implements
        Preference.OnPreferenceChangeListener {

    private static final String TAG = "BackupSettingsFragment";

    /**
     * Filled lazily by ReminderChangeListener.initReminder and null until initPreferences has run,
     * so updateNotificationPreference and the master-switch branch depend on that call order.
     */
    private PreferenceCategory notificationCategory;
    /**
     * Set true only when the item is present and enabled by its feature config; onPreferenceChange
     * counts an item's checked state only when its flag is set, so removed or disabled items never
     * count toward the selection.
     */
    private boolean callLogsEnabled = false;
    private boolean smsEnabled = false;
    private boolean contactsEnabled = false;

    /**
     * One object serves as both preference listener and storage listener, and it must be the same
     * instance that onCreate registers and onDestroy unregisters.
     */
    private ReminderChangeListener changeListener = new ReminderChangeListener();
    /**
     * Kept outside the category because the row is removed and re-added; once removed,
     * findPreference on the category no longer returns it, so this reference is the only way to
     * add it back.
     */
    private Preference reminderPreference;
    private Preference notificationPreference;

    /**
     * Looks the reminder row up by key on every call, so it only works once the preference
     * hierarchy exists.
     */
    private void setReminderSummary(final int stringId) {
        final Preference preference = findPreference("pref_auto_backup_reminder_key");
        preference.setSummary(stringId);
    }

    /**
     * Asks for the permissions BackupManager lists for backup. If all are already held, the rows
     * are swapped at once; otherwise, and only when the host is a BaseActivity, the ungranted set
     * is reported and requested. A full grant swaps the rows, and any denial turns the master
     * switch off instead.
     */
    private void requestBackupPermissions(final boolean enable) {
        final Activity activity = getActivity();
        if (activity != null) {
            final Context context = activity.getApplicationContext();
            final String[] permissions = BackupManager
                    .getBackupPermissions(context);

            if (!PermissionUtil.hasSelfPermission(activity, permissions)) {
                if (activity instanceof BaseActivity) {
                    PermissionUtil.sendEventReport(activity, "Backup",
                            PermissionUtil.getUngrantedPermissions(activity,
                                    permissions), null);
                    ((BaseActivity) activity).requestPermissions(permissions,
                            new BaseActivity.PermissionResult() {

                                @Override
                                public void onRequestPermissionsResult(
                                        final String[] permissions,
                                        final boolean[] result,
                                        final String[] undetermined,
                                        final boolean[] showRationale) {
                                    // Reports again after the answer, this time with the
                                    // still-undetermined permissions and their rationale flags.
                                    PermissionUtil.sendEventReport(activity
                                            .getApplicationContext(), "Backup",
                                            undetermined, showRationale);
                                    // Every entry must be granted; for example, one denial out of
                                    // two permissions takes the else branch.
                                    if (PermissionUtil.isAllTrue(result)) {
                                        // The row swap is posted through UiThreadUtils instead of
                                        // running inside the permission callback.
                                        UiThreadUtils
                                                .post(new Runnable() {

                                                    @Override
                                                    public void run() {
                                                        updateNotificationPreference();
                                                    }

                                                });

                                    } else {
                                        // turn off backup and reset the
                                        // last backup time
                                        final CheckBoxPreference autoBackupPref = (CheckBoxPreference) getPreferenceManager()
                                                .findPreference(
                                                        "pref_auto_backup_enabled_key");
                                        // setChecked bypasses onPreferenceChange, so no
                                        // confirmation dialog appears when the switch is forced
                                        // off here.
                                        autoBackupPref.setChecked(false);
                                        resetLastBackupTime();
                                        Logger.debug(TAG, "no permission toast");
                                        ToastUtils.makeText(
                                                getActivity(),
                                                R.string.ws_no_permissions_tips,
                                                Toast.LENGTH_LONG).show();
                                    }

                                }

                            });
                }
            } else {
                updateNotificationPreference();
            }
        }
    }

    /**
     * Returns true only if the SMS content provider gives a cursor with at least one row. A null
     * cursor, an empty result or any exception, such as a SecurityException, yields false, and the
     * cursor is closed in finally on every path.
     */
    private boolean hasSmsMessages() {
        boolean hasSms = false;
        Cursor cursor = null;
        try {
            cursor = appContext.getContentResolver().query(
                    Uri.parse("content://sms/"), null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                hasSms = true;
                Logger.info(TAG, "has SMS Message");
            }
        } catch (Exception e) {
            Logger.info(TAG,
                    "error happened when detecting the SMS message");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return hasSms;
    }

    /**
     * Needs an attached activity, because getActivity() is dereferenced at once.
     */
    private void initPreferences() {
        final Activity activity = BackupSettingsFragment.this.getActivity();
        final Context context = activity.getApplicationContext();

        // Determine whether to show call-logs and SMS backup option
        final boolean hasPhone = CommonPhoneUtils.isPhoneCapable(context);
        // The call-log and SMS defaults follow phone capability, while the contacts default below
        // is true regardless.
        final boolean isBackupEnabledByDefault = hasPhone;

        final PreferenceCategory categoryPref = (PreferenceCategory) findPreference("pref_auto_backup_settings_key");
        final Preference callLogsPref = findPreference("pref_auto_backup_call_logs_key");
        // Tracks the effective checked state used by the nothing-selected test further down, not
        // the row's displayed state.
        boolean logsPrefChecked = isBackupEnabledByDefault;
        // Without phone capability the call-log row is removed entirely; its flag stays false and
        // no listener is attached.
        if (hasPhone == false) {
            categoryPref.removePreference(callLogsPref);
            logsPrefChecked = false;
        } else { // can support it
            // A feature-disabled item stays visible but greyed out, with no listener, so its
            // stored value is never counted.
            if (!WSFeatureConfig.EBackup_CallLogs.isEnabled(context)) {
                callLogsPref.setEnabled(false);
                logsPrefChecked = false;
            } else {
                callLogsEnabled = true;
                // Reads the stored value, falling back to the phone default, which is true on this
                // branch.
                logsPrefChecked = callLogsPref.getSharedPreferences().getBoolean(callLogsPref.getKey(),
                        isBackupEnabledByDefault);
                callLogsPref.setOnPreferenceChangeListener(this);
            }
        }
        final Preference smsPreference = findPreference("pref_auto_backup_sms_key");
        boolean smsPrefChecked = false;
        if (hasPhone == false) {
            categoryPref.removePreference(smsPreference);
            smsPrefChecked = false;
        } else {

            // The summary depends on whether the inbox has any message; for example, an empty
            // inbox gives the nosms wording.
            if (hasSmsMessages()) {
                setReminderSummary(R.string.ws_pref_auto_backup_reminder_summary);
            } else {
                setReminderSummary(R.string.ws_pref_auto_backup_reminder_summary_nosms);
            }

            // Same pattern as call logs: a disabled feature greys the row and leaves smsEnabled
            // false.
            if (WSFeatureConfig.EBackup_Sms.isEnabled(context) == false) {
                smsPreference.setEnabled(false);
                smsPrefChecked = false;
            } else { // can support it
                smsEnabled = true;
                smsPrefChecked = smsPreference.getSharedPreferences().getBoolean(smsPreference.getKey(),
                        isBackupEnabledByDefault);
                smsPreference.setOnPreferenceChangeListener(this);
            }
        }
        boolean contactsPrefChecked = false;
        final Preference contactsPreference = findPreference("pref_auto_backup_contacts_key");
        // Contacts are offered on every device, including those without phone capability; only the
        // feature config can disable them.
        if (WSFeatureConfig.EBackup_Contacts.isEnabled(context) == false) {
            contactsPreference.setEnabled(false);
            contactsPrefChecked = false;
        } else { // can support it
            contactsEnabled = true;
            contactsPrefChecked = contactsPreference.getSharedPreferences().getBoolean(contactsPreference.getKey(),
                    true);
            contactsPreference.setOnPreferenceChangeListener(this);
        }

        // Initialize main preference
        final Preference autoBackupPref = findPreference("pref_auto_backup_enabled_key");

        // Nothing selected: turn off auto backup and reset the time stamp
        if (!(logsPrefChecked || smsPrefChecked || contactsPrefChecked)) {
            ((CheckBoxPreference) autoBackupPref).setChecked(false);
            // Example: on a device without phone capability whose contacts feature is disabled,
            // all three are false, so the switch is unchecked and the time zeroed.
            resetLastBackupTime();
        }

        // The master switch reports to the fragment handler first; an accepted change then goes to
        // ReminderChangeListener, which swaps the reminder and notification rows.
        autoBackupPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(final Preference preference, final Object newValue) {
                // Short-circuit: when the fragment handler returns false, for example when turning
                // off opens dialog 2, ReminderChangeListener does not run and the rows stay as
                // they are.
                return BackupSettingsFragment.this.onPreferenceChange(preference, newValue)
                        && changeListener.onPreferenceChange(preference, newValue);
            }
        });

        final Preference reminderPref = findPreference("pref_auto_backup_reminder_key");
        if (hasSmsMessages() == true) {
            reminderPref.setSummary(R.string.ws_pref_auto_backup_reminder_summary);
        } else {
            reminderPref.setSummary(R.string.ws_pref_auto_backup_reminder_summary_nosms);
        }
        // Must run after the master switch listener is set; it caches the rows, shows the row
        // matching the stored switch value, and loads the reminder checkbox from storage.
        changeListener.initReminder();

        // initialize WiFi only policy
        final CheckBoxPreference wifiPref = (CheckBoxPreference) findPreference("pref_wifi_key");
        // The Wi-Fi checkbox is filled from PolicyManager, not from its own stored preference, and
        // onPreferenceChange writes changes back there.
        PolicyManager policy = PolicyManager.sharedInstance(context);
        final boolean wifiPrefChecked = policy
                .getWiFiOnPolicy();
        wifiPref.setChecked(wifiPrefChecked);
        wifiPref.setOnPreferenceChangeListener(this);
        wifiPref.setOnPreferenceChangeListener(this);
    }

    /**
     * Called only when the master switch is being turned on; it stamps the last backup time and
     * then asks AutoBackupTask to schedule itself.
     */
    private void scheduleAutoBackup() {
        final Activity activity = getActivity();
        Context context = activity.getApplicationContext();

        PolicyManager policy = PolicyManager.sharedInstance(context);

        // If it has been at least 4 days since last backup then backdate
        // the last backup time by two days
        if (CommonPhoneUtils.getDaysSinceBackup(context) >= 4) {
            // 172800000 ms is 2 × 24 × 3600 × 1000, two days. For example, a last backup ten days
            // ago becomes "now minus two days" and dialog 1 is shown, while one two days ago is
            // restamped to now with no dialog.
            policy.setLastAutoBackupTime(System.currentTimeMillis() - 172800000L);
            showDialog(1);
        } else {
            long lastAutoBackupTime = System.currentTimeMillis();
            policy.setLastAutoBackupTime(lastAutoBackupTime);
        }

        // Activate task for future
        AutoBackupTask.scheduleIfEnabled(context);
    }

    /**
     * Needs an attached activity; it writes zero as the last backup time in PolicyManager.
     */
    private void resetLastBackupTime() {
        final Activity activity = BackupSettingsFragment.this.getActivity();
        final PolicyManager policy = PolicyManager
                .sharedInstance(activity.getApplicationContext());
        // Reset last backup time so that jobs start taking effect immediately
        policy.setLastAutoBackupTime(0L);
    }

    /**
     * Reads and writes the fragment's notificationCategory, reminderPreference and
     * notificationPreference fields, so it works only as an inner class of a live fragment.
     */
    private class ReminderChangeListener implements
            Preference.OnPreferenceChangeListener, Storage.Listener {

        /**
         * The null checks make repeated calls reuse the first lookups; this matters because a
         * removed row can no longer be found in the category.
         */
        private void initReminder() {
            // Look up the notification preferences once
            if (notificationCategory == null) {
                notificationCategory = (PreferenceCategory) findPreference("pref_backup_notification_key");
            }
            if (reminderPreference == null) {
                // This lookup runs before any row has been removed, so the reminder row is still
                // in the category here.
                reminderPreference = notificationCategory
                        .findPreference("pref_auto_backup_reminder_key");
                reminderPreference
                        .setOnPreferenceChangeListener(ReminderChangeListener.this);
            }
            if (notificationPreference == null) {
                notificationPreference = notificationCategory
                        .findPreference("pref_auto_backup_notification_key");
            }
            final Preference backupPreference = findPreference("pref_auto_backup_enabled_key");
            // Replays the stored switch value, default false, through onPreferenceChange so the
            // matching row is shown; when the stored value is true, this also runs
            // requestBackupPermissions.
            changeListener.onPreferenceChange(
                    backupPreference,
                    backupPreference.getSharedPreferences().getBoolean(
                            backupPreference.getKey(), false));

            // Uses the same "ws.cfg" storage that onCreate registers the listener on.
            final Storage storage = new StorageManager(appContext)
                    .getStorage("ws.cfg");

            // A direct call loads the reminder checkbox from storage, default true, without
            // waiting for a change event.
            changeListener.onStorageChanged(storage,
                    "on_backup_reminder");
        }

        /**
         * Returns true only for the master switch key and the reminder key, and false for any
         * other preference.
         */
        @Override
        public boolean onPreferenceChange(final Preference preference,
                final Object newValue) {

            boolean handled = false;
            // compareTo == 0 gives the same result as equals on these string keys.
            if (preference.getKey().compareTo(
                    "pref_auto_backup_enabled_key") == 0) {

                if ((Boolean) newValue) {

                    requestBackupPermissions((Boolean) newValue);

                    // When the row is already absent, removePreference returns false and changes
                    // nothing, so repeated turn-on calls are harmless.
                    notificationCategory.removePreference(reminderPreference);
                    final Preference noti = notificationCategory
                            .findPreference("pref_auto_backup_notification_key");
                    // The null check prevents the notification row from being added twice, for
                    // example when initReminder and a later toggle both take this branch.
                    if (noti == null) {
                        notificationCategory.addPreference(notificationPreference);
                    }
                } else {
                    notificationCategory.removePreference(notificationPreference);
                    final Preference reminder = notificationCategory
                            .findPreference("pref_auto_backup_reminder_key");
                    if (reminder == null) {
                        notificationCategory.addPreference(reminderPreference);
                    }
                }
                handled = true;
            } else {
                if (preference
                        .getKey()
                        .compareTo(
                                "pref_auto_backup_reminder_key") == 0) {
                    if (Logger.isLoggable(TAG, Log.DEBUG)) {
                        Logger.info(
                                TAG,
                                "set the value of "
                                        + newValue);
                    }
                    // The reminder choice is also copied into WSSettings under
                    // "on_backup_reminder", the key onStorageChanged reacts to.
                    WSSettings.setBoolean(BackupSettingsFragment.this.getActivity(),
                            "on_backup_reminder", (Boolean) newValue);
                    handled = true;
                }
            }

            return handled;
        }

        /**
         * Ignores every key except "on_backup_reminder". The checkbox update is deferred with
         * runLater, and a missing value reads as true.
         */
        @Override
        public void onStorageChanged(final Storage storage, final String key) {
            if ("on_backup_reminder".equals(key)) {
                UiThreadUtils.runLater(new Runnable() {

                    @Override
                    public void run() {
                        ((OnOffPreference) reminderPreference).setChecked(storage
                                .getBoolean(
                                        "on_backup_reminder",
                                        true));
                    }
                });
            }
        }
    }

    /**
     * Uses appContext from onAttach, so the fragment must be attached before this is called.
     */
    private boolean hasBackupPermission() {
        final String[] permissions = BackupManager
                .getBackupPermissions(appContext);

        final boolean hasAll = PermissionUtil.hasSelfPermission(appContext,
                permissions);

        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.info(TAG, "Has backup permission(All): " + hasAll);
        }
        return hasAll;
    }

    @Override
    protected void onInitializeAttributes(final Context context) {
        // These attributes tell the base class the screen's name, the preference XML to load and
        // the title.
        mAttrName = "backup";
        mAttrPreferences = R.xml.preference_backup;
        mAttrTitle = context.getText(R.string.ws_pref_backup_settings);
    }

    /**
     * Null until onAttach runs; onCreate and onDestroy check it before touching storage.
     */
    private Context appContext;

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        appContext = activity.getApplicationContext();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This registration is paired with the unregistration in onDestroy, on the same storage
        // name and listener.
        if (appContext != null) {
            final Storage storage = new StorageManager(appContext)
                    .getStorage("ws.cfg");
            storage.registerOnStorageChangeListener(changeListener);
        }
    }

    /**
     * Id 1 is the completion notice from scheduleAutoBackup, and id 2 confirms turning auto backup
     * off. Any other id goes to the base class.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog = null;
        final Activity activity = getActivity();

        if (1 == id) {
            dialog = new AlertDialog.Builder(activity)
                    .setMessage(getString(R.string.ws_popup_finish_msg))
                    .setTitle(Product.getString(activity, "product_name"))
                    .setNeutralButton(R.string.btn_close,
                            1,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(
                                        final DialogInterface dialog,
                                        final int which) {
                                    // Do nothing, just close the dialog
                                }
                            })
                    .create();
            // Both dialogs use the shared search-key listener from MessageUtils.
            dialog.setOnKeyListener(MessageUtils.searchKeyListener);
        } else if (2 == id) {
            dialog = new AlertDialog.Builder(activity)
                    .setBtnPaneOrientation(LinearLayout.HORIZONTAL)
                    .setTitle(getString(R.string.ws_popup_auto_backup_off))
                    .setPositiveButton(
                            R.string.btn_let_on,
                            0,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(
                                        final DialogInterface dialog,
                                        final int which) {
                                    // Do nothing, just dismiss the dialog.
                                }
                            })
                    .setNegativeButton(R.string.btn_turn_off,
                            1,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(
                                        final DialogInterface dialog,
                                        final int which) {
                                    // The item whose unchecking opened this dialog stays checked
                                    // because that change was rejected; only the master switch
                                    // goes off. setChecked does not call listeners, so the dialog
                                    // does not reopen; the reminder row is swapped back here.
                                    final CheckBoxPreference to = (CheckBoxPreference) getPreferenceManager()
                                            .findPreference(
                                                    "pref_auto_backup_enabled_key");
                                    to.setChecked(false);
                                    changeListener.onPreferenceChange(to, false);
                                    resetLastBackupTime();
                                }
                            }).create();
            dialog.setOnKeyListener(MessageUtils.searchKeyListener);
        } else {
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    public void onCreatePreferences(final Bundle savedInstanceState) {
        super.onCreatePreferences(savedInstanceState);
        // initPreferences looks preferences up by key, so it runs only after the base
        // implementation.
        initPreferences();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (appContext != null) {
            final Storage storage = new StorageManager(appContext)
                    .getStorage("ws.cfg");
            storage.unregisterOnStorageChangeListener(changeListener);
        }
    }

    /**
     * The return value decides whether the new value is stored: false leaves the switch or item as
     * it was.
     */
    @Override
    public boolean onPreferenceChange(final Preference preference,
            final Object newValue) {
        boolean result = true;
        final String tag = preference.getKey();
        if (tag.compareTo("pref_auto_backup_enabled_key") == 0) {
            if ((Boolean) newValue) {
                // With no usable item, turning on is refused outright, so the switch stays off and
                // no dialog is shown.
                if (callLogsEnabled || smsEnabled || contactsEnabled) {
                    final SharedPreferences prefs = preference
                            .getSharedPreferences();
                    int checkedCount = 0;
                    // Each usable item adds 1 if its stored value is true; an item never stored
                    // defaults to true and counts as checked.
                    checkedCount += callLogsEnabled ? (prefs.getBoolean(
                            "pref_auto_backup_call_logs_key",
                            true) ? 1 : 0) : 0;
                    checkedCount += smsEnabled ? (prefs.getBoolean(
                            "pref_auto_backup_sms_key", true)
                            ? 1
                            : 0) : 0;
                    checkedCount += contactsEnabled ? (prefs.getBoolean(
                            "pref_auto_backup_contacts_key",
                            true) ? 1 : 0) : 0;
                    // Example: the user cleared all three items earlier and now turns backup on;
                    // every usable item is checked back on so the backup has something to save.
                    if (checkedCount == 0) {
                        final CheckBoxPreference logsPref = (CheckBoxPreference) getPreferenceManager()
                                .findPreference(
                                        "pref_auto_backup_call_logs_key");
                        if (callLogsEnabled) {
                            logsPref.setChecked(true);
                        }
                        final CheckBoxPreference smsPref = (CheckBoxPreference) getPreferenceManager()
                                .findPreference(
                                        "pref_auto_backup_sms_key");
                        if (smsEnabled) {
                            smsPref.setChecked(true);
                        }
                        final CheckBoxPreference contactsPref = (CheckBoxPreference) getPreferenceManager()
                                .findPreference(
                                        "pref_auto_backup_contacts_key");
                        if (contactsEnabled) {
                            contactsPref.setChecked(true);
                        }
                    }
                } else {
                    // No backup item is available
                    return false;
                }
            }

            // Turning off always returns false after opening dialog 2; only that dialog's turn-off
            // button actually unchecks the switch.
            if ((Boolean) newValue) {
                // Schedule the auto backup process
                scheduleAutoBackup();
                result = true;
            } else {
                showDialog(2);
                result = false;
            }
        } else if (tag
                .compareTo("pref_auto_backup_call_logs_key") == 0
                || tag.compareTo("pref_auto_backup_sms_key") == 0
                || tag.compareTo("pref_auto_backup_contacts_key") == 0) {
            if ((Boolean) newValue) {
                result = true;
            } else {
                final SharedPreferences prefs = preference
                        .getSharedPreferences();
                // The count reads stored values from before this change, so the item being
                // unchecked still counts. With call logs and SMS checked, unchecking SMS gives 2
                // and is allowed; with only SMS checked, it gives 1 and opens the dialog.
                int checkedCount = 0;
                checkedCount += callLogsEnabled ? (prefs.getBoolean(
                        "pref_auto_backup_call_logs_key",
                        true) ? 1 : 0) : 0;
                checkedCount += smsEnabled ? (prefs.getBoolean(
                        "pref_auto_backup_sms_key", true) ? 1
                        : 0) : 0;
                checkedCount += contactsEnabled ? (prefs.getBoolean(
                        "pref_auto_backup_contacts_key", true)
                        ? 1
                        : 0) : 0;
                if (checkedCount > 1) {
                    // If more than one item is checked just uncheck current
                    // item
                    result = true;
                } else {
                    // Display confirmation dialog so that all options are
                    // unchecked
                    showDialog(2);
                    result = false;
                }
            }
        } else if (tag.compareTo("pref_wifi_key") == 0) {
            // Only the Wi-Fi policy is written here; result stays true, so the checkbox value is
            // also stored.
            PolicyManager.sharedInstance(
                    BackupSettingsFragment.this
                            .getActivity()).setWiFiOnPolicy((Boolean) newValue);
        }

        return result;
    }

    /**
     * Permissions can be revoked while the screen is in the background, so the check runs on every
     * resume and, on failure, forces the switch off and zeroes the last backup time.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (!hasBackupPermission()) {
            // turn off backup and reset the last backup time
            final CheckBoxPreference autoBackupPref = (CheckBoxPreference) getPreferenceManager()
                    .findPreference(
                            "pref_auto_backup_enabled_key");
            autoBackupPref.setChecked(false);

            resetLastBackupTime();
        }
    }

    /**
     * Shows the notification row in place of the reminder row. It must run after initReminder has
     * set the cached fields.
     */
    private void updateNotificationPreference() {
        notificationCategory.removePreference(reminderPreference);
        final Preference noti = notificationCategory
                .findPreference("pref_auto_backup_notification_key");
        if (noti == null) {
            notificationCategory.addPreference(notificationPreference);
        }
    }
}
