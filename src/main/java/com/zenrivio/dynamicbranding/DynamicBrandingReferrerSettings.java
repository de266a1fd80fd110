/*
 * Wraps the "branding.referrer" storage, backed by the "Analytics" shared preferences file. Static
 * helpers look this storage up through a new StorageManager on each call. On reset and upgrade it
 * copies a branding ID from the legacy policy-manager storage into its own "bid" key when that key
 * is empty.
 */
package com.zenrivio.dynamicbranding;

import android.content.Context;
import android.text.TextUtils;

import com.intel.android.storage.SharedPreferencesStorage;
import com.intel.android.storage.Storage;
import com.intel.android.storage.StorageManager;

final class DynamicBrandingReferrerSettings extends SharedPreferencesStorage {
	private static final String LEGACY_POLICY_MANAGER = "legacy.policy_manager";
	private static final String LEGACY_PROPERTY_BRANDING_ID = "branding_id";

	public DynamicBrandingReferrerSettings(Context context) {
		super(context, "branding.referrer", context.getSharedPreferences("Analytics", Context.MODE_PRIVATE));
	}

	static final void clear(Context context) {
		StorageManager storage = new StorageManager(context);
		Storage settings = storage.getStorage("branding.referrer");
		settings.transaction().clear().commit();
	}

	static final boolean contains(Context context, String key) {
		StorageManager storage = new StorageManager(context);
		Storage settings = storage.getStorage("branding.referrer");
		return settings.contains(key);
	}

	static final boolean getBoolean(Context context, String key, boolean defaultValue) {
		StorageManager storage = new StorageManager(context);
		Storage settings = storage.getStorage("branding.referrer");
		return settings.getBoolean(key, defaultValue);
	}

	static final String getString(Context context, String key, String defaultValue) {
		StorageManager storage = new StorageManager(context);
		Storage settings = storage.getStorage("branding.referrer");
		return settings.getString(key, defaultValue);
	}

	/**
	 * Copies only when "bid" is empty or missing, so an existing value is never overwritten.
	 * Nothing is written if the legacy storage also lacks a non-empty branding_id.
	 */
	private final void migrateLegacyProperties() {
		String bid = getString("bid", null);
		if (TextUtils.isEmpty(bid)) {
			Storage legacyStorage = new StorageManager(getContext()).getStorage(LEGACY_POLICY_MANAGER);
			bid = legacyStorage.getString(LEGACY_PROPERTY_BRANDING_ID, null);
			if (!TextUtils.isEmpty(bid))
				transaction().putString("bid", bid).commit();
		}
	}

	static final void reset(Context context) {
		StorageManager storage = new StorageManager(context);
		Storage settings = storage.getStorage("branding.referrer");
		settings.reset();
	}

	static final void setString(Context context, String key, String value) {
		StorageManager storage = new StorageManager(context);
		Storage settings = storage.getStorage("branding.referrer");
		settings.transaction().putString(key, value).commit();
	}

	@Override
	public boolean isSelfManaged() {
		return true;
	}

	/**
	 * Clearing comes first so the migration sees an empty "bid" and can pull in the legacy value;
	 * fillDefault runs last, after that value is in place.
	 */
	@Override
	public void reset() {
		transaction().clear().commit();
		migrateLegacyProperties();
		fillDefault();
	}

	@Override
	public void upgrade(int oldVersion, int newVersion) {
		migrateLegacyProperties();
		super.upgrade(oldVersion, newVersion);
	}
}
