/*
 * Keeps the VSM configuration as a named preference store, "vsm.cfg", built on
 * SharedPreferencesStorage. Each setting is a key string declared next to a DEFAULT_ value of the
 * type that key holds. The static helpers open the same store through a new StorageManager on
 * every call, then read or write one value. Instances are created through the storage provider. On
 * upgrade, an instance copies three on-access scan settings out of the legacy store before handing
 * over to the base upgrade.
 */
package com.zenrivio.vsm.storage;

import android.content.Context;

import com.intel.android.storage.SharedPreferencesStorage;
import com.intel.android.storage.Storage;
import com.intel.android.storage.StorageManager;

public final class VSMConfigSettings extends SharedPreferencesStorage {
    
    public static final int DEFAULT_VSM_SHARE_THRESHOLD = 1;
	public static final String VSM_SHARE_THRESHOLD = "vsm_share_threshold";
    
    public static final int DEFAULT_INIT_VSM_PROFILE = 1;
    public static final String INIT_VSM_PROFILE = "init_vsm_profile";
    
    public static final boolean DEFAULT_ENABLE_INIT_VSM_PROFILE_DIALOG = false;
    public static final String ENABLE_INIT_VSM_PROFILE_DIALOG = "enable_init_vsm_profile_dialog";
    
    public static final boolean DEFAULT_ENABLE_VSM_PROFILE = false;
    public static final String ENABLE_VSM_PROFILE = "enable_vsm_profile";
    
    public static final boolean DEFAULT_ENABLE_VSM_WHITELIST = true;
    /**
     * The stored key string differs from the constant's name. Stored data is found by the string,
     * not the name, so changing "enable_whitelist" would leave values saved under the old key
     * unread.
     */
    public static final String ENABLE_VSM_WHITELIST = "enable_whitelist";
    
    public static final boolean DEFAULT_ENABLE_MCS_SILENT_DETECTION = true;
	public static final boolean DEFAULT_ENABLE_MCS_FOR_INITIAL_SCAN = false;
	public static final boolean DEFAULT_ENABLE_MCS_CLEAN_DETECTION = false;
    public static final String ENABLE_MCS_SILENT_DETECTION = "enable_mcs_silent_detection";
    public static final String ENABLE_MCS_FOR_INITIAL_SCAN = "enable_mcs_for_initial_scan";
    public static final String ENABLE_MCS_CLEAN_DETECTION = "enable_mcs_clean_detection";
    
    public static final boolean DEFAULT_ENABLE_PREVENT_MCS_SCAN_BY_CLOUD = true;
    public static final String ENABLE_PREVENT_MCS_SCAN_BY_CLOUD = "enable_prevent_mcs_scan_by_cloud";	
	
    public static final boolean DEFAULT_ENABLE_PREVENT_SCHEDULE_MCS_SCAN_BY_CLOUD = true;
    public static final String ENABLE_PREVENT_SCHEDULE_MCS_SCAN_BY_CLOUD = "enable_prevent_schedule_mcs_scan_by_cloud";
	
    public static final boolean DEFAULT_ENABLE_REMOVEABLE_DEVICES_ON_MOUNT = false;
	public static final String ENABLE_REMOVEABLE_DEVICES_ON_MOUNT_PROFILE = "enable_removeable_devices_on_mount_profile";
	
    public static final boolean DEFAULT_ENABLE_SIGNATURE_TELEMETRY = true;
	public static final String ENABLE_SIGNATURE_TELEMETRY = "enable_signature_telemetry";
	
    public static final boolean DEFAULT_HAS_SMS_MMS_FUNCTIONALITY = false;
	/**
	 * The stored key is "has_message_functionality", not the constant name; renaming the string
	 * loses existing values.
	 */
	public static final String HAS_SMS_MMS_FUNCTIONALITY = "has_message_functionality";
	
	public static final boolean DEFAULT_QUARANTINE_ENABLE = true;
	public static final String QUARANTINE_ENABLE = "quarantine_enable";
	
	public static final boolean DEFAULT_OSS_PRE_TRIGGERED = false;
	public static final String OSS_PRE_TRIGGERED = "oss_pre_triggered";

	public static final boolean DEFAULT_SCHEDULE_UPDATE_PRE_TRIGGERED = false;
	public static final String SCHEDULE_UPDATE_PRE_TRIGGERED = "schedule_update_pre_triggered";
	
	public static final boolean DEFAULT_OSS_DECIDED_BY_BATTERY_INFO = true;
	public static final String OSS_DECIDED_BY_BATTERY_INFO = "oss_by_battery_info";
	
	public static final boolean DEFAULT_OSS_MISSED = false;
	public static final String OSS_MISSED = "oss_missed";

    /**
     * The default is a JSON string: a "values" array whose entries pair a path with an isWatched
     * flag. Here it holds one watched entry for /sdcard.
     */
    public static final String DEFAULT_OAS_FILE_SCAN_WATCH_PATH = "{\"values\":[{\"path\":\"/sdcard\",\"isWatched\":true}]}";
	public static final String OAS_FILE_SCAN_WATCH_PATH = "oas_file_scan_watch_path";
	/**
	 * Both slow-start values are stored as ints. Migration fills them from
	 * ASF_OAS_SLOW_START_INTERVAL and ASF_OAS_SLOW_START_THRESHOLD when this store lacks them.
	 */
	public static final int DEFAULT_OAS_FILE_SCAN_SS_INTERVAL = 3000;
	public static final String OAS_FILE_SCAN_SS_INTERVAL = "oas_file_scan_ss_interval"; 
	public static final int DEFAULT_OAS_FILE_SCAN_SS_THRESHOLD = 300;
	public static final String OAS_FILE_SCAN_SS_THRESHOLD = "oas_file_scan_ss_threshold";
	public static final boolean DEFAULT_OAS_FILE_SCAN_ENABLE = true;   
	public static final String OAS_FILE_SCAN_ENABLE = "oas_file_scan_enable";
	
