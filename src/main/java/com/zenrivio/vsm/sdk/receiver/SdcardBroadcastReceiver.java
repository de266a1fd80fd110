/*
 * Passes SD card broadcasts to listeners in one static list, without filtering by action.
 * Registration ignores duplicates, and delivery iterates a copied array taken under the list lock.
 * Because notifyListeners is public and static, other code can send an intent to the same
 * listeners without a broadcast.
 */
package com.zenrivio.vsm.sdk.receiver;

import android.content.Context;
import android.content.Intent;

import com.zenrivio.android.framework.PostponableReceiver;

import java.util.LinkedList;

/**
 * Receiving a broadcast when a SDCARD mount or unmount
 */
public class SdcardBroadcastReceiver extends PostponableReceiver {
    private final static LinkedList<OnSdCardChangedListener> sListener = new LinkedList<OnSdCardChangedListener>();

    private static Object[] getListeners() {
        synchronized (sListener) {
            return sListener.toArray();
        }
    }

    public static void notifyListeners(Context context, Intent intent) {
        // Unlike the boot receiver, callbacks run without holding the list lock, so a listener
        // blocking here does not block registration.
        for (Object object : getListeners()) {
            OnSdCardChangedListener listener = (OnSdCardChangedListener) object;
            listener.onReceive(context, intent);
        }
    }

    public static void registerListener(OnSdCardChangedListener listener) {
        synchronized (sListener) {
            // A listener already present, by equals, is not added again.
            if (!sListener.contains(listener))
                sListener.add(listener);
        }
    }

    public static void unregisterListener(OnSdCardChangedListener listener) {
        synchronized (sListener) {
            sListener.remove(listener);
        }
    }

    @Override
    public void handleBroadcast(Context context, Intent intent) {
        // Delivers every intent unchanged; listeners decide which actions matter.
        notifyListeners(context, intent);
    }

    /**
     * Listener for SD card change events
     */
    public interface OnSdCardChangedListener {
        void onReceive(Context context, Intent intent);
    }
}
