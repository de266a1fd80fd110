/*
 * Supplies the system provider's preference storage to the storage framework. Each getStorage call
 * builds a new SystemProviderStorage for the given context and returns it as the only item.
 */
package com.zenrivio.systemprovider.storage;

import android.content.Context;
import android.util.AttributeSet;

import com.intel.android.storage.StorageItem;
import com.intel.android.storage.StorageProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SystemProviderStorageAgent implements StorageProvider {

    /**
     * Both arguments are ignored; the agent keeps no state between calls.
     */
    public SystemProviderStorageAgent(Context context, AttributeSet attrs) {

    }

    @Override
    public Collection<StorageItem> getStorage(Context context) {
        List<StorageItem> container = new ArrayList<StorageItem>(1);
        container.add(new SystemProviderStorage(context));
        return container;
    }

}
