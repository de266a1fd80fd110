package com.ixsarix.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

import com.intel.android.debug.FileLogger;
import com.intel.android.log.Logger;
import com.zenrivio.utils.AlarmUtils;
import com.zenrivio.wsstorage.StateManager;

/**
 * Toggles debug logging when enough clicks arrive within a configured time window.
 */
public class DebugLoggingUtils {
    
    /**
     * Held only in memory, so a process restart starts counting from 0 again.
     */
    private static int clickCount = 0;
    
    public static int getClickCount(){
        return clickCount;
    }
    
    public static void resetClickCount(Context context)
    {
        Logger.d(DebugLoggingUtils.class.getSimpleName(), "DL, resetting the clicks count and logging time");
        clickCount = 0;
        StateManager.getInstance(context).setStopLoggingTime(0);
    }

    /**
     * Turns a wall-clock target into an elapsed-realtime alarm, so wall-clock changes made after
     * scheduling do not move it. For example, a target 30 s ahead becomes elapsedRealtime() +
     * 30000. A target already past gives a negative delta.
     */
    private static void scheduleAlarm(Context ctx, PendingIntent intent, long triggerAt){
        long now = System.currentTimeMillis();
        long delta = (triggerAt - now);
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        AlarmUtils.set(am, AlarmManager.ELAPSED_REALTIME_WAKEUP, (SystemClock.elapsedRealtime() + delta) , intent);
    }
    
    public static void incrementClickCount(){
        clickCount++;
    }
    
    public static void checkClickCount(Context ctx){
        long threshHoldCount = StateManager.getInstance(ctx).getNumberOfClicks();
        if(Logger.isLoggable(DebugLoggingUtils.class.getSimpleName(), Log.DEBUG)) {
            Logger.d(DebugLoggingUtils.class.getSimpleName(), "DL, current counter = " + clickCount + " requiredCount = " + threshHoldCount);
        }
        
        // Reaching the threshold flips the current state: logging starts if off and stops if on.
        if(clickCount >= threshHoldCount)
        {
            if( !FileLogger.isStarted()){
                ctx.sendBroadcast(new Intent(QuaveVexIntents.DEBUG_LOGGING_START.getIntent(ctx)));
            }
            else{
                ctx.sendBroadcast(new Intent(QuaveVexIntents.DEBUG_LOGGING_STOP.getIntent(ctx)));
            }
        }
        else{
            Logger.d(DebugLoggingUtils.class.getSimpleName(), "DL, not enough clicks, reset the counter...");
            //reset the click count.
            resetClickCount(ctx);
        }
    }
    
    public static void scheduleClickTimer(Context ctx){
        // The span is stored in seconds. For example, 5 becomes 5000 ms.
        long clickTimeSpan = (StateManager.getInstance(ctx).getClicksTimeSpan() * 1000L);
        
        long wakeupTime = System.currentTimeMillis() + clickTimeSpan;
        
        if(Logger.isLoggable(DebugLoggingUtils.class.getSimpleName(), Log.DEBUG)) {
            Logger.d(DebugLoggingUtils.class.getSimpleName(), "DL, check clicks count after = " + (clickTimeSpan/1000) + " seconds"  );
        }
        
        // Request code 501 with FLAG_UPDATE_CURRENT reuses one PendingIntent for the click timer,
        // so repeated calls update it instead of creating another.
        scheduleAlarm(ctx, PendingIntent.getBroadcast(ctx, 501, QuaveVexIntents.DEBUG_LOGGING_CLICK_TIMER_OVER.getIntent(ctx), PendingIntent.FLAG_UPDATE_CURRENT), wakeupTime);
    }
    
    public static void enableLogging(Context ctx)
    {
        long loggingDuration = StateManager.getInstance(ctx).getLoggingDuration();
        // The stored duration is in seconds. For example, 120 becomes 120000 ms.
        loggingDuration *= 1000;
        
        //after 15 or more clicks, turn on the logging for 10 mins.
        if(clickCount >= 15)
        {
            // At 15 or more clicks the configured duration is replaced by 600000 ms.
            loggingDuration = 10 * 60 * 1000;
        }
        
        // Cleared here so the next click sequence counts from 0.
        clickCount = 0;
        
        long wakeUpTime = loggingDuration + System.currentTimeMillis();
        // Persisted so restoreLoggingOnBoot can re-arm the stop alarm. A value of 0, as written by
        // resetClickCount, means no logging session.
        StateManager.getInstance(ctx).setStopLoggingTime(wakeUpTime);
        if(Logger.isLoggable(DebugLoggingUtils.class.getSimpleName(), Log.DEBUG)) {
            Logger.d(DebugLoggingUtils.class.getSimpleName(), "DL, disable logging at = " + DateUtils2.formatDateTime(ctx, wakeUpTime));
        }
        
        // Request code 502 is shared with restoreLoggingOnBoot, so both refer to the same
        // stop-logging PendingIntent.
        scheduleAlarm(ctx, PendingIntent.getBroadcast(ctx, 502, QuaveVexIntents.DEBUG_LOGGING_TIME_OVER.getIntent(ctx), PendingIntent.FLAG_UPDATE_CURRENT), wakeUpTime);
    }
    
    /**
     * After a reboot, a stored stop time above 0 turns logging back on and re-arms the stop alarm
     * for that same wall-clock time.
     */
    public static void restoreLoggingOnBoot(Context ctx)
    {
        long stopLoggingTime = StateManager.getInstance(ctx).getStopLoggingTime();
        if(stopLoggingTime > 0)
        {
            FileLogger.start(ctx);
            if(Logger.isLoggable(DebugLoggingUtils.class.getSimpleName(), Log.DEBUG)) {
                Logger.d(DebugLoggingUtils.class.getSimpleName(), "DL, boot completed, disable logging at = " + DateUtils2.formatDateTime(ctx, stopLoggingTime));   
            }
            scheduleAlarm(ctx, PendingIntent.getBroadcast(ctx, 502, QuaveVexIntents.DEBUG_LOGGING_TIME_OVER.getIntent(ctx), PendingIntent.FLAG_UPDATE_CURRENT), stopLoggingTime);
        }
    }
}
