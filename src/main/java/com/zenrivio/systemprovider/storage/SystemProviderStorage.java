/*
 * Defines the preferences storage registered under STORAGE_NAME. SysProviderConfig fetches its
 * store by the same constant.
 */
package com.zenrivio.systemprovider.storage;

import android.content.Context;

import com.intel.android.storage.SharedPreferencesStorage;

public class SystemProviderStorage extends SharedPreferencesStorage {
    // storage names
    public static final String STORAGE_NAME = "sys.provider.storage";
    
    public SystemProviderStorage(Context context) {
        super(context, STORAGE_NAME);
    }

    /**
     * Adds no migration steps of its own beyond the base class.
     */
    @Override
    public void upgrade(int oldVersion, int newVersion) {
        super.upgrade(oldVersion, newVersion);
    }

}
