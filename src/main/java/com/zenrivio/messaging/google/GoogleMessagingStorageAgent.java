/*
 * Lets the storage manager host the GCM settings by returning a list holding a single
 * GoogleMessagingStorage built for the given context.
 */
package com.zenrivio.messaging.google;

import android.content.Context;
import android.util.AttributeSet;

import com.intel.android.storage.StorageItem;
import com.intel.android.storage.StorageProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * Provides the GCM messaging storage to be hosted by the storage manager.
 */
public class GoogleMessagingStorageAgent implements StorageProvider {	
	
	/**
	 * Both arguments are unused; the agent keeps no state.
	 */
	public GoogleMessagingStorageAgent(Context context, AttributeSet attributes) {

	}
		
	@Override
	public List<StorageItem> getStorage(Context context) {
		
		List<StorageItem> storage = new ArrayList<StorageItem>(1);
		
		storage.add(new GoogleMessagingStorage(context));
		
		return storage;
	}
}
