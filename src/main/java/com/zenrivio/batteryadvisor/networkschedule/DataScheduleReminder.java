/*
 * When it fires, this closes the current data-schedule phase and starts the next sync phase in
 * SyncDataManager.
 */
package com.zenrivio.batteryadvisor.networkschedule;

import android.content.Context;

import com.intel.android.log.Logger;
import com.zenrivio.schedule.ScheduleCallback;
import com.zenrivio.schedule.ScheduleReminder;

public class DataScheduleReminder implements ScheduleReminder {
    
    private static final String TAG = "DataScheduleReminder";
    /** The Constant SCHEDULE_TASK_URI. */
    public static final String SCHEDULE_TASK_URI = "mfe.schedule.ba.dataschedule";
    /** Generated serial serial version UID. */
    private static final long serialVersionUID = -9120178986667027666L;
    
    @Override
    public void fire(Context context, int requestCode, ScheduleCallback callback) {
        Logger.d(TAG, "----badebug----fire----");
        // Cancelling first restores the devices from the saved network state and clears the
        // data-schedule flag. setupSyncData then registers the sync schedule again, unless the
        // threshold check or network check skips it.
        SyncDataManager.getInstance(context).cancelDataSchedule();
        SyncDataManager.getInstance(context).setupSyncData();
    }
}
