/*
 * Shows the date and age of the most recent data backup as a report entry. The entry is refreshed
 * when the fragment starts, when anything under the backup content URI changes, and when the
 * auto-backup preference changes. `getBackupStatus` combines the stored backup times for call
 * logs, SMS and contacts into one `BackupStatus`. `updateReport` turns that status into an HTML
 * title and a coloured summary. The URI is built in `onViewCreated`, and `onStart` registers the
 * observer with it, so view creation must come before start.
 */
package com.ixsarix.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.view.View;

import com.intel.android.concurrent.AsyncExecutor;
import com.zenrivio.fragment.toolkit.SecurityReportEntryFragment;
import com.zenrivio.provider.User;
import com.zenrivio.resources.R;
import com.ixsarix.backup.BaseBackup;
import com.ixsarix.dataStorage.PolicyManager;
import com.ixsarix.utils.DateUtils2;
import com.ixsarix.utils.StringUtils2;

public class ManageDataReportFragment extends SecurityReportEntryFragment implements
        SharedPreferences.OnSharedPreferenceChangeListener {

    private Uri backupUri = null;
    /**
     * The handler from `AsyncExecutor` delivers observer callbacks off the UI thread, which is why
     * `onChange` re-posts `updateRunnable` to the activity.
     */
    private final Handler handler = AsyncExecutor.getHandler();
    //Every time the services need to update reporting data, this can run on a background thread
    //so we need to communicate with the main UI thread before updateReport is called
    private final ContentObserver backupObserver = new ContentObserver(handler) {
        @Override
        public void onChange(boolean selfChange) {
            // The observer can fire after the fragment is detached. A null activity means there is
            // nothing to update, so the change is dropped.
            final Activity acty = getActivity();
            if (acty != null) {
                acty.runOnUiThread(updateRunnable);
            }
        }
    };
    /**
     * This runnable is shared by the content observer and the preference listener, so every
     * refresh path ends in `updateReport` on the UI thread.
     */
    private final Runnable updateRunnable = new Runnable() {
        public void run() {
            updateReport();
        }
    };

    /**
     * Picks the newest of the three stored times. It also collects the names of every category
     * that lies within one hour of the current newest time as the scan moves along. The window is
     * measured against the newest time seen so far, so it can drift: call logs at T, SMS at
     * T+50min and contacts at T+100min all end up listed. When every time is 0, the status keeps
     * its defaults and the collected names are discarded.
     */
    private BackupStatus getBackupStatus() {
        BackupStatus status = new BackupStatus();

        PolicyManager policyManager = PolicyManager.sharedInstance(this.getActivity());

        long smsTime = policyManager.getSMSLastBackupDate();
        long callLogTime = policyManager.getCallLogLastBackupDate();
        long contactTime = policyManager.getContactLastBackupDate();

        long mostRecentTime = 0;
        String justBackedUpString = null;

        // Call logs seed the comparison only when they have a positive time. Otherwise the newest
        // time starts at 0 with no names.
        if (callLogTime > 0) {
            justBackedUpString = getString(R.string.ws_call_logs);
            mostRecentTime = callLogTime;
        }

        //Check to see if SMS is more recent
        long diff = Math.abs(smsTime - mostRecentTime);
        String smsText = getString(R.string.ws_sms_name);

        // For example, with call logs at T and SMS at T+30min, SMS is newer and within the hour,
        // so the names become "call logs, SMS" and the newest time moves to T+30min. If SMS were
        // at T+2h, the call logs name would be replaced by SMS alone.
        if (smsTime >= mostRecentTime) {
            if (diff <= 3600 * 1000) { //allow an hour discrepancy for nearly identical times
                justBackedUpString = justBackedUpString == null ?
                        smsText :
                        justBackedUpString + ", " + smsText;
            }
            else {
                justBackedUpString = smsText;
            }

            mostRecentTime = smsTime;
        }
        else if (diff <= 3600 * 1000) {
            justBackedUpString = justBackedUpString == null ?
                    smsText :
                    justBackedUpString + ", " + smsText;
        }
        //Check to see if Contacts is more recent
        diff = Math.abs(contactTime - mostRecentTime);
        String contactText = getString(R.string.ws_contacts);

        // Contacts follow the same rule as SMS, compared against whichever time is newest after
        // the SMS step. A contacts time of T-2h against a newest of T+30min is neither newer nor
        // within the hour, so it is left out.
        if (contactTime >= mostRecentTime) {
            if (diff <= 3600 * 1000) { //allow an hour discrepancy for nearly identical times
                justBackedUpString = justBackedUpString == null ?
                        contactText :
                        justBackedUpString + ", " + contactText;
            }
            else {
                justBackedUpString = contactText;
            }

            mostRecentTime = contactTime;
        }
        else if (diff <= 3600 * 1000) {
            justBackedUpString = justBackedUpString == null ?
                    contactText :
                    justBackedUpString + ", " + contactText;
        }

        // A newest time of 0 means no category has ever been backed up. `lastBackupTime` then
        // stays 0, which `updateReport` treats as "no backup yet".
        if (mostRecentTime != 0) {
            status.lastBackupTime = mostRecentTime;
            status.timeText = DateUtils2.formatDate(getActivity(), mostRecentTime);
            status.daysSinceBackup = DateUtils2.getDaysSince(mostRecentTime);
            status.hoursSinceBackup = DateUtils2.getHoursSince(mostRecentTime);

            status.backupNames = justBackedUpString;
        }

        return status;
    }

    /**
     * Holds the result of `getBackupStatus`. The defaults (time 0, days -1, empty text, null
     * names) stand for "no backup recorded".
     */
    class BackupStatus {
        long lastBackupTime = 0;
        int daysSinceBackup = -1;
        String timeText = "";
        double hoursSinceBackup = 0;

        String backupNames = null;
    }

    /**
     * Builds the title and summary from the backup status. Nothing is done when the fragment is
     * detached or the entry is disabled.
     */
    private void updateReport() {
        FragmentActivity acty = getActivity();
        if (acty == null || !isEnabled()) {
            return;
        }

        BackupStatus status = getBackupStatus();

        //         "Last Backup Completed" goes in Title position
        //         "6 months since last Backup" or "Up to date" etc goes in summary position
        String titleText = String.format("<font>%s</font>", getString(R.string.ws_last_backup_complete));
        String subtitleText = null;
        boolean isRed = true;

        // With no backup time, the summary stays null. The title depends on the initial backup
        // state: 0 or 1 show "never", 2 shows "in progress", and any other value keeps the default
        // "last backup complete" title.
        if (status.lastBackupTime == 0) {
            int initialBackupStatus =
                    PolicyManager.sharedInstance(acty).getInitialBackupDate();

            if (initialBackupStatus == 0 ||
                    initialBackupStatus == 1) {
                titleText = String.format("<font>%s</font>", getString(R.string.ws_last_backup_never));
            }
            else if (initialBackupStatus == 2) {
                titleText = String.format("<font>%s</font>", getString(R.string.ws_initial_backup_in_progress));
            }
        }
        else {
            int textResource;
            // Ages of 183 days or more are shown in the reminder colour together with the date.
            if (status.daysSinceBackup >= 183) {
                textResource = R.string.report_state_over_six_months;
                subtitleText = StringUtils2.formatPlaceholders(
                                   getString(textResource),
                                   new String[]{status.timeText});
            }
            else if (status.daysSinceBackup == 0) {
                isRed = false;
                // On the same day, a fraction of an hour gives the "less than an hour" text. One
                // hour or more shows the truncated hour count, so 2.7 hours reads as "2". A value
                // of 0 or less gives "up to date".
                if (status.hoursSinceBackup > 0) {

                    if (status.hoursSinceBackup < 1) {
                        textResource = R.string.report_state_lessthan_an_hour_ago;
                        subtitleText = StringUtils2.formatPlaceholders(
                                           getString(textResource),
                                           new String[]{status.timeText});
                    }
                    else {
                        textResource = R.string.report_state_hours_ago;
                        subtitleText = StringUtils2.formatPlaceholders(
                                           getString(textResource),
                                           new String[]{Integer.toString((int) status.hoursSinceBackup),
                                                   status.timeText});
                    }
                }
                else {
                    subtitleText = getString(R.string.report_state_uptodate);
                }
            }
            else {
                // Yesterday's backup is still shown in the safe colour. Any age from 2 to 182 days
                // keeps `isRed` true.
                if (status.daysSinceBackup == 1) {
                    isRed = false;
                    textResource = R.string.report_state_days_1;
                    subtitleText = StringUtils2.formatPlaceholders(
                                       getString(R.string.report_state_days_1),
                                       new String[]{status.timeText});
                }
                else {
                    textResource = R.string.report_state_days_other;
                    subtitleText = StringUtils2.formatPlaceholders(
                                       getString(textResource),
                                       new String[]{Integer.toString(status.daysSinceBackup),
                                               status.timeText});
                }
            }

            // "Last Backup: " prefix followed by the status text in the reminder or safe color
            subtitleText = String.format(
                               "<font>%s</font><font color=\"#%06X\">%s</font>",
                               getString(R.string.ws_last_backup),
                               (getResources().getColor(isRed
                                                        ? R.color.text_reminder
                                                        : R.color.text_safe) & 0x00FFFFFF),
                               subtitleText);
        }

        // A backup currently running overrides whatever title was chosen above, including "never".
        boolean isBackupRunning = BaseBackup.isBackupRunning();
        titleText = isBackupRunning ?  String.format("<font>%s</font>", getString(R.string.ws_initial_backup_in_progress)) :
                    titleText;
        setTitle(Html.fromHtml(titleText));

        // `mAttrSummary` is kept in step with the displayed summary, so both are cleared or set
        // together.
        if (subtitleText == null) {
            mAttrSummary = null;
            setSummary(null);
        }
        else {
            mAttrSummary = Html.fromHtml(subtitleText);
            setSummary(Html.fromHtml(subtitleText));
        }

        setActivateNowReminder();
    }

    /**
     * Unregistered users get the entry hidden. Registered users get the base class handling.
     */
    @Override
    public void onLicenseChanged() {
        final Context context = getActivity();
        final boolean uc = User.getBoolean(context, "user_registered");

        if (uc) {
            super.onLicenseChanged();
        }
        else {
            setHidden(true);
        }
    }

    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Activity acty = getActivity();
        if (acty == null) { return; }

        // Only the auto-backup enabled key triggers a refresh. Other keys in the default
        // preferences are ignored.
        if ("pref_auto_backup_enabled_key".equals(key)) {
            acty.runOnUiThread(updateRunnable);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Passing `true` for descendants means changes to any URI below the backup path also
        // trigger a refresh. This relies on `backupUri` having been set in `onViewCreated`.
        getActivity().getApplicationContext().getContentResolver().registerContentObserver(
            backupUri, true, backupObserver);

        SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        sPref.registerOnSharedPreferenceChangeListener(this);

        // An immediate refresh shows the current state without waiting for the first change
        // notification.
        updateReport();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Both registrations made in `onStart` are undone here, so no callbacks arrive while the
        // fragment is stopped.
        getActivity().getApplicationContext().getContentResolver().unregisterContentObserver(
            backupObserver);

        SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        sPref.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        backupUri = Uri.parse("content://" + getActivity().getPackageName() + "/ws/backup");
    }

    @Override
    public boolean takeAction() {
        // `true` is returned even when there is no activity and nothing is started.
        Activity activity = getActivity();
        if (activity != null) {
            Intent i = new Intent("mcafee.intent.action.main.backup");
            i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

            activity.startActivity(i);
        }
        return true;
    }

}
