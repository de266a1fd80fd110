package com.zenrivio.vsmandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;

import com.zenrivio.dsf.scan.core.InfectedObj;
import com.zenrivio.dsf.scan.core.ScanObj;
import com.zenrivio.engine.standin.UpdateServer;
import com.zenrivio.schedule.ScheduleCallback;
import com.zenrivio.vsm.VsmTry;
import com.zenrivio.vsm.config.VsmConfig;
import com.zenrivio.vsm.core.scan.VsmScanRequest;
import com.zenrivio.vsm.sdk.DeviceScanMgr;
import com.zenrivio.vsm.sdk.McsUpdateMgr;
import com.zenrivio.vsm.sdk.VirusScanMgr;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.time.Duration;
import java.time.LocalTime;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The schedules the VSM settings give (a daily update and scan at their times of day) and what
 * their reminders do when they go off: just after boot both wait; then the update asks the update
 * server, and the scan waits while the screen is on and runs once it is off.
 */
@RunWith(RobolectricTestRunner.class)
public class ScheduledScanAndUpdateJobTest {

    private static class Callback implements ScheduleCallback {
        final AtomicLong postponed = new AtomicLong(-1);
        volatile boolean finished;

        @Override public void onFinish() { finished = true; }
        @Override public void onPostpone(long timeGap) { postponed.set(timeGap); }
    }

