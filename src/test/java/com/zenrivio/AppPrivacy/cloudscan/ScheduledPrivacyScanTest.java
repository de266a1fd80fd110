package com.zenrivio.AppPrivacy.cloudscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.os.PowerManager;

import com.zenrivio.AppPrivacy.config.PrivacyConfigMgr;
import com.zenrivio.AppPrivacy.sdk.AppPrivacyMgr;
import com.zenrivio.ap.ApTestApp;
import com.zenrivio.app.InternalIntent;
import com.zenrivio.app.SettingsActivity;
import com.zenrivio.cloudscan.standin.ReputationServer;
import com.zenrivio.schedule.ScheduleCallback;
import com.zenrivio.schedule.ScheduleManager;
import com.zenrivio.schedule.ScheduleManagerDelegate;
import com.zenrivio.schedule.WeeklyTrigger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/**
 * The privacy settings drive the scans: the interval chosen puts the scheduled scan on its
 * schedule, whose run is missed while the screen is on, waits once while it is off and then scans
 * the apps on the reputation server; with the scan of new apps turned off a new app is not looked
 * up.
 */
@RunWith(RobolectricTestRunner.class)
public class ScheduledPrivacyScanTest {

    private static final class Callback implements ScheduleCallback {
        boolean finished;
        long postponed;

        @Override
        public void onFinish() {
            finished = true;
        }

        @Override
        public void onPostpone(long timeGap) {
            postponed = timeGap;
        }
    }

    private static Callback fire(Application app) {
        final ScheduleManager.Schedule schedule =
                new ScheduleManagerDelegate(app).get(ScheduleScanReminder.SCHEDULE_TASK_URI);
        final Callback callback = new Callback();
        schedule.reminder.fire(app, 1, callback);
        ApTestApp.idle();
        return callback;
    }

    private static int rating(Application app, String pkg) {
        return AppPrivacyMgr.getInstance(app).getPrivacyReputation(pkg).rating;
    }

    @Test
    public void theSettingsScheduleTheScanAndStopTheScanOfNewApps() throws Exception {
        final Application app = ApTestApp.start();
        final ReputationServer server = ApTestApp.serve("com.example.flashlight,priv,H,true",
                "com.example.torch,priv,H,true");
        try {
            final SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                    InternalIntent.get(app, InternalIntent.ACTION_SETTINGS + ".aa")).setup().get();
            ApTestApp.idle();
            ApTestApp.tap(settings, "Scan interval");
            ApTestApp.tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Weekly");
            assertEquals(2, PrivacyConfigMgr.getInstance(app).getOssConfig().interval);
            assertTrue(new ScheduleManagerDelegate(app).get(ScheduleScanReminder.SCHEDULE_TASK_URI).trigger
                    instanceof WeeklyTrigger);

            ApTestApp.install(app, "com.example.flashlight");
            // the realtime scan of the new app asks the server on a worker: its rating lands first
            for (int i = 0; i < 30 && 4 != rating(app, "com.example.flashlight"); i++) {
                ApTestApp.idle();
            }
            assertEquals(4, rating(app, "com.example.flashlight"));
            AppPrivacyMgr.getInstance(app).cleanReputationData();
            // the device has been up for a while; with the screen on the run is missed
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(20));
            Callback run = fire(app);
            assertTrue(run.finished);
            assertTrue(PrivacyConfigMgr.getInstance(app).hasOSSMissed());
            // with the screen off it waits five minutes once, then scans
            shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
            run = fire(app);
            assertEquals(300000, run.postponed);
            assertEquals(0, rating(app, "com.example.flashlight"));
            run = fire(app);
            ApTestApp.idle();
            assertTrue(run.finished);
            assertEquals(4, rating(app, "com.example.flashlight"));

            ApTestApp.tap(settings, "Scan new apps");
            ApTestApp.tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Turn off");
            assertFalse(AppPrivacyMgr.getInstance(app).isOasEnabled());
            ApTestApp.install(app, "com.example.torch");
            assertEquals(0, rating(app, "com.example.torch"));
        } finally {
            server.stop();
        }
    }
}
