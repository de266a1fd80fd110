/*
 * Storage provider that returns a new list holding a single MCSettings instance on each call,
 * which exposes the "mc.cfg" store to the storage framework.
 */
package com.zenrivio.mc.data;

import android.content.Context;
import android.util.AttributeSet;

import com.intel.android.storage.StorageItem;
import com.intel.android.storage.StorageProvider;

import java.util.Collection;
import java.util.LinkedList;

public final class MCStorageAgent implements StorageProvider {
	/**
	 * Both constructor arguments are ignored.
	 */
	public MCStorageAgent(final Context context, final AttributeSet attrs) {
	}

	@Override
	public Collection<StorageItem> getStorage(Context context) {
        Collection<StorageItem> storageItems = new LinkedList<StorageItem>();
        storageItems.add(new MCSettings(context));

        return storageItems;
	}

}
