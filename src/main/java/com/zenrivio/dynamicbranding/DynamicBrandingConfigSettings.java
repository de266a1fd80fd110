/*
 * Keeps branding settings in the shared-preferences storage named Config.STORAGE_NAME. The static
 * helpers open that storage through StorageManager on each call and read with the given default or
 * write in a one-put transaction. On upgrade, values held in older storages are copied into the
 * new keys, each only where the new key is not yet set, before the base upgrade runs.
 */
package com.zenrivio.dynamicbranding;

import android.content.Context;
import android.text.TextUtils;

import com.intel.android.storage.SharedPreferencesStorage;
import com.intel.android.storage.Storage;
import com.intel.android.storage.StorageManager;

final class DynamicBrandingConfigSettings extends SharedPreferencesStorage {

    private static final String LEGACY_CONFIG_MANAGER = "legacy.config_manager";
    private static final String LEGACY_PROPERTY_BRANDING_URL = "BRANDING_URL";
    private static final String LEGACY_PROPERTY_SECONDARY_BRANDING_URL = "RESOURCE_LOADING_URL";
    private static final String LEGACY_PROPERTY_FORCE_BRANDING = "FORCE_BRANDING";
    private static final String LEGACY_POLICY_MANAGER = "legacy.policy_manager";
    private static final String LEGACY_PROPERTY_ACTIVATED = "Activated";

    public DynamicBrandingConfigSettings(Context context) {
        super(context, DynamicBrandingConstants.Config.STORAGE_NAME);
    }

    /**
     * Each static getter opens the storage by name anew, so it needs no instance of this class;
     * the default is returned when the property is unset.
     */
    final static boolean getBoolean(Context context, String property, boolean defValue) {
        Storage storage = new StorageManager(context).getStorage(DynamicBrandingConstants.Config.STORAGE_NAME);
        return storage.getBoolean(property, defValue);
    }

    final static int getInt(Context context, String property, int defValue) {
        Storage storage = new StorageManager(context).getStorage(DynamicBrandingConstants.Config.STORAGE_NAME);
        return storage.getInt(property, defValue);
    }

    final static String getString(Context context, String property, String defValue) {
        Storage storage = new StorageManager(context).getStorage(DynamicBrandingConstants.Config.STORAGE_NAME);
        return storage.getString(property, defValue);
    }

    /**
     * All copies go into one editor committed at the end, so the migrated values are written
     * together in a single transaction.
     */
    private final void migrateLegacyProperties() {
        Storage.Editor editor = transaction();
        // A key already present in this storage is left as it is, so running the migration again
        // does not overwrite newer values.
        if (!contains(DynamicBrandingConstants.Config.PROPERTY_BRANDING_URL)) {
            String legacyBrandingUrl =
                    new StorageManager(getContext()).getStorage(LEGACY_CONFIG_MANAGER)
                            .getString(LEGACY_PROPERTY_BRANDING_URL, null);
            if (!TextUtils.isEmpty(legacyBrandingUrl)) {
                editor.putString(DynamicBrandingConstants.Config.PROPERTY_BRANDING_URL,
                        legacyBrandingUrl);
            }
        }

        if (!contains(DynamicBrandingConstants.Config.PROPERTY_SECONDARY_BRANDING_URL)) {
            String legacySecondaryBrandingUrl =
                    new StorageManager(getContext()).getStorage(LEGACY_CONFIG_MANAGER)
                            .getString(LEGACY_PROPERTY_SECONDARY_BRANDING_URL, null);
            if (!TextUtils.isEmpty(legacySecondaryBrandingUrl)) {
                editor.putString(DynamicBrandingConstants.Config.PROPERTY_SECONDARY_BRANDING_URL,
                        legacySecondaryBrandingUrl);
            }
        }

        if (!contains(DynamicBrandingConstants.Config.PROPERTY_FORCE_BRANDING)) {
            String legacyForceBranding =
                    new StorageManager(getContext()).getStorage(LEGACY_CONFIG_MANAGER)
                            .getString(LEGACY_PROPERTY_FORCE_BRANDING, null);
            // The legacy flag is held as text and stored here as a boolean; Boolean.parseBoolean
            // gives true only for "true" in any case, so "TRUE" becomes true and "yes" becomes
            // false.
            if (!TextUtils.isEmpty(legacyForceBranding)) {
                editor.putBoolean(DynamicBrandingConstants.Config.PROPERTY_FORCE_BRANDING,
                        Boolean.parseBoolean(legacyForceBranding));
            }
        }

        // Both conditions must hold: no content version yet and the legacy policy storage marked
        // activated.
        if (// check if it is legacy installed
        TextUtils.isEmpty(getString(DynamicBrandingConstants.Config.PROPERTY_CONTENT_VERSION, null))
                && new StorageManager(getContext()).getStorage(LEGACY_POLICY_MANAGER)
                        .getBoolean(LEGACY_PROPERTY_ACTIVATED, false)) {
            editor.putString(DynamicBrandingConstants.Config.PROPERTY_CONTENT_VERSION, "upgraded");
        }

        editor.commit();
    }

    final static void reset(Context context) {
        Storage storage = new StorageManager(context).getStorage(DynamicBrandingConstants.Config.STORAGE_NAME);
        storage.reset();
    }

    final static void setInt(Context context, String property, int value) {
        Storage storage = new StorageManager(context).getStorage(DynamicBrandingConstants.Config.STORAGE_NAME);
        // Each setter commits its own transaction, so two calls are two separate writes.
        storage.transaction().putInt(property, value).commit();
    }

    final static void setString(Context context, String property, String value) {
        Storage storage = new StorageManager(context).getStorage(DynamicBrandingConstants.Config.STORAGE_NAME);
        storage.transaction().putString(property, value).commit();
    }

    @Override
    public boolean isSelfManaged() {
        return true;
    }

    @Override
    public void upgrade(int oldVersion, int newVersion) {
        // Migration runs first so the legacy values are in place before the base upgrade step.
        migrateLegacyProperties();

        super.upgrade(oldVersion, newVersion);
    }
}
