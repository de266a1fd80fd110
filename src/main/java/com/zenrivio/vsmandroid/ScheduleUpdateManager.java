/*
 * Runs the scheduled update and its retries. The constructor reads feature attributes once, and
 * init registers for config changes and makes sure the update reminder is scheduled. When the
 * reminder fires, onScheduleUpdateTriggered checks boot time, a running update, the pre-triggered
 * flag and battery level before queuing a ScheduleUpdateTask. That task holds a wake lock, waits
 * for a network and starts the MCS update. Its outcome goes through onScheduleUpdateFinished,
 * which postpones for a retry or finishes, and arms a one-off update on the next connection when
 * the update failed while offline. mUpdating is shared by the scheduled and connection paths, so
 * only one task is queued or running at a time.
 */
package com.zenrivio.vsmandroid;

import android.content.Context;
import android.net.NetworkInfo;
import android.os.SystemClock;

import com.intel.android.attributes.Attributes;
import com.intel.android.attributes.AttributesManager;
import com.intel.android.concurrent.AsyncExecutor;
import com.intel.android.log.Logger;
import com.zenrivio.engine.UpdateProfile;
import com.zenrivio.network.NetworkChangedObserver;
import com.zenrivio.network.NetworkManager;
import com.zenrivio.network.NetworkManagerDelegate;
import com.zenrivio.schedule.ScheduleCallback;
import com.zenrivio.schedule.ScheduleManager;
import com.zenrivio.schedule.ScheduleManagerDelegate;
import com.zenrivio.schedule.ScheduleTrigger;
import com.zenrivio.sustention.SustentionLock;
import com.zenrivio.sustention.SustentionManagerDelegate;
import com.zenrivio.utils.BatteryManager;
import com.zenrivio.utils.UpdateUtils;
import com.zenrivio.vsm.config.VsmConfig;
import com.zenrivio.vsm.sdk.McsUpdateMgr;
import com.zenrivio.vsm.sdk.VirusScanMgr;
import com.zenrivio.vsm.storage.VSMConfigSettings;

import java.util.concurrent.atomic.AtomicBoolean;

final class ScheduleUpdateManager implements NetworkChangedObserver, VsmConfig.ConfigChangeObserver {
    private static final String TAG = "ScheduleUpdateManager";

    private static final String ATTRIBUTE_NODE = "com.zenrivio.vsm/feature";
    private static final String PROPERTY_LOAD_BALANCE = "enableLoadBalance";
    private static final boolean DEFAULT_LOAD_BALANCE = true;
    private static final String PROPERTY_CHECK_NETWORK = "enableCheckNetwork";
    private static final boolean DEFAULT_CHECK_NETWORK = true;
    private static final String PROPERTY_CHECK_TIMEOUT = "checkNetworkTimeout";
    /**
     * In seconds; the constructor converts it, so the default 60 becomes a 60000 ms wait in
     * checkNetwork.
     */
    private static final long DEFAULT_CHECK_TIMEOUT = 60;
    private static final String PROPERTY_RETRY_COUNT = "scheduleUpdateRetryCount";
    private static final int DEFAULT_RETRY_COUNT = 3;
    private static final String PROPERTY_RETRY_INTERVAL = "scheduleUpdateRetryInterval";
    /**
     * Converted to milliseconds and passed to onPostpone, so the default waits 600000 ms between
     * retries.
     */
    private static final long DEFAULT_RETRY_INTERVAL = 600; // seconds
    /**
     * Compared with elapsedRealtime, which counts from boot, so only triggers in the first 600000
     * ms after boot are postponed.
     */
    private static final long UPDATE_DELAY_ON_BOOTUP = 10 * 60 * 1000; // 10 minutes
    private static final long AWAKE_TIMEOUT_ON_UPDATE = 5 * 60 * 1000; // 5 minutes
    /**
     * On battery the percentage must be strictly above this: 15% skips the update and 16% allows
     * it, while charging bypasses the check.
     */
    static final int MCS_UPDATE_BATTRY_LEVEL_THRESHOLD = 15;

    private final Context mContext;
    private final boolean mLoadBalance;
    private final boolean mCheckNetwork;
    private final long mCheckNetworkTimeout;
    private final int mRetryCount;
    private final long mRetryInterval;
    /**
     * Set by compareAndSet before a task is queued and cleared in onScheduleUpdateFinished, so a
     * second trigger during an update is finished or ignored instead of starting another.
     */
    private AtomicBoolean mUpdating = new AtomicBoolean(false);
    private boolean mInited = false;
    private Object OBJ_INIT_SYNC = new Object();

