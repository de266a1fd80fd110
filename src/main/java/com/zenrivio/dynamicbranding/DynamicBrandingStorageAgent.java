/*
 * Gives the storage framework the two branding storages, referrer settings and config settings,
 * built as new instances on the given context each time getStorage is called; the constructor
 * ignores its arguments.
 */
package com.zenrivio.dynamicbranding;

import android.content.Context;
import android.util.AttributeSet;

import com.intel.android.storage.StorageItem;
import com.intel.android.storage.StorageProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class DynamicBrandingStorageAgent implements StorageProvider {
	public DynamicBrandingStorageAgent(Context context, AttributeSet attrs) {
	}

	@Override
	public Collection<StorageItem> getStorage(Context context) {
		List<StorageItem> storages = new ArrayList<StorageItem>(2);
		storages.add(new DynamicBrandingReferrerSettings(context));
		storages.add(new DynamicBrandingConfigSettings(context));
		return storages;
	}
}
