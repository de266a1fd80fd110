package com.zenrivio.datareport;

import android.content.Context;

import com.zenrivio.android.storage.Storage;
import com.zenrivio.android.storage.StorageAgent;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

/**
 * Exposes a single store; each call builds a new instance, which also makes sure the instance id
 * exists.
 */
public class MonetizationStorageAgent implements StorageAgent {
    @Override
    public Collection<Storage> getStorages(Context context) {
        List<Storage> list = new LinkedList<>();
        list.add(new DataMonetizationSettings(context));
        return list;
    }
}
