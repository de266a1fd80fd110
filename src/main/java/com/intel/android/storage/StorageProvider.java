package com.intel.android.storage;

import android.content.Context;

import java.util.Collection;

/**
 * Provides a group of {@link StorageItem}s.
 */
public interface StorageProvider {

    /**
     * Gets the storage items with provider's context.
     *
     * @param context provide a context
     * @return a collection of storage items
     */
    Collection<StorageItem> getStorage(Context context);
}
