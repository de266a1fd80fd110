package com.zenrivio.schedule;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import com.intel.android.concurrent.AsyncExecutor;
import com.intel.android.log.Logger;
import com.intel.android.service.GenericDelegable;
import com.intel.android.service.ServiceManager;
import com.zenrivio.sustention.SustentionLock;
import com.zenrivio.sustention.SustentionManagerDelegate;
import com.zenrivio.utils.AlarmUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Keeps task trigger times in elapsed-realtime milliseconds since boot, converting to wall-clock
 * time by adding mDeviceBootTime. Due tasks are fired from checks run on mExecutor, and each check
 * arms one alarm for the earliest pending task.
 */
public class ScheduleManagerImpl extends GenericDelegable implements ScheduleManager {
    private static final String TAG = "ScheduleManagerImpl";

    private static final long BOOT_TIME_DEVIATION = 1000; // milli seconds.

    private static final long POWER_AWAKE_TIMEOUT = 10000; // 10 seconds

    /**
     * A map of all existed schedules.
     */
    private final Map<String, ScheduledTask> mTasks;

    private final ThreadPoolExecutor mExecutor;

    /**
     * Expired tasks picked up for firing are stored here.
     */
    private final List<ScheduledTask> mTmp;

    /**
     * Who take care of the data persistence job.
     */
    private final ScheduledTaskStore mTaskStore;

    /**
     * Device boot time, in milli seconds. But it is not absolute, there may be some deviations. We
     * use this for calculation, if the deviation is large enough then we recalculate all the
     * tasks.
     */
    private long mDeviceBootTime;

    /**
     * TimeZone will affect some {@link ScheduleTrigger}s, we have to store the timezone
     * information, so that we can tell the difference between last boot and this boot.
     */
    private int mTimeZoneOffset;

    /**
     * Store the next alarm time, an alarm has been set to trigger before this time after device boot.
     */
    private long mAlarmTriggerTime;

    /**
     * Intent object for alarm.
     */
    private final PendingIntent mAlramIntent;

    /**
     * The constructor.
     * 
     * @param context The application context object.
     */
    public ScheduleManagerImpl(Context context) {
        super(context);
        mAlarmTriggerTime = Long.MAX_VALUE;
        mTasks = new HashMap<String, ScheduledTask>();
        mExecutor = AsyncExecutor.createThreadPool(1, "ScheduleManagerImpl");
        mTmp = new ArrayList<ScheduledTask>();
        mTaskStore = new ScheduledTaskStore(getContext());
        mAlramIntent = PendingIntent.getBroadcast(getContext(), 0, new Intent(getContext(),
                ScheduleEventReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Skips the submit when a check is already queued, since that check reads the state when it
     * runs and will see the change. A check that is already running does not count, so one more
     * may queue behind it.
     */
    private void asyncCheckScheduleTasksLocked() {
        if (mExecutor.getQueue().isEmpty()) {
            mExecutor.submit(new CheckSchedule(getContext()));
        }
    }

    /**
     * Must only run on mExecutor: mTmp is sorted, iterated and cleared outside the lock.
     */
    private final void checkScheduleTasks() {
        ServiceManager.getInstance(getContext()).waitInitialization();

        long wallClockTime = System.currentTimeMillis();
        long elapsedTime = SystemClock.elapsedRealtime();
        // Boot time is wall clock minus uptime; it shifts when the wall clock is changed or the
        // device reboots.
        long currentBootTime = wallClockTime - elapsedTime;
        int currentTimeZoneOffset = TimeZone.getDefault().getOffset(wallClockTime);

        synchronized (this) {
            // More than BOOT_TIME_DEVIATION of drift, or a new timezone offset, invalidates every
            // stored elapsed-realtime trigger time.
            if (Math.abs(currentBootTime - mDeviceBootTime) > BOOT_TIME_DEVIATION
                    || currentTimeZoneOffset != mTimeZoneOffset) {
                recalculateTasksLocked(wallClockTime, currentBootTime, currentTimeZoneOffset);
            }

            long nextTriggerTime = pickUpExpiredTasksLock(elapsedTime, mTmp);
            setAlarmLocked(nextTriggerTime);
        }

        // Fires outside the lock, earliest due first, so set, get and delete are not blocked while
        // reminders run.
        Collections.sort(mTmp, new TaskComparator());
        for (ScheduledTask task : mTmp) {
            // wallClockTime becomes the task's previousFireTime once it finishes.
            fireTask(task, wallClockTime);
        }
        mTmp.clear();
    }

    private final void fireTask(final ScheduledTask task, final long now) {
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.debug(TAG, "fire: " + task);
        }
        task.fire(getContext(), new ScheduleCallback() {
            @Override
            public void onFinish() {
                handleTaskResult(task, now, null);
            }

            @Override
            public void onPostpone(long timeGap) {
                handleTaskResult(task, now, timeGap);
            }
        });
    }

    private final synchronized void handleTaskResult(final ScheduledTask task, long now,
            Long timeGap) {
        // Ignores results for tasks that were deleted or are no longer executing. containsValue
        // compares by reference, since ScheduledTask keeps Object's equals. A set() on the same
        // uri reuses the object, so its result is still accepted.
        if (task.executing && mTasks.containsValue(task)) {
            // We should record what we see, before the Android system change
            // the clock
            // for the next round.
            long newBootTime = mDeviceBootTime + SystemClock.elapsedRealtime();
            if (null == timeGap) {
                task.onFinished(getContext(), newBootTime, mDeviceBootTime, now);
            } else {
                task.onPostponed(getContext(), newBootTime, mDeviceBootTime, timeGap);
            }
            mTaskStore.updateStates(task);

            // OK, we need to set the broadcast timer.
            if (task.nextTriggerTime < mAlarmTriggerTime) {
                // A later trigger time is already covered by the armed alarm; an earlier one needs
                // a fresh check to re-arm it.
                asyncCheckScheduleTasksLocked();
            }
            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.debug(TAG, "finish: " + task);
            }
        } else {
            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.debug(TAG, "invalid: " + task);
            }
        }
    }

