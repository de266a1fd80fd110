package com.ixsarix.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.ixsarix.dataStorage.PolicyManager;
import com.ixsarix.managers.LocReminderMgr;
import com.zenrivio.app.StartApp;
import com.zenrivio.resources.R;
import com.zenrivio.wsstorage.StateManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/**
 * The anti-theft jobs that run in the background, from the app's start (the README's start
 * command and steps): the locate on low battery, the location reminders, the watch's commands and
 * status, the uninstall watch, the overall status.
 */
@RunWith(RobolectricTestRunner.class)
public class AntiTheftBackgroundJobsTest {

    private static final String PACKAGE = "com.zenrivio.vsm_android_sbm";

    /** Runs the start with the steps, on a phone not activated; what the runner prints. */
    private static String start(String steps) throws Exception {
        PolicyManager.sharedInstance(RuntimeEnvironment.getApplication()).setActivated(false);
        return run(steps);
    }

    /** Runs the start with the steps, the app as earlier steps left it. */
    private static String run(String steps) throws Exception {
        final PrintStream out = System.out;
        final ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setProperty("steps", steps);
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            new StartApp().b_splash();
        } finally {
            System.setOut(out);
            System.clearProperty("steps");
        }
        return printed.toString("UTF-8");
    }

    @Test
    public void lowBatterySendsTheLocationOnceWhenTheSettingIsOn() throws Exception {
        final String lowBattery = "send:android.intent.action.BATTERY_LOW;wait:2";
        final String printed = start("activated:123456;server:;location:48.8584,2.2945;battery:9;"
                + "tap:Settings;tap:Find Device;scroll;tap:Send location on low battery;"
                + "tap:Send location on low battery;" + lowBattery);
        final String sent = printed.substring(printed.indexOf("-- step " + lowBattery.split(";")[0]));
        assertTrue(sent, sent.contains("server got: l "));
        assertTrue(sent, sent.contains(" -bl 1 "));
        assertTrue(sent, sent.contains(" -bat 9 "));
        assertTrue(sent, sent.contains(" -lat 48.8584 -lon 2.2945 "));
        // the first low battery only
        assertFalse(PolicyManager.sharedInstance(RuntimeEnvironment.getApplication()).getLowBatteryFirstTriggerPolicy());
        final String again = run(lowBattery);
        assertFalse(again, again.contains("server got: l "));
    }

    /**
     * The reminder's repeat comes days after activation on the phone's clock, which the app's
     * classes (instrumented, as in StartApp's run) read: it records the repeat at its own time.
     */
    @Test
    @org.robolectric.annotation.Config(instrumentedPackages = {"com.zenrivio", "com.ixsarix", "com.alvavo",
            "com.intel", "com.jalmelio", "com.lorberia", "com.quavevex"})
    @org.robolectric.annotation.experimental.LazyApplication(
            org.robolectric.annotation.experimental.LazyApplication.LazyLoad.ON)
    public void theLocationReminderRepeatsAfterItsDays() throws Exception {
        final String reminder = "clock:" + LocReminderMgr.LocNotifReceiver.class.getName();
        final String printed = run("branding:LOCATION_NOTIFICATION=1|0|7|2|09:00-18:00;activated:123456;"
                + reminder + ";" + reminder);
        final android.content.SharedPreferences prefs = RuntimeEnvironment.getApplication()
                .getSharedPreferences("LocationReminder", 0);
        final long days = (Long.parseLong(prefs.getString("lastSectNotifTime", "0"))
                - Long.parseLong(prefs.getString("productRegTime", "0"))) / 86400000L;
        assertTrue(printed, 4 <= days && days <= 9);
    }

    @Test
    public void theLocationReminderComesAfterActivationAsTheBrandingSets() throws Exception {
        final String printed = start("branding:LOCATION_NOTIFICATION=1|0|7|2|09:00-18:00;activated:123456;"
                + "alarm:" + LocReminderMgr.LocNotifReceiver.class.getName());
        final Application app = RuntimeEnvironment.getApplication();
        final String name = PolicyManager.sharedInstance(app).getAppName();
        assertTrue(printed, printed.contains("notification: "
                + app.getString(R.string.ws_loc_notification_title_rec).replace("{0}", name) + " - "
                + app.getString(R.string.ws_loc_notification_msg_rec).replace("{0}", name)));
    }

    @Test
    public void theWatchSoundsTheAlarmLocksAndReportsWhereThePhoneIs() throws Exception {
        final String printed = start("activated:123456;server:;location:48.8584,2.2945;watch:9;watch:10;watch:11;"
                + "watch:[{\"st\":\"1\",\"loc\":\"\"}];wait:2");
        assertTrue(printed, printed.contains("-- step watch:9\n"));
        final String[] steps = printed.split("-- step watch:");
        assertTrue(steps[1], steps[1].contains("Activity: com.ixsarix.activities.AlarmActivityHolder"));
        assertTrue(steps[2], steps[2].contains("finished"));
        assertTrue(steps[3], steps[3].contains("Activity: com.ixsarix.activities.LockPhone"));
        assertTrue(steps[4], steps[4].contains("server got: wr ")
                && steps[4].contains("-wst [{\"st\":\"1\",\"loc\":\",,,,48.8584,2.2945,10.0\"}]"));
        // the device's geocoder resolved the place (stubs/data/places.txt)
        assertEquals("Champ de Mars, 5 Avenue Anatole France, 75007 Paris.",
                StateManager.getInstance(RuntimeEnvironment.getApplication()).getWearableDisconnectLocation());
    }

    @Test
    public void theUninstallWatchShowsItsScreenWhenThisAppIsToBeUninstalled() throws Exception {
        final String printed = start("activated:123456;admin:on;uninstaller:com.example.notes;"
                + "uninstaller:" + PACKAGE);
        final String[] steps = printed.split("-- step uninstaller:");
        assertFalse(steps[1], steps[1].contains("UninstallActivity"));
        assertTrue(steps[2], steps[2].contains("Activity: com.ixsarix.activities.UninstallActivity"));
    }

    @Test
    public void aThreatFoundIsReportedInTheOverallStatus() throws Exception {
        final String printed = start("activated:123456;server:;file:Download/bad.apk=xxMALWxx;"
                + "install:com.example.bad=Download/bad.apk");
        final String installed = printed.substring(printed.indexOf("-- step install:"));
        assertTrue(installed, installed.contains("server got: os -oas "));
    }
}
