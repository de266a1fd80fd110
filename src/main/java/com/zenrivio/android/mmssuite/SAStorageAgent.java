/*
 * Supplies one shared SASettings instance both to fragments through the static getSettings and to
 * the storage framework through getStorage.
 */
package com.zenrivio.android.mmssuite;

import android.content.Context;
import android.util.AttributeSet;

import com.intel.android.storage.StorageItem;
import com.intel.android.storage.StorageProvider;

import java.util.Collection;
import java.util.LinkedList;

public class SAStorageAgent implements StorageProvider
{
    public static final String STORAGE_SETTINGS = "sa.settings";
    
    /**
     * Created lazily on the first call. The method is synchronized so that concurrent first calls
     * still build a single instance, using the first caller's context.
     */
    private static SASettings sSettings;
    
    
    public SAStorageAgent(Context context, AttributeSet attrs)
    {
        // nothing required to do
    }

    public static final synchronized SASettings getSettings(Context context)
    {
        if (sSettings == null)
        {
            sSettings = new SASettings(context, STORAGE_SETTINGS);
        }
        
        return sSettings;
    }
    
    
    

    @Override
    public Collection<StorageItem> getStorage(Context context)
    {
        Collection<StorageItem> list = new LinkedList<StorageItem>();
        // Returns the same singleton that getSettings hands out, so framework consumers and
        // fragments share one set of listeners.
        list.add(getSettings(context));
        return list;
    }
}
