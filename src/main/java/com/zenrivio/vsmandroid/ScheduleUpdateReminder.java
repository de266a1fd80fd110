/*
 * Reminder registered under SCHEDULE_TASK_URI for the scheduled update; when fired it passes the
 * postponed sequence and callback unchanged to ScheduleTaskManager's onScheduleUpdateTriggered.
 */
package com.zenrivio.vsmandroid;

import android.content.Context;

import com.zenrivio.schedule.ScheduleCallback;
import com.zenrivio.schedule.ScheduleReminder;

final class ScheduleUpdateReminder implements ScheduleReminder {
    private static final long serialVersionUID = 1285194227605676004L;

    public static final String SCHEDULE_TASK_URI = "mfe.schedule.vsm.osu";

    @Override
    public void fire(Context context, int postponedSeq, ScheduleCallback callback) {
        ScheduleTaskManager.getInstance(context).onScheduleUpdateTriggered(postponedSeq, callback);
    }
}
