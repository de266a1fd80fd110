/*
 * Names the shared-preferences storage ba.cloud.lookup and gives the keys and defaults for the
 * cloud app lookup. These cover the on/off switch, a first-run flag, the API name and version, the
 * server address and key, and scheduling values. BACloudClientMgr reads the enabled and first-run
 * keys. CloudClient reads the address, API, version and key entries through these same key names.
 * When the storage version is upgraded, the stored address and key are deleted, so later reads
 * fall back to the caller's defaults.
 */
package com.zenrivio.batteryadvisor.clouddata;

import android.content.Context;

import com.intel.android.storage.SharedPreferencesStorage;
import com.intel.android.storage.Storage;

public final class BaLookupConfigSettings extends SharedPreferencesStorage {

    public static final String STORAGE_NAME = "ba.cloud.lookup";
    public static final String BA_CLOUD_LOOKUP_ENABLED = "enabled";
    /**
     * BACloudClientMgr reads this key with its own fallback of false, not with this constant.
     */
    public static final boolean DEFAULT_BA_CLOUD_LOOKUP_ENABLED = true;

    /**
     * BACloudClientMgr sets this to true just before it queues the first lookup.
     */
    public static final String BA_CLOUD_LOOKUP_FIRST = "ba_cloud_lookup_first";

    public static final String BA_CLOUD_LOOKUP_API = "api";
    public static final String DEFAULT_BA_CLOUD_LOOKUP_API = "REP";

    public static final String BA_CLOUD_LOOKUP_API_VER = "api_ver";
    public static final String DEFAULT_BA_CLOUD_LOOKUP_API_VER = "3";

    public static final String BA_CLOUD_LOOKUP_ADDR = "addr";
    public static final String DEFAULT_BA_CLOUD_LOOKUP_ADDR = "https://appinfo.example/rep/v1/models/";

    public static final String BA_CLOUD_LOOKUP_KEY = "key";
    public static final String DEFAULT_BA_CLOUD_LOOKUP_KEY = "YOUR_LOOKUP_API_KEY";

    public static final String BA_CLOUD_LOOKUP_INTERVAL = "interval";
    public static final int DEFAULT_BA_CLOUD_LOOKUP_INTERVAL = 1;

    public static final String BA_CLOUD_LOOKUP_START_HOUR = "start_hour";
    public static final int DEFAULT_BA_CLOUD_LOOKUP_START_HOUR = 2;

    public static final String BA_CLOUD_LOOKUP_RANDOM_RANGE = "random_range";
    public static final int DEFAULT_BA_CLOUD_LOOKUP_RANDOM_RANGE = 5;

    public BaLookupConfigSettings(Context context) {
        super(context, STORAGE_NAME);
    }

    @Override
    public void upgrade(int oldVersion, int newVersion) {
        // The removal is committed before super.upgrade runs. After that, CloudClient.config reads
        // mDefaultServer.addr and mDefaultServer.key in place of any stored values.
        final Storage.Editor editor = transaction();
        // delete stored address and key so the defaults apply
        editor.remove(BA_CLOUD_LOOKUP_ADDR);
        editor.remove(BA_CLOUD_LOOKUP_KEY);
        editor.commit();
        super.upgrade(oldVersion, newVersion);
    }
}
