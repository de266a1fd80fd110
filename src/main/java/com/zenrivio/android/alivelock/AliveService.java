/*
 * Keeps a background service running while alive locks are held, on platforms older than Android
 * O; on O and later, start and stop do nothing. AliveLockChecker is consulted when the service is
 * created and when it is destroyed. If no lock is held at creation, the service stops itself at
 * once. If it is destroyed while locks remain, it schedules its own restart half a second later.
 * Foreground state comes from class-wide notification and id fields, and a start command reapplies
 * it only when a shared counter differs from the value this instance last saw.
 */
package com.zenrivio.android.alivelock;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;

import com.intel.android.log.Logger;

import java.util.concurrent.atomic.AtomicInteger;

public class AliveService extends Service {

    public static void start(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            Logger.debug(TAG, "Trying to start AliveService");
            // Exceptions from startService are logged rather than thrown, so callers need no
            // handling of their own.
            try {
                context.startService(getServiceIntent(context));
            } catch (Exception e) {
                Logger.warn(TAG, "start()", e);
            }
        }
    }

    public static void stop(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            Logger.debug(TAG, "Trying to stop AliveService");
            try {
                context.stopService(getServiceIntent(context));
            } catch (Exception e) {
                Logger.warn(TAG, "stop()", e);
            }
        }
    }

    private static volatile Intent serviceIntent;

    private static Intent getServiceIntent(Context context) {
        // Built lazily on first use; concurrent first calls may each create an Intent, and the
        // last write wins.
        if (serviceIntent == null) {
            serviceIntent = new Intent(context, AliveService.class);
        }
        return serviceIntent;
    }

    private static PendingIntent getRestartIntent(Context context) {
        // Request code 0 with FLAG_UPDATE_CURRENT makes each call return the same PendingIntent
        // for the service intent, updating its extras.
        return PendingIntent.getService(context, 0, getServiceIntent(context),
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private static final AtomicInteger startCount = new AtomicInteger();

    private static Notification foregroundNotification;
    private static int foregroundId;

    private int lastStartCount;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (!new AliveLockChecker(this).hasAliveLocks()) {
            Logger.debug(TAG, "Started, but no alive lock is held.");
            stopSelf();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (new AliveLockChecker(this).hasAliveLocks()) {
            Logger.debug(TAG, "Destroyed, but still holing alive locks.");
            // Schedule a restart shortly, since locks are still held
            ((AlarmManager)getSystemService(ALARM_SERVICE))
                .set(AlarmManager.ELAPSED_REALTIME,
                    SystemClock.elapsedRealtime() + 500,
                    getRestartIntent(this));
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Both counters start at 0, so nothing changes until startCount moves. The notification
        // and id are read together under the class lock so that they form a matching pair.
        if (lastStartCount != startCount.get()) {
            lastStartCount = startCount.get();
            int id;
            Notification notification;
            synchronized (AliveService.class) {
                id = foregroundId;
                notification = foregroundNotification;
            }
            if (notification != null) {
                startForeground(id, notification);
            } else {
                stopForeground(true);
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    static final String TAG = "AliveService";
}
