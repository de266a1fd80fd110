/*
 * Fans out each broadcast it handles to a process-wide list of listeners. Other objects add
 * themselves to that list and remove themselves through static methods, and a lock on the list
 * guards every change and read.
 */
package com.zenrivio.systemprovider.pkginstall;

import android.content.Context;
import android.content.Intent;

import com.zenrivio.android.framework.PostponableReceiver;

import java.util.LinkedList;

public class AppPreinstallReceiver extends PostponableReceiver {
    public static final String TAG = "AppPreinstallReceiver";

    public static interface OnPreinstallBroadcastListener {
        void onReceive(Context context, Intent intent);
    }

    /**
     * Static, so one list serves every receiver instance. Listeners stay registered until
     * unregisterListener is called.
     */
    private static final LinkedList<OnPreinstallBroadcastListener> sListener = new LinkedList<OnPreinstallBroadcastListener>();

    private static Object[] getListeners() {
        synchronized (sListener) {
            return sListener.toArray();
        }
    }

    public static void registerListener(OnPreinstallBroadcastListener listener) {
        synchronized (sListener) {
            // contains compares with equals, so a second registration of the same listener is
            // ignored and it is called once per broadcast.
            if (!sListener.contains(listener))
                sListener.add(listener);
        }
    }

    public static void unregisterListener(OnPreinstallBroadcastListener listener) {
        synchronized (sListener) {
            sListener.remove(listener);
        }
    }

    @Override
    public void handleBroadcast(Context context, Intent intent) {
        // Copying under the lock and calling listeners outside it means a listener may register or
        // unregister during dispatch without disturbing the loop or blocking other threads.
        Object[] listeners = getListeners();
        for (Object obj : listeners) {
            ((OnPreinstallBroadcastListener) obj).onReceive(context, intent);
        }
    }
}
