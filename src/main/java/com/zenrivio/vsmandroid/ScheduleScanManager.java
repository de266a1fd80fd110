/*
 * Decides when the on-device scheduled virus scan actually runs by combining the schedule callback
 * with battery, screen, uptime, update and recent-scan state. A fired schedule enters through
 * onScheduleScanTriggered, which answers the scheduler with postpone, finish or an immediate scan.
 * Screen-off and power-connected events go through checkMissedOrPretriggerScan and submitScan,
 * which run a ScheduleScanTask on one background thread after a delay. Three persisted flags link
 * these paths: a missed-scan flag set when a due scan was skipped, a pretriggered-scan flag that
 * lets the next schedule firing finish without scanning again, and a pretriggered-update flag.
 * init registers the observers and checks the schedule, and deinit removes the observers.
 */
package com.zenrivio.vsmandroid;

import android.content.Context;
import android.net.NetworkInfo;
import android.os.PowerManager;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.intel.android.attributes.Attributes;
import com.intel.android.attributes.AttributesManager;
import com.intel.android.log.Logger;
import com.zenrivio.dsf.scan.core.InfectedObj;
import com.zenrivio.dsf.scan.core.ScanObj;
import com.zenrivio.monitor.ScreenStateMonitor;
import com.zenrivio.network.NetworkManagerDelegate;
import com.zenrivio.schedule.IntervalTrigger;
import com.zenrivio.schedule.ScheduleCallback;
import com.zenrivio.schedule.ScheduleManager;
import com.zenrivio.schedule.ScheduleManagerDelegate;
import com.zenrivio.schedule.ScheduleReminder;
import com.zenrivio.schedule.ScheduleTrigger;
import com.zenrivio.sustention.SustentionLock;
import com.zenrivio.sustention.SustentionManagerDelegate;
import com.zenrivio.utils.BatteryManager;
import com.zenrivio.utils.ScanUtils;
import com.zenrivio.utils.UpdateUtils;
import com.zenrivio.vsm.config.VsmConfig;
import com.zenrivio.vsm.core.scan.VsmScanRequest;
import com.zenrivio.vsm.sdk.DeviceScanMgr;
import com.zenrivio.vsm.sdk.McsUpdateMgr;
import com.zenrivio.vsm.sdk.VirusScanMgr;
import com.zenrivio.vsm.storage.VSMConfigSettings;

import java.util.List;