    @Test
    public void theScheduledUpdateAndScanRunAtTheirTimesOnTheirConditions() throws Exception {
        final Application app = VsmTry.licensed();
        final Application running = VsmTry.running(app);
        // the device runs on its battery, 80 % charged
        running.sendStickyBroadcast(new android.content.Intent(android.content.Intent.ACTION_BATTERY_CHANGED)
                .putExtra(android.os.BatteryManager.EXTRA_LEVEL, 80).putExtra(android.os.BatteryManager.EXTRA_SCALE, 100));
        final VsmConfig config = VsmConfig.getInstance(app);
        config.setValue("SCAN", "LastScanDate", "0");
        // the update's hour lies half a day ahead, so the scan's trigger does not pre-trigger it
        // (it does so within five hours of the update's time)
        final int updateHour = (LocalTime.now().getHour() + 12) % 24;
        config.setValue("SETTINGS", "OsuInterval", "2");
        config.setValue("SETTINGS", "OsuTriggerTime", Integer.toString(updateHour * 3600));
        config.setValue("SETTINGS", "OssInterval", "2");
        config.setValue("SETTINGS", "OssTriggerTime", Integer.toString((updateHour + 1) % 24 * 3600));
        assertEquals("DailyTrigger { IntervalDays = 1, TriggerTiming = " + updateHour + ":0:0 }",
                ScheduleTaskManager.config2Trigger(config.getScheduledUpdateConfig(), false).toString());
        assertEquals("DailyTrigger { IntervalDays = 1, TriggerTiming = " + (updateHour + 1) % 24 + ":0:0 }",
                ScheduleTaskManager.config2Trigger(config.getScheduledScanConfig(), false).toString());

        // just after boot both wait
        final Callback early = new Callback();
        ScheduleTaskManager.getInstance(app).onScheduleUpdateTriggered(0, early);
        assertEquals(10 * 60 * 1000, early.postponed.get());
        final Callback earlyScan = new Callback();
        ScheduleTaskManager.getInstance(app).onScheduleScanTriggered(0, earlyScan);
        assertEquals(15 * 60 * 1000, earlyScan.postponed.get());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16 * 60 * 1000 - SystemClock.elapsedRealtime()));
        final File served = new File(app.getCacheDir(), "sdb_update.txt");
        VsmTry.write(served, "Test.Malw,Trojan,4d414c57\nTest.Spyer,Malware,5350594552\n");
        final McsUpdateMgr updates = (McsUpdateMgr) VirusScanMgr.getInstance(app).getVsmMgr("sdk:McsUpdateMgr");
        final UpdateServer server = UpdateServer.start(UpdateServer.PORT, served);
        try {
            final Callback update = new Callback();
            ScheduleTaskManager.getInstance(app).onScheduleUpdateTriggered(0, update);
            assertTrue(VsmTry.until(() -> update.finished));
            assertTrue(updates.getMcsVersion(), updates.getMcsVersion().endsWith(".2"));
        } finally {
            server.stop();
        }

        final List<String> scans = new CopyOnWriteArrayList<String>();
        final List<String> ended = new CopyOnWriteArrayList<String>();
        final DeviceScanMgr devices = (DeviceScanMgr) VirusScanMgr.getInstance(app).getVsmMgr("sdk:DeviceScanMgr");
        devices.registerDeviceScanMgrObserver(new DeviceScanMgr.DeviceScanMgrObserver() {
                    @Override public void onStart(DeviceScanMgr.DeviceScanTask task) {
                        scans.add(((VsmScanRequest) task.getRequest()).scanType);
                    }
                    @Override public void onReport(DeviceScanMgr.DeviceScanTask task, ScanObj obj) { }
                    @Override public void onThreatDetected(DeviceScanMgr.DeviceScanTask task, InfectedObj obj) { }
                    @Override public void onClean(DeviceScanMgr.DeviceScanTask task, ScanObj obj, int cleaned) { }
                    @Override public void onFail(DeviceScanMgr.DeviceScanTask task) {
                        ended.add(((VsmScanRequest) task.getRequest()).scanType);
                    }
                    @Override public void onFinish(DeviceScanMgr.DeviceScanTask task, int count, List<InfectedObj> list) {
                        ended.add(((VsmScanRequest) task.getRequest()).scanType);
                    }
                });
        final Callback screenOn = new Callback();
        ScheduleTaskManager.getInstance(app).onScheduleScanTriggered(0, screenOn);
        assertTrue(screenOn.finished);
        assertTrue(scans.isEmpty());

        // the screen goes off: once postponed by five minutes, then the scan runs
        shadowOf((PowerManager) running.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
        final Callback screenOff = new Callback();
        ScheduleTaskManager.getInstance(app).onScheduleScanTriggered(0, screenOff);
        assertEquals(5 * 60 * 1000, screenOff.postponed.get());
        final Callback again = new Callback();
        ScheduleTaskManager.getInstance(app).onScheduleScanTriggered(0, again);
        assertTrue(VsmTry.until(() -> scans.contains("DeviceScanSchedule")));
        // a scheduled scan covers the whole storage root: here, the host's disk
        devices.cancelDeviceScan(new DeviceScanMgr.DeviceScanTaskFilter() {
            @Override public boolean matches(DeviceScanMgr.DeviceScanTask task, boolean isRunning) {
                return true;
            }
        }, true);
        assertTrue(VsmTry.until(() -> ended.contains("DeviceScanSchedule")));
    }

    @Test
    public void anUpdateMissedForLackOfNetworkRunsOnceTheNetworkReturns() throws Exception {
        final Application app = VsmTry.licensed();
        final Application running = VsmTry.running(app);
        running.sendStickyBroadcast(new android.content.Intent(android.content.Intent.ACTION_BATTERY_CHANGED)
                .putExtra(android.os.BatteryManager.EXTRA_LEVEL, 80).putExtra(android.os.BatteryManager.EXTRA_SCALE, 100));
        final VsmConfig config = VsmConfig.getInstance(app);
        config.setValue("SETTINGS", "OsuInterval", "2");
        // no update has succeeded since the schedule last fired
        config.setValue("UPDATE", "LastCheckDate", "0");
        final McsUpdateMgr updates = (McsUpdateMgr) VirusScanMgr.getInstance(app).getVsmMgr("sdk:McsUpdateMgr");
        final AtomicLong finished = new AtomicLong();
        updates.registerUpdateObserver(new McsUpdateMgr.McsUpdateObserver() {
            @Override public void reportUpdateProfile(com.zenrivio.engine.UpdateProfile profile) { }
            @Override public void onStart(McsUpdateMgr.McsUpdateTask task) { }
            @Override public void onProgress(McsUpdateMgr.McsUpdateTask task) { }
            @Override public void onFinish(McsUpdateMgr.McsUpdateTask task) { finished.incrementAndGet(); }
        });
        if (SystemClock.elapsedRealtime() < 16 * 60 * 1000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16 * 60 * 1000 - SystemClock.elapsedRealtime()));
        }

        // the last try of the scheduled update finds no network within its minute
        final ConnectivityManager connectivity = (ConnectivityManager) running.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        final Callback last = new Callback();
        ScheduleTaskManager.getInstance(app).onScheduleUpdateTriggered(3, last);
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(VsmTry.until(() -> last.finished));
        assertEquals(0, finished.get());

        // the network returns: the missed update runs
        final File served = new File(app.getCacheDir(), "sdb_update.txt");
        VsmTry.write(served, "Test.Malw,Trojan,4d414c57\n");
        final UpdateServer server = UpdateServer.start(UpdateServer.PORT, served);
        try {
            shadowOf(connectivity).setActiveNetworkInfo(network);
            running.sendBroadcast(new android.content.Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            assertTrue(VsmTry.until(() -> finished.get() > 0));
        } finally {
            server.stop();
        }
    }
}
