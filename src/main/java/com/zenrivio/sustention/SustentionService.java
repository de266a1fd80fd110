/*
 * Service kept running while any sustention lock is held, optionally in the foreground. Managers
 * start it on each acquire and stop it when the last lock goes. onCreate stops it at once if
 * nothing is held, and onDestroy schedules a restart 500 ms later if locks remain. The foreground
 * notification sits in static fields guarded by the class lock, and a modification counter lets
 * onStartCommand apply it only when it has changed since the instance last looked.
 */
package com.zenrivio.sustention;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;

import com.intel.android.log.Logger;
import com.zenrivio.utils.AlarmUtils;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * The service which helps to sustain devices while sustention locks are held.
 * 
 */
public class SustentionService extends Service {

    private static final String TAG = "SustentionService";
    private static volatile Intent sIntent;
    /**
     * Bumped by every setForegroundNotification call and compared against each instance's
     * mExpectedModCount.
     */
    private static final AtomicInteger sForegroundNotificationModCount = new AtomicInteger();
    private static int sForegroundNotificationId;
    private static Notification sForegroundNotification;

    public static void setForegroundNotification(Context context,
            int id, Notification notification) {
        sForegroundNotificationModCount.incrementAndGet();
        synchronized (SustentionService.class) {
            sForegroundNotificationId = id;
            sForegroundNotification = notification;
        }
        // Starting delivers onStartCommand, which applies the new notification. With no locks
        // held, it is applied at the next start instead.
        if (new SustentionManagerDelegate(context).isSustentionLockHeld()) {
            start(context);
        }
    }

    public static void start(Context context) {
        Logger.debug(TAG, "Trying to start SustentionService");
        try {
            context.startService(getServiceIntent(context));
        } catch (Exception x) {
            Logger.warn(TAG, "start()", x);
        }
    }

    public static void stop(Context context) {
        Logger.debug(TAG, "Trying to stop SustentionService");
        try {
            context.stopService(getServiceIntent(context));
        } catch (Exception x) {
            Logger.warn(TAG, "stop()", x);
        }
    }
    
    private static Intent getServiceIntent(Context context) {
        if (sIntent == null) {
            sIntent = new Intent(context, SustentionService.class);
        }
        return sIntent;
    }

    /**
     * Starts at 0, so while the counter is still 0 no notification has been set and the first
     * command applies nothing.
     */
    private int mExpectedModCount;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (!new SustentionManagerDelegate(this).isSustentionLockHeld()) {
            Logger.debug(TAG, "Started, but no sustention lock is held.");
            stopSelf();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Checked after destruction, so the service is brought back if it stopped while locks were
        // still held.
        if (new SustentionManagerDelegate(this).isSustentionLockHeld()) {
            Logger.debug(TAG, "Destroyed, but still holing sustention locks.");
            PendingIntent selfIntent = PendingIntent.getService(this, 0,
                    getServiceIntent(this), PendingIntent.FLAG_ONE_SHOT);
            try {
                AlarmUtils.set((AlarmManager) getSystemService(Context.ALARM_SERVICE),
                        AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 500L,
                        selfIntent);
            } catch (Exception x) {
                Logger.warn(TAG, "onDestroy()", x);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // When a change is seen, a null notification takes the service out of the foreground and
        // removes the old notification.
        if (mExpectedModCount != sForegroundNotificationModCount.get()) {
            mExpectedModCount = sForegroundNotificationModCount.get();
            int id;
            Notification foregroundNotification;
            synchronized (SustentionService.class) {
                id = sForegroundNotificationId;
                foregroundNotification = sForegroundNotification;
            }
            if (foregroundNotification != null) {
                startForeground(id, foregroundNotification);
            } else {
                stopForeground(true);
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
