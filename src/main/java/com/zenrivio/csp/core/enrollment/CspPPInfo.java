/*
 * Holds key types and a flat map of parameters and turns them into one JSON object. The key types
 * go under key_types as a nested object, while each parameter becomes its own top-level property
 * of that same object.
 */
package com.zenrivio.csp.core.enrollment;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

class CspPPInfo {
    private static final String JSON_KEY_TYPES = "key_types";
    private CspAppKeyTypes appKeyTypes;
    private HashMap<String, String> ppParams;

    /**
     * When unset, a fresh empty CspAppKeyTypes is returned on each call and is not stored, so
     * changes made to it are lost.
     */
    public CspAppKeyTypes getAppKeyTypes() {
        if(appKeyTypes==null){
            return new CspAppKeyTypes();
        }else {
            return appKeyTypes;
        }
    }

    /**
     * Like getAppKeyTypes, returns a new empty map each time when unset, so entries put into it
     * are not kept.
     */
    public HashMap<String, String> getPpParams() {
        if (ppParams==null){
            return new HashMap<>();
        }else {
            return ppParams;
        }
    }

    public void setAppKeyTypes(CspAppKeyTypes appKeyTypes) {
        this.appKeyTypes = appKeyTypes;
    }

    public void setPpParams(HashMap<String, String> ppParams) {
        this.ppParams = ppParams;
    }

    public JSONObject toJSON() {
        JSONObject jsonObject = new JSONObject();
        try {
            /*
             * KEY_TYPES
             */
            jsonObject.put(JSON_KEY_TYPES, getAppKeyTypes().toJSON());
            /*
             * PP_PARAMS
             */
            Iterator<String> keys = getPpParams().keySet().iterator();
            // A parameter named key_types would replace the nested key types written above, since
            // put overwrites an existing name.
            while (keys.hasNext()) {
                String key = keys.next();
                String value = getPpParams().get(key);
                jsonObject.put(key, value);
            }
            return jsonObject;
        } catch (Exception e) {
            // Any failure returns the object as filled so far, never null.
            return jsonObject;
        }
    }
}
