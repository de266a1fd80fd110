/*
 * Exposes the common and customized rule stores to the storage framework as two RuleStorage items,
 * created anew on every getStorage call.
 */
package com.zenrivio.batteryadvisor.newmode;

import android.content.Context;
import android.util.AttributeSet;

import com.intel.android.storage.StorageItem;
import com.intel.android.storage.StorageProvider;

import java.util.Collection;
import java.util.LinkedList;

/**
 * Storage Agent
 *
 */
public final class RuleStorageAgent implements StorageProvider {

    /**
     * Both arguments are ignored; the stores are built with the context passed to getStorage.
     */
    public RuleStorageAgent(Context context, AttributeSet attrs) {
    }

    @Override
    public Collection<StorageItem> getStorage(Context context) {
        Collection<StorageItem> list = new LinkedList<StorageItem>();

        // Global Storage
        RuleStorage sto_global = new RuleStorage(context, RuleManager.RULES_STORAGE_NAME);
        list.add(sto_global);

        // user customized storage
        RuleStorage sto_cus = new RuleStorage(context, RuleManager.CUSTOMIZED_RULES_STORAGE_NAME);
        list.add(sto_cus);

        return list;
    }

}
