/*
 * When it fires, this ends the sync phase and moves SyncDataManager into the data-schedule phase.
 */
package com.zenrivio.batteryadvisor.networkschedule;

import android.content.Context;

import com.intel.android.log.Logger;
import com.zenrivio.schedule.ScheduleCallback;
import com.zenrivio.schedule.ScheduleReminder;

public class SyncDataReminder implements ScheduleReminder {
    
    private static final String TAG = "SyncDataRemminder";
    /** The Constant SCHEDULE_TASK_URI. */
    public static final String SCHEDULE_TASK_URI = "mfe.schedule.ba.syncdata";
    /** Generated serial serial version UID. */
    private static final long serialVersionUID = -911976748107266265L;
    
    private int network_state = NetworkState.UNKNOWED_NETWORK;
    
    @Override
    public void fire(Context context, int requestCode, ScheduleCallback callback) {
        Logger.d(TAG, "----badebug----fire----");
        // cancelSyncData also cancels any live data task, so setupDataSchedule starts from a state
        // where neither task is marked live.
        SyncDataManager.getInstance(context).cancelSyncData();
        SyncDataManager.getInstance(context).setupDataSchedule();
    }
}
