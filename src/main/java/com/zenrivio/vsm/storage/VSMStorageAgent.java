/*
 * Storage provider that gives the framework a one-item collection holding a new VSMConfigSettings
 * for the supplied context. The constructor uses neither its context nor its attributes.
 */
package com.zenrivio.vsm.storage;

import android.content.Context;
import android.util.AttributeSet;

import com.intel.android.storage.StorageItem;
import com.intel.android.storage.StorageProvider;

import java.util.Collection;
import java.util.LinkedList;

public final class VSMStorageAgent implements StorageProvider {

	public VSMStorageAgent(Context context, AttributeSet attrs) {
		super();
	}

	@Override
	public Collection<StorageItem> getStorage(Context context) {
		Collection<StorageItem> col = new LinkedList<StorageItem>();
		col.add(new VSMConfigSettings(context));
		return col;
	}

}
