/*
 * Hands a broadcast to a background job so that it can be sent from a worker thread and waited on.
 * dispatch packs the port, the intent and the ordered flag into extras, optionally takes a
 * 20-second partial wake lock parked in RuntimeRepository, and enqueues the work. onHandleWork
 * makes sure the framework is initialized and sends the broadcast through BroadcastSender with a
 * BroadcastWaiter. It then blocks until the waiter fires or 20 seconds pass, and finally releases
 * the wake lock referenced in the extras.
 */
package com.zenrivio.android.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.support.v4.app.JobIntentService;

import com.intel.android.log.Logger;
import com.zenrivio.android.debug.WakeLock;
import com.zenrivio.android.framework.FrameworkManager;
import com.zenrivio.android.utils.RuntimeRepository;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class BroadcastDispacther extends JobIntentService {

    public static void dispatch(Context context, String port, Intent intent, boolean ordered, boolean withWakeLock) {
        Intent dispIntent = new Intent(context, BroadcastDispacther.class);
        try {
            dispIntent.putExtra(KEY_PORT, port);
            dispIntent.putExtra(KEY_INTENT, intent);
            dispIntent.putExtra(KEY_ORDERED, ordered);
            if (withWakeLock) {
                // The wake lock is stored as a stub extra rather than in a field, so that the
                // worker handling this intent later can find and release it.
                acquireWakeLock(context, dispIntent);
            }
            enqueueWork(context, BroadcastDispacther.class, 101, dispIntent);
        } catch (Exception e) {
            // Releases a lock taken above if enqueueing failed; if the failure came before
            // acquisition, no stub is present and nothing is released.
            releaseWakeLock(dispIntent);
            // Level 5 is Log.WARN, and level 3 below is Log.DEBUG.
            if (Logger.isLoggable(TAG, 5)) {
                Logger.warn(TAG, "dispatch(" + port + ", " + (intent != null ? intent.toUri(0) : null)
                        + ", " + ordered + ")", e);
            }
        }
    }

    private static void acquireWakeLock(Context context, Intent intent) {
        WakeLock wl = new WakeLock(context, PowerManager.PARTIAL_WAKE_LOCK, COMPONENT_NAME, TAG);
        // Not reference counted, so the single release in releaseWakeLock drops it fully, and the
        // timeout bounds it if that release never runs.
        wl.setReferenceCounted(false);
        wl.acquire(WAKELOCK_TIMEOUT);
        RuntimeRepository.Stub stub = RuntimeRepository.getInstance().put(wl);
        intent.putExtra(KEY_WAKELOCK, stub);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        FrameworkManager.getInstance(this).ensureInitialized();
        if (Logger.isLoggable(TAG, 3)) {
            Logger.debug(TAG, "Handling " + (intent != null ? intent.toUri(0) : null));
        }
        try {
            String port = intent.getStringExtra(KEY_PORT);
            Intent broadcastIntent = intent.getParcelableExtra(KEY_INTENT);
            boolean ordered = intent.getBooleanExtra(KEY_ORDERED, false);
            // A missing port or inner intent skips sending but still reaches the release below.
            if (port != null && broadcastIntent != null) {
                BroadcastWaiter waiter = new BroadcastWaiter();
                new BroadcastSender(this).send(port, broadcastIntent, ordered, waiter);
                if (!waiter.await(WAIT_TIMEOUT)) {
                    if (Logger.isLoggable(TAG, 5)) {
                        Logger.warn(TAG, "Broadcast timeout [" + port + ", " + broadcastIntent.toUri(0)
                                + ", " + ordered + "]");
                    }
                }
            }
        } catch (Exception e) {
            Logger.warn(TAG, "onHandleIntent()", e);
        }
        // Runs after the try/catch, so the lock is released whether sending succeeded, timed out
        // or threw.
        releaseWakeLock(intent);
    }

    private static void releaseWakeLock(Intent intent) {
        try {
            RuntimeRepository.Stub stub = intent.getParcelableExtra(KEY_WAKELOCK);
            if (stub != null) {
                WakeLock wl = (WakeLock)RuntimeRepository.getInstance().remove(stub);
                if (wl != null) {
                    wl.release();
                }
            }
        } catch (Exception e) {
            Logger.warn(TAG, "releaseBroadcastWakeLock()", e);
        }
    }

    private static class BroadcastWaiter extends BroadcastReceiver {

        /**
         * Starts with zero permits, so await blocks until onReceive releases one.
         */
        private final Semaphore s = new Semaphore(0);

        boolean await(long timeout) {
            try {
                // Returns false on timeout or if interrupted; in either case the caller only logs
                // a warning and moves on.
                return s.tryAcquire(timeout, TimeUnit.MILLISECONDS);
            } catch (Exception e) {
                // ignored
                return false;
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            s.release();
        }
    }

    private static final long WAIT_TIMEOUT = 20000;         // 20 sec
    private static final long WAKELOCK_TIMEOUT = 20000;     // 20 sec

    static final String TAG = "BroadcastDispacther";

    static final String COMPONENT_NAME = "framework";

    static final String KEY_PORT = "mfe.broadcast.port";
    static final String KEY_INTENT = "mfe.broadcast.intent";
    static final String KEY_ORDERED = "mfe.broadcast.ordered";
    static final String KEY_WAKELOCK = "mfe.broadcast.wakelock";
}