	public static final boolean DEFAULT_OAS_ENABLE_TOAST_SUPPRESSED = false;
	public static final String OAS_ENABLE_TOAST_SUPPRESSED = "oas_enable_toast_suppressed";

	public static final boolean DEFAULT_OAS_ENABLE_TOAST_SHOWN = false;
	public static final String OAS_ENABLE_TOAST_SHOWN = "oas_enable_toast_shown";
	
	/**
	 * Name of the older store that only migrateLegacyProperties reads from.
	 */
	private static final String LEGACY_CONFIG_MANAGER = "legacy.config_manager";
	    
    /**
     * The constructor and every static helper use this same name, so instance and static access
     * reach one store.
     */
    public static final String STORAGE_NAME = "vsm.cfg";
    
    /**
     * A fresh StorageManager is built and the store looked up on each call, with nothing cached.
     * defaultValue is passed straight through as the fallback for Storage.getBoolean.
     */
    public static final boolean getBoolean(Context context, String key, boolean defaultValue) {
        StorageManager storageManager = new StorageManager(context);
        Storage storage = storageManager.getStorage(STORAGE_NAME);
        return storage.getBoolean(key, defaultValue);
    }

    public static final int getInt(Context context, String key, int defaultValue) {
        StorageManager storageManager = new StorageManager(context);
        Storage storage = storageManager.getStorage(STORAGE_NAME);
        return storage.getInt(key, defaultValue);
    }
    
    public static final String getString(Context context, String key, String defaultValue) {
        StorageManager storageManager = new StorageManager(context);
        Storage storage = storageManager.getStorage(STORAGE_NAME);
        return storage.getString(key, defaultValue);
    }

    /**
     * Delegates to Storage.reset on the vsm.cfg store.
     */
    public static final void reset(Context context) {
        StorageManager storageManager = new StorageManager(context);
        Storage storage = storageManager.getStorage(STORAGE_NAME);
        storage.reset();
    }
    
    /**
     * Each setter commits a one-key transaction straight away, so a series of setter calls writes
     * one commit per key.
     */
    public static final void setInt(Context context, String key, int value) {
        StorageManager storageManager = new StorageManager(context);
        Storage storage = storageManager.getStorage(STORAGE_NAME);
        storage.transaction().putInt(key, value).commit();
    }
    
    public static final void setString(Context context, String key, String value) {
        StorageManager storageManager = new StorageManager(context);
        Storage storage = storageManager.getStorage(STORAGE_NAME);
        storage.transaction().putString(key, value).commit();
    }
    
    public VSMConfigSettings(Context context) {
        super(context, STORAGE_NAME);
    }
    
    /**
     * Migration runs first, then the base upgrade. Neither version number is checked here, so the
     * legacy copy is attempted on every upgrade call.
     */
    @Override
    public void upgrade(int oldVersion, int newVersion) {
    	migrateLegacyProperties();
    	super.upgrade(oldVersion, newVersion);
    }

    private void migrateLegacyProperties() {
    	// Copies into this store are gathered in one editor and written by the single commit after
    	// the legacy checks.
    	Storage.Editor editor = transaction();
    	StorageManager storageManager = new StorageManager(getContext());
        
        Storage storage = storageManager.getStorage(LEGACY_CONFIG_MANAGER);
        // If the legacy store can't be obtained, nothing is copied, but the empty editor is still
        // committed.
        if(storage != null){
        	// A value is copied only when this store lacks the key and the legacy store has it.
        	// Existing values are therefore never overwritten, and a repeated upgrade changes
        	// nothing. The default passed to getString is only a fallback, since contains was
        	// checked first.
        	if (!contains(OAS_FILE_SCAN_WATCH_PATH) && storage.contains("ASF_OAS_SCAN_WATCH" ) ){
        		editor.putString(OAS_FILE_SCAN_WATCH_PATH, storage.getString("ASF_OAS_SCAN_WATCH", DEFAULT_OAS_FILE_SCAN_WATCH_PATH));
            }
            if (!contains(OAS_FILE_SCAN_SS_INTERVAL) && storage.contains("ASF_OAS_SLOW_START_INTERVAL") ){
            	editor.putInt(OAS_FILE_SCAN_SS_INTERVAL, storage.getInt("ASF_OAS_SLOW_START_INTERVAL", DEFAULT_OAS_FILE_SCAN_SS_INTERVAL));
            }
            if (!contains(OAS_FILE_SCAN_SS_THRESHOLD) && storage.contains("ASF_OAS_SLOW_START_THRESHOLD")){
            	editor.putInt(OAS_FILE_SCAN_SS_THRESHOLD, storage.getInt("ASF_OAS_SLOW_START_THRESHOLD", DEFAULT_OAS_FILE_SCAN_SS_THRESHOLD));
            }
        }
        editor.commit();
    }
}
