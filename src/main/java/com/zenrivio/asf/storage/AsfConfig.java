/*
 * Read access to the ASF feature flags kept in the storage named by AsfStorage.STORAGE_NAME,
 * shared through one lazily built instance. Each flag getter reads a boolean that defaults to true
 * when the key is unset, and listeners can be told when that storage changes.
 */
package com.zenrivio.asf.storage;

import android.content.Context;
import android.util.Log;

import com.intel.android.log.Logger;
import com.intel.android.storage.SharedPreferencesStorage;
import com.intel.android.storage.Storage;
import com.intel.android.storage.StorageManager;

public class AsfConfig {
    private static final String TAG = "AsfConfig";
    private static AsfConfig sInstance = null;
    private static Object SYNC_OBJ = new Object();
    private Context mContext = null;
    private SharedPreferencesStorage mPref = null;

    /**
     * Keeps the application context so the singleton holds no shorter-lived context. The cast
     * requires the storage under that name to be a SharedPreferencesStorage, which AsfStorage is.
     */
    private AsfConfig(Context context) {
        Logger.debug(TAG, "AsfConfig");
        mContext = context.getApplicationContext();

        StorageManager storageManager = new StorageManager(mContext);
        mPref = (SharedPreferencesStorage) storageManager.getStorage(AsfStorage.STORAGE_NAME);
    }

    /**
     * Only the first call needs a context: if it is null then, null is returned and nothing is
     * built; later calls return the same instance and ignore the argument.
     */
    public static AsfConfig getInstance(Context context) {

        synchronized (SYNC_OBJ) {
            if (sInstance == null) {
                if (context == null)
                    return null;
                sInstance = new AsfConfig(context);
            }
        }

        return sInstance;
    }


    public boolean isAsfDeviceControlEnabled() {
        boolean result = mPref.getBoolean("asf_device_control_enabled", true);
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.debug(TAG, "isAsfDeviceControlEnabled: " + result);
        }
        return result;
    }

    public boolean isAsfEnabled() {
        boolean result = mPref.getBoolean("asf_enabled", true);
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.debug(TAG, "isAsfEnabled: " + result);
        }
        return result;
    }

    public boolean isAsfOasFileScanEnabled() {
        // This key is also filled by AsfStorage from the legacy ASF_FILE_SCAN_ENABLED value.
        boolean result = mPref.getBoolean("asf_oas_file_enabled", true);
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.debug(TAG, "isAsfOasEnabled: " + result);
        }
        return result;
    }

    public boolean isAsfPreinstallEnabled() {
        boolean result = mPref.getBoolean("asf_preinstall_scan_enabled", true);
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.debug(TAG, "isAsfPreinstallEnabled: " + result);
        }
        return result;
    }

    /**
     * Null listeners are ignored here and in unregisterListener.
     */
    public void registerListener(Storage.Listener listener) {
        if (listener != null) {
            mPref.registerOnStorageChangeListener(listener);
        }
    }

    public void reset() {
        mPref.reset();
    }

    public boolean shouldAsfDeviceContrlSysApp() {
        boolean result = mPref.getBoolean("asf_device_control_sys_app", true);
        // Logged without the isLoggable check the other getters use.
        Logger.debug(TAG, "isAsfDeviceControlSysAppEnabled: " + result);
        return result;
    }

    public void unregisterListener(Storage.Listener listener) {
        if (listener != null) {
            mPref.unregisterOnStorageChangeListener(listener);
        }
    }
}
