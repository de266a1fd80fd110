/*
 * Supplies the msg.gcm preference storage. When the storage is upgraded, it first copies a sender
 * ID from the legacy config manager storage if none is set yet, and then runs the base upgrade.
 */
package com.zenrivio.messaging.google;

import android.content.Context;
import android.text.TextUtils;

import com.intel.android.storage.SharedPreferencesStorage;
import com.intel.android.storage.Storage;
import com.intel.android.storage.StorageManager;

/**
 * Storage of the GCM messaging settings.
 */
final class GoogleMessagingStorage extends SharedPreferencesStorage {
	private static final String LEGACY_CONFIG_MANAGER = "legacy.config_manager";
	private static final String LEGACY_PROPERTY_SENDER_ID = "SENDER_ID";

	public GoogleMessagingStorage(Context context) {
		super(context, Constants.STORAGE_NAME);
	}
	
	private final void migrateLegacyProperties() {
		// An existing sender ID always wins, and an empty or missing legacy value is not copied,
		// so running the migration again has no effect.
		if (!contains(Constants.PROPERTY_SENDER_ID))
		{
			String value = new StorageManager(getContext()).getStorage(LEGACY_CONFIG_MANAGER).getString(LEGACY_PROPERTY_SENDER_ID, null);
			if (!TextUtils.isEmpty(value)) {
				Storage.Editor editor = transaction();
				editor.putString(Constants.PROPERTY_SENDER_ID, value);
				editor.commit();
			}
		}
	}
	
	@Override
	public void upgrade(int oldVersion, int newVersion) {
		// Manually bring over data from legacy config manager.
		migrateLegacyProperties();
		super.upgrade(oldVersion, newVersion);
	}	
}
