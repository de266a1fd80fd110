/*
 * Supplies one process-wide WiFiSettings storage to the storage framework, creating it on first
 * request.
 */
package com.zenrivio.android.mmssuite;

import android.content.Context;
import android.util.AttributeSet;

import com.intel.android.storage.StorageItem;
import com.intel.android.storage.StorageProvider;

import java.util.LinkedList;
import java.util.List;

public class WiFiStorageAgent implements StorageProvider {
	/**
	 * Created by the first getSettings call and reused by every later caller, whatever context
	 * they pass.
	 */
	private static WiFiSettings sSettings;
	public static final String STORAGE_SETTINGS = "wifi.settings";

	/**
	 * Arguments are ignored; all instances share the static settings.
	 */
	public WiFiStorageAgent(Context context, AttributeSet attributes) {
	}

	public static final synchronized WiFiSettings getSettings(Context context) {
		if (sSettings == null) {
			sSettings = new WiFiSettings(context, STORAGE_SETTINGS);
		}

		return sSettings;
	}

	@Override
	public List<StorageItem> getStorage(Context context) {
		List<StorageItem> retValue = new LinkedList<StorageItem>();
		retValue.add(getSettings(context));

		return retValue;
	}
}
