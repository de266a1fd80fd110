/*
 * Models a channel detail document: a list of per-channel key entries under ChannelKeys plus a ttl
 * string. load parses JSON through CspJsonSerializer and hands each array element to
 * CspChannelKeySerializer, while toJSON rebuilds the same shape from the list. calculateExpiration
 * reads ttl as a duration and isExpired reads it as an absolute time in milliseconds, so its
 * meaning depends on whether it came from JSON or was set afterwards.
 */
package com.zenrivio.csp.core.messaging;

import com.zenrivio.csp.common.logging.Tracer;
import com.zenrivio.csp.common.serializer.CspJsonSerializer;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CspChannelDetailSerializer {

    private final String TAG = "CspChannelDetailSerializer";

    private static final String JSON_CHANNEL_KEYS = "ChannelKeys";
    private static final String JSON_TTL = "ttl";

    private ArrayList<CspChannelKeySerializer> keys;
    private String ttl;

    public CspChannelDetailSerializer() {
        this.keys = new ArrayList<CspChannelKeySerializer>();
    }

    /**
     * Treats ttl as a duration in milliseconds and adds it to the current time; for example, a ttl
     * of 60000 at time 1000 gives 61000. A null or non-numeric ttl makes parseLong throw
     * NumberFormatException.
     */
    public long calculateExpiration() {
        Long expireInMilliSecs = Long.parseLong(this.ttl, 10);
        return expireInMilliSecs + System.currentTimeMillis();
    }

    public ArrayList<CspChannelKeySerializer> getKeys() {
        return keys;
    }

    public String getTtl() {
        return ttl;
    }

    /**
     * Checks if the time_to_live is expired for this channel
     *
     * @return true if the channel is expired.
     */
    public boolean isExpired() {
        // ttl is compared directly with the clock here, so it must already hold an absolute expiry
        // time such as the one calculateExpiration produces.
        long ttlLong = Long.parseLong(this.ttl);

        return System.currentTimeMillis() > ttlLong;
    }

    public boolean load(String jsonString) {
        boolean result = false;

        CspJsonSerializer parser = new CspJsonSerializer();
        try {
            parser.loadJSON(jsonString, false);

            this.ttl = parser.extractStringFromJSON(JSON_TTL, true, false, false);
            String keysJSON = parser.extractStringFromJSON(JSON_CHANNEL_KEYS, true, false, false);

            JSONArray keysArray = new JSONArray(keysJSON);

            // New keys are appended to the existing list, which load does not clear, so loading
            // twice on one instance accumulates entries.
            for (int jj = 0; jj < keysArray.length(); jj++) {
                JSONObject key = keysArray.getJSONObject(jj);
                CspChannelKeySerializer channelKey = new CspChannelKeySerializer();

                result = channelKey.load(key.toString());
                // The first key that fails to load stops the loop and returns false, and the keys
                // added before it stay in the list.
                if (!result) {
                    return result;
                }

                this.keys.add(channelKey);
            }

            result = true;
        } catch (Exception ex) {
            Tracer.e(TAG, "Exception in load :" + ex.getMessage());
        }

        return result;
    }

    public void setKeys(ArrayList<CspChannelKeySerializer> keys) {
        this.keys = keys;
    }

    public void setTtl(String ttl) {
        this.ttl = ttl;
    }

    public String toJSON() {
        String serialize = null;

        try {
            JSONObject jsonOb = new JSONObject();
            JSONArray jsonArray = new JSONArray();

            for (CspChannelKeySerializer key : this.keys) {
                jsonArray.put(key.toJSONObject());
            }

            jsonOb.put(JSON_CHANNEL_KEYS, jsonArray);
            jsonOb.put(JSON_TTL, this.ttl);

            serialize = jsonOb.toString();
        } catch (JSONException ex) {
        }

        // Null when building the JSON throws.
        return serialize;
    }
}
