/*
 * Provides storage to the framework: each getStorage call returns a new list with one
 * WSConfigStore backed by "ws.cfg". The constructor ignores its arguments.
 */
package com.ixsarix.core;

import android.content.Context;
import android.util.AttributeSet;

import com.intel.android.storage.StorageItem;
import com.intel.android.storage.StorageProvider;

import java.util.Collection;
import java.util.LinkedList;

final public class WSStorageAgent implements StorageProvider {

    public WSStorageAgent(Context context,AttributeSet attrs) {
    }

    /**
     * Provide the storages contributed by this component.
     */
    @Override
	public Collection<StorageItem> getStorage(Context context) {
        Collection<StorageItem> storage = new LinkedList<StorageItem>();
        storage.add(new WSConfigStore(context, "ws.cfg"));
        
    	return storage;
    }

}
