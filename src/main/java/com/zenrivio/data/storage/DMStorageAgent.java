/*
 * Acts as a StorageProvider that gives the storage library one StorageItem, a new DMConfigSettings
 * built for the given Context.
 */
package com.zenrivio.data.storage;

import android.content.Context;
import android.util.AttributeSet;

import com.intel.android.storage.StorageItem;
import com.intel.android.storage.StorageProvider;

import java.util.Collection;
import java.util.LinkedList;

public final class DMStorageAgent implements StorageProvider {

    /**
     * The Context and AttributeSet are accepted but not kept.
     */
    public DMStorageAgent(Context context, AttributeSet attrs) {
        super();
    }

    @Override
    public Collection<StorageItem> getStorage(Context context) {
        Collection<StorageItem> collection = new LinkedList<StorageItem>();
        collection.add(new DMConfigSettings(context));
        return collection;
    }

}
