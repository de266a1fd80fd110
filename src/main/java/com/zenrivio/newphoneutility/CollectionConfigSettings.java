/*
 * Named shared-preferences storage for collection settings, holding the key names and their
 * defaults. BatteryChangeTrigger reads and writes the last reported battery level here through
 * STORAGE_NAME.
 */
package com.zenrivio.newphoneutility;

import android.content.Context;

import com.intel.android.storage.SharedPreferencesStorage;
import com.intel.android.storage.Storage;

public class CollectionConfigSettings extends SharedPreferencesStorage {
	/**
	 * This default equals the initial step in BatteryChangeTrigger, and the next one equals the
	 * initial mLeastCount in BatteryChangeExecutor.
	 */
	public static final int DEFAULT_DATA_COLLECTION_LEVEL_CONFIG = 3;
	public static final int DEFAULT_DATA_COLLECTION_REPORT_LEAST_COUNT_CONFIG = 5;
	public static final int DEFAULT_DATA_COLLECTION_BATTERY_LEVEL = -1;
	/**
	 * 7,200,000 milliseconds, which is two hours.
	 */
	public static final long DEFAULT_DATA_COLLECTION_UNLOCK_INTERVAL = 7200000L;
	public static final long DEFAULT_DATA_COLLECTION_UNLOCK_TIME = -1L;

	public static final String STORAGE_NAME = "ba.cloud.collect";
	public static final String BA_DATA_COLLECTION_LEVEL_CONFIG = "level_config";
	public static final String BA_DATA_COLLECTION_REPORT_LEAST_COUNT_COFIG = "least_count_config";
	public static final String BA_DATA_COLLECTION_BATTERY_LEVEL = "battery_level";
	public static final String BA_DATA_COLLECTION_UNLOCK_INTERVAL = "unlock_interval";
	public static final String BA_DATA_COLLECTION_UNLOCK_TIME = "unlock_time";

	public CollectionConfigSettings(Context con) {
		super(con, STORAGE_NAME);
	}

	@Override
	public void upgrade(int oldVersion, int newVersion) {
		// On a version change the four config keys are removed in one commit before the base
		// upgrade runs. battery_level is not removed, so the last reported level survives the
		// upgrade.
		Storage.Editor editor = transaction();
		editor.remove(BA_DATA_COLLECTION_LEVEL_CONFIG);
		editor.remove(BA_DATA_COLLECTION_REPORT_LEAST_COUNT_COFIG);
		editor.remove(BA_DATA_COLLECTION_UNLOCK_INTERVAL);
		editor.remove(BA_DATA_COLLECTION_UNLOCK_TIME);
		editor.commit();
		super.upgrade(oldVersion, newVersion);
	}
}
