/*
 * Holds the firewall settings in SharedPreferences and seeds them on upgrade from version 0 or any
 * version below FIRST_VERSION. Defaults are read from a bundled INI resource and written only for
 * keys the storage lacks. Then six settings from the app's default SharedPreferences are copied
 * in, overwriting whatever is there, so older stored values win over defaults. Upgrades from
 * FIRST_VERSION or later change nothing.
 */
package com.zenrivio.csf;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.intel.android.log.Logger;
import com.intel.android.storage.SharedPreferencesStorage;
import com.intel.android.storage.Storage;
import com.zenrivio.resources.R;
import com.zenrivio.utils.INIParser;
import com.zenrivio.utils.prefs.INISharedPreferences;

import java.util.Map;
import java.util.Set;

class CSFSettings extends SharedPreferencesStorage {
    private static final String TAG = "CSFSettings";
    private static final int FIRST_VERSION = 0x1eb;

    private final Context mContext;

    public CSFSettings(Context context, String name) {
        super(context, name);
        // The application context is kept for reading resources and default preferences during
        // upgrade.
        mContext = context.getApplicationContext();
    }

    @Override
    public void upgrade(int oldVersion, int newVersion) {

        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.debug(TAG, "oldVersion: " + oldVersion + ", newVersion: " + newVersion);
        }

        if (0 == oldVersion || oldVersion < FIRST_VERSION) {
            // If loading or writing the defaults throws, the exception is logged and the merge
            // below still runs.
            try {
                INIParser parser = new INIParser();
                parser.load(mContext.getResources().openRawResource(R.raw.csf_default_settings));
                // Wrapping the parser as SharedPreferences lets getAll yield the defaults as a
                // key-value map for the copy loop below.
                SharedPreferences rawSharedPreferences = new INISharedPreferences(parser);
                Storage.Editor editor = transaction();
                for (Map.Entry<String, ?> entry : rawSharedPreferences.getAll().entrySet()) {
                    String key = entry.getKey();
                    // Keys already stored are left untouched, so a user's existing value is never
                    // replaced by a default.
                    if (this.contains(key)) {
                        if (Logger.isLoggable(TAG, Log.DEBUG)) {
                            Logger.debug(TAG, "STORAGE_SETTINGS contains key: " + key);
                        }
                        continue;
                    }
                    if (Logger.isLoggable(TAG, Log.DEBUG)) {
                        Logger.debug(TAG, "STORAGE_SETTINGS NOT contains key: " + key);
                    }
                    Object obj = entry.getValue();
                    // Values are written by their runtime type; a value of any other type is
                    // skipped without a log entry.
                    if (obj instanceof String) {
                        editor.putString(key, (String) obj);
                    } else if (obj instanceof Integer) {
                        editor.putInt(key, (Integer) obj);
                    } else if (obj instanceof Long) {
                        editor.putLong(key, (Long) obj);
                    } else if (obj instanceof Float) {
                        editor.putFloat(key, (Float) obj);
                    } else if (obj instanceof Boolean) {
                        editor.putBoolean(key, (Boolean) obj);
                    } else if (obj instanceof Set<?>) {
                        editor.putStringSet(key, (Set<String>) obj);
                    }
                }
                editor.commit();
            } catch (Exception e) {
                Logger.warn(TAG, "failed to load default settings", e);
            }

            // merge old default preferences into the new setting
            SharedPreferences oldSetting = PreferenceManager.getDefaultSharedPreferences(mContext);

            // This second transaction is committed after the defaults, so a legacy value replaces
            // a default just written for the same key. For example, if the defaults supplied
            // CSF_SMS_MMS_RULES and the old preferences also hold it, the old value is what
            // remains.
            Storage.Editor editor = transaction();
            // Each legacy key is copied only when present, so the fallback values given to
            // getString and getBoolean are never stored here.
            if (oldSetting.contains("CSF_INCOMING_CALLS_RULES")) {
                Logger.debug(TAG, "merge old setting CSF_INCOMING_CALLS_RULES");
                editor.putString("CSF_INCOMING_CALLS_RULES",
                        oldSetting.getString("CSF_INCOMING_CALLS_RULES", ""));
            }
            if (oldSetting.contains("CSF_OUTGOING_CALLS_RULES")) {
                Logger.debug(TAG, "merge old setting CSF_OUTGOING_CALLS_RULES");
                editor.putString("CSF_OUTGOING_CALLS_RULES",
                        oldSetting.getString("CSF_OUTGOING_CALLS_RULES", ""));
            }
            if (oldSetting.contains("CSF_ROAMING_CALLS_RULES")) {
                Logger.debug(TAG, "merge old setting CSF_ROAMING_CALLS_RULES");
                editor.putString("CSF_ROAMING_CALLS_RULES",
                        oldSetting.getString("CSF_ROAMING_CALLS_RULES", ""));
            }
            if (oldSetting.contains("CSF_SMS_MMS_RULES")) {
                Logger.debug(TAG, "merge old setting CSF_SMS_MMS_RULES");
                editor.putString("CSF_SMS_MMS_RULES",
                        oldSetting.getString("CSF_SMS_MMS_RULES", ""));
            }
            // The anonymous-call and contacts-whitelist flags are copied as booleans, the four
            // rule settings as strings.
            if (oldSetting.contains("CFW_INCOMING_CALL_ANONYMOUS")) {
                Logger.debug(TAG, "merge old setting CFW_INCOMING_CALL_ANONYMOUS");
                editor.putBoolean("CFW_INCOMING_CALL_ANONYMOUS",
                        oldSetting.getBoolean("CFW_INCOMING_CALL_ANONYMOUS", false));
            }
            if (oldSetting.contains("CSF_WHITELIST_INCLUDE_CONTACTS")) {
                Logger.debug(TAG, "merge old setting CSF_WHITELIST_INCLUDE_CONTACTS");
                editor.putBoolean("CSF_WHITELIST_INCLUDE_CONTACTS",
                        oldSetting.getBoolean("CSF_WHITELIST_INCLUDE_CONTACTS", false));
            }
            editor.commit();
        }

    }

}
