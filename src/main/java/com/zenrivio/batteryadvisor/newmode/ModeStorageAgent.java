/*
 * Hands the storage framework the three mode stores that ModeManager later looks up by name.
 * Predefined and customized modes use ModeStorage, and the restore stack uses ModeStorageSorted so
 * its order is kept.
 */
package com.zenrivio.batteryadvisor.newmode;

import android.content.Context;
import android.util.AttributeSet;

import com.intel.android.storage.StorageItem;
import com.intel.android.storage.StorageProvider;

import java.util.Collection;
import java.util.LinkedList;

public final class ModeStorageAgent implements StorageProvider {
	public ModeStorageAgent(Context context, AttributeSet attrs) {
		
	}
	
	@Override
	public Collection<StorageItem> getStorage(Context context) {
		final Collection<StorageItem> storages = new LinkedList<StorageItem>();
		storages.add(new ModeStorage(context,ModeManager.MODE_STORAGE_NAME));
		storages.add(new ModeStorage(context,ModeManager.CUSTOMIZED_MODE_STORAGE_NAME));
		storages.add(new ModeStorageSorted(context,ModeManager.RESTORE_MODE_STORAGE_NAME));
		return storages;
	}
}
