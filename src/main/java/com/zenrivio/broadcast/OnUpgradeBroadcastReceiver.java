/*
 * Postponable receiver for an upgrade broadcast that, on Android O and later, starts the system
 * broadcast listener service as a foreground service; on earlier versions it only logs.
 */
package com.zenrivio.broadcast;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.intel.android.log.Logger;
import com.zenrivio.android.framework.PostponableReceiver;
import com.zenrivio.app.InternalIntent;

/**
 * BroadcastReceiver that starts the system broadcast listener service after an app upgrade.
 */
public class OnUpgradeBroadcastReceiver extends PostponableReceiver {
    @Override
    protected void handleBroadcast(final Context context, Intent intent) {
        // Broadcasts that lack an intent, an action or a context are ignored.
        if (intent == null ||
            intent.getAction() == null ||
            context == null) {
            return;
        }

        if (Logger.isLoggable("OnUpgradeBroadcast", Log.DEBUG)) {
            Logger.debug("OnUpgradeBroadcast", "received upgrade broadcast");
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (Logger.isLoggable("OnUpgradeBroadcast", Log.DEBUG)) {
                Logger.debug("OnUpgradeBroadcast",
                        "starting foreground service on upgrade");
            }
            // Resolved through InternalIntent with the same listener action that
            // BroadcastListenerComponent uses.
            Intent foregroundIntent = InternalIntent.get(context,
                    "com.zenrivio.system.broadcast.listener");
            context.startForegroundService(foregroundIntent);
        }
    }
}
