/*
 * Settings storage backed by "datam.cfg". Construction guarantees an instance_id entry: the Google
 * instance ID, or a random UUID when that ID is empty. Writes and key checks use static helpers
 * that load the same file through ConfigLoader. gaid_allowed is computed from ConfigManager
 * country settings and origin_country is read from ConfigManager rather than storage. gaid is read
 * from storage only while gaid_allowed is true.
 */
package com.zenrivio.datareport;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.iid.InstanceID;
import com.intel.android.log.Logger;
import com.intel.android.storage.SharedPreferencesStorage;
import com.zenrivio.android.config.ConfigLoader;
import com.zenrivio.android.config.ConfigValue;
import com.zenrivio.wsstorage.ConfigManager;

import java.util.UUID;

public class DataMonetizationSettings extends SharedPreferencesStorage {

    public enum SwitchConfig {
        DISABLED, ENABLED;
    }

    public enum MainscreenConfig {
        DISABLED, ENABLED;
    }

    public enum NotificationConfig {
        DISABLED, IMPORTANT, CRITICAL;
    }

    public enum WidgetConfig {
        DISABLED, GREEN, ORANGE;
    }

    /**
     * Each *_DISABLED constant is the ordinal of DISABLED, which comes first in every enum, so all
     * of them equal 0.
     */
    public final static int SWITCH_DISABLED = SwitchConfig.DISABLED.ordinal();

    public static final int MAINSCREEN_DISABLED = MainscreenConfig.DISABLED.ordinal();
    public static final int NOTIFICATION_DISABLED = NotificationConfig.DISABLED.ordinal();
    public static final int WIDGET_DISABLED = WidgetConfig.DISABLED.ordinal();
    public static final Boolean DEFAULT_FALSE = false;

    public DataMonetizationSettings(Context context) {
        super(context, "datam.cfg");
        ensureInstanceId(context);
    }

    private void ensureInstanceId(Context context) {
        // Runs on every construction but writes only when the key is absent, so an existing id is
        // kept.
        if (!containsKey(context, "instance_id")) {
            String iid = InstanceID.getInstance(context).getId();
            if (Logger.isLoggable("DataMonetizationSettings", Log.DEBUG))
                Logger.debug("DataMonetizationSettings", "instance id is generated! iid " + iid);
            putValue(context, "instance_id", TextUtils.isEmpty(iid)? UUID.randomUUID().toString() : iid);
        }
    }

    public static void putValue(Context context, String key, String value) {
        ConfigValue map = (ConfigValue) new ConfigLoader(context).getConfig("datam.cfg");
        // commit writes the value to storage before returning.
        map.edit().putString(key, value).commit();
    }

    public static boolean containsKey(Context context, String key) {
        ConfigValue map = (ConfigValue) new ConfigLoader(context).getConfig("datam.cfg");
        return map.contains(key);
    }

    @Override
    public boolean getBoolean(String key, boolean defaultValue) {
        boolean value = false;
        switch (key) {
            case "gaid_allowed":
                // Get origin country
                ConfigManager cm = ConfigManager.getInstance(getContext());
                String country = cm.getStringConfig(ConfigManager.Configuration.ORIGIN_COUNTRY);
                if (TextUtils.isEmpty(country)) { // no country data, can not decide
                    value = false;
                } else {                          // has country, check if it is in the allowed list
                    // Case-insensitive substring test of the country within the allowed list.
                    // Example: country "DE" and list "de,fr" give "de,fr".contains("de"), which is
                    // true. defaultValue is not consulted for this key.
                    value = cm.getStringConfig(ConfigManager.Configuration.IS_GAID_ALLOWED).toLowerCase().contains(country.toLowerCase());
                }
                break;
            default:
                value = super.getBoolean(key, defaultValue);
        }
        return value;
    }

    @Override
    public String getString(String key, String defaultValue) {
        String value;
        switch (key) {
            case "origin_country":
                value = ConfigManager.getInstance(getContext()).getStringConfig(ConfigManager.Configuration.ORIGIN_COUNTRY);
                break;
            case "gaid": // only read when the origin country allows it
                if (!getBoolean("gaid_allowed", DEFAULT_FALSE)) {
                    value = defaultValue;
                    break;
                }
            // When gaid_allowed is true, the gaid case falls through to here and reads the stored
            // value.
            default:
                value = super.getString(key, defaultValue);
        }
        return value;
    }
}
