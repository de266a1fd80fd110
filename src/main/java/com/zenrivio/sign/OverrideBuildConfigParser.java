/*
 * Keeps the text of an override build config with every '#' comment removed, and reads a leading
 * '#' line as a JSON object that backs the flag getters. Null or empty text gives null data and
 * null properties, so every flag then reads false.
 */
package com.zenrivio.sign;

import android.text.TextUtils;
import android.util.Log;

import org.json.JSONObject;

public class OverrideBuildConfigParser {
    public final static String DEBUG = "debug";
    public final static String LOGGING = "logging";

    private final static String TAG = "Signer";

    private final JSONObject mProperties;
    private final String mBuildConfigData;

    /**
     * The JSON line is read from the raw text because comment removal strips the leading '#' line.
     */
    public OverrideBuildConfigParser(String buildConfig) {
        mBuildConfigData = removeBuildConfigComents(buildConfig);
        mProperties = SignerUtils.getJSONObject(getJsonLine(buildConfig));
    }


    /**
     * Only text whose first character is '#' yields a line. For "#{\"debug\":true}\nrest" the
     * newline is at index 15, so characters 1 to 14 give {"debug":true}.
     */
    public static final String getJsonLine(String data) {
        String jsonLine = null;
        if (!TextUtils.isEmpty(data) && data.charAt(0) == '#') {
            int index = data.indexOf('\n');
            if (index > 1) {
                jsonLine = data.substring(1, index).trim();
            } else {
                jsonLine = data.substring(1).trim();
            }
        }
        return jsonLine;
    }

    public static final String removeBuildConfigComents(String data) {
        if (!TextUtils.isEmpty(data)) {
            // The pattern removes each '#' through the end of its line but leaves the newlines.
            // Text made only of comments ends up empty and is returned as null.
            final String output = data.replaceAll("#.*$?m*", "").trim();
            Log.d(TAG, "build config to be used\n" + data);
            data = output.length() > 0 ? output : null;
        } else {
            data = null;
            Log.v(TAG, "override build config not found");
        }
        return data;
    }

    public String getBuildConfigData() {
        return mBuildConfigData;
    }

    public boolean isDebug() {
        return optJsonBooleanProperty(DEBUG);
    }

    public boolean isLoggingEnabled() {
        return optJsonBooleanProperty(LOGGING);
    }

    public boolean optJsonBooleanProperty(String property) {
        // optBoolean gives false for a missing key, so an absent property and a null object both
        // read as false.
        final boolean value = mProperties != null ? mProperties.optBoolean(property) : false;
        Log.d(TAG, "value of property " + property + " is " + value);
        return value;
    }
}
