/*
 * A named SharedPreferences store for this feature. Its static helpers fetch the instance
 * registered under STORAGE_NAME from a new StorageManager, then either read an int or clear every
 * entry.
 */
package com.zenrivio.so;

import android.content.Context;

import com.intel.android.storage.SharedPreferencesStorage;
import com.intel.android.storage.StorageManager;

/**
 * {@code SOStorage} provides access to this component's {@code SharedPreferences}.
 */
public final class SOStorage extends SharedPreferencesStorage {
    public static final String STORAGE_NAME = "com.zenrivio.so.cfg";
    public static final String SHARE_THRESHOLD = "so_share_threshold";
    /**
     * SOComponent uses this value when no threshold has been stored.
     */
    public static final int DEFAULT_SHARE_THRESHOLD = 5;
    
    public SOStorage(Context context, String name) {
        super(context, name);
    }

    /**
     * Get int value from shared preferences.
     */
    public static int getInt(Context context, String key, int defValue) {
        StorageManager of = new StorageManager(context);
        // The storage registered under STORAGE_NAME must be an SOStorage, or this cast throws
        // ClassCastException; reset relies on the same lookup.
        SOStorage storage = (SOStorage) of.getStorage(STORAGE_NAME);
        return storage.getInt(key, defValue);
    }

    /**
     * Resets(delete) all {@code SOStorage} items.
     */
    public static final void reset(Context context) {
        StorageManager of = new StorageManager(context);
        SOStorage storage = (SOStorage) of.getStorage(STORAGE_NAME);
        storage.reset();
    }
}
