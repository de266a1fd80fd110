/*
 * Base for scheduled tasks: it holds the application context and provides static helpers that arm
 * and cancel AlarmManager alarms, each of which starts a service. Every pending intent uses
 * request code 0, so alarms are told apart only by their intents. Arming again with updateExisting
 * true replaces the earlier alarm for an equal intent. Subclasses implement execute and re-arm
 * themselves through scheduleAfterDelay.
 */
package com.ixsarix.taskScheduler;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.intel.android.log.Logger;
import com.zenrivio.utils.AlarmUtils;
import com.ixsarix.core.services.SchedulerService;
import com.ixsarix.utils.QuaveVexIntents;

public abstract class TaskBase {
    protected Context context;

    public TaskBase(Context context) {
        // Storing the application context means a task does not keep a shorter-lived activity or
        // service context alive.
        this.context = context.getApplicationContext();
    }
    
    public abstract void execute();


    public static void cancelAlarm(Context context, Intent intent, Class<?> clazz) {
        // setClass changes the caller's intent. The lookup finds the alarm only if the intent
        // carries the same class and request code 0 it was armed with.
        intent.setClass(context, clazz);
        PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent,
                PendingIntent.FLAG_NO_CREATE);
        if (pendingIntent != null) {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(pendingIntent);
        }
    }

    public static void scheduleAlarm(Context context, Intent intent, Class<?> clazz, int alarmMode,
            long delay, boolean updateExisting) {
        intent.setClass(context, clazz);
        PendingIntent pendingIntent = null;
        // With updateExisting true, any existing pending intent has its extras refreshed and is
        // re-armed. With false, an existing one leaves the current alarm untouched, and a new
        // alarm is armed only when none exists.
        if (updateExisting) {
            pendingIntent = PendingIntent.getService(context, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            pendingIntent = PendingIntent.getService(context, 0, intent,
                    PendingIntent.FLAG_NO_CREATE);
            if (pendingIntent == null) {
                pendingIntent = PendingIntent.getService(context, 0, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
            } else {
                pendingIntent = null;
            }
        }
        if (pendingIntent != null) {
            if (Logger.isLoggable("TaskBase", Log.DEBUG)) {
                Logger.debug(clazz.toString(), "Pending intent is not null and update existing is "
                        + updateExisting);
            }
            final long zoneSafeDelay = delay;
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            AlarmUtils.set(alarmManager, alarmMode, zoneSafeDelay, pendingIntent);
        } else {
            if (Logger.isLoggable("TaskBase", Log.DEBUG)) {
                Logger.debug(clazz.toString(), "Pending intent is null and update existing is "
                        + updateExisting);
            }
        }
    }

    public static void scheduleAlarmFromIntents(Context context, QuaveVexIntents intentToSend,
            Class<?> clazz, int alarmMode, long delay, boolean updateExisting) {
        Intent intent = intentToSend.getIntent(context);
        scheduleAlarm(context, intent, clazz, alarmMode, delay, updateExisting);
    }

    public void scheduleAfterDelay(Intent intent, long delayMillis) {
        // Converts the relative delay to an absolute wall-clock time for RTC: now 1000000 plus
        // 300000 gives 1300000. RTC alarms fire by the clock but do not wake a sleeping device.
        long delay = System.currentTimeMillis() + delayMillis;
        scheduleAlarm(context, intent, SchedulerService.class, AlarmManager.RTC, delay, true);
    }

}
