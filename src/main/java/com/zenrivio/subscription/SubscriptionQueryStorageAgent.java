/*
 * Registers the subscription storage with the storage framework. Each getStorage call returns a
 * one-item collection holding a new SubscriptionQueryStorage, built from the application context
 * saved at construction; the context and attributes passed in are ignored.
 */
package com.zenrivio.subscription;

import android.content.Context;
import android.util.AttributeSet;

import com.intel.android.storage.StorageItem;
import com.intel.android.storage.StorageProvider;

import java.util.Collection;
import java.util.LinkedList;

public class SubscriptionQueryStorageAgent implements StorageProvider {
    private Context mContext;

    public SubscriptionQueryStorageAgent(Context context, final AttributeSet attrs) {
        mContext = context.getApplicationContext();
    }

    @Override
    public Collection<StorageItem> getStorage(final Context unused) {
        Collection<StorageItem> items = new LinkedList<StorageItem>();
        items.add(new SubscriptionQueryStorage(mContext));
        return items;
    }
}
