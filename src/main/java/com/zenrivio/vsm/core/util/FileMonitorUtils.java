/*
 * Turns a JSON config string into a list of path and watch-flag entries, read from the object's
 * "values" array.
 */
package com.zenrivio.vsm.core.util;

import android.util.Log;
import com.intel.android.log.Logger;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FileMonitorUtils {

    public static List<FileMonitorConfig> parseConfig(String config) {
        final String TAG = "FileMonitorUtils:parseConfig";
        List<FileMonitorConfig> result = new LinkedList<FileMonitorConfig>();

        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.debug(TAG, "config string: " + config);
        }

        try {
            JSONObject root = new JSONObject(config);

            JSONArray values = root.getJSONArray("values");

            for (int i = 0; i < values.length(); i++) {
                // A non-object element makes this cast or the next getters throw, as does a
                // missing "path" or "isWatched". Either one ends the loop but keeps the entries
                // already added.
                JSONObject temp = (JSONObject) values.opt(i);
                if (Logger.isLoggable(TAG, Log.DEBUG)) {
                    Logger.debug(TAG, temp.toString());
                }
                result.add(new FileMonitorConfig(temp.getString("path"), temp
                        .getBoolean("isWatched")));
            }
        } catch (Exception e) {
            // Every failure, including invalid JSON or a missing "values" array, is only logged.
            // The caller gets an empty or partial list, never null.
            Logger.debug(TAG, "parse config exception", e);
        }
        return result;
    }
}
