/*
 * Forwards a fired scan schedule to the schedule task manager, which decides whether to scan,
 * postpone or finish.
 */
package com.zenrivio.vsmandroid;

import android.content.Context;

import com.zenrivio.schedule.ScheduleCallback;
import com.zenrivio.schedule.ScheduleReminder;

final class ScheduleScanReminder implements ScheduleReminder {
    /**
     * Key under which the scan schedule is stored and looked up.
     */
    public static final String SCHEDULE_TASK_URI = "mfe.schedule.vsm.oss";
    private static final long serialVersionUID = -1548816486282804436L;

    public void fire(Context context, int schedulerId, ScheduleCallback callback) {
        ScheduleTaskManager.getInstance(context).onScheduleScanTriggered(schedulerId, callback);
    }
}
