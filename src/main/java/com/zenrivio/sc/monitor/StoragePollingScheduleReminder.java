/*
 * Scheduled reminder that runs one poll through the shared StoragePollingManager for the given
 * context, then tells the callback it has finished.
 */
package com.zenrivio.sc.monitor;

import android.content.Context;

import com.zenrivio.schedule.ReminderCallback;
import com.zenrivio.schedule.ScheduleReminder;

public class StoragePollingScheduleReminder implements ScheduleReminder {

    private static final long serialVersionUID = 5139216147015835529L;

    @Override
    public void triggerReminder(Context context, int id, ReminderCallback callback) {
        StoragePollingManager storagePolling = StoragePollingManager.getInstance(context);
        storagePolling.poll();

        // Reached only after poll() returns, so an exception from poll skips onCompleted.
        callback.onCompleted();
    }
}
