/*
 * Holds the Authorization and SenderId pair for one channel and converts it to and from JSON. load
 * fills both fields from a JSON string via CspJsonSerializer, and toJSONObject writes them back
 * under the same names, so the two methods share one shape.
 */
package com.zenrivio.csp.core.messaging;

import com.zenrivio.csp.common.logging.Tracer;
import com.zenrivio.csp.common.serializer.CspJsonSerializer;

import org.json.JSONException;
import org.json.JSONObject;

public class CspChannelKeyInfoSerializer {

    private final String TAG = "CspChannelKeyInfoSerializer";

    private static final String JSON_AUTHORIZATION_KEY = "Authorization";
    private static final String JSON_SENDER_ID = "SenderId";

    private String authorizationKey;
    private String senderId;

    public CspChannelKeyInfoSerializer() {
    }

    public String getAuthorizationKey() {
        return authorizationKey;
    }

    public String getSenderId() {
        return senderId;
    }

    /**
     * Returns true only when parsing and both extractions finish without an exception. If the
     * second extraction fails, authorizationKey keeps its newly read value and senderId is left
     * unchanged.
     */
    public boolean load(String jsonString) {
        boolean result = false;

        CspJsonSerializer parser = new CspJsonSerializer();

        try {
            parser.loadJSON(jsonString, false);

            this.authorizationKey = parser.extractStringFromJSON(JSON_AUTHORIZATION_KEY, true, false, false);
            this.senderId = parser.extractStringFromJSON(JSON_SENDER_ID, true, false, false);

            result = true;
        } catch (Exception ex) {
            Tracer.e(TAG, "Exception in load :" + ex.getMessage());
        }

        return result;
    }

    public void setAuthorizationKey(String authorizationKey) {
        this.authorizationKey = authorizationKey;
    }

    public void setSenderId(String senderId) {
        this.senderId = senderId;
    }

    public JSONObject toJSONObject() {
        JSONObject jsonOb = null;

        try {
            jsonOb = new JSONObject();
            jsonOb.put(JSON_AUTHORIZATION_KEY, this.authorizationKey);
            jsonOb.put(JSON_SENDER_ID, this.senderId);
        } catch (JSONException ex) {
            // Null tells the caller that the object could not be built.
            jsonOb = null;
        }

        return jsonOb;
    }
}
