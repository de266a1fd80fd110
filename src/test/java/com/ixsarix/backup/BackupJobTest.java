package com.ixsarix.backup;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import com.ixsarix.dataStorage.PolicyManager;
import com.zenrivio.resources.R;
import com.zenrivio.wsstorage.StateManager;
import com.ixsarix.fragments.FindDeviceJobTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * The backup jobs from the app's start (README steps): the main pane's backup entry backs up
 * contacts, SMS and call logs to the command server and restores contacts from it; the upload of
 * photos; the server's BACKUP and RESTORE commands; the reminder of new data; the no-Wi-Fi popup
 * and the Wi-Fi-only setting read back (auto backup: AutoBackupJobTest).
 */
@RunWith(RobolectricTestRunner.class)
public class BackupJobTest {

    /** An activated phone with a SIM on a Wi-Fi network, its user past the pane's dialogs. */
    static final String PHONE = "sim:310260000000001;" + FindDeviceJobTest.READY + "wifi:Home,secured;";

    private static final String PANE = "tap:Backup and restore;tap:Close;tap:Later;";

    @Test
    public void backUpSendsEachTypeToTheServer() throws Exception {
        final String printed = FindDeviceJobTest.run(PHONE + "server:;contact:Bob=+15551230002;"
                + "inbox:+15551230002:Hello there;call:+15551230009;" + PANE + "tap:Back up;tap:Back up contacts;"
                + "tap:Back up SMS;tap:Back up call logs");
        assertTrue(printed, printed.contains("server got: datapost "));
        assertTrue(printed, printed.contains("server got: stored: 1 Contact"));
        assertTrue(printed, printed.contains("server got: stored: 1 Sms"));
        assertTrue(printed, printed.contains("server got: stored: 1 Call"));
        assertTrue(printed, printed.contains("shows: 1 SMS backed up"));
        assertTrue(PolicyManager.sharedInstance(RuntimeEnvironment.getApplication()).getContactLastBackupDate() > 0);
    }

    @Test
    public void uploadSendsTheNewPhotosOnce() throws Exception {
        final String printed = FindDeviceJobTest.run(PHONE + "server:;file:DCIM/Camera/beach.jpg=sea and sand;" + PANE
                + "tap:Back up;tap:Upload photos and videos;tap:Upload all new;tap:Upload all new");
        assertTrue(printed, printed.contains("server got: stored: 1 File (1 in all)"));
        assertTrue(printed, printed.contains(" -f 1 -o 0 "));
        assertTrue(printed, printed.contains("shows: New photos and videos uploaded: 1"));
        // the second time the index holds the photo as sent
        assertTrue(printed, printed.substring(printed.lastIndexOf("-- step")).contains("shows: No photos or videos to upload"));
    }

    @Test
    public void restoreWritesTheBackedUpContactsBack() throws Exception {
        final String printed = FindDeviceJobTest.run(PHONE + "serve:backup;" + PANE + "tap:Restore;"
                + "tap:Restore contacts;type:Enter PIN=123456;tap:Continue;tap:Phone;show:contacts");
        assertTrue(printed, printed.contains("server got: sent back: 2 Contact"));
        assertTrue(printed, printed.contains("shows: 2 Contacts restored"));
        assertTrue(printed, printed.contains("contact Bob Miller: +15551230002"));
        assertTrue(printed, printed.contains("contact Carol Smith: +15551230003"));
    }

    @Test
    public void theServersCommandsBackUpAndRestore() throws Exception {
        final String printed = FindDeviceJobTest.run(PHONE + "serve:backup;contact:Dan=+15551230004;"
                + "server:backup -c 1|restore -m 1;send:com.zenrivio.vsm_android_sbm.schedule_hb;"
                + "alarm:com.zenrivio.vsm_android_sbm.start_heart_beat;wait:3;show:sms");
        assertTrue(printed, printed.contains("server got: stored: 1 Contact"));
        assertTrue(printed, printed.contains("server got: sent back: 2 Sms"));
        assertTrue(printed, printed.contains("sms from +15551230002: See you at noon"));
        assertTrue(printed, printed.contains("sms to +15551230002: OK, at the station"));
    }

    @Test
    public void theReminderCountsNewDataAndBacksItUp() throws Exception {
        // the reminder is for a phone without auto backup (an earlier test may have left it on)
        final Context app = ReflectionHelpers.getField(PolicyManager.sharedInstance(RuntimeEnvironment.getApplication()),
                "mContext");
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_auto_backup_enabled_key", false).commit();
        // the backups as the start makes them, not as an earlier test in this JVM left them
        BackupManager.reset();
        final String printed = FindDeviceJobTest.run(PHONE + "server:;contact:Eve=+15551230006;"
                + "inbox:+15551230006:Call me;accessibility:on;home;schedule:mfe.schedule.backup.remind;tap:Back up;wait:3");
        assertTrue(printed, printed.contains("Activity: com.ixsarix.backup.reminder.BackupCheckPopupActivity"));
        assertTrue(printed, printed.contains("You have 1 new contact and 1 new SMS that are not backed up."));
        assertTrue(printed, printed.contains("server got: stored: 1 Contact"));
        assertTrue(printed, printed.contains("server got: stored: 1 Sms"));
    }

    @Test
    public void withoutWiFiTheBackupAsks() throws Exception {
        StateManager.getInstance(RuntimeEnvironment.getApplication()).setWiFiOnPolicy(true);
        final String printed = FindDeviceJobTest.run(PHONE + "wifi:off;contact:Gus=+15551230008;" + PANE
                + "tap:Back up;tap:Back up contacts");
        assertTrue(printed, printed.contains("Activity: com.ixsarix.activities.NoWiFiPopUpActivity"));
        assertFalse(printed, printed.contains("server got: datapost"));
    }

    @Test
    public void theSettingsAreReadBack() throws Exception {
        StateManager.getInstance(RuntimeEnvironment.getApplication()).setWiFiOnPolicy(true);
        final String printed = FindDeviceJobTest.run("sim:310260000000001;" + FindDeviceJobTest.READY
                + "server:;contact:Hal=+15551230010;open:ACTION_SETTINGS.backup;scroll;tap:Wi-Fi only;back;"
                + "tap:Backup and restore;back;tap:Back up;tap:Back up contacts");
        assertFalse(StateManager.getInstance(RuntimeEnvironment.getApplication()).getWiFiOnPolicy());
        assertFalse(printed, printed.contains("NoWiFiPopUpActivity"));
        assertTrue(printed, printed.contains("server got: stored: 1 Contact"));
    }

    @Test
    public void autoBackupTurnedOffInTheSettingsAsksFirst() throws Exception {
        final String printed = FindDeviceJobTest.run(PHONE + "open:ACTION_SETTINGS.backup;tap:Back up new data every day;tap:Close;"
                + "tap:Back up new data every day;tap:Turn off");
        assertTrue(printed, printed.substring(printed.lastIndexOf("-- step tap:Back up new data")).contains("dialog shows: "
                + RuntimeEnvironment.getApplication().getString(R.string.ws_popup_auto_backup_off)));
    }
}
