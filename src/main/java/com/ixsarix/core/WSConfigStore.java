package com.ixsarix.core;

import android.content.Context;

import com.intel.android.storage.SharedPreferencesStorage;
import com.intel.android.storage.StorageManager;

/**
 * Shared-preferences storage with helpers for the "ws.cfg" store.
 */
public final class WSConfigStore extends SharedPreferencesStorage {
    
    public WSConfigStore(Context context, String name) {
        super(context, name);
    }

    /**
     * Clears the whole "ws.cfg" store (a shared-preferences storage under the StorageManager).
     */
    public static final void clearConfig(Context c) {
        ((SharedPreferencesStorage)new StorageManager(c).getStorage("ws.cfg"))
                .reset();
    }
    
    /**
     * Reads from the same "ws.cfg" store.
     */
    public static int getConfigInt(Context c, String key, int defValue) {
        return ((SharedPreferencesStorage)new StorageManager(c).getStorage("ws.cfg"))
                .getInt(key,defValue);
    }
}
