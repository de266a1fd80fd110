/*
 * Schedules wake-up alarms that send an intent back to a service, and handles those intents on the
 * IntentService worker thread. scheduleAlarm wraps the intent in a PendingIntent and sets it
 * against the elapsed-realtime clock. When the alarm fires, onHandleIntent maps the action to a
 * QuaveVexIntents value and, for the registration reminder, posts the pending-registration
 * notification.
 */
package com.ixsarix.core.services;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.intel.android.log.Logger;
import com.zenrivio.utils.AlarmUtils;
import com.ixsarix.notification.RegisterReminderNotification;
import com.ixsarix.utils.QuaveVexIntents;

public class AlarmService extends IntentService {
    static String TAG = "AlarmServiceHandler";

    public AlarmService() {
        super("AlarmServiceHandler");
    }

    /**
     * delay is relative, in milliseconds: 60000 fires one minute after the call, and the wakeup
     * alarm type wakes the device if it is asleep.
     */
    public static void scheduleAlarm(long delay, Intent intent, Context ctx) {
        AlarmManager sysAlarmMgr = (AlarmManager)
                ctx.getSystemService(Context.ALARM_SERVICE);
        // With request code 0 and no flags, a second call with an equal intent yields the same
        // PendingIntent rather than a separate one.
        PendingIntent pendingIntent = PendingIntent.getService(ctx, 0, intent, 0);
        AlarmUtils.set(sysAlarmMgr, AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delay, pendingIntent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Context ctx = getApplicationContext();
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.d(TAG, "Alarm Started for intent: " + intent.getAction());
        }
        if (intent != null) {
            final String action = intent.getAction();
            // Intents with an empty or unmapped action do nothing.
            if (!TextUtils.isEmpty(action)) {
                QuaveVexIntents ai = QuaveVexIntents.fromAction(action);
                if (ai != null) {
                    // Only the registration reminder has a case, so any other known action does no
                    // work.
                    switch (ai) {
                        case REGISTRATION_REMINDER_ALARM:
                            RegisterReminderNotification.onRegistrationPending(ctx);
                            break;
                    }
                }
            }
        }
    }
}
