package com.zenrivio.batteryadvisor;

import static com.zenrivio.batteryadvisor.BatteryDevice.battery;
import static com.zenrivio.batteryadvisor.BatteryDevice.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.intel.android.service.ServiceManager;
import com.zenrivio.batteryadvisor.clouddata.CloudAppsData;
import com.zenrivio.batteryadvisor.clouddata.DataFromCloudTable;
import com.zenrivio.batteryadvisor.rank.BatterySipper;
import com.zenrivio.batteryadvisor.rank.HogApplicationImp;
import com.zenrivio.batteryadvisor.rank.utils.ShareFile;
import com.zenrivio.batteryadvisor.standin.BatteryCloudServer;
import com.zenrivio.batteryadvisor.storage.BaStorageAgent;
import com.zenrivio.cleaner.memory.standin.ShadowDeviceActivityManager;
import com.zenrivio.schedule.ScheduleCallback;
import com.zenrivio.schedule.ScheduleManager;
import com.zenrivio.schedule.ScheduleManagerDelegate;
import com.zenrivio.schedule.WeeklyTrigger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Job: the battery data clients (drain rate, app lookup, report) are scheduled, run against the
 * cloud battery-data server (its stand-in) and the hog apps follow the drain figures it gives.
 */
@RunWith(RobolectricTestRunner.class)
public class BatteryCloudTest {

    @Test
    public void scheduledLookupsFillTheDrainFiguresAndTheHogAppsFollowThem() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        final BatteryCloudServer server = BatteryCloudServer.start(0, new File("stubs/data/battery_cloud.json"));
        try {
            // The server's address in the clients' stores, once the storages have their defaults.
            ServiceManager.getInstance(app).waitInitialization();
            final String addr = "http://127.0.0.1:" + server.getPort() + "/rep/v1/";
            BaStorageAgent.setString(app, "ba.cloud.lookup", "addr", addr + "models/");
            BaStorageAgent.setString(app, "ba.drainrate.lookup", "addr", addr);
            BaStorageAgent.setString(app, "ba.cloud.report", "addr", addr + "devices/");
            battery(app, 42, 0);
            ShadowDeviceActivityManager.startProcess(app, "com.example.game", 300);
            ShadowDeviceActivityManager.startProcess(app, "com.example.chat", 120);
            BatteryDevice.start(app);

            final ScheduleManagerDelegate schedules = new ScheduleManagerDelegate(app);
            assertTrue(schedules.get("ba.cloud.client.lookup").trigger instanceof WeeklyTrigger);
            assertNotNull(schedules.get("ba.cloud.client.report"));
            // The reminders hold off for twenty minutes after the device starts.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(21));
            final AtomicInteger finished = new AtomicInteger();
            for (String uri : new String[] {"ba.cloud.client.batterydrain", "ba.cloud.client.lookup",
                    "ba.cloud.client.report"}) {
                fire(schedules.get(uri), finished);
            }
            idle(3);
            // each reminder tells the scheduler it is done once, when its client has finished
            assertEquals(3, finished.get());

            // mean 10, stdDev 4: high mean + stdDev, mid mean + 3/4 stdDev, low mean
            assertEquals(14f, ShareFile.getFloatPreferences(app, "drain_rate_hight"), 0.01f);
            assertEquals(13f, ShareFile.getFloatPreferences(app, "drain_rate_mid"), 0.01f);
            final CloudAppsData game = new DataFromCloudTable(app).queryByPackageName("com.example.game");
            assertEquals(12.0, game.getMeanDelta(), 0.01);
            assertEquals(null, new DataFromCloudTable(app).queryByPackageName("com.zenrivio.none"));

            // Ranked by the time stopping them adds: chat (rating 3, 8 min), game (rating 2, 5 min).
            final List<BatterySipper> hogs = new HogApplicationImp().rankList(app);
            assertEquals(2, hogs.size());
            assertEquals("com.example.chat", hogs.get(0).getPackageName());
            assertEquals(8, hogs.get(0).getExtendTime());
            assertEquals(5, hogs.get(1).getExtendTime());
        } finally {
            server.stop();
        }
    }

    private static void fire(ScheduleManager.Schedule schedule, final AtomicInteger finished) {
        schedule.reminder.fire(RuntimeEnvironment.getApplication(), 0, new ScheduleCallback() {
            @Override
            public void onFinish() {
                finished.incrementAndGet();
            }

            @Override
            public void onPostpone(long timeGap) {
                throw new AssertionError("put off by " + timeGap);
            }
        });
    }
}