    ScheduleUpdateManager(Context context) {
        mContext = context.getApplicationContext();

        AttributesManager reader = new AttributesManager(mContext);
        Attributes attrs = reader.getAttributes(ATTRIBUTE_NODE);

        mLoadBalance = attrs != null ? attrs.getBoolean(PROPERTY_LOAD_BALANCE, DEFAULT_LOAD_BALANCE) : DEFAULT_LOAD_BALANCE;
        mCheckNetwork = attrs != null ? attrs.getBoolean(PROPERTY_CHECK_NETWORK, DEFAULT_CHECK_NETWORK) : DEFAULT_CHECK_NETWORK;
        // Example: an attribute value of 30 gives 30000 ms.
        mCheckNetworkTimeout = (attrs != null ? attrs.getLong(PROPERTY_CHECK_TIMEOUT, DEFAULT_CHECK_TIMEOUT) : DEFAULT_CHECK_TIMEOUT) * 1000; // convert from sec to millisec
        mRetryCount = attrs != null ? attrs.getInt(PROPERTY_RETRY_COUNT, DEFAULT_RETRY_COUNT) : DEFAULT_RETRY_COUNT;
        mRetryInterval = (attrs != null ? attrs.getLong(PROPERTY_RETRY_INTERVAL, DEFAULT_RETRY_INTERVAL) : DEFAULT_RETRY_INTERVAL) * 1000; // convert from sec to millisec
    }

