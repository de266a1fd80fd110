package com.ixsarix.taskScheduler;

import static org.junit.Assert.assertTrue;

import com.ixsarix.fragments.FindDeviceJobTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Auto backup from the app's start (README steps): the backup pane's dialog turns it on, and the
 * charger's broadcast runs AutoBackupTask, which sends what is new. A class of its own: the
 * setting the dialog stores is read through the framework's application, the first of the JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class AutoBackupJobTest {

    @Test
    public void autoBackupRunsOnCharging() throws Exception {
        final String printed = FindDeviceJobTest.run("sim:310260000000001;" + FindDeviceJobTest.READY
                + "wifi:Home,secured;server:;contact:Fay=+15551230007;tap:Backup and restore;"
                + "tap:Back up new data every day;tap:Close;send:android.intent.action.ACTION_POWER_CONNECTED;wait:3");
        assertTrue(printed, printed.contains("shows: Auto backup: On"));
        assertTrue(printed, printed.substring(printed.indexOf("-- step send:")).contains("server got: stored: 1 Contact"));
        assertTrue(printed, printed.contains("shows: Last backup: less than an hour ago ("));
    }
}
