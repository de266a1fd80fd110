package com.zenrivio.systemprovider.storage;

import android.content.Context;
import android.util.Log;

import com.intel.android.log.Logger;
import com.intel.android.storage.SharedPreferencesStorage;
import com.intel.android.storage.Storage;
import com.intel.android.storage.StorageManager;

/**
 * Process-wide access to the system provider preferences. Every flag here reads as true until it
 * is written.
 */
public class SysProviderConfig {
    private static SysProviderConfig sInstance = null;
    private static final String TAG = "SysProviderConfig";
    private Context mContext = null;
    private SharedPreferencesStorage mPref = null;
    
    private static Object SYNC_OBJ = new Object();
    
    private SysProviderConfig(Context context) {
        // Keeps the application context so the singleton does not hold an Activity alive.
        mContext = context.getApplicationContext();
        StorageManager systemProviderStorageManager = new StorageManager(mContext);
        // The cast relies on the storage under STORAGE_NAME being a SharedPreferencesStorage, as
        // SystemProviderStorageAgent supplies.
        mPref = (SharedPreferencesStorage) systemProviderStorageManager.getStorage(SystemProviderStorage.STORAGE_NAME);
    }
    
    /**
     * return the singleton instance of SysProviderConfig
     * can return null if no context
     */
    public static SysProviderConfig getInstance(Context context) {
    	synchronized (SYNC_OBJ) {
    		if(sInstance == null) {
    			// A null context yields null only before the first creation. After that the
    			// existing instance is returned whatever is passed.
    			if(context == null) {
    				return null;
    			} else {
    				sInstance = new SysProviderConfig(context);
    			}
    		}
		}
        return sInstance;
    }
    
    /**
     * check whether Android device control is enabled or not
     * 
     * @return true if the feature is enabled, otherwise return false
     */
    public boolean isAppOpsDeviceControlEnabled() {
        boolean enabled = mPref.getBoolean("appops_device_control_enabled", true);
        if (Logger.isLoggable(TAG, Log.DEBUG))
            Logger.debug(TAG, "isAppOpsDeviceControlEnabled: " + enabled);
        return enabled;
    }
    
	public void registerListener(Storage.Listener listener) {
        if(listener != null)
            mPref.registerOnStorageChangeListener(listener);
    }
    
    public void reset() {
        mPref.reset();
    }
    
    /**
     * Check if MFE should control system app or not.
     * 
     * @return true if MFE should set ops for system app, false otherwise.
     */
    public boolean shouldControlSysApp() {
    	boolean isSysApp = mPref.getBoolean("appops_device_control_sys_app", true);
    	Logger.debug(TAG, "shouldControlSysApp: " + isSysApp);    	
    	return isSysApp;
    }
    
    public void unregisterListener(Storage.Listener listener) {
        if(listener != null)
        	mPref.unregisterOnStorageChangeListener(listener);
    }
    
    /**
     * check if the feature of verifier for system preinstallation is enabled
     * @return true if enabled, otherwise return false
     */
    public boolean isSystemVeriferEnabled() {
    	boolean enable = mPref.getBoolean("system_verifier_enabled", true);
    	if (Logger.isLoggable(TAG, Log.DEBUG))
            Logger.debug(TAG, "isSystemVeriferEnabled: " + enable);
    	return enable;
    }
}
