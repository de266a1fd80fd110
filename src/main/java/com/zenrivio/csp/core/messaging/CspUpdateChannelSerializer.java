/*
 * Wraps a channel map and a channel request into one JSON document under the channels and
 * channel_request keys. It also reads such a document back into the same two objects.
 */
package com.zenrivio.csp.core.messaging;

import com.zenrivio.csp.common.logging.Tracer;
import com.zenrivio.csp.common.serializer.CspJsonSerializer;

import org.json.JSONException;
import org.json.JSONObject;

public class CspUpdateChannelSerializer {
    private static final String JSON_CHANNELS = "channels";
    private static final String JSON_CHANNEL_REQUEST = "channel_request";
    
    private final String TAG = "CspUpdateChannelSerializer";
    
    /**
     * Both parts start as fresh objects, so the getters return non-null objects unless a setter is
     * passed null.
     */
    private CspChannelSerializer channels = new CspChannelSerializer();
    private CspUpdateChannelRequest channelRequest = new CspUpdateChannelRequest();

    public CspUpdateChannelRequest getChannelRequest() {
        return channelRequest;
    }
    
    public CspChannelSerializer getChannels() {
        return channels;
    }
    
    /**
     * Loads channels first and reads the request only if that succeeds. The result is true only
     * when both loads succeed; any exception gives false.
     */
    public boolean load(String payload) {
        boolean isSuccess = false;
        CspJsonSerializer jsonSerializer = new CspJsonSerializer();
            
        try {
            jsonSerializer.loadJSON(payload, false);        
            String data = jsonSerializer.extractStringFromJSON(JSON_CHANNELS, true, false, false);
            if (channels.load(data)) {
                data = jsonSerializer.extractStringFromJSON(JSON_CHANNEL_REQUEST, true, false, false);
                isSuccess = channelRequest.load(data);
            }
        } catch (Exception e) {
            Tracer.e(TAG, "Exception in load :" + e.getMessage());
        }
        
        return isSuccess;
    }

    public void setChannelRequest(CspUpdateChannelRequest channelRequest) {
        this.channelRequest = channelRequest;
    }
    
    public void setChannels(CspChannelSerializer channels) {
        this.channels = channels;
    }
    
    /**
     * Returns null when a put throws JSONException. A null from channelRequest.toJSONObject makes
     * the put drop that key instead.
     */
    public String toJSON() {
        String updateChannelInfo = null;
        
        try {
            JSONObject updateChannelJson = new JSONObject();
            
            updateChannelJson.put(JSON_CHANNELS, channels.toJSONObject());
            updateChannelJson.put(JSON_CHANNEL_REQUEST, channelRequest.toJSONObject());
            updateChannelInfo = updateChannelJson.toString();
            
        } catch(JSONException e) {
        }
        
        return updateChannelInfo;
    }
}
