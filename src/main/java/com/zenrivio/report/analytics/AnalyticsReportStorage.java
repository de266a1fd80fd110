package com.zenrivio.report.analytics;

import android.content.Context;
import android.text.TextUtils;

import com.intel.android.storage.SharedPreferencesStorage;
import com.intel.android.storage.Storage;
import com.intel.android.storage.StorageManager;

/**
 * Storage implementation for Analytics properties.
 */
final class AnalyticsReportStorage extends SharedPreferencesStorage {
    /** Legacy property name that indicates Google Analytics is disabled. */
    private static final String LEGACY_PROPERTY_DISABLED = "FORECEFULLY_DISABLE_GOOGLE_ANALYTICS";

    /** Legacy config manager storage name. */
    private static final String LEGACY_CONFIG_MANAGER = "legacy.config_manager";

    /**
     * Creates a new AnalyticsReportStorage.
     * @param context the calling context.
     */
    public AnalyticsReportStorage(Context context) {
        super(context, Constants.STORAGE_NAME);
    }

    /**
     * Migrates legacy analytics properties.
     */
    private final void migrateLegacyProperties() {
        // Migration happens only while the new property has never been written. Once it is set,
        // the legacy value is ignored.
        if (!contains(Constants.PROPERTY_ENABLED)) {
            Storage polStorage = new StorageManager(getContext())
                    .getStorage(LEGACY_CONFIG_MANAGER);
            Storage.Editor storageEditor = transaction();

            // The legacy key names a disabled flag, so its value is inverted. If the legacy value
            // is missing or empty, nothing is written and the default applies.
            if (!TextUtils.isEmpty(polStorage.getString(LEGACY_PROPERTY_DISABLED, null))) {
                storageEditor.putBoolean(Constants.PROPERTY_ENABLED,
                        !polStorage.getBoolean(LEGACY_PROPERTY_DISABLED, !Constants.DEFAULT_ENABLED));
            }

            // The transaction is committed even when nothing was put.
            storageEditor.commit();
        }
    }

    @Override
    public void upgrade(int oldVersion, int newVersion) {
        // Legacy values are migrated before the base upgrade runs.
        migrateLegacyProperties();

        super.upgrade(oldVersion, newVersion);
    }
}
