/*
 * Preference-backed storage for the AppsFlyer channel's settings. On each version upgrade, it
 * copies an account key and enabled flag from the legacy.config_manager storage before the base
 * upgrade runs. Migration is skipped once af_key exists, so repeated upgrades never overwrite it.
 */
package com.zenrivio.report.appsflyer;

import static com.zenrivio.report.appsflyer.Constants.*;

import android.content.Context;
import android.text.TextUtils;

import com.intel.android.storage.SharedPreferencesStorage;
import com.intel.android.storage.Storage;
import com.intel.android.storage.StorageManager;

final class AppsFlyerReportStorage extends SharedPreferencesStorage {

	/* constants */
	private static final String LEGACY_CONFIG_MANAGER = "legacy.config_manager";
	private static final String LEGACY_PROPERTY_ACCOUNT_KEY = "APPS_FLYER_DEV_KEY";
	private static final String LEGACY_PROPERTY_ENABLED = "ENABLE_SECONDARY_ANALYTICS_TOOLS";
	
	/**
	 * constructor
	 */
	public AppsFlyerReportStorage(Context context) {
		super(context, STORAGE_NAME);
	}
	
	/**
	 * migrate report properties
	 */
	private final void migrateLegacyProperties() {
		/* check account key */
		if (!contains(PROPERTY_ACCOUNT_KEY)) {
			/* retrieve legacy storage */
			Storage storage = new StorageManager(getContext()).getStorage(LEGACY_CONFIG_MANAGER);
			
			/* read legacy properties */
			final String key = storage.getString(LEGACY_PROPERTY_ACCOUNT_KEY, null);
			
			/* valid account key? */
			if (!TextUtils.isEmpty(key)) {
				/* migrate */
				Storage.Editor editor = transaction();
				// Nothing is copied, not even the enabled flag, when the legacy key is null or
				// empty. Example: legacy key "abc" with no legacy flag stores af_key "abc" and
				// af_enabled true.
				editor.putString(PROPERTY_ACCOUNT_KEY, key);
				editor.putBoolean(PROPERTY_ENABLED, storage.getBoolean(LEGACY_PROPERTY_ENABLED, DEFAULT_ENABLED));
				// Both values land in a single commit.
				editor.commit();
			}
		}
	}
	
	@Override
	public void upgrade(int oldVersion, int version) {
		/* migrate */
		migrateLegacyProperties();
		
		/* default upgrade */
		super.upgrade(oldVersion, version);
	}

}
