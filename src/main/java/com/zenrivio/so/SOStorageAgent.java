/*
 * Supplies the storage system with a single item, a new SOStorage named SOStorage.STORAGE_NAME, on
 * every call. The constructor ignores both of its arguments.
 */
package com.zenrivio.so;

import android.content.Context;
import android.util.AttributeSet;

import com.intel.android.storage.StorageItem;
import com.intel.android.storage.StorageProvider;

import java.util.Collection;
import java.util.LinkedList;

public final class SOStorageAgent implements StorageProvider {

    public SOStorageAgent(Context context, AttributeSet attrs) {
        // Do nothing
    }

    @Override
    public Collection<StorageItem> getStorage(Context context) {
        Collection<StorageItem> ret = new LinkedList<StorageItem>();
        ret.add(new SOStorage(context, SOStorage.STORAGE_NAME));
        return ret;
    }

}
