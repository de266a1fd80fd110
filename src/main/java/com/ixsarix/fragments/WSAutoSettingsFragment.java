/*
 * Auto-backup settings screen built from an XML preference resource, with one checkbox wired to
 * this listener. Checking it leads to handleAutoBackupToggle, which first obtains the backup
 * permissions if needed. It then turns on the per-category backup preferences in
 * enableBackupPrefs, and if any category is enabled, calls scheduleAutoBackup to set the
 * last-backup time and schedule the task. On resume, the checkbox is forced off and the schedule
 * cleared whenever auto backup is unavailable.
 */
package com.ixsarix.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.intel.android.concurrent.UiThreadUtils;
import com.intel.android.log.Logger;
import com.zenrivio.app.BaseActivity;
import com.zenrivio.app.ToastUtils;
import com.zenrivio.fragment.toolkit.PreferenceFragment;
import com.zenrivio.resources.R;
import com.zenrivio.utils.PermissionUtil;
import com.ixsarix.backup.BackupManager;
import com.ixsarix.dataStorage.PolicyManager;
import com.ixsarix.dataStorage.WSFeatureConfig;
import com.ixsarix.taskScheduler.AutoBackupTask;
import com.ixsarix.utils.CommonPhoneUtils;

public class WSAutoSettingsFragment  extends PreferenceFragment implements Preference.OnPreferenceChangeListener {

    /**
     * Enabling sets the last auto-backup time and asks AutoBackupTask to schedule itself;
     * disabling only stores 0 as the last time.
     */
    private void scheduleAutoBackup(boolean enable) {
        Context appContext = getActivity().getApplicationContext();
        PolicyManager manager = PolicyManager.sharedInstance(appContext);
        if (enable) {
            // On SDK level 4 or later the time is back-dated; below that it is set to now.
            if  (CommonPhoneUtils.getSdkVersion(appContext) >= 4){
                // Set two days back so the first auto backup is due right away
                manager.setLastAutoBackupTime(System.currentTimeMillis()-172800000L);
            }else{
                manager.setLastAutoBackupTime(System.currentTimeMillis());
            }
            AutoBackupTask.scheduleIfEnabled(appContext);
        } else {
            manager.setLastAutoBackupTime(0);
        }
    }

    /**
     * Each backup category enabled by feature config gets its auto-backup preference set to true;
     * categories not enabled are left as they were. Returns true if at least one was written, and
     * false when detached or when all three are disabled, in which case nothing is scheduled.
     */
    private boolean enableBackupPrefs() {
        boolean accountVerified = false;
        FragmentActivity activity = getActivity();
        if (null == activity) {
            return accountVerified;
        }
        boolean callLogsEnabled = WSFeatureConfig.EBackup_CallLogs.isEnabled(activity);
        boolean smsEnabled = WSFeatureConfig.EBackup_Sms.isEnabled(activity);
        boolean contactsEnabled = WSFeatureConfig.EBackup_Contacts.isEnabled(activity);
        if (callLogsEnabled || smsEnabled || contactsEnabled) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
            SharedPreferences.Editor editor = prefs.edit();
            if (callLogsEnabled) {
                editor.putBoolean("pref_auto_backup_call_logs_key", true);
            }
            if (smsEnabled) {
                editor.putBoolean("pref_auto_backup_sms_key", true);
            }
            if (contactsEnabled) {
                editor.putBoolean("pref_auto_backup_contacts_key", true);
            }
            // commit writes synchronously, so the preferences are stored before scheduleAutoBackup
            // runs.
            editor.commit();
            accountVerified = true;
        }
        return accountVerified;
    }

    private void handleAutoBackupToggle(final boolean enable) {
        final Activity activity = getActivity();
        if (null != activity) {
            String[] requiredPermissions = BackupManager.getRequiredPermissions(activity.getApplicationContext());
            // If every required permission is already granted, the request is skipped and the code
            // goes straight to the prefs and scheduling.
            if (!PermissionUtil.hasSelfPermission(activity, requiredPermissions)) {
                // Only a BaseActivity can make the request; in any other activity, a missing
                // permission means nothing further happens.
                if (activity instanceof BaseActivity) {
                    PermissionUtil.sendEventReport(activity, "Backup",
                            PermissionUtil.getUngrantedPermissions(activity, requiredPermissions), null);
                    ((BaseActivity) activity).requestPermissions(requiredPermissions, new BaseActivity.PermissionResult() {
                        @Override
                        public void onRequestPermissionsResult(String[] permissions, boolean[] grantResults, String[] deniedPermissions, boolean[] deniedGrantResults) {
                            PermissionUtil.sendEventReport(activity.getApplicationContext(), "Backup", deniedPermissions, deniedGrantResults);
                            // All permissions must be granted; a single denial shows the
                            // no-permission toast and leaves the prefs and schedule untouched.
                            if (PermissionUtil.isAllTrue(grantResults)) {
                                // Prefs and scheduling are posted to the UI thread rather than run
                                // inside the permission callback.
                                UiThreadUtils.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (enableBackupPrefs()) {
                                            scheduleAutoBackup(enable);
                                        }
                                    }
                                });
                            } else {
                                Logger.warn("WSAutoSettingsFragment", "no permission.");
                                ToastUtils.makeText(WSAutoSettingsFragment.this.getActivity(), R.string.ws_no_permissions_tips,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                }
            } else {
                if (enableBackupPrefs()) {
                   scheduleAutoBackup(enable);
                }
            }
        }
    }

    @Override
    protected void onCreatePreferences(Bundle savedInstantState){
        super.onCreatePreferences(savedInstantState);
        try{
            addPreferencesFromResource(R.xml.preference_ws_popup);
            final CheckBoxPreference b = (CheckBoxPreference)findPreference
                    ("pref_auto_backup_enabled_key");
            b.setOnPreferenceChangeListener(this);
        }catch(Exception e){
        }
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        boolean result = false;

        if (null == getActivity())
        {
            return false;
        }
        String key = preference.getKey();
        // Only the auto-backup checkbox is handled; other keys fall through and are still
        // accepted.
        if (key.compareTo("pref_auto_backup_enabled_key") == 0)
        {
            boolean enable = (Boolean)newValue;
            // Only a change to checked starts the enable flow; unchecking makes no call here.
            if (enable) {
                handleAutoBackupToggle(enable);
            }
        }
        // Always accepting lets the checkbox keep its new state even if permissions are later
        // denied.
        result = true;
        return result;

    }

    @Override
    public void onResume() {
        super.onResume();
        // When auto backup is not possible, the checkbox is unchecked and the stored last-backup
        // time reset to 0 on every resume.
        if (!BackupManager.canAutoBackup(getActivity())) {
            CheckBoxPreference b = (CheckBoxPreference)getPreferenceManager().findPreference("pref_auto_backup_enabled_key");
            b.setChecked(false);
            scheduleAutoBackup(false);
        }
    }
}
