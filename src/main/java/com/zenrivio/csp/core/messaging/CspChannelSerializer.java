/*
 * Holds a flat map from channel name to a string value and converts it to and from a JSON object.
 * load replaces the whole map with what CspJsonSerializer extracts from the JSON. toJSONObject
 * writes each entry back as a top-level string property.
 */
package com.zenrivio.csp.core.messaging;

import com.zenrivio.csp.common.logging.Tracer;
import com.zenrivio.csp.common.serializer.CspJsonSerializer;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class CspChannelSerializer {
    private final String TAG = "CspChannelSerializer";

    private HashMap<String, String> channelNameToInfo;

    public CspChannelSerializer() {
        channelNameToInfo = new HashMap<>();
    }

    public HashMap<String, String> getChannelNameToInfo() {
        return channelNameToInfo;
    }

    /**
     * On failure the previous map is kept, because the field is assigned only after extraction
     * returns.
     */
    public boolean load(String jsonString) {
        boolean result = false;

        CspJsonSerializer parser = new CspJsonSerializer();
        try {
            parser.loadJSON(jsonString, false);
            this.channelNameToInfo = parser.extractHashmapFromJSON();

            result = true;
        } catch (Exception ex) {
            Tracer.e(TAG, "Exception in load :" + ex.getMessage());
        }

        return result;
    }

    public void setChannelNameToInfo(HashMap<String, String> channelNameToInfo) {
        this.channelNameToInfo = channelNameToInfo;
    }

    public JSONObject toJSONObject() {
        JSONObject jsonOb = null;

        try {
            jsonOb = new JSONObject();

            if( this.channelNameToInfo.size() > 0 ) {

                for( String channelName : this.channelNameToInfo.keySet() ) {
                    jsonOb.put(channelName, this.channelNameToInfo.get(channelName));
                }
            }
        } catch (JSONException ex) {
            // Null when a put fails. An empty map gives an empty object, not null.
            jsonOb = null;
        }

        return jsonOb;
    }
}
