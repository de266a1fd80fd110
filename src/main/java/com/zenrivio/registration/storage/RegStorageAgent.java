/*
 * StorageProvider that supplies the registration store: every getStorage call returns a one-item
 * list holding a new RegStorage built on the application context.
 */
package com.zenrivio.registration.storage;

import android.content.Context;
import android.util.AttributeSet;

import com.intel.android.storage.StorageItem;
import com.intel.android.storage.StorageProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class RegStorageAgent implements StorageProvider
{
    private Context mContext = null;

    public RegStorageAgent(Context context, AttributeSet attribute)
    {
        mContext = context.getApplicationContext();
    }

    @Override
    public Collection<StorageItem> getStorage(Context ctx)
    {
        List<StorageItem> items = new ArrayList<StorageItem>(1);

        RegStorage storage = new RegStorage(mContext);
        items.add(storage);

        return items;
    }
}
