/*
 * Supplies storage items for WiFi protection: a single WiFiStorage named STORAGE_NAME, the name
 * that WiFiStorage's static helpers look up and cast.
 */
package com.zenrivio.wifiprotection;

import android.content.Context;
import android.util.AttributeSet;

import com.intel.android.storage.StorageItem;
import com.intel.android.storage.StorageProvider;

import java.util.Collection;
import java.util.LinkedList;

public final class WiFiStorageAgent implements StorageProvider {

	public WiFiStorageAgent(Context context, AttributeSet attr) {
		super();
	}
	
	@Override
	public Collection<StorageItem> getStorage(Context prototype) {
		// A new list and a new store are built on every call.
		Collection<StorageItem> storage = new LinkedList<StorageItem>();
		storage.add(new WiFiStorage(prototype, WiFiStorage.STORAGE_NAME));
		return storage;
	}

}
