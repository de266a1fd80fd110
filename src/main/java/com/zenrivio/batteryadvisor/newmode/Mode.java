package com.zenrivio.batteryadvisor.newmode;

import com.intel.android.log.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * Each mode is an configuration set for the device.
 */

public class Mode {
    private static final String TAG = "BA_Mode";
    private String mName;
    private Map<String, ModeItem> mConfig;

    public Mode(String name) {
        mName = name;
        mConfig = new HashMap<String, ModeItem>();
    }

    public Mode(String name, Map<String, ModeItem> config) {
        mName = name;
        // The map is copied, so later changes to the caller's map don't alter this mode; the
        // ModeItem objects themselves are shared.
        mConfig = new HashMap<String, ModeItem>(config);
    }

    /**
     * Create one Mode instance from the supplied JSON string with specified
     * name.
     * 
     * @param name
     * @param json
     * @return Mode instance
     */
    public static Mode fromJson(String name, String json) {
        Mode mode = new Mode(name);
        try {
            JSONObject obj = new JSONObject(json);
            if (obj != null) {
                Iterator<String> keys = obj.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    ModeItem item = new ModeItem();
                    // A key such as "wifi@B#I" yields name "wifi", type B and valid false. A key
                    // "level" with no '@' is read as an int.
                    if(key.endsWith("#I")) {
                        item.valid = false;
                    }else {
                    	item.valid = true;
                    }
                    String type = "I";
                    String modeName = key;
                    int typeIndex = key.indexOf('@');
                    if (typeIndex > 0) {
                        // Only the single character after '@' is the type; an unknown letter
                        // leaves state unset.
                        type = key.substring(typeIndex + 1, typeIndex + 2);
                        modeName = key.substring(0, typeIndex);
                    }
                    typeIndex = modeName.indexOf('#');
                    if (typeIndex > 0) {
                        modeName = modeName.substring(0, typeIndex);
                    }
                    item.name = modeName;
                    if (type.equals("B")) {
                        item.state = obj.getBoolean(key);
                    } else if (type.equals("I")) {
                        item.state = obj.getInt(key);
                    } else if (type.equals("S")) {
                        item.state = obj.getString(key);
                    }
                    mode.mConfig.put(modeName, item);
                }
            }
        } catch (Exception e) {
            // Any parse or type error stops the loop. Items read before it stay in the returned
            // mode, and malformed JSON gives an empty mode.
            Logger.debug(TAG, "", e);
        }
        return mode;
    }

    /**
     * Add on ModeItem instance as the config item of the Mode
     * 
     * @param item
     */
    public void addConfig(ModeItem item) {
        mConfig.put(item.name, item);
    }

    /**
     * Get the configurate items under this mode
     * 
     * @return lists of ModeItem
     */
    public List<ModeItem> getConfig() {
        List<ModeItem> ret = new ArrayList<ModeItem>();
        Set<Map.Entry<String, ModeItem>> configs = mConfig.entrySet();
        for (Map.Entry<String, ModeItem> entry : configs) {
            // Each entry goes into the list as a new ModeItem built from the stored one, so
            // callers don't receive the stored objects.
            ret.add(new ModeItem(entry.getValue()));
        }
        return ret;
    }

    public String getName() {
        return mName;
    }

    public void removeConfig(String name) {
        mConfig.remove(name);
    }

    /**
     * Covert all configuration items into JSON string.
     * 
     * @return JSON format string
     */
    public String toConfigJson() {
        Set<Map.Entry<String, ModeItem>> configs = mConfig.entrySet();
        if (!configs.isEmpty()) {
            try {
                JSONObject obj = new JSONObject();
                for (Map.Entry<String, ModeItem> entry : configs) {
                    ModeItem item = entry.getValue();
                    StringBuilder fullName = new StringBuilder(item.name);
                    Object state = item.state;
                    if (state instanceof Integer) {
                        fullName.append("@I");
                    } else if (state instanceof Boolean) {
                        fullName.append("@B");
                    } else {
                        fullName.append("@S");
                    }
                    if(item.valid == false) {
                    	fullName.append("#I");
                    }
                    obj.put(fullName.toString(), state);
                }
                // Returns "" when there are no items or serializing fails.
                return new String("") + obj.toString();
            } catch (Exception e) {
                Logger.debug(TAG, "", e);
            }
        }

        return "";
    }
}
