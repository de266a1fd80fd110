/*
 * Broadcast receiver that passes every broadcast to a static list of listeners shared by all
 * instances. Registering the same listener twice has no effect. Dispatch iterates a copy of the
 * list taken under the lock, so listeners may register or unregister during a broadcast without
 * disturbing the loop.
 */
package com.zenrivio.data.receiver;

import android.content.Context;
import android.content.Intent;

import com.zenrivio.android.framework.PostponableReceiver;

import java.util.LinkedList;

public class DataManagerCommonReceiver extends PostponableReceiver {
    public static final String TAG = "DataManagerCommonReceiver";
    private static final LinkedList<OnDataTrackEventListener> sListener = new LinkedList<OnDataTrackEventListener>();

    /**
     * Returns an array copy, so callers iterate without holding the lock.
     */
    private static Object[] getListeners() {
        synchronized (sListener) {
            return sListener.toArray();
        }
    }

    public static void registerListener(OnDataTrackEventListener l) {
        synchronized (sListener) {
            if (!sListener.contains(l)) {
                sListener.add(l);
            }
        }
    }

    public static void unregisterListener(OnDataTrackEventListener l) {
        synchronized (sListener) {
            sListener.remove(l);
        }
    }

    @Override
    public void handleBroadcast(Context context, Intent intent) {
        for (Object l : getListeners()) {
            ((OnDataTrackEventListener) l).onReceive(context, intent);
        }
    }

    public interface OnDataTrackEventListener {
        public void onReceive(Context context, Intent intent);
    }
}
