package com.zenrivio.monitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;

import com.intel.android.util.SnapshotList;
import com.intel.android.debug.Tracer;

/**
 * The Class ScreenStateMonitor.
 */
public final class ScreenStateMonitor {
    
    /**
     * The Interface OnScreenStateChangedObserver.
     */
    public interface OnScreenStateChangedObserver {
        
        /**
         * On screen state changed.
         *
         * @param isScreenOn the is screen on
         */
        public void onScreenStateChanged(boolean isScreenOn);
    }

    /** The m observers. */
    private final SnapshotList<OnScreenStateChangedObserver> mObservers = new SnapshotList<OnScreenStateChangedObserver>(4);
    
    /** The m is screen on. */
    private boolean mIsScreenOn;

    /**
     * Instantiates a new screen state monitor.
     *
     * @param context the context
     */
    private ScreenStateMonitor(Context context) {
        
        // The lock is held through registration and the initial read, so a screen broadcast that
        // arrives meanwhile waits at the lock in onScreenStateChanged and its value replaces the
        // initial read.
        synchronized (this) {
            
            // Register for Intent broadcasts.
            context.registerReceiver(
                    new BroadcastReceiver() {
                        @Override public void onReceive(Context context, Intent intent) {
                            onScreenStateChanged(true);
                        }
                    },
                    new IntentFilter(Intent.ACTION_SCREEN_ON));

            context.registerReceiver(
                    new BroadcastReceiver() {
                        @Override public void onReceive(Context context, Intent intent) {
                            onScreenStateChanged(false);
                        }
                    },
                    new IntentFilter(Intent.ACTION_SCREEN_OFF));
            
            // The state is read after both receivers are registered, so a change between the read
            // and the registration is still delivered.
            mIsScreenOn = ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).isScreenOn();
        }
    }
    
    /** The Constant ON_CHANGE_TAG. */
    private static final String ON_CHANGE_TAG = "ScreenStateMonitor.onScreenStateChanged()";

    /**
     * On screen state changed.
     *
     * @param isScreenOn the is screen on
     */
    private void onScreenStateChanged(boolean isScreenOn) {
        
        long startTime = Tracer.begin(ON_CHANGE_TAG);
        
        // Only the field write is locked; observers run outside the lock, so other threads calling
        // addObserver are not held up by callbacks.
        synchronized (this) {
            mIsScreenOn = isScreenOn;
        }
        
        for (OnScreenStateChangedObserver observer : mObservers.getSnapshot()) {
            observer.onScreenStateChanged(isScreenOn);
        }

        Tracer.end(ON_CHANGE_TAG, startTime);
    }
    
    /**
     * Gets the single instance of ScreenStateMonitor.
     *
     * @param context the context
     * @return single instance of ScreenStateMonitor
     */
    public static ScreenStateMonitor getInstance(Context context) {
      
        // This double-checked locking depends on sInstance being volatile. The context is used
        // only on the first call; later calls ignore it.
        if (sInstance == null) {
            synchronized (ScreenStateMonitor.class) {
                if (sInstance == null) {
                    sInstance = new ScreenStateMonitor(context.getApplicationContext());
                }
            }
        }
      
        return sInstance;
    }

    /**
     * Adds the observer.
     *
     * @param observer the observer
     * @return true, if the screen is currently on
     */
    public boolean addObserver(OnScreenStateChangedObserver observer) {
        
        // The observer is added before the state is read, so any change after that read still
        // reaches it.
        mObservers.add(observer);
        
        synchronized (this) {
            return mIsScreenOn;
        }
    }

    /**
     * Removes the observer.
     *
     * @param observer the observer
     */
    public void removeObserver(OnScreenStateChangedObserver observer) {
        mObservers.remove(observer);
    }

    /** The s instance. */
    private static volatile ScreenStateMonitor sInstance;
}
