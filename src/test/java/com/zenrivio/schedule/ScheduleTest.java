package com.zenrivio.schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import com.intel.android.service.ServiceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The scheduler (mfe.schedule): a schedule set through ScheduleManagerDelegate fires its reminder
 * when its time has come and the alarm's broadcast reaches ScheduleEventReceiver; the schedule is stored, so it is there
 * again after a restart, and boot and clock changes reach the receiver, which moves a daily time to
 * the new time zone.
 */
@RunWith(RobolectricTestRunner.class)
public class ScheduleTest {
    static final AtomicInteger sFired = new AtomicInteger();

    /** A reminder as the parts write them: it counts its firings. */
    static final class CountingReminder implements ScheduleReminder {
        @Override
        public void fire(Context context, int postponedCount, ScheduleCallback callback) {
            sFired.incrementAndGet();
            callback.onFinish();
        }
    }

    private Application mApp;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        ServiceManager.getInstance(mApp).waitInitialization();
        sFired.set(0);
    }

    @Test
    public void aScheduleFiresThroughTheReceiversAlarmAndIsKeptAcrossARestart() throws Exception {
        new ScheduleManagerDelegate(mApp).set("test.interval", new IntervalTrigger(2000L),
                new CountingReminder());

        // Two seconds later the alarm's broadcast (ScheduleManagerImpl's operation) comes.
        for (int i = 0; i < 110; i++) {
            idle();
        }
        mApp.sendBroadcast(new Intent(mApp, ScheduleEventReceiver.class));
        for (int i = 0; i < 100 && 0 == sFired.get(); i++) {
            idle();
        }
        assertEquals(1, sFired.get());

        // After a restart the scheduler loads the schedule from its store; boot reaches the
        // receiver to arm it again.
        final ScheduleManagerImpl restarted = new ScheduleManagerImpl(mApp);
        restarted.initialize();
        assertNotNull(restarted.get("test.interval"));
        assertTrue(receives(Intent.ACTION_BOOT_COMPLETED));
    }

    @Test
    public void aTimeZoneChangeMovesADailyScheduleToTheNewZone() throws Exception {
        final ScheduleManagerDelegate schedules = new ScheduleManagerDelegate(mApp);
        TimeZone.setDefault(TimeZone.getTimeZone("GMT"));
        schedules.set("test.daily", new DailyTrigger(1, 3, 0, 0), new CountingReminder());
        for (int i = 0; i < 20; i++) {
            idle();
        }
        final long before = schedules.get("test.daily").nextTriggerTime;

        TimeZone.setDefault(TimeZone.getTimeZone("GMT+02:00"));
        assertTrue(receives(Intent.ACTION_TIMEZONE_CHANGED));
        mApp.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
        long after = before;
        for (int i = 0; i < 100 && after == before; i++) {
            idle();
            after = schedules.get("test.daily").nextTriggerTime;
        }
        // 03:00 comes two hours earlier in GMT+2 (or a day later, less two hours).
        assertEquals(0, (before - after - 2 * 3600000L) % 86400000L);
        assertTrue(after != before);
    }

    private boolean receives(String action) {
        for (ResolveInfo info : mApp.getPackageManager().queryBroadcastReceivers(
                new Intent(action).setPackage(mApp.getPackageName()), 0)) {
            if (ScheduleEventReceiver.class.getName().equals(info.activityInfo.name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Lets 20 ms pass on the looper's clock and on the wall clock alike (the scheduler takes a
     * gap between them for a reboot or a clock change).
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
