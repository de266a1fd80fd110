package com.zenrivio.schedule;

import android.content.Context;

/**
 * Implements the functionality of a ScheduleTrigger. The interval trigger class supports trigger
 * times that are based on any regular interval. 
 *
 */
public class IntervalTrigger implements ScheduleTrigger {
    private static final long serialVersionUID = 5391753290967079224L;

    /**
     * Allow 5 seconds of cpu jitters.
     */
    protected static final long FLICK_ALLOWANCE = 5000;

    /**
     * Allow 15 seconds of overdue.
     */
    protected static final long OVERDUE_ALLOWANCE = 15000;

    /**
     * Interval between trigger firings.
     */
    protected final long mInterval;

    /**
     * Constructor.
     * 
     * @param interval Interval between trigger firings.
     */
    public IntervalTrigger(long interval) {
        mInterval = interval;
    }

    /**
     * Returns the trigger interval. 
     * 
     * @return Returns the trigger interval.
     */
    public long getInterval() {
        return mInterval;
    }

    /**
     * Returns the next trigger time.
     * 
     * @param now The current time expressed in milliseconds. 
     * @param lastTriggerFireTime The trigger firing time of the last execution.
     * 
     * @return Returns the time when the trigger should next fire.
     */
    @Override
    public long getNextTriggerTime(Context context, long now, long lastTriggerFireTime) {
        // Only a last fire time more than FLICK_ALLOWANCE ahead of now counts as lying in the
        // future; smaller gaps are treated as jitter. mInterval must be non-zero here, as it is
        // divided by.
        if (FLICK_ALLOWANCE < lastTriggerFireTime - now) {
            // The last fire time lies in the future: step it back by whole intervals until it is
            // before now.
            long adjustedTime = lastTriggerFireTime - mInterval * (((lastTriggerFireTime - now) / mInterval + 1));
            // Example: interval 60000, now 100000, last 210000 gives adjusted 90000, only 10000
            // overdue, so it is returned and fires at once. With last 250000, adjusted is 70000,
            // so 130000 is returned.
            if (now - adjustedTime < OVERDUE_ALLOWANCE) {
                return adjustedTime;
            }
            return adjustedTime + mInterval;
        }
        // Missed intervals are not skipped: this can lie in the past and fire immediately.
        return lastTriggerFireTime + mInterval;
    }

    /**
     * Returns a string representation of this object.
     * 
     * @return Returns a string representation of the object. 
     */
    public String toString() {

        StringBuilder strBuf = new StringBuilder(128);
        strBuf.append("IntervalTrigger { ");

        strBuf.append("mInterval = ");
        strBuf.append(mInterval);

        strBuf.append(" }");

        return strBuf.toString();
    }
}
