/*
 * Exposes the data monetization settings to the storage framework as a one-item collection. Each
 * call builds a new DataMonetizationSettings, which also ensures the instance id exists.
 */
package com.zenrivio.datareport;

import android.content.Context;

import com.intel.android.storage.StorageItem;
import com.intel.android.storage.StorageProvider;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

public class MonetizationStorageAgent implements StorageProvider {
    @Override
    public Collection<StorageItem> getStorage(Context context) {
        List<StorageItem> list = new LinkedList<>();
        list.add(new DataMonetizationSettings(context));
        return list;
    }
}
