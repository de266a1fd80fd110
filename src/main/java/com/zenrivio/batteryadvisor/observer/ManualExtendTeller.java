/*
 * Keeps one process-wide instance that lets listeners hear about manual extend events and stores
 * the manual extend time through BaConfigSettings. Callers get it with a non-null Context,
 * register listeners, and later call notifyObservers, which runs onManualExtend on each listener
 * found in the list's snapshot.
 */
package com.zenrivio.batteryadvisor.observer;

import android.content.Context;

import com.intel.android.util.SnapshotList;
import com.zenrivio.batteryadvisor.storage.BaConfigSettings;

public class ManualExtendTeller {
    
    public static interface ManualExtendListener {
        void onManualExtend();
    }
    
    private static volatile ManualExtendTeller sInstance = null;
    private SnapshotList<ManualExtendListener> mListeners = new SnapshotList<ManualExtendListener>();
    private Context mContext = null;
    
    private ManualExtendTeller(Context context) {
        // Only the application context is kept, so the long-lived singleton holds no reference to
        // the Activity or Service that first asked for it.
        mContext = context.getApplicationContext();
    }

    public static ManualExtendTeller getInstance(Context context) {
        // A null context returns null even when an instance already exists, so callers must
        // null-check the result.
        if(null == context) {
            return null;
        }
        
        // Double-checked locking: the volatile field lets the unlocked check see a fully built
        // instance. Only the first context passed in is ever used.
        if (sInstance == null) {
            synchronized(ManualExtendTeller.class) {
                if (sInstance == null) {
                    sInstance = new ManualExtendTeller(context);
                }
            }
        }
        return sInstance;
    }
    
    public void notifyObservers() {
        for (ManualExtendListener item : mListeners.getSnapshot()) {
            item.onManualExtend();
        }
    }
    
    public void registerObserver(ManualExtendListener observer) {
        mListeners.add(observer);
    }
    
    public void setExtendTime(long time) {
        // Stored under the fixed key "last extend manual".
        BaConfigSettings.saveExtendTime(mContext, "last extend manual", time);
    }
    public void unregisterObserver(ManualExtendListener observer) {
        mListeners.remove(observer);
    }

}
