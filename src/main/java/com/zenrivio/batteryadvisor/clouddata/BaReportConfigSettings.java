/*
 * Names the shared-preferences storage ba.cloud.report and gives the keys and defaults for
 * uploading the device battery report. Reporting is off by default here, the default API version
 * is "1" and the default interval is 0. The key strings match those in the lookup settings, but
 * the values live in a separate storage. As with the lookup settings, a storage upgrade deletes
 * the stored address and key so that readers fall back to their defaults.
 */
package com.zenrivio.batteryadvisor.clouddata;

import android.content.Context;

import com.intel.android.storage.SharedPreferencesStorage;
import com.intel.android.storage.Storage;

public final class BaReportConfigSettings extends SharedPreferencesStorage {

    /**
     * A CloudClient built on this storage reads these entries through BaLookupConfigSettings
     * constants; this works because the key strings (addr, api, api_ver, key) are identical.
     */
    public static final String STORAGE_NAME = "ba.cloud.report";
    public static final String BA_CLOUD_REPORT_ENABLED = "enabled";
    public static final boolean DEFAULT_BA_CLOUD_REPORT_ENABLED = false;

    public static final String BA_CLOUD_REPORT_API = "api";
    public static final String DEFAULT_BA_CLOUD_REPORT_API = "REP";

    public static final String BA_CLOUD_REPORT_API_VER = "api_ver";
    public static final String DEFAULT_BA_CLOUD_REPORT_API_VER = "1";

    public static final String BA_CLOUD_REPORT_ADDR = "addr";

    public static final String DEFAULT_BA_CLOUD_REPORT_ADDR = "https://appcloud.example/rep/v1/devices/";

    public static final String BA_CLOUD_REPORT_KEY = "key";
    public static final String DEFAULT_BA_CLOUD_REPORT_KEY = "YOUR_REPORT_API_KEY";

    public static final String BA_CLOUD_REPORT_INTERVAL = "interval";
    public static final int DEFAULT_BA_CLOUD_REPORT_INTERVAL = 0;
    
    public static final String BA_CLOUD_REPORT_START_HOUR = "start_hour";
    public static final int DEFAULT_BA_CLOUD_REPORT_START_HOUR = 2;

    public static final String BA_CLOUD_REPORT_RANDOM_RANGE = "random_range";
    public static final int DEFAULT_BA_CLOUD_REPORT_RANDOM_RANGE = 5;
    
    public BaReportConfigSettings(Context context) {
        super(context, STORAGE_NAME);
    }
    
    @Override
    public void upgrade(int oldVersion, int newVersion) {
        // The deletion is committed before the base upgrade runs, so any stored address or key is
        // gone by the time it finishes.
        final Storage.Editor editor = transaction();
        // delete stored address and key so the defaults apply
        editor.remove(BA_CLOUD_REPORT_ADDR);
        editor.remove(BA_CLOUD_REPORT_KEY);
        editor.commit();
        super.upgrade(oldVersion, newVersion);
    }
}
