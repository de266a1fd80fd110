/*
 * Schedules the sync task to repeat at a fixed five-minute interval once its threshold time has
 * passed.
 */
package com.zenrivio.batteryadvisor.networkschedule;

import android.content.Context;

import com.zenrivio.schedule.ScheduleTrigger;

public class SyncMinutesTrigger implements ScheduleTrigger {
    private static final long serialVersionUID = 1L;
    public static final long REPEAT_PERIOD = 5 * 60 * 1000;

    @Override
    public long getNextTriggerTime(Context context, long previousTime, long thresholdTime) {
        long nextTime = thresholdTime;
        // Until the threshold is reached it returns the threshold time. After that, for example, a
        // previousTime of 1,000,000 gives 1,300,000.
        if (previousTime >= thresholdTime) {
            nextTime = previousTime + REPEAT_PERIOD;
        }
        return nextTime;
    }

}
