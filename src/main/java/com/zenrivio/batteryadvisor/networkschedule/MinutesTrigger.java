/*
 * Works out the next firing time for the data schedule, spacing firings by the configured
 * sync-data threshold in minutes.
 */
package com.zenrivio.batteryadvisor.networkschedule;

import android.content.Context;

import com.zenrivio.batteryadvisor.storage.BaConfigSettings;
import com.zenrivio.schedule.ScheduleTrigger;

/**
 * The schedule trigger, it repeats every sync data threshold minutes.
 *
 */

public class MinutesTrigger implements ScheduleTrigger {
    private static final long serialVersionUID = -5926296077102604764L;

    @Override
    public long getNextTriggerTime(Context context, long previousTime, long thresholdTime) {
        long nextTime = thresholdTime;
        // Before the threshold time is reached, it returns the threshold time itself. After that,
        // it adds the threshold converted to milliseconds. For example, a setting of 30 with
        // previousTime 1,000,000 and thresholdTime 500,000 gives 1,000,000 + 1,800,000 =
        // 2,800,000.
        if (previousTime >= thresholdTime) {
            nextTime = previousTime + BaConfigSettings.getSyncDataThreshold(context) * 60 * 1000 ;
        }
        return nextTime;
    }

}
