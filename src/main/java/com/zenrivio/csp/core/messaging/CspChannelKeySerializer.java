/*
 * Pairs a channel name, stored as c_nm, with its key info, stored as a nested object under keys.
 * load reads the name, then passes the keys value as a JSON string to the contained
 * CspChannelKeyInfoSerializer. toJSONObject nests that object's own JSON the same way.
 */
package com.zenrivio.csp.core.messaging;

import com.zenrivio.csp.common.logging.Tracer;
import com.zenrivio.csp.common.serializer.CspJsonSerializer;

import org.json.JSONException;
import org.json.JSONObject;

public class CspChannelKeySerializer {

    private final String TAG = "CspChannelKeySerializer";

    private static final String JSON_CHANNEL_KEY_INFO = "keys";
    private static final String JSON_CHANNEL_NAMES = "c_nm";

    private CspChannelKeyInfoSerializer channelKeyInfo;
    private String channelName;

    public CspChannelKeySerializer() {
        this.channelKeyInfo = new CspChannelKeyInfoSerializer();
    }

    public CspChannelKeyInfoSerializer getChannelKeyInfo() {
        return channelKeyInfo;
    }

    public String getChannelName() {
        return channelName;
    }

    /**
     * Returns true only when the nested key info loads; the channel name is kept even when that
     * nested load fails.
     */
    public boolean load(String jsonString) {
        boolean result = false;

        CspJsonSerializer parser = new CspJsonSerializer();
        try {
            parser.loadJSON(jsonString, false);

            this.channelName = parser.extractStringFromJSON(JSON_CHANNEL_NAMES, true, false, false);

            String channelInfo = parser.extractStringFromJSON(JSON_CHANNEL_KEY_INFO, true, false, false);

            // Loads into the instance made by the constructor or given to setChannelKeyInfo,
            // replacing its fields instead of creating a new object.
            if( this.channelKeyInfo.load(channelInfo) ) {
                result = true;
            }
        } catch (Exception ex) {
            Tracer.e(TAG, "Exception in load :" + ex.getMessage());
        }

        return result;
    }

    public void setChannelKeyInfo(CspChannelKeyInfoSerializer channelKeyInfo) {
        this.channelKeyInfo = channelKeyInfo;
    }

    public void setChannelName(String channelName) {
        this.channelName = channelName;
    }

    public JSONObject toJSONObject() {
        JSONObject jsonOb = null;

        try {
            jsonOb = new JSONObject();
            jsonOb.put(JSON_CHANNEL_KEY_INFO, this.channelKeyInfo.toJSONObject());
            jsonOb.put(JSON_CHANNEL_NAMES, this.channelName);
        } catch (JSONException ex) {
            // Null when either put fails.
            jsonOb = null;
        }

        return jsonOb;
    }
}
