/*
 * Holds one schedule's mutable state: its trigger, reminder, fire and postpone counts, and its
 * next trigger time. The trigger works in wall-clock milliseconds, but the next trigger time is
 * stored as milliseconds since device boot. recalculate subtracts the boot time to convert,
 * getDetails adds it back for callers, and onFinished or onPostponed update the state after the
 * reminder answers the callback passed to fire.
 */
package com.zenrivio.schedule;

import android.content.Context;
import android.os.SystemClock;

import java.text.DateFormat;
import java.util.Date;

final class ScheduledTask {
    /**
     * Kept when the trigger returns Long.MAX_VALUE, and never shifted by the boot time.
     */
    public final static long TRIGGER_STOPPED = Long.MAX_VALUE;

    /**
     * Set by recalculate while the task is executing, meaning the time must be worked out again
     * once it finishes.
     */
    public final static long TRIGGER_OUTDATED = Long.MIN_VALUE;

    public final String uri;

    public ScheduleTrigger trigger;

    public ScheduleReminder reminder;

    public long previousFireTime;

    public long nextTriggerTime;

    public int fireCount;

    public int postponedCount;

    /**
     * Set when the task is picked for firing, and cleared by onFinished or onPostponed.
     */
    public boolean executing;

    public ScheduledTask(String uri, ScheduleTrigger trigger, ScheduleReminder reminder,
            long previousFireTime, long nextTriggerTime, int fireCount, int postponedCount) {
        this.uri = uri;
        this.trigger = trigger;
        this.reminder = reminder;
        this.previousFireTime = previousFireTime;
        this.nextTriggerTime = nextTriggerTime;
        this.fireCount = fireCount;
        this.postponedCount = postponedCount;
    }

    public void fire(Context context, ScheduleCallback callback) {
        reminder.fire(context, postponedCount, callback);
    }

    public ScheduleManager.Schedule getDetails(long deviceBootTime) {
        long displayTime = nextTriggerTime;
        // Only real times are shifted, because adding the boot time to a sentinel would wrap
        // around or lose its meaning.
        if (TRIGGER_STOPPED != displayTime && TRIGGER_OUTDATED != displayTime) {
            displayTime += deviceBootTime;
        }
        return new ScheduleManager.Schedule(uri, trigger, reminder, previousFireTime, displayTime, fireCount);
    }

    public void onFinished(Context context, long newBootTime, long oldBootTime, long now) {
        executing = false;
        previousFireTime = now;
        ++fireCount;
        postponedCount = 0;
        recalculate(context, newBootTime, oldBootTime);
    }

    public void onPostponed(Context context, long newBootTime, long oldBootTime, long postponeTime) {
        executing = false;
        // If an outdated time was left by a recalculate during execution, a fresh time is computed
        // instead. Otherwise the task is due postponeTime after newBootTime, stored relative to
        // oldBootTime.
        if (TRIGGER_OUTDATED != nextTriggerTime) {
            nextTriggerTime = newBootTime + postponeTime - oldBootTime;
            ++postponedCount;
        } else {
            // No need to post poned.
            recalculate(context, newBootTime, oldBootTime);
        }
    }

    public boolean recalculate(Context context, long newBootTime, long oldBootTime) {
        long oldTriggerTime = nextTriggerTime;
        if (executing) {
            nextTriggerTime = TRIGGER_OUTDATED;
        } else {
            nextTriggerTime = trigger.getNextTriggerTime(context, newBootTime, previousFireTime);
            if (Long.MAX_VALUE != nextTriggerTime) {
                // Example: a boot time of 1,000,000,000 and a trigger time of 1,000,500,000 give
                // 500,000. A trigger time before boot gives 0, which is already due.
                nextTriggerTime = nextTriggerTime < oldBootTime ? 0 : (nextTriggerTime - oldBootTime);
            }
            postponedCount = 0;
        }
        // Returns true only when the stored time changed, which callers use to decide whether to
        // persist it.
        return oldTriggerTime != nextTriggerTime;
    }

    public String toString() {

        DateFormat dateTime = DateFormat.getInstance();
        StringBuilder strBuf = new StringBuilder(256);
        strBuf.append("ScheduleTask { ");

        strBuf.append("uri = ");
        strBuf.append(uri);
        strBuf.append(", trigger = ");
        strBuf.append(trigger);
        strBuf.append(", reminder = ");
        strBuf.append(reminder);
        strBuf.append(", previousFireTime = ");
        strBuf.append(dateTime.format(new Date(previousFireTime)));
        strBuf.append(", nextTriggerTime = ");
        if (Long.MAX_VALUE == nextTriggerTime) {
            strBuf.append("[STOPPED]");
        } else if (Long.MIN_VALUE == nextTriggerTime) {
            strBuf.append("[RUNNING]");
        } else {
            // Shows the time left until firing, clamped at zero for overdue tasks.
            long leftTime = nextTriggerTime - SystemClock.elapsedRealtime();
            leftTime = leftTime <= 0 ? 0 : leftTime;
            strBuf.append('[');
            strBuf.append(leftTime);
            strBuf.append(']');
        }
        strBuf.append(", fireCount = ");
        strBuf.append(fireCount);

        strBuf.append(", postponedCount = ");
        strBuf.append(postponedCount);

        strBuf.append(", executing = ");
        strBuf.append(executing);

        strBuf.append(" }");

        return strBuf.toString();
    }
}
