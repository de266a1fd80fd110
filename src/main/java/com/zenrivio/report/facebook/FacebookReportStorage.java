/*
 * Shared-preferences storage for the Facebook report settings. On upgrade it copies the
 * application id and enabled flag from an older config storage when the new id key is absent, then
 * runs the normal upgrade.
 */
package com.zenrivio.report.facebook;

import android.content.Context;
import android.text.TextUtils;

import com.intel.android.storage.SharedPreferencesStorage;
import com.intel.android.storage.Storage;
import com.intel.android.storage.StorageManager;

final class FacebookReportStorage extends SharedPreferencesStorage {

    public FacebookReportStorage(Context context) {
        super(context, Constants.STORAGE_NAME);
    }

    private final static String LEGACY_CONFIG_MANAGER = "legacy.config_manager";
    private static final String LEGACY_PROPERTY_APPLICATION_ID = "APP_ID_ON_FB";
    private static final String LEGACY_PROPERTY_ENABLED = "LOG_INSTALL_EVENT_TO_FB";

    /**
     * Migration needs both a missing new id key and a non-empty legacy id. Both values are
     * committed in one transaction, and a missing legacy flag becomes DEFAULT_ENABLED. Example: if
     * the legacy storage has an id but no flag, the id is copied and enabled is stored as true.
     */
    private final void migrateLegacyProperties() {
        if (!contains(Constants.PROPERTY_APPLICATION_ID)) {
            Storage storage = new StorageManager(getContext()).getStorage(LEGACY_CONFIG_MANAGER);
            String appId = storage.getString(LEGACY_PROPERTY_APPLICATION_ID, null);
            if (!TextUtils.isEmpty(appId)) {
                Storage.Editor editor = transaction();
                editor.putString(Constants.PROPERTY_APPLICATION_ID, appId);
                editor.putBoolean(Constants.PROPERTY_ENABLED,
                        storage.getBoolean(LEGACY_PROPERTY_ENABLED, Constants.DEFAULT_ENABLED));
                editor.commit();
            }
        }
    }

    /* (non-Javadoc)
     * @see com.intel.android.storage.SharedPreferencesStorage#upgrade(int, int)
     */
    @Override
    public void upgrade(int oldVersion, int newVersion) {
        // Legacy values are copied before the superclass upgrade runs.
        migrateLegacyProperties();
        super.upgrade(oldVersion, newVersion);
    }

}
