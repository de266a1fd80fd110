/*
 * Shared-preferences storage named "asf.storage" that, when upgraded, first copies three ASF flags
 * from the legacy configuration storage under their old uppercase keys and then runs the base
 * upgrade.
 */
package com.zenrivio.asf.storage;

import android.content.Context;

import com.intel.android.storage.SharedPreferencesStorage;
import com.intel.android.storage.Storage;
import com.intel.android.storage.StorageManager;

public class AsfStorage extends SharedPreferencesStorage {
    public static final String STORAGE_NAME = "asf.storage";
    private static final String LEGACY_CONFIG_MANAGER = "legacy.config_manager";

    public AsfStorage(Context context) {
        super(context, STORAGE_NAME);
    }

    /**
     * A value is copied only when the legacy storage has the old key and this storage lacks the
     * new one, so values already set here are never overwritten. The true default passed to
     * getBoolean is never used, since the key's presence is checked first.
     */
    private void migrateLegacyProperties() {
        Storage.Editor editor = transaction();
        Storage legacyStorage = new StorageManager(getContext())
                .getStorage(LEGACY_CONFIG_MANAGER);

        if (legacyStorage != null) {

            if (!contains("asf_enabled") && legacyStorage.contains("ASF_ENABLED")) {
                editor.putBoolean("asf_enabled", legacyStorage
                        .getBoolean("ASF_ENABLED", true));
            }

            if (!contains("asf_oas_file_enabled")
                    && legacyStorage.contains("ASF_FILE_SCAN_ENABLED")) {
                editor.putBoolean("asf_oas_file_enabled", legacyStorage
                        .getBoolean("ASF_FILE_SCAN_ENABLED", true));
            }

            if (!contains("asf_preinstall_scan_enabled")
                    && legacyStorage.contains("ASF_PACKAGE_SCAN_ENABLED")) {
                editor.putBoolean("asf_preinstall_scan_enabled", legacyStorage
                        .getBoolean("ASF_PACKAGE_SCAN_ENABLED", true));
            }
        }

        // all migrated values are committed together
        editor.commit();
    }

    /**
     * Migration runs first so the migrated keys are already in place when the base upgrade runs.
     */
    @Override
    public void upgrade(int oldVersion, int newVersion) {

        // migrate legacy properties before upgrading - stay backward compatible
        migrateLegacyProperties();

        super.upgrade(oldVersion, newVersion);
    }
}
