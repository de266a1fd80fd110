package com.zenrivio.batteryadvisor.clouddata;

import android.content.Context;
import android.os.SystemClock;

import com.zenrivio.schedule.ScheduleCallback;
import com.zenrivio.schedule.ScheduleReminder;
import com.zenrivio.sustention.SustentionLock;
import com.zenrivio.sustention.SustentionManagerDelegate;

/**
 * Reminder that runs the scheduled cloud report.
 */
final class ScheduleCloudReportReminder implements ScheduleReminder {

    private final static String TAG = "ScheduleCloudReportReminder";

    // the URI scheduled to frequently report cloud devices information
    public final static String SCHEDULE_TASK_URI = "mfe.schedule.bocloud.report";

    // stay silent for some minutes after boot
    private final static long BOOTUP_SILENT_DURATION = 20 * 60000L;

    // the maximum time out for this job
    private final static long WAKE_UP_TIME_OUT = 1 * 60000L;

    // the unique serial version ID
    private final static long serialVersionUID = -7602603473717960058L;

    /**
     * Runs the report unless the device booted under 20 minutes (1,200,000 ms) ago. The lock gets
     * a one-minute (60,000 ms) time out and goes to the report client with the callback.
     */
    @Override
    public void fire(Context context, int triggerId, ScheduleCallback callback) {
        long now = SystemClock.elapsedRealtime();
        // elapsedRealtime counts from boot, so exactly 20 minutes is still postponed; the full 20
        // minutes is passed, not the time remaining.
        if (now <= BOOTUP_SILENT_DURATION) {
            // silent when few minutes after booting up
            callback.onPostpone(BOOTUP_SILENT_DURATION);
        } else {
            final String ownerId = "ScheduleCloudReportReminder";
            SustentionLock lock = new SustentionManagerDelegate(context)
                    .acquireSustentionWakeLock(1, WAKE_UP_TIME_OUT, ownerId);
            BACloudClientMgr.getInstance(context)
                    .getClient("ba.cloud.client.report")
                    .execute(callback, lock);
        }
    }
}