    /**
     * Marks due tasks as executing so they are not picked up twice. Returns the earliest pending
     * time, or Long.MAX_VALUE when none is pending. Executing tasks are left out, so their
     * Long.MIN_VALUE marker never becomes an alarm time. Stopped tasks are never due.
     */
    private final long pickUpExpiredTasksLock(long elapsedTime, Collection<ScheduledTask> tmp) {
        long nextTriggerTime = Long.MAX_VALUE;
        for (ScheduledTask task : mTasks.values()) {
            if (task.executing) {
                continue;
            }

            if (elapsedTime >= task.nextTriggerTime) {
                task.executing = true;
                tmp.add(task);
            } else {
                if (nextTriggerTime > task.nextTriggerTime) {
                    nextTriggerTime = task.nextTriggerTime;
                }
            }
        }
        return nextTriggerTime;
    }

    private final void recalculateTasksLocked(long wallClockTime, long currentBootTime,
            int currentTimeZoneOffset) {
        // If the process dies mid-loop, the zeroed settings make the next start recalculate
        // everything again.
        mDeviceBootTime = currentBootTime;
        mTimeZoneOffset = currentTimeZoneOffset;

        // Reset the persisted values to 0 while the tasks are being recalculated.
        ScheduleSettings.set(getContext(), 0, 0);

        // recalculate the schedule task.
        for (ScheduledTask task : mTasks.values()) {
            // Only tasks whose time changed are persisted.
            boolean changed = task.recalculate(getContext(), wallClockTime, currentBootTime);
            if (changed) {
                mTaskStore.updateStates(task);
                if (Logger.isLoggable(TAG, Log.DEBUG)) {
                    Logger.debug(TAG, "update: " + task);
                }
            }
        }

        // Restore the related information.
        ScheduleSettings.set(getContext(), mDeviceBootTime, mTimeZoneOffset);
    }

