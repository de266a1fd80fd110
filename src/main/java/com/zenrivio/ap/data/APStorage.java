/*
 * Keeps the privacy feature's settings in a SharedPreferences-backed storage named
 * com.zenrivio.ap.cfg, with keys and their defaults as constants. The static helpers fetch the
 * storage StorageManager holds under that name and cast it to APStorage, so the storage registered
 * under that name must be of this type.
 */
package com.zenrivio.ap.data;

import android.content.Context;

import com.intel.android.storage.SharedPreferencesStorage;
import com.intel.android.storage.StorageManager;

public final class APStorage extends SharedPreferencesStorage {
    public static final String STORAGE_NAME = "com.zenrivio.ap.cfg";

    public static final String SHARE_THRESHOLD = "ap_share_threshold";
    public static final int DEFAULT_SHARE_THRESHOLD = 5;
    public static final String AS_NTF_ACTIVATED_ENABLED = "as_ntf_activated_enabled";
    public static final boolean DEFAULT_AS_NTF_ACTIVATED_ENABLED = true;
    public static final String AS_NTF_ACTIVATED_CRITICAL = "as_ntf_activated_critical";
    public static final boolean DEFAULT_AS_NTF_ACTIVATED_CRITICAL = false;

    public static final String AS_NTF_FTUE_ENABLED = "as_ntf_ftue_enabled";
    public static final boolean DEFAULT_AS_NTF_FTUE_ENABLED = true;

    public APStorage(Context context, String name) {
        super(context, name);
    }

    /**
     * Returns the stored int, or defaultValue when the key is unset; a new StorageManager is made
     * on each call.
     */
    public static int getInt(Context context, String name, int defaultValue) {
        APStorage storage = (APStorage) new StorageManager(context).getStorage(STORAGE_NAME);
        return storage.getInt(name, defaultValue);
    }

    public static boolean getBoolean(Context context, String name, boolean defaultValue) {
        APStorage storage = (APStorage) new StorageManager(context).getStorage(STORAGE_NAME);
        return storage.getBoolean(name, defaultValue);
    }

    public static final void reset(Context context) {
        APStorage storage = (APStorage) new StorageManager(context).getStorage(STORAGE_NAME);
        storage.reset();
    }
}
