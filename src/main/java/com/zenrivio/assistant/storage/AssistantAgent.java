/*
 * Exposes the assistant's preference storage to the storage framework: getStorage returns a new
 * one-element list holding an AssistantSettings bound to the given context.
 */
package com.zenrivio.assistant.storage;

import android.content.Context;
import android.util.AttributeSet;

import com.intel.android.storage.StorageItem;
import com.intel.android.storage.StorageProvider;

import java.util.Collection;
import java.util.LinkedList;

public final class AssistantAgent implements StorageProvider {
	
	/**
	 * Both arguments are unused and the instance keeps no state.
	 */
	public AssistantAgent(Context context, AttributeSet attributes) {
		super();
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public Collection<StorageItem> getStorage(Context context) {
		Collection<StorageItem> items = new LinkedList<StorageItem>();
		items.add(new AssistantSettings(context));
		return items;
	}
	
}