final class ScheduleScanManager implements ScreenStateMonitor.OnScreenStateChangedObserver,
        BatteryManager.PowerConnectedObserver, VsmConfig.ConfigChangeObserver {
    private static final String ATTRIBUTES_KEY_ENBALE_SCHEDULE_PRETIRGGER = "enableSchedulePretrigger";
    private static final String ATTRIBUTES_NODE_VSM = "com.zenrivio.vsm";
    /**
     * 30 minutes, the same timeout that ScheduleScanTask passes literally when it acquires its
     * wake lock.
     */
    private static final long AWAKE_TIMEOUT_ON_SCAN = 1800000L;
    /**
     * 5 hours. This is the window before the next scheduled trigger in which a scan or update is
     * run early. It is also the postpone used when a long-overdue scan is blocked by low battery.
     */
    private static final long PRETRIGGER_TIME = 18000000;
    private static final int SCAN_BATTRY_LEVEL_THRESHOLD = 30;
    private static final long SCAN_DELAY_NOT_RUN = -1;
    private static final long SCAN_DELAY_ON_BATTERY = 18000000;
    private static final long SCAN_DELAY_ON_BOOTUP = 900000;
    private static final long SCAN_DELAY_ON_FAIL = 3600000;
    private static final long SCAN_DELAY_ON_POWER_CONNECTED = 600000;
    private static final long SCAN_DELAY_ON_PRETRIGGER_UPDATE = 300000;
    private static final long SCAN_DELAY_ON_SCREENOFF = 300000;
    private static final long SCAN_DELAY_ON_UPDATING = 600000;
    private static final long SCAN_DELAY_RUN_ATONCE = 0;
    /**
     * 4 days: a gap since the last scan at or above this, or no recorded scan, makes a skipped
     * scan count as missed.
     */
    private static final long SCAN_MAX_SKIP_TIME = 345600000;
    private static final long SCAN_MIN_SKIP_TIME = 259200000;
    private static final String TAG = "ScheduleScanManager";
    /**
     * 23 hours: a scan is only started when the last one is at least this far away or none is
     * recorded.
     */
    private static final long TWO_SCAN_INTERVAL = 82800000;
    private Thread mScanThread;
    private final Context mContext;
    /**
     * Set after an immediate scan was postponed once because the screen was off, so the next
     * immediate decision runs instead of postponing again.
     */
    private boolean mScreenOffPostpone = false;
    private boolean mInited = false;
    /**
     * OBJ_INIT_SYNC guards mInited for init and deinit, OBJ_MISSSCAN_SYNC serialises access to the
     * persisted flags, and OBJ_MISSSCAN_THREAD_SYNC guards mScanThread.
     */
    private Object OBJ_INIT_SYNC = new Object();
    private Object OBJ_MISSSCAN_SYNC = new Object();
    private Object OBJ_MISSSCAN_THREAD_SYNC = new Object();

    ScheduleScanManager(Context context) {
        // Keeps the application context, because the manager holds it for its whole life and hands
        // it to singletons and to the background thread.
        this.mContext = context.getApplicationContext();
    }

    /**
     * Used by screen-off and power events. It submits a delayed background scan only when a missed
     * scan is recorded or the next scheduled scan falls within the pretrigger window.
     */
    private void checkMissedOrPretriggerScan(long delay) {
        if (needScan()) {
            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.debug(TAG, "check the missed or pretrigger schedule scan");
            }
            submitScan(delay);
        }
    }

    private void checkMissedScan() {
        if (hasMissedScan()) {
            submitScan(600000);
        }
    }

    private void checkSchedules() {
        // Re-creates the scan reminder when the scheduler has none stored. It then retries a
        // missed scan only when OssSwitch is on, which defaults to true when unset.
        if (new ScheduleManagerDelegate(this.mContext).get(ScheduleScanReminder.SCHEDULE_TASK_URI) == null) {
            setScheduleScanReminder();
        }
        if (VsmConfig.getInstance(this.mContext).getBoolValue(
                "SETTINGS", "OssSwitch", true)) {
            checkMissedScan();
        }
    }

    /**
     * Returns true, allowing an update, when battery info is unavailable, the device is plugged
     * in, or charge is above 15 percent. For example, level 15 of scale 100 while unplugged gives
     * 15 and returns false.
     */
    private boolean checkUpdateBatteryLevel() {
        BatteryManager.BatteryInfo battInfo = BatteryManager.getInstance(this.mContext).getBatteryInfo();
        if (battInfo == null
                || battInfo.plugged != 0
                || ((int) ((float) battInfo.level / battInfo.scale * 100.0f)) > 15) {
            return true;
        }
        return false;
    }

    private void clearScanThread() {
        synchronized (this.OBJ_MISSSCAN_THREAD_SYNC) {
            this.mScanThread = null;
        }
    }

    /**
     * Returns 0 to scan now, -1 to skip, or a postpone in milliseconds. With the
     * oss_by_battery_info setting off it returns 0. A gap since the last scan above 0 and below 23
     * hours gives -1. Otherwise, below 30 percent and unplugged skips the scan; if the gap is at
     * least 4 days or no scan is recorded, it also marks the scan missed and postpones 5 hours.
     * For example, 25 percent with the last scan 5 days ago gives 18000000.
     */
    private long getPostPoneTimeByBattery() {
        long postponeTime = SCAN_DELAY_RUN_ATONCE;
        boolean logEnabled = Logger.isLoggable(TAG, Log.DEBUG);
        boolean batteryInfo = VSMConfigSettings.getBoolean(this.mContext, "oss_by_battery_info", true);
        if (logEnabled) {
            Logger.debug(TAG, "OSS_DECIDED_BY_BATTERY_INFO = " + batteryInfo);
        }
        if (batteryInfo) {
            long scanInterval = getScanInterval();
            if (logEnabled) {
                Logger.debug(TAG, "scanInterval = " + scanInterval);
            }
            if (scanInterval <= 0 || scanInterval >= TWO_SCAN_INTERVAL) {
                BatteryManager.BatteryInfo battInfo = BatteryManager.getInstance(this.mContext).getBatteryInfo();
                if (logEnabled) {
                    Logger.debug(TAG, "battInfo = " + battInfo);
                }
                if (battInfo != null
                        && battInfo.plugged == 0
                        && ((int) ((float) battInfo.level / battInfo.scale * 100.0f)) < 30) {
                    if (scanInterval >= SCAN_MAX_SKIP_TIME || scanInterval < 0) {
                        setMissedScan(true);
                        postponeTime = PRETRIGGER_TIME;
                    } else {
                        postponeTime = SCAN_DELAY_NOT_RUN;
                    }
                }
            } else {
                postponeTime = SCAN_DELAY_NOT_RUN;
            }
        }
        return postponeTime;
    }

    /**
     * Runs after all other checks and only ever changes a postponeTime of 0. Screen on turns 0
     * into -1. Positive and negative values pass through unchanged, apart from clearing the
     * one-off postpone flag.
     */
    private long getPostponeTimeByScreenoff(long postponeTime) {
        if (isScreenOff()) {
            // postpone an immediate scan once while the screen is off,
            // otherwise keep the given postpone time
            if (!this.mScreenOffPostpone && postponeTime == 0) {
                // A second immediate decision while the screen is still off takes the else branch,
                // clears the flag and returns 0, so that call runs the scan.
                this.mScreenOffPostpone = true;
                return SCAN_DELAY_ON_SCREENOFF;
            } else {
                this.mScreenOffPostpone = false;
            }

        } else {
            this.mScreenOffPostpone = false;
            // screen is on: an immediate scan is skipped
            if (postponeTime == 0) {
                postponeTime = SCAN_DELAY_NOT_RUN;
                if (Logger.isLoggable(TAG, Log.DEBUG)) {
                    Logger.debug(TAG,
                            "An scheduled scan is ignored since the screen is on");
                }
                // No scan has run for a long time (or ever), so record the missed schedule scan flag.
                long scanInterval = getScanInterval();
                if (scanInterval >= SCAN_MAX_SKIP_TIME || scanInterval < 0)
                {
                    setMissedScan(true);
                    if (Logger.isLoggable(TAG, Log.DEBUG)) {
                        Logger.debug(TAG,
                                "set missed scan.");
                    }
                }
            }
        }
        return postponeTime;
    }

    /**
     * Returns the absolute distance in milliseconds between now and the stored LatestScanDate, so
     * a date ahead of the clock also reads as a recent scan. Returns -1 when the value is missing,
     * unparsable or not positive. For example, a last scan 25 hours ago gives 90000000, which is
     * above TWO_SCAN_INTERVAL.
     */
    private long getScanInterval() {
        long latestScanDate = SCAN_DELAY_NOT_RUN;
        String value = VsmConfig.getInstance(this.mContext).getValue(
                "SCAN", "LatestScanDate");
        if (!TextUtils.isEmpty(value)) {
            try {
                latestScanDate = Long.parseLong(value);
            } catch (NumberFormatException e) {
                latestScanDate = SCAN_DELAY_NOT_RUN;
            }
        }
        if (latestScanDate > 0) {
            long currentTime = System.currentTimeMillis();
            if (currentTime > latestScanDate) {
                return currentTime - latestScanDate;
            }
            return latestScanDate - currentTime;
        }
        return SCAN_DELAY_NOT_RUN;
    }

    private boolean hasMissedScan() {
        boolean hasMissedScan;
        synchronized (this.OBJ_MISSSCAN_SYNC) {
            hasMissedScan = VSMConfigSettings.getBoolean(this.mContext, "oss_missed", false);
        }
        return hasMissedScan;
    }

    private boolean hasPretriggeredScan() {
        boolean hasPretriggeredScan;
        synchronized (this.OBJ_MISSSCAN_SYNC) {
            hasPretriggeredScan = VSMConfigSettings.getBoolean(this.mContext, "oss_pre_triggered", false);
        }
        return hasPretriggeredScan;
    }

    /**
     * True only while the running device scan is a VsmScanRequest of schedule, manual or initial
     * type; any other running scan does not count.
     */
    private boolean isScanRunning() {
        DeviceScanMgr.DeviceScanTask t = ScanUtils.genRunningScanTask(this.mContext);
        if (t == null
                || !(t.getRequest() instanceof VsmScanRequest)
                || !("DeviceScanSchedule".equals(((VsmScanRequest) t.getRequest()).scanType)
                        || "DeviceScanManual".equals(((VsmScanRequest) t.getRequest()).scanType) || "DeviceScanInitial"
                            .equals(((VsmScanRequest) t.getRequest()).scanType))) {
            return false;
        }
        return true;
    }

    private boolean isScreenOff() {
        return !((PowerManager) this.mContext.getSystemService(Context.POWER_SERVICE)).isScreenOn();
    }

    private boolean isUpdateRunning() {
        if (((McsUpdateMgr) VirusScanMgr.getInstance(this.mContext)
                .getVsmMgr("sdk:McsUpdateMgr")).getRunningMcsUpdate() != null) {
            return true;
        }
        return false;
    }

    private boolean needScan() {
        return hasMissedScan() || shouldPretriggerScan();
    }

    /**
     * The setters store the flags as the strings "true" or "false", and getBoolean reads them
     * back, with absent keys reading as false.
     */
    private void setMissedScan(boolean scanMissed) {
        synchronized (this.OBJ_MISSSCAN_SYNC) {
            VSMConfigSettings.setString(this.mContext, "oss_missed", Boolean.toString(scanMissed));
        }
    }

    private void setPretriggeredScan(boolean scanPretriggered) {
        synchronized (this.OBJ_MISSSCAN_SYNC) {
            VSMConfigSettings.setString(this.mContext, "oss_pre_triggered",
                    Boolean.toString(scanPretriggered));
        }
    }

    /**
     * Builds the trigger from the current scheduled-scan config and stores it under the scan URI
     * with a new ScheduleScanReminder, which fires into
     * ScheduleTaskManager.onScheduleScanTriggered. Setting the same URI again replaces the timing
     * after config changes.
     */
    private final void setScheduleScanReminder() {
        ScheduleTrigger trigger = ScheduleTaskManager.config2Trigger(VsmConfig.getInstance(
                this.mContext).getScheduledScanConfig(), false);
        ScheduleManagerDelegate vsmSchedule = new ScheduleManagerDelegate(this.mContext);
        ScheduleReminder reminder = new ScheduleScanReminder();
        vsmSchedule.set(ScheduleScanReminder.SCHEDULE_TASK_URI, trigger, reminder);
    }

    /**
     * True when pretriggering is enabled in the vsm attributes (default true), no pretriggered
     * scan is recorded, the scan schedule exists with an IntervalTrigger, and its next trigger is
     * at most 5 hours away. A trigger time already in the past also counts. For example, a next
     * trigger 4 hours away gives 14400000, which is within 18000000, so the result is true.
     */
    private boolean shouldPretriggerScan() {
        boolean withinPretriggerTime = true;
        boolean shouldPretrigger = false;
        Attributes attrs = new AttributesManager(this.mContext).getAttributes("com.zenrivio.vsm");
        if (attrs == null || !attrs.getBoolean("enableSchedulePretrigger", true) || hasPretriggeredScan()) {
            return false;
        }
        ScheduleManager.Schedule schedule = new ScheduleManagerDelegate(this.mContext).get(ScheduleScanReminder.SCHEDULE_TASK_URI);
        if (schedule == null) {
            return false;
        }
        if (!(schedule.trigger instanceof IntervalTrigger)) {
            return false;
        }
        long nextTriggerInterval = schedule.nextTriggerTime - System.currentTimeMillis();
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.debug(TAG, "preTriggerInterval is 18000000");
            Logger.debug(TAG, "nextTriggerInterval is " + nextTriggerInterval);
            Logger.debug(TAG, "schedule is " + schedule);
        }
        if (nextTriggerInterval > PRETRIGGER_TIME) {
            withinPretriggerTime = false;
        }
        if (withinPretriggerTime) {
            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.debug(TAG, "pre trigger the next schedule scan");
            }
            shouldPretrigger = true;
        }
        return shouldPretrigger;
    }

    /**
     * Applies the same 5-hour window test as shouldPretriggerScan to the update schedule. It
     * refuses when an update was already pretriggered or when checkUpdateBatteryLevel fails.
     */
    private boolean shouldPretriggerUpdate() {
        boolean withinPretriggerTime = true;
        boolean shouldPretrigger = false;
        if (hasPretriggeredUpdate() || !checkUpdateBatteryLevel()) {
            Logger.debug(TAG, "MCS update is pre-triggered already or battery level is too low, should not pre-triggered now");
            return false;

        }
        ScheduleManager.Schedule schedule = new ScheduleManagerDelegate(this.mContext).get("mfe.schedule.vsm.osu");
        if (schedule == null || !(schedule.trigger instanceof IntervalTrigger)) {
            return false;
        }
        long nextTriggerInterval = schedule.nextTriggerTime - System.currentTimeMillis();
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.debug(TAG, "preTriggerInterval is 18000000");
            Logger.debug(TAG, "nextTriggerInterval is " + nextTriggerInterval);
            Logger.debug(TAG, "schedule is " + schedule);
        }
        if (nextTriggerInterval > PRETRIGGER_TIME) {
            withinPretriggerTime = false;
        }
        if (withinPretriggerTime) {
            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.debug(TAG, "pre-trigger the upcoming schedule update");
            }
            shouldPretrigger = true;
        }
        return shouldPretrigger;
    }

    /**
     * Starts only when the active network is connected. The pretriggered-update flag is set only
     * if the update manager returns a task, so a rejected start leaves the flag clear for a later
     * trigger.
     */
    private void startMcsUpdate() {
        NetworkManagerDelegate networkManager = new NetworkManagerDelegate(this.mContext);
        NetworkInfo networkInfo = networkManager.getActiveNetworkInfo();
        if (networkInfo == null || !networkInfo.isConnected()) {
            return;
        }
        Logger.debug(TAG, "network is connected, pre-trigger MCS update");
        VsmConfig vsmConfig = VsmConfig.getInstance(this.mContext);
        UpdateUtils.UpdateRequest request = new UpdateUtils.UpdateRequest("UpdateSchedule", 2, vsmConfig.getSDBUpdateURL(),
                vsmConfig.getMCSUpdateURL(), null);
        McsUpdateMgr mcsUpdateMgr = (McsUpdateMgr) (VirusScanMgr.getInstance(this.mContext)
                .getVsmMgr("sdk:McsUpdateMgr"));
        if (mcsUpdateMgr != null && mcsUpdateMgr.startMcsUpdate(request, null) != null) {
            setUpdatePretriggered(true);
            Logger.debug(TAG, "set MCS update pre-triggered state to true");
        }
    }

    /**
     * Cancels every task the filter accepts, that is any schedule-type VsmScanRequest whether
     * running or not, before queueing a new one. The new schedule scan uses the manual scan
     * config. Returns true only when the queue call returns a task.
     */
    private boolean startScan(DeviceScanMgr.DeviceScanMgrObserver observer) {
        DeviceScanMgr deviceScanMgr = (DeviceScanMgr) VirusScanMgr.getInstance(this.mContext)
                .getVsmMgr("sdk:DeviceScanMgr");
        if (deviceScanMgr != null) {
            deviceScanMgr.cancelDeviceScan(new DeviceScanMgr.DeviceScanTaskFilter() {
                @Override
                public boolean matches(DeviceScanMgr.DeviceScanTask task, boolean isTaskRunning) {
                    return task != null && task.getRequest() instanceof VsmScanRequest
                            && "DeviceScanSchedule".equals(((VsmScanRequest) task.getRequest()).scanType);
                }
            }, false);
            VsmConfig.ScanConfig config = VsmConfig.getInstance(this.mContext).getManualScanConfig();
            return deviceScanMgr.queueDeviceScan(ScanUtils.genScanRequest(
                    this.mContext, "DeviceScanSchedule", config), observer) != null;
        }
        return false;
    }

    /**
     * Allows one background scan thread at a time. A call while mScanThread is set is dropped
     * rather than queued, and its delay is lost. The thread clears mScanThread itself, either
     * after a failed status check or at the end of ScheduleScanTask.run.
     */
    private void submitScan(final long delay) {
        synchronized (this.OBJ_MISSSCAN_THREAD_SYNC) {
            if (this.mScanThread != null) {
                if (Logger.isLoggable(TAG, Log.DEBUG)) {
                    Logger.debug(TAG, "a scan thread is exist, should not run scan");
                }
            } else {
                this.mScanThread = new Thread(new Runnable() {
                    public void run() {
                        // Constructing the task acquires its wake lock, so every path must reach
                        // onDone. The failed check calls it directly, and run calls it when no
                        // scan starts or leaves it to the scan callbacks.
                        ScheduleScanTask mScheduleScanTask=new ScheduleScanTask();
                        // Checked before sleeping so the thread does not wait out the whole delay
                        // when the device is already unsuitable; run checks again after waking.
                        if (!mScheduleScanTask.checkDeviceStatus()) {
                            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                                Logger.debug(
                                        TAG,
                                        "the schedule device status is failed before start, should not run scan");
                            }
                            mScheduleScanTask.onDone(false);
                            clearScanThread();
                        } else {
                            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                                Logger.debug(TAG, "scan thread sleep. ");
                            }
                            try {
                                // An interrupt ends the sleep early, and the scan attempt
                                // continues.
                                Thread.sleep(delay);
                            } catch (InterruptedException e) {
                            }
                            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                                Logger.debug(TAG, "scan thread wake up");
                            }
                            mScheduleScanTask.run();
                        }
                    }
                });
                this.mScanThread.setPriority(Thread.MIN_PRIORITY);
                this.mScanThread.start();
            }
        }
    }

    void deinit() {
        synchronized (this.OBJ_INIT_SYNC) {
            if (this.mInited) {
                VsmConfig.getInstance(this.mContext).unregisterConfigChangeObserver(this);
                BatteryManager.getInstance(this.mContext).removePowerConnectedObserver(this);
                ScreenStateMonitor.getInstance(this.mContext).removeObserver(this);
                this.mInited = false;
            }
        }
    }

    public long getScheduleScanNextTriggerTime() {
        ScheduleManager.Schedule schedule = new ScheduleManagerDelegate(this.mContext).get(ScheduleScanReminder.SCHEDULE_TASK_URI);
        // Long.MAX_VALUE when no scan schedule exists, so the result compares later than any real
        // trigger time.
        return schedule != null ? schedule.nextTriggerTime : Long.MAX_VALUE;
    }

    boolean hasPretriggeredUpdate() {
        boolean hasPretriggered;
        synchronized (this.OBJ_MISSSCAN_SYNC) {
            hasPretriggered = VSMConfigSettings.getBoolean(this.mContext,
                    "schedule_update_pre_triggered", false);
        }
        return hasPretriggered;
    }

    /**
     * A second call before deinit does nothing. checkSchedules runs after the config and power
     * observers are registered and before the screen observer is added.
     */
    void init() {
        synchronized (this.OBJ_INIT_SYNC) {
            if (!this.mInited) {
                VsmConfig.getInstance(this.mContext).registerConfigChangeObserver(this);
                BatteryManager.getInstance(this.mContext).addPowerConnectedObserver(this);
                checkSchedules();
                ScreenStateMonitor.getInstance(this.mContext).addObserver(this);
                this.mInited = true;
            }
        }
    }

    /**
     * Only scan-schedule keys rebuild the reminder. Turning OssSwitch off clears both scan flags,
     * so no missed or pretriggered scan survives. A null or non-"true" value also counts as off,
     * because Boolean.valueOf returns false for it.
     */
    public void onConfigChanged(String key, String value) {
        if ("OssSwitch".equals(key)
                || "OssInterval".equals(key)
                || "OssTriggerDate".equals(key)
                || "OssTriggerTime".equals(key)
                || "OssDecTraffic".equals(key)) {
            if ("OssSwitch".equals(key) && Boolean.FALSE.equals(Boolean.valueOf(value))) {
                setMissedScan(false);
                setPretriggeredScan(false);
            }
            setScheduleScanReminder();
        }
    }

    public void onPowerConnected() {
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.debug(TAG, "onPowerConnected");
        }
        // Uses a 10-minute delay after plugging in, the same delay checkMissedScan uses at init.
        checkMissedOrPretriggerScan(600000);
    }

    public void onPowerDisconnected() {
    }

    /**
     * Decides a fired scan schedule in priority order. A recorded pretriggered scan is consumed
     * and counts as done (-1). Within the first 15 minutes of uptime the scan is postponed 15
     * minutes. A running update postpones it 10 minutes. A due update pretrigger starts the update
     * and postpones 5 minutes. A running scan counts as done and clears the missed flag. Otherwise
     * the battery rules decide, and the screen rule then adjusts the result.
     */
    void onScheduleScanTriggered(int triggerId, ScheduleCallback callback) {
        long postponeTime = SCAN_DELAY_NOT_RUN;
        boolean logEnabled = Logger.isLoggable(TAG, Log.DEBUG);
        if (hasPretriggeredScan()) {
            setPretriggeredScan(false);
            if (logEnabled) {
                Logger.debug(TAG, "An scan is pretriggered");
            }
        } else if (SystemClock.elapsedRealtime() <= 900000) {
            postponeTime = 900000;
        } else if (isUpdateRunning()) {
            postponeTime = 600000;
            if (logEnabled) {
                Logger.debug(TAG, "An update is running when trigger schedule scan");
            }
        } else if (shouldPretriggerUpdate()) {
            startMcsUpdate();
            postponeTime = SCAN_DELAY_ON_PRETRIGGER_UPDATE;
            if (logEnabled) {
                Logger.debug(TAG, "An update is pretriggered before trigger schedule scan");
            }
        } else if (isScanRunning()) {
            setMissedScan(false);
            if (logEnabled) {
                Logger.debug(TAG, "An scan is running when trigger schedule scan");
            }
        } else {
            postponeTime = getPostPoneTimeByBattery();
        }

        //To handle the scheduled scan when screen is off.
        postponeTime = getPostponeTimeByScreenoff(postponeTime);

        if (logEnabled) {
            Logger.debug(TAG, "postponeTime = " + postponeTime);
        }
        if (callback != null) {
            // A positive value postpones by that many milliseconds, a negative one finishes this
            // firing without scanning, and zero starts the scan now. For example, a first decision
            // of 0 with the screen off becomes 300000 and is postponed.
            if (postponeTime > 0) {
                callback.onPostpone(postponeTime);
            } else if (postponeTime < 0) {
                callback.onFinish();
            } else {
                ScheduleScanTask task = new ScheduleScanTask();
                if (startScan(task)) {
                    setMissedScan(false);
                    callback.onFinish();
                    if (logEnabled) {
                        Logger.debug(TAG, "VSM Schedule scan started.");
                    }
                } else {
                    // Releases the task's wake lock because no scan callback will follow, then
                    // retries in 1 hour.
                    task.onDone(false);
                    callback.onPostpone(SCAN_DELAY_ON_FAIL);
                    if (logEnabled) {
                        Logger.debug(TAG, "VSM Schedule scan start failed.");
                    }
                }
            }
        }
    }

    public void onScreenStateChanged(boolean isOn) {
        // Screen-on events are ignored. Screen-off lets a missed or pretrigger scan run after 5
        // minutes.
        if (!isOn) {
            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.debug(TAG, "screen is off");
            }
            checkMissedOrPretriggerScan(SCAN_DELAY_ON_SCREENOFF);
        }
    }

    void setUpdatePretriggered(boolean triggered) {
        synchronized (this.OBJ_MISSSCAN_SYNC) {
            VSMConfigSettings.setString(this.mContext, "schedule_update_pre_triggered",
                    Boolean.toString(triggered));
        }
    }

    /**
     * Serves both as the submitScan runnable and as the scan observer. It holds a wake lock from
     * construction until onDone.
     */
    private final class ScheduleScanTask implements DeviceScanMgr.DeviceScanMgrObserver, Runnable {
        /**
         * Acquired in the field initialiser, so creating a task already holds the lock for up to
         * 30 minutes. onDone checks for null before releasing it.
         */
        private final SustentionLock mSustentionLock = new SustentionManagerDelegate(mContext)
                .acquireSustentionWakeLock(1, 1800000L, "ScheduleScanManager");

        public ScheduleScanTask() {
        }

        private void onDone(boolean started) {
            if (this.mSustentionLock != null) {
                this.mSustentionLock.release(mContext);
            }
        }

        /**
         * True only when battery info exists, the device is plugged in or at least 30 percent
         * charged, and the screen is off. For example, 40 percent unplugged with the screen on
         * returns false.
         */
        public boolean checkDeviceStatus() {
            boolean logEnabled = Logger.isLoggable(TAG, Log.DEBUG);
            BatteryManager.BatteryInfo battInfo = BatteryManager.getInstance(mContext).getBatteryInfo();
            if (battInfo == null) {
                if (logEnabled) {
                    Logger.debug(ScheduleScanManager.TAG, "Scan ignored becasue battery info is null.");
                }
                return false;
            }
            int battPercent = (int) ((float) battInfo.level / battInfo.scale * 100.0f);
            if (battInfo.plugged != 0 || battPercent >= 30) {
                if (!isScreenOff()) {
                    if (logEnabled) {
                        Logger.debug(ScheduleScanManager.TAG, "Scan ignored since screen is on");
                    }
                    return false;
                }
                return true;
            }
            if (logEnabled) {
                Logger.debug(ScheduleScanManager.TAG, "Scan ignored becasue " + battInfo.toString());
            }
            return false;
        }

        public void onClean(DeviceScanMgr.DeviceScanTask task, ScanObj scanObj, int results) {
        }

        /**
         * Scan callbacks release the wake lock when a scan started with this observer fails or
         * finishes.
         */
        public void onFail(DeviceScanMgr.DeviceScanTask task) {
            onDone(false);
        }

        public void onFinish(DeviceScanMgr.DeviceScanTask task, int result, List<InfectedObj> list) {
            onDone(true);
        }

        public void onReport(DeviceScanMgr.DeviceScanTask task, ScanObj scanObj) {
        }

        public void onStart(DeviceScanMgr.DeviceScanTask task) {
        }

        public void onThreatDetected(DeviceScanMgr.DeviceScanTask task, InfectedObj infectedObj) {
        }

        /**
         * Runs on the submitScan thread after its delay. It starts a scan only if the device
         * status still passes, no schedule, manual or initial scan and no update is running, and
         * the last scan is at least 23 hours ago or unrecorded.
         */
        public void run() {
            boolean started = false;
            boolean enableLog = Logger.isLoggable(TAG, Log.DEBUG);
            if (!checkDeviceStatus()) {
                if (enableLog) {
                    Logger.debug(ScheduleScanManager.TAG, "Scan ignored becasue device status is not matched.");
                }
            } else if (isScanRunning()) {
                if (enableLog) {
                    Logger.debug(ScheduleScanManager.TAG, "Scan ignored becasue a scan already ran.");
                }
            } else if (isUpdateRunning()) {
                if (enableLog) {
                    Logger.debug(ScheduleScanManager.TAG, "Scan ignored becasue a update is running.");
                }
            } else {
                long scanInterval = getScanInterval();
                if (scanInterval <= 0 || scanInterval >= ScheduleScanManager.TWO_SCAN_INTERVAL) {

                    if (enableLog) {
                        Logger.debug(ScheduleScanManager.TAG, "Scan is started by a schedule scan task.");
                    }
                    // Passes itself as observer, so the wake lock stays held until onFail or
                    // onFinish.
                    started = startScan(this);
                } else if (enableLog) {
                    Logger.debug(ScheduleScanManager.TAG, "Scan ignored because a scan happens in one day.");
                }
            }
            if (!started) {
                onDone(false);
            } else {
                // A started scan clears the missed flag. If the next scheduled trigger is within 5
                // hours, the pretriggered flag makes that trigger finish without another scan.
                setMissedScan(false);
                if (shouldPretriggerScan()) {
                    setPretriggeredScan(true);
                }
                if (enableLog) {
                    Logger.debug(ScheduleScanManager.TAG, "Scan started");
                }
            }
            // Clears the thread slot last, so a new submitScan can start only after this attempt
            // is fully decided.
            clearScanThread();
        }
    }

}
