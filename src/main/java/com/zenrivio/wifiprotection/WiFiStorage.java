/*
 * Preferences-backed settings for WiFi protection, with static helpers that fetch the store named
 * STORAGE_NAME.
 */
package com.zenrivio.wifiprotection;

import android.content.Context;

import com.intel.android.storage.SharedPreferencesStorage;
import com.intel.android.storage.StorageManager;

public final class WiFiStorage extends SharedPreferencesStorage {
	public static final String SHARE_THRESHOLD = "wifi_share_threshold";
	public static final int DEFAULT_SHARE_THRESHOLD = 1;

	public static final String STORAGE_NAME = "com.zenrivio.wifi.cfg";

	public WiFiStorage(Context context, String name) {
		super(context, name);
	}
	
	/**
	 * Fetches the STORAGE_NAME store through a new StorageManager on every call and reads key from
	 * it; WiFiComponent reads SHARE_THRESHOLD with default 1.
	 */
	public static int getInt(Context context, String key, int defaultVal) {
		return ((WiFiStorage)new StorageManager(context).getStorage(WiFiStorage.STORAGE_NAME)).getInt(key, defaultVal);
	}
	
	/**
	 * WiFiComponent calls this from clearUserData.
	 */
	public static final void reset(Context aPrototype) {
		((WiFiStorage)new StorageManager(aPrototype).getStorage(WiFiStorage.STORAGE_NAME)).reset();
	}

}
