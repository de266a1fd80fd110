/*
 * Storage provider that supplies the ASF preference storage, returning a list holding one new
 * AsfStorage built for the given context on each call.
 */
package com.zenrivio.asf.storage;

import android.content.Context;
import android.util.AttributeSet;

import com.intel.android.storage.StorageItem;
import com.intel.android.storage.StorageProvider;

import java.util.ArrayList;
import java.util.List;

public class AsfStorageAgent implements StorageProvider {
    public AsfStorageAgent(Context context, AttributeSet attributeSet){
    }

    @Override
    public List<StorageItem> getStorage(Context context) {
        List<StorageItem> storageList = new ArrayList<StorageItem>(1);

        storageList.add(new AsfStorage(context));

        return storageList;
    }
}
