/*
 * Supplies the storage framework with one APStorage under STORAGE_NAME, the name APStorage's
 * static helpers look up.
 */
package com.zenrivio.ap.data;

import android.content.Context;
import android.util.AttributeSet;

import com.intel.android.storage.StorageItem;
import com.intel.android.storage.StorageProvider;

import java.util.Collection;
import java.util.LinkedList;

public final class APStorageAgent implements StorageProvider {
    public APStorageAgent(Context context, AttributeSet attrs) {
    }

    @Override
    public Collection<StorageItem> getStorage(Context context) {
        // A new list and storage object are built on each call.
        Collection<StorageItem> storageList = new LinkedList<StorageItem>();
        storageList.add(new APStorage(context, APStorage.STORAGE_NAME));
        return storageList;
    }
}
