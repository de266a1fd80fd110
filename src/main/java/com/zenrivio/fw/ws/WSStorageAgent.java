/*
 * Supplies the storage framework with this module's storage items: LegacyConfigManager,
 * LegacyPolicyManager, the device, product and user providers, and the "ws.cfg" settings storage.
 */
package com.zenrivio.fw.ws;

import android.content.Context;
import android.util.AttributeSet;

import com.intel.android.storage.StorageItem;
import com.intel.android.storage.StorageProvider;

import java.util.ArrayList;
import java.util.Collection;

public class WSStorageAgent implements StorageProvider {

	public WSStorageAgent(Context context, AttributeSet attrs) {
		//do nothing
	}

	/**
	 * Builds a new list of six items on every call, each constructed from the given context. The
	 * constructor's arguments are not used.
	 */
	public Collection<StorageItem> getStorage(Context context) {
		Collection<StorageItem> storages = new ArrayList<StorageItem>(5);

		storages.add(new LegacyConfigManager(context));
		storages.add(new LegacyPolicyManager(context));

		storages.add(new WSDeviceProvider(context));
		storages.add(new WSProductProvider(context));
		storages.add(new WSUserProvider(context));
		storages.add(new WSSettingStorage(context));

		return storages;
	}

}