    /**
     * Polls the active network once a second until it is connected or the timeout passes, then
     * reports the last state seen. A timeout of zero or less makes a single check, and
     * elapsedRealtime keeps wall-clock changes from shortening or stretching the wait.
     */
    private final boolean checkNetwork(final Context context, final long timeout) {
        final NetworkManager netMgr = new NetworkManagerDelegate(context);
        NetworkInfo netInfo = netMgr.getActiveNetworkInfo();
        long now = SystemClock.elapsedRealtime();
        final long expire = now + timeout;
        while (now < expire && (null == netInfo || !netInfo.isConnected())) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                // ignore
            }
            netInfo = netMgr.getActiveNetworkInfo();
            now = SystemClock.elapsedRealtime();
        }

        return null != netInfo && netInfo.isConnected();
    }

    /**
     * Creates the reminder only when none is registered under its URI, so an existing trigger time
     * is kept. It re-registers the connectivity observer when the persisted OsuOnConnected flag
     * says a connection-triggered update is still pending.
     */
    private void checkSchedules() {

        final ScheduleManager scheduleMgr = new ScheduleManagerDelegate(mContext);
        if (null == scheduleMgr.get(ScheduleUpdateReminder.SCHEDULE_TASK_URI)) {
            setScheduleUpdateReminder();
        }
        VsmConfig config = VsmConfig.getInstance(mContext);
        if (config.getBoolValue("SETTINGS", "OsuOnConnected", false)) {
            enableOnConnectionUpdate(true);
        }
    }

    /**
     * Returns true when battery info is unavailable or the device is plugged in. Otherwise level
     * is scaled to a percentage: level 30 with scale 200 gives 15, which is not above the
     * threshold, so the update is skipped.
     */
    private boolean checkUpdateBatteryLevel() {
        boolean isLevelSufficient = true;

        BatteryManager bm =  BatteryManager.getInstance(mContext);
        BatteryManager.BatteryInfo batteryInfo = bm.getBatteryInfo();
        if (null != batteryInfo && batteryInfo.plugged == 0) {
            int percentage = (int)((float)(batteryInfo.level) / (float)(batteryInfo.scale) * 100);
            isLevelSufficient = (percentage > MCS_UPDATE_BATTRY_LEVEL_THRESHOLD);
        }

        return isLevelSufficient;
    }

    /**
     * Reached from update completion and from the connectivity callback, so the instance lock
     * keeps observer registration and the persisted flag in step; the flag lets checkSchedules
     * restore the observer later.
     */
    private final synchronized void enableOnConnectionUpdate(boolean enable) {
        final VsmConfig config = VsmConfig.getInstance(mContext);
        final NetworkManager netMgr = new NetworkManagerDelegate(mContext);

        if (enable) {
            netMgr.registerNetworkChangedObserver(this);
        } else {
            netMgr.unregisterNetworkChangedObserver(this);
        }

        config.setValue("SETTINGS", "OsuOnConnected", String.valueOf(enable));
    }

    private boolean hasPretriggeredUpdate() {
        synchronized(OBJ_INIT_SYNC) {
            return VSMConfigSettings.getBoolean(mContext, "schedule_update_pre_triggered", false);
        }
    }

    private final boolean isNetworkConnected(final Context context) {
        final NetworkManager netMgr = new NetworkManagerDelegate(context);
        NetworkInfo netInfo = netMgr.getActiveNetworkInfo();
        return null != netInfo && netInfo.isConnected();
    }

    /**
     * Clears mUpdating first so the next trigger can start a task. With the default mRetryCount of
     * 3, a failure at postponedSeq 2 asks for a postpone of mRetryInterval, while a failure at 3
     * finishes. A null callback, as the connection path passes, only clears the flag.
     */
    private void onScheduleUpdateFinished(boolean succeeded, int postponedSeq, ScheduleCallback callback) {
        mUpdating.set(false);

        if (null != callback) {
            if (!succeeded && postponedSeq < mRetryCount) {
                callback.onPostpone(mRetryInterval);
            } else {
                callback.onFinish();
                // Arms the on-connection update only after a final failure with no network now;
                // otherwise it disarms it and stores false.
                enableOnConnectionUpdate(!succeeded && !isNetworkConnected(mContext));
            }
        }
    }

    @Override
    public void onConfigChanged(String name, String value) {
        // Only these schedule keys rebuild the reminder; other config changes leave it as is.
        if ("OsuSwitch".equals(name) || "OsuInterval".equals(name) || "OsuTriggerDate".equals(name) || "OsuTriggerTime".equals(name)) {
            setScheduleUpdateReminder();
        }
    }

    @Override
    public void onConnectivityChanged() {
        // Starts an update only when the schedule exists and has a next trigger time other than
        // Long.MAX_VALUE. Its previous fire time must also be later than UPDATE/LastCheckDate.
        // The observer is dropped after any connection, whether or not an update started.
        if (isNetworkConnected(mContext)) {
            final VsmConfig config = VsmConfig.getInstance(mContext);
            long lastUpdate = config.getLongValue("UPDATE", "LastCheckDate", 0L);

            final ScheduleManager scheduleMgr = new ScheduleManagerDelegate(mContext);
            ScheduleManager.Schedule schedule = scheduleMgr.get(ScheduleUpdateReminder.SCHEDULE_TASK_URI);
            if (null != schedule && Long.MAX_VALUE != schedule.nextTriggerTime && lastUpdate < schedule.previousFireTime) {
                // Shares mUpdating with the scheduled path, so a connection never starts a second
                // task. This task has sequence 0 and no callback, so its result never postpones or
                // finishes the schedule.
                if (mUpdating.compareAndSet(false, true)) {
                    AsyncExecutor.execute(new ScheduleUpdateTask(), 1);
                }
            }

            enableOnConnectionUpdate(false);
        }
    }

    private final class ScheduleUpdateTask implements McsUpdateMgr.McsUpdateObserver, Runnable {
        private final int mSchedulePostponedSeq;
        private final ScheduleCallback mScheduleCallback;
        private SustentionLock mSustentionLock;

        public ScheduleUpdateTask() {
            this(0, null);
        }

        public ScheduleUpdateTask(int seq, ScheduleCallback callback) {
            // Taken at construction, so the lock covers the time the task waits in the executor
            // queue as well as the update itself.
            mSustentionLock = new SustentionManagerDelegate(mContext).acquireSustentionWakeLock(1, AWAKE_TIMEOUT_ON_UPDATE, "ScheduleUpdateManager");
            mSchedulePostponedSeq = seq;
            mScheduleCallback = callback;
        }

        /**
         * Reports the result, then releases the lock under this, so a second call finds null and
         * releases nothing.
         */
        private void onDone(boolean succeeded) {
            onScheduleUpdateFinished(succeeded, mSchedulePostponedSeq, mScheduleCallback);
            synchronized(this) {
                if (null != mSustentionLock) {
                    mSustentionLock.release(mContext);
                    mSustentionLock = null;
                }
            }
        }

        @Override
        public void onFinish(McsUpdateMgr.McsUpdateTask task) {
            final McsUpdateMgr.Status status = task.getUpdateStatus();
            // A canceled update counts as success, so it is not retried and does not arm the
            // on-connection update.
            final boolean succeeded = ((McsUpdateMgr.Status.Succeeded == status) || (McsUpdateMgr.Status.Canceled == status));
            onDone(succeeded);
        }

        @Override
        public void reportUpdateProfile(UpdateProfile profile) {

        }

        @Override
        public void onStart(McsUpdateMgr.McsUpdateTask task) {

        }

        @Override
        public void onProgress(McsUpdateMgr.McsUpdateTask task) {

        }

        @Override
        public void run() {
            // False means either no network within the timeout or no update task returned, and the
            // failure is reported here.
            if (!startUpdate(this)) {
                onDone(false);
            }
        }
    }

    private final boolean startUpdate(McsUpdateMgr.McsUpdateObserver observer) {
        boolean succeeded = false;
        if (!mCheckNetwork || checkNetwork(mContext, mCheckNetworkTimeout)) {
            final VsmConfig config = VsmConfig.getInstance(mContext);

            UpdateUtils.UpdateRequest request = new UpdateUtils.UpdateRequest("UpdateSchedule",
                    2,
                    config.getSDBUpdateURL(),
                    config.getMCSUpdateURL(),
                    null);

            // Start MCS update immediately
            McsUpdateMgr mcsUpdateMgr = (McsUpdateMgr)VirusScanMgr.getInstance(mContext).getVsmMgr("sdk:McsUpdateMgr");

            // Success here only means startMcsUpdate returned a non-null task; the final status
            // arrives later through the observer's onFinish.
            succeeded = (null != mcsUpdateMgr.startMcsUpdate(request, observer));
        }

        return succeeded;
    }

    /**
     * Runs once until deinit: it registers for config changes and checks the schedule under
     * OBJ_INIT_SYNC, so concurrent calls register only one observer.
     */
    void init() {
        synchronized(OBJ_INIT_SYNC) {
            if (!mInited) {
                final VsmConfig config = VsmConfig.getInstance(mContext);
                config.registerConfigChangeObserver(this);
                checkSchedules();
                mInited = true;
            }
        }
    }

    void deinit() {
        synchronized(OBJ_INIT_SYNC) {
            if (mInited) {
                VsmConfig.getInstance(mContext).unregisterConfigChangeObserver(this);
                checkSchedules();
                mInited = false;
            }
        }
    }

    private final void setScheduleUpdateReminder() {
        final VsmConfig config = VsmConfig.getInstance(mContext);
        final ScheduleTrigger trigger = ScheduleTaskManager.config2Trigger(config.getScheduledUpdateConfig(), mLoadBalance);

        final ScheduleManager scheduleMgr = new ScheduleManagerDelegate(mContext);
        scheduleMgr.set(ScheduleUpdateReminder.SCHEDULE_TASK_URI, trigger, new ScheduleUpdateReminder());
    }

    private void setUpdatePretriggered(boolean pretriggered) {
        synchronized(OBJ_INIT_SYNC) {
            VSMConfigSettings.setString(mContext, "schedule_update_pre_triggered", Boolean.toString(pretriggered));
        }
    }

    /**
     * Every branch either calls the callback once or hands it to a task, which answers through
     * onScheduleUpdateFinished. The pre-triggered flag is consumed only after the boot window and
     * a running update are ruled out; a trigger 5 minutes after boot is postponed without touching
     * it.
     */
    void onScheduleUpdateTriggered(final int postponedSeq, final ScheduleCallback scheduleCallback) {
        if (SystemClock.elapsedRealtime() <= UPDATE_DELAY_ON_BOOTUP) {
            // shortly after boot, postpone the schedule update by 10 minutes
            scheduleCallback.onPostpone(UPDATE_DELAY_ON_BOOTUP);
        } else if (mUpdating.get()) {
            Logger.debug(TAG, "updating, now do nothing and schedule to next trigger time");
            scheduleCallback.onFinish();
        } else if (hasPretriggeredUpdate()) {
            // A pre-triggered update skips exactly one scheduled run, after which the flag is
            // cleared.
            Logger.debug(TAG, "MCS update is pre-triggered already, now do nothing and schedule to next trigger time");
            // reset flag
            setUpdatePretriggered(false);
            scheduleCallback.onFinish();
        } else if (!checkUpdateBatteryLevel()) {
            Logger.debug(TAG, "Battery level <= " + MCS_UPDATE_BATTRY_LEVEL_THRESHOLD
                          + "%, now do nothing and schedule to next trigger time");
            scheduleCallback.onFinish();
        } else {
            Logger.debug(TAG, "Trigger schedule update now");
            // The connection path can set mUpdating after the earlier check, so compareAndSet
            // decides; losing it finishes the schedule instead.
            if (mUpdating.compareAndSet(false, true)) {
                AsyncExecutor.execute(new ScheduleUpdateTask(postponedSeq, scheduleCallback), 1);
            } else {
                scheduleCallback.onFinish();
            }
        }
    }
}
