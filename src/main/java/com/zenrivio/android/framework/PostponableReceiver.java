package com.zenrivio.android.framework;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.intel.android.debug.Tracer;
import com.intel.android.log.Logger;

/**
 * Subclasses implement handleBroadcast. onReceive delays it until the framework is initialized and
 * always passes the original intent.
 */
public abstract class PostponableReceiver extends BroadcastReceiver {

    public PostponableReceiver() {
        Tracer.track(this, TAG);
    }

    /**
     * The default is false, so postponed deliveries hold no wake lock.
     */
    protected boolean shouldPostpone(Intent intent) {
        return false;
    }

    protected abstract void handleBroadcast(Context context, Intent intent);

    @Override
    public final void onReceive(Context context, Intent intent) {
        // When postponed, nothing more happens now, because EventPostponer redelivers the intent
        // later.
        if (!EventPostponer.postpone(context, this, intent, shouldPostpone(intent))) {
            try {
                if (EventPostponer.isPostponed(intent)) {
                    intent = EventPostponer.getPostponedIntent(intent);
                    if (Logger.isLoggable(TAG, Log.DEBUG)) {
                        Logger.debug(TAG, "Received postponed intent: " + intent.toUri(0));
                    }
                }
            } catch (Exception e) {
                // If unwrapping fails, handleBroadcast still runs with the intent as received.
                Logger.warn(TAG, "onReceive()", e);
            }
            handleBroadcast(context, intent);
        }
    }

    private static final String TAG = "PostponalbeReceiver";
}
