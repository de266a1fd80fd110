/*
 * Keeps a repeating 68-hour wall-clock alarm that broadcasts to SbmAuthCheckReceiver, anchored to
 * a check time stored in VsmConfig under APP/AppAuthCheckTime. start registers a listener for
 * system time changes and arms the alarm, and stop undoes both. The static helpers read, advance
 * and store that time without needing an instance. When the clock is set back so the next check
 * lies a full period or more ahead, the nested receiver pulls the stored time back toward now and
 * re-arms its owner's alarm.
 */
package com.jalmelio.auth;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.intel.android.log.Logger;
import com.zenrivio.vsm.config.VsmConfig;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AuthCheckScheduler {
    private static final long PERIODIC_DURATION = 244800000L; // 68 hours

    private final Context context;
    private final AlarmManager alarmManager;
    private final PendingIntent checkIntent;
    private final BroadcastReceiver timeChangeReceiver;
    /**
     * Makes repeated start or stop calls no-ops, so the receiver is registered and the alarm armed
     * at most once between a start and a stop.
     */
    private boolean registered = false;

    public AuthCheckScheduler(Context context) {
        this.context = context;
        alarmManager = (AlarmManager) this.context.getSystemService(Context.ALARM_SERVICE);
        checkIntent = PendingIntent.getBroadcast(this.context, 0, new Intent(this.context,
                SbmAuthCheckReceiver.class), 0);
        timeChangeReceiver = new TimeSetReceiver(this);
    }

    /**
     * Logs the time in readable form, where a formatting failure is only logged, then stores it as
     * a decimal string that rescheduleNextCheck and computeNextCheckTime read back.
     */
    public static void setNextCheckTime(long time, Context ctx) {
        try {
            Date date = new Date(time);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MMM-dd HH:mm:ss");
            Logger.debug("SbmAuthCheckSchedule", "SBN: New triggerring time for scheduled expiry check = "
                    + sdf.format(date));
        } catch(Exception e) {
            Logger.error("SbmAuthCheckSchedule", "E = " + e);
        }

        VsmConfig vsmConfig = VsmConfig.getInstance(ctx);
        vsmConfig.setValue("APP", "AppAuthCheckTime", Long.toString(time));
    }

    public static void rescheduleNextCheck(Context ctx) {
        VsmConfig vsmConfig = VsmConfig.getInstance(ctx);
        long lastAuthCheckTime = vsmConfig.getLongValue("APP", "AppAuthCheckTime", System.currentTimeMillis());
        long now = System.currentTimeMillis();
        // Advances from the stored time by the whole periods already passed, plus one; e.g. stored
        // 0h, now 150h: 150/68 = 2, so 0 + 136 + 68 = 204h. A missing value defaults to now, which
        // gives now plus one period.
        long timeNext = lastAuthCheckTime + (now - lastAuthCheckTime) / PERIODIC_DURATION * PERIODIC_DURATION + PERIODIC_DURATION;

        setNextCheckTime(timeNext, ctx);
    }
    private static long computeNextCheckTime(Context ctx) {
        long timeNext = System.currentTimeMillis();
        VsmConfig vsmConfig = VsmConfig.getInstance(ctx);
        long timeScheduled = vsmConfig.getLongValue("APP", "AppAuthCheckTime", timeNext);
        // The stored time is kept only when it is strictly in the future and at most one period
        // ahead; otherwise it is realigned, e.g. stored 100h, now 250h: 150/68 = 2, giving 100 +
        // 136 + 68 = 304h. The result is returned but not stored.
        if((timeNext >= timeScheduled) || (timeNext + PERIODIC_DURATION < timeScheduled)) {
            timeNext = timeScheduled + (timeNext - timeScheduled) / PERIODIC_DURATION * PERIODIC_DURATION + PERIODIC_DURATION;
        } else {
            timeNext = timeScheduled;
        }
        return timeNext;
    }

    private void scheduleAlarm() {
        cancelAlarm();
        long timeNext = computeNextCheckTime(context.getApplicationContext());
        // RTC follows wall-clock time and does not wake the device, so a clock change shifts the
        // alarm; the time-change receiver re-runs this method when that happens.
        alarmManager.setRepeating(AlarmManager.RTC, timeNext, PERIODIC_DURATION, checkIntent);
    }

    private void cancelAlarm() {
        alarmManager.cancel(checkIntent);
    }

    public synchronized void start() {
        // Both methods are synchronized, so the flag, the receiver registration and the alarm
        // change together.
        if(!registered) {
            context.registerReceiver(timeChangeReceiver, new IntentFilter(Intent.ACTION_TIME_CHANGED));
            scheduleAlarm();
            registered = true;
        }
    }

    public synchronized void stop() {
        if(registered) {
            context.unregisterReceiver(timeChangeReceiver);
            cancelAlarm();
            registered = false;
        }
    }

    /**
     * Registered by start for ACTION_TIME_CHANGED only; it reaches the scheduler through a weak
     * reference and re-arms it only while that reference still yields it.
     */
    class TimeSetReceiver extends BroadcastReceiver {
        WeakReference<AuthCheckScheduler> ownerRef;

        TimeSetReceiver(AuthCheckScheduler subject) {
            super();
            ownerRef = new WeakReference<AuthCheckScheduler>(subject);
        }

        @Override
        public void onReceive(Context ctx, Intent intent) {
            try {
                String action = intent.getAction();
                if(action.equals(Intent.ACTION_TIME_CHANGED)) {
                    long timeNext = AuthCheckScheduler.computeNextCheckTime(ctx.getApplicationContext());
                    long now = System.currentTimeMillis();
                    // Acts only when the next check is at least a full period ahead, as after the
                    // clock is set back. It subtracts whole periods until the check is within one
                    // period of now, e.g. next 300h, now 100h: 200/68 = 2, giving 300 - 136 =
                    // 164h. That time is stored before the alarm is re-armed.
                    if(now <= timeNext - PERIODIC_DURATION) {
                        Logger.debug("SbmAuthCheckSchedule", "Syste time is changed backward and crossing the triggering time, will reset");
                        timeNext -= PERIODIC_DURATION * ((timeNext - System.currentTimeMillis()) / PERIODIC_DURATION);
                        AuthCheckScheduler.setNextCheckTime(timeNext, ctx.getApplicationContext());
                        AuthCheckScheduler owner = ownerRef.get();
                        if (owner != null ) {
                            owner.scheduleAlarm();
                        }
                    }
                }
            } catch (Exception e) {
            }
        }
    }
}
