/*
 * Marks in a process-wide static flag that the device booted and passes the boot intent to
 * registered listeners. Both the standard boot-completed action and the quick-boot power-on action
 * count. The flag stays true until clearBootupFlag is called, so later code can still see that a
 * boot happened. Listeners live in one static list shared by every instance.
 */
package com.zenrivio.vsm.sdk.receiver;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.intel.android.log.Logger;
import com.zenrivio.android.framework.PostponableReceiver;

import java.util.LinkedList;

/**
 * Receiving on boot intent to trigger on boot scan
 */
public class BootupBroadcastReceiver extends PostponableReceiver {
    public static final String TAG = "BootupBroadcastReceiver";
    static final String COMPLETE_ACTION = "android.intent.action.BOOT_COMPLETED";
    static final String COMPLETE_QUICK_ACTION = "android.intent.action.QUICKBOOT_POWERON";
    /**
     * Read and written only under SYNC_BOOT_FLAG.
     */
    private static boolean mBootFlag = false;
    private static Object SYNC_BOOT_FLAG = new Object();
    private final static LinkedList<OnBootUpListener> sListener = new LinkedList<OnBootUpListener>();

    public static void clearBootupFlag() {
        Logger.debug(TAG, "clearBootupFlag.");

        synchronized (SYNC_BOOT_FLAG) {
            mBootFlag = false;
        }
    }

    public static boolean getBootupFlag() {
        if (Logger.isLoggable(TAG, Log.DEBUG))
            Logger.debug(TAG, "getBootupFlag: " + mBootFlag);

        synchronized (SYNC_BOOT_FLAG) {
            return mBootFlag;
        }
    }

    private static Object[] getListeners() {
        synchronized (sListener) {
            // Copies the list so callers iterate a fixed array.
            return sListener.toArray();
        }
    }

    public static void notifyListeners(Context context, Intent intent) {
        // The list lock is held for every callback, so register or unregister from another thread
        // waits until all listeners return; the same thread may re-enter because Java monitors are
        // reentrant.
        synchronized (sListener) {
            for (Object object : getListeners()) {
                OnBootUpListener listener = (OnBootUpListener) object;
                listener.onBootUp(context, intent);
            }
        }
    }

    public static void registerListener(OnBootUpListener listener) {
        synchronized (sListener) {
            // Duplicates are skipped using equals, so one listener is called once per boot.
            if (!sListener.contains(listener))
                sListener.add(listener);
        }
    }

    public static void setBootupFlag() {
        Logger.debug(TAG, "setBootupFlag.");

        synchronized (SYNC_BOOT_FLAG) {
            mBootFlag = true;
        }
    }

    public static void unregisterListener(OnBootUpListener listener) {
        synchronized (sListener) {
            sListener.remove(listener);
        }
    }

    @Override
    protected void handleBroadcast(Context context, Intent intent) {
        if (Logger.isLoggable(TAG, Log.DEBUG))
            Logger.debug(TAG, "onReceive mIntent action = " + intent.getAction());

        if (intent != null && intent.getAction() != null
                && (intent.getAction().equals(COMPLETE_ACTION)
                || intent.getAction().equals(COMPLETE_QUICK_ACTION))) {
            Logger.debug(TAG, "Need to set on boot flag.");

            // Set before notifying so listeners that call getBootupFlag already see true.
            setBootupFlag();

            if (Logger.isLoggable(TAG, Log.DEBUG))
                Logger.debug(TAG, "set on boot scan flag: " + mBootFlag);

            notifyListeners(context, intent);
        }
    }

    /**
     * Listener for on boot completed event
     */
    public interface OnBootUpListener {
        void onBootUp(Context context, Intent intent);
    }
}