    /**
     * Long.MAX_VALUE means nothing is pending, so the alarm is cancelled. The alarm uses elapsed
     * realtime because trigger times are stored that way, and it wakes the device.
     */
    private final void setAlarmLocked(long nextAlarm) {
        mAlarmTriggerTime = nextAlarm;
        AlarmManager alarmman = (AlarmManager) getContext().getSystemService(
                Context.ALARM_SERVICE);
        if (Long.MAX_VALUE != mAlarmTriggerTime) {
            AlarmUtils.set(alarmman, AlarmManager.ELAPSED_REALTIME_WAKEUP, mAlarmTriggerTime,
                    mAlramIntent);
            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.debug(TAG,
                        "set alarm to [" + (nextAlarm - SystemClock.elapsedRealtime())
                                + "] milliseonds later.");
            }
        } else {
            alarmman.cancel(mAlramIntent);
            Logger.debug(TAG, "Stopped alarm.");
        }
    }

    @Override
    public synchronized void delete(String uri) {
        initializationCheck();

        // Removal makes handleTaskResult ignore a firing still in progress.
        ScheduledTask task = mTasks.remove(uri);
        if (null != task) {
            mTaskStore.delete(uri);
            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.debug(TAG, "delete: " + uri);
            }
        }
        // Don't need to reset alarm, worst case the wake up happens
        // without firing anything
    }

    @Override
    public synchronized Schedule get(String uri) {
        initializationCheck();

        ScheduledTask task = mTasks.get(uri);
        // Converts the stored time to wall-clock time for callers.
        return (null == task ? null : task.getDetails(mDeviceBootTime));
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public synchronized void initialize() {

        // Boot time and offset from the last recalculation. After a reboot, the first check sees
        // the drift and recalculates every task.
        mDeviceBootTime = ScheduleSettings.getDeviceBootTime(getContext());
        mTimeZoneOffset = ScheduleSettings.getTimeZoneOffset(getContext());

        mTaskStore.load(mTasks);

        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.debug(TAG, "Loaded: " + mTasks);
        }

        long now = System.currentTimeMillis();
        // Initialize all the tasks.
        for (ScheduledTask task : mTasks.values()) {
            // A next trigger time of Long.MIN_VALUE marks a task whose next trigger time
            // still has to be calculated.
            if (Long.MIN_VALUE == task.nextTriggerTime) {
                task.recalculate(getContext(), now, mDeviceBootTime);
                mTaskStore.updateStates(task);
                if (Logger.isLoggable(TAG, Log.DEBUG)) {
                    Logger.debug(TAG, "update (during initialization): " + task);
                }
            }
        }

        // Setup alarms
        asyncCheckScheduleTasksLocked();
        super.initialize();
    }

    public synchronized void onEvent(Intent intent) {
        initializationCheck();
        // The alarm broadcast arrives here; the check itself runs on mExecutor.
        asyncCheckScheduleTasksLocked();
    }

    @Override
    public synchronized void reset() {
        mTasks.clear();
        mTaskStore.clear();
    }

    @Override
    public synchronized void set(String uri, ScheduleTrigger trigger, ScheduleReminder reminder) {
        initializationCheck();

        // Wall-clock time derived from the stored boot time, consistent with the other
        // conversions.
        long now = mDeviceBootTime + SystemClock.elapsedRealtime();
        ScheduledTask current = mTasks.get(uri);
        if (null == current) {
            // A new task counts its first interval from now, stored as previousFireTime.
            current = new ScheduledTask(uri, trigger, reminder, now, 0, 0, 0);
            mTasks.put(uri, current);
        } else {
            // An existing task keeps its fire history. If it is executing, recalculate marks it
            // outdated, so a postponement reported under the old trigger is dropped.
            current.trigger = trigger;
            current.reminder = reminder;
        }
        current.recalculate(getContext(), now, mDeviceBootTime);
        mTaskStore.save(current);

        // OK, we need to set the broadcast timer.
        if (current.nextTriggerTime < mAlarmTriggerTime) {
            asyncCheckScheduleTasksLocked();
        }
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.debug(TAG, "set: " + current);
        }
    }

    /**
     * Checks the schedules and fires the due tasks, holding a wake lock and a sustention lock
     * while doing so.
     */
    private final class CheckSchedule implements Runnable {
        private final Context mContext;

        private final SustentionLock mSustentionLock;

        private final PowerManager.WakeLock mWakeLock;

        /**
         * Locks are taken on submit so the device stays awake until the check runs. Without
         * reference counting, the acquire in run only renews the timeout, and one release frees
         * it.
         */
        public CheckSchedule(Context context) {
            mContext = context.getApplicationContext();
            mSustentionLock = new SustentionManagerDelegate(context).acquireSustentionLock();
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
            mWakeLock.setReferenceCounted(false);
            mWakeLock.acquire(POWER_AWAKE_TIMEOUT);
        }

        @Override
        public void run() {
            mWakeLock.acquire(POWER_AWAKE_TIMEOUT);
            try {
                checkScheduleTasks();
            } catch (Exception e) {
                Logger.warn(TAG, "FirerTask.run()", e);
            }
            mSustentionLock.release(mContext);
            mWakeLock.release();
        }
    }

    /**
     * Used to sort the ScheduleTasks.
     */
    private final static class TaskComparator implements Comparator<ScheduledTask> {
        @Override
        public int compare(ScheduledTask lhs, ScheduledTask rhs) {
            // Long.compare rather than subtraction, which could overflow for times near the
            // markers.
            return Long.compare(lhs.nextTriggerTime, rhs.nextTriggerTime);
        }
    }
}
