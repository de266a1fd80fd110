/*
 * Defers broadcasts that arrive before ServiceManager has finished initializing and redelivers
 * them later through a job. postpone wraps the incoming intent in a work item, together with the
 * receiver's component name and an optional 60-second wake lock, and returns true. Once
 * initialization is done it returns false, and the caller handles the intent itself. onHandleWork
 * blocks until initialization completes, points the wrapped intent at the original receiver and
 * rebroadcasts it. When a wake lock stub is attached, it sends an ordered broadcast with
 * WakeLockReleaser as the final receiver.
 */
package com.zenrivio.android.framework;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.os.PowerManager;
import android.support.v4.app.JobIntentService;
import android.util.Log;

import com.intel.android.log.Logger;
import com.zenrivio.android.debug.WakeLock;
import com.zenrivio.utils.RuntimeRepository;
import com.intel.android.service.ServiceManager;

public final class EventPostponer extends JobIntentService {

    // Defers the broadcast until the framework has been initialized
    static boolean postpone(Context context, BroadcastReceiver recv, Intent intent, boolean withWakeLock) {
        if (!ServiceManager.getInstance(context).isInitialized()) {
            Intent dispIntent = new Intent(context, EventPostponer.class);
            try {
                dispIntent.putExtra(KEY_CMPNNT, new ComponentName(context, recv.getClass()));
                // An intent that was already postponed is unwrapped and its old wake lock
                // released, so repeated postponement keeps a single level of wrapping and at most
                // one lock.
                if (!isPostponed(intent)) {
                    dispIntent.putExtra(KEY_INTENT, intent);
                } else {
                    dispIntent.putExtra(KEY_INTENT, getPostponedIntent(intent));
                    releaseWakeLock(intent);
                }
                if (withWakeLock) {
                    acquireWakeLock(context, dispIntent);
                }
                // Job id 100 is shared with dispatchPostponed.
                enqueueWork(context, EventPostponer.class, 100, dispIntent);
                return true;
            } catch (Exception e) {
                // After a failure the method falls through to return false, so the caller handles
                // the intent at once rather than losing it.
                releaseWakeLock(dispIntent);
                if (Logger.isLoggable(TAG, Log.WARN)) {
                    Logger.warn(TAG, "postponeBroadcast(" + recv + ", "
                            + (intent != null ? intent.toUri(0) : null) + ")", e);
                }
            }
        }
        return false;
    }

    static boolean isPostponed(Intent intent) {
        return intent.hasExtra(KEY_INTENT);
    }

    static Intent getPostponedIntent(Intent intent) {
        return intent.getParcelableExtra(KEY_INTENT);
    }

    static void dispatchPostponed(Context context) {
        try {
            // Enqueues a work item with no extras; after waiting for initialization, onHandleWork
            // sends it through its final else branch.
            enqueueWork(context, EventPostponer.class, 100, new Intent(context, EventPostponer.class));
        } catch (Exception e) {
            Logger.warn(TAG, "dispatchPostponedBroadcasts()", e);
        }
    }

    private static void acquireWakeLock(Context context, Intent intent) {
        WakeLock wl = new WakeLock(context, PowerManager.PARTIAL_WAKE_LOCK, "framework", TAG);
        wl.setReferenceCounted(false);
        wl.acquire(WAKELOCK_TIMEOUT);
        RuntimeRepository.Stub stub = RuntimeRepository.getPublicRepository().add(wl);
        intent.putExtra(KEY_WAKELOCK, (Parcelable) stub);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        ServiceManager.getInstance(this).waitInitialization();
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.debug(TAG, "Dispatching " + (intent != null ? intent.toUri(0) : null));
        }
        try {
            if (intent.hasExtra(KEY_CMPNNT)) {
                // Setting the component makes the broadcast explicit, so it reaches only the
                // receiver class recorded in postpone.
                intent.setComponent((ComponentName)intent.getParcelableExtra(KEY_CMPNNT));
                if (intent.hasExtra(KEY_WAKELOCK)) {
                    // The result receiver of an ordered broadcast runs after the target receiver
                    // finishes, so the wake lock covers the whole handling before WakeLockReleaser
                    // drops it.
                    sendOrderedBroadcast(intent, null, new WakeLockReleaser(), null, 0, null, null);
                } else {
                    sendBroadcast(intent);
                }
            } else {
                sendBroadcast(intent);
            }
        } catch (Exception e) {
            Logger.warn(TAG, "onHandleIntent()", e);
            if (intent != null) {
                // Sending failed, so no WakeLockReleaser will run, and the lock is released here
                // instead.
                releaseWakeLock(intent);
            }
        }
    }

    private static class WakeLockReleaser extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            releaseWakeLock(intent);
        }
    }

    private static void releaseWakeLock(Intent intent) {
        try {
            RuntimeRepository.Stub stub = intent.getParcelableExtra(KEY_WAKELOCK);
            if (stub != null) {
                // A null stub or a null lookup result is skipped, and any exception is logged
                // rather than rethrown.
                WakeLock wl = RuntimeRepository.getPublicRepository().remove(stub, WakeLock.class);
                if (wl != null) {
                    wl.release();
                }
            }
        } catch (Exception e) {
            Logger.warn(TAG, "releaseBroadcastWakeLock()", e);
        }
    }

    private static final long WAKELOCK_TIMEOUT = 60000;   // 60 sec

    private static final String TAG = "EventPostponer";

    private static final String KEY_CMPNNT = "mfe.postpone.comp";
    private static final String KEY_INTENT = "mfe.postpone.intent";
    private static final String KEY_WAKELOCK = "mfe.postpone.wakelock";
}
