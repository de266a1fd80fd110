/*
 * Forwards every package broadcast it receives to the listeners in one static list, without
 * filtering by action. Each listener must check the intent itself. Registration ignores
 * duplicates, and delivery iterates a copied array, so a listener can register or unregister
 * during a callback.
 */
package com.zenrivio.vsm.sdk.receiver;

import android.content.Context;
import android.content.Intent;

import com.zenrivio.android.framework.PostponableReceiver;

import java.util.LinkedList;

/**
 * Dispatches package broadcasts to the registered listeners
 */
public class PackageBroadcastReceiver extends PostponableReceiver {
    public static final String TAG = "PackageBroadcastReceiver";
    private final static LinkedList<OnPackageBroadcastListener> sListener = new LinkedList<OnPackageBroadcastListener>();

    private static Object[] getListeners() {
        synchronized (sListener) {
            // The copy is taken under the lock, and callbacks then run without it.
            return sListener.toArray();
        }
    }

    public static void registerListener(OnPackageBroadcastListener listener) {
        synchronized (sListener) {
            if (!sListener.contains(listener))
                sListener.add(listener);
        }
    }

    public static void unregisterListener(OnPackageBroadcastListener listener) {
        synchronized (sListener) {
            sListener.remove(listener);
        }
    }

    @Override
    public void handleBroadcast(Context context, Intent intent) {
        // Any action reaches every listener.
        for (Object object : getListeners()) {
            OnPackageBroadcastListener listener = (OnPackageBroadcastListener) object;
            listener.onReceive(context, intent);
        }
    }

    /**
     * Listener for package broadcast event
     */
    public interface OnPackageBroadcastListener {
        void onReceive(Context context, Intent intent);
    }
}
