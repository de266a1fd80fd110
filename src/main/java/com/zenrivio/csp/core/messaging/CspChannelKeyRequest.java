/*
 * Represents a request for channel keys: an application id, a client id, a nonce and a list of
 * channel names. load reads these from JSON through CspJsonSerializer, and toJSON writes them back
 * under the same property names, with the names as a JSON array. The constructor starts every
 * string and the list as empty, so toJSON on a fresh instance emits empty values instead of null
 * ones.
 */
package com.zenrivio.csp.core.messaging;

import com.zenrivio.csp.common.logging.Tracer;
import com.zenrivio.csp.common.serializer.CspJsonSerializer;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CspChannelKeyRequest {
    private final String TAG = "CspChannelKeyRequest";

    protected static final String JSON_NONCE = "nonce";
    protected static final String JSON_CHANNEL_NAMES = "channel_names";
    protected static final String JSON_CLIENT_ID = "client_id";
    protected static final String JSON_APPLICATION_ID = "application_id";

    private String applicationId;
    private String clientId;
    private String nonce;
    private ArrayList<String> channelNames;

    public CspChannelKeyRequest() {
        this.applicationId = "";
        this.clientId = "";
        this.nonce = "";
        this.channelNames = new ArrayList<>();
    }

    public String getApplicationId() {
        return applicationId;
    }

    public ArrayList<String> getChannelNames() {
        return channelNames;
    }

    public String getClientId() {
        return clientId;
    }

    public String getNonce() {
        return nonce;
    }

    /**
     * Succeeds only when channel_names parses as an array holding at least one name that is not
     * blank after trimming. For example, ["a", " ", ""] keeps just "a" and returns true, while ["
     * "] keeps nothing and returns false.
     */
    public boolean load(String jsonString) {
        boolean result = false;
        CspJsonSerializer parser = new CspJsonSerializer();

        try {
            parser.loadJSON(jsonString, false);

            this.applicationId = parser.extractStringFromJSON(JSON_APPLICATION_ID, true, false, false);
            this.clientId = parser.extractStringFromJSON(JSON_CLIENT_ID, false, false, false);
            this.nonce = parser.extractStringFromJSON(JSON_NONCE, false, false, false);
            // The list is replaced before the names are parsed, so a failed load can leave it
            // empty while the string fields already hold the new values.
            this.channelNames = new ArrayList<>();

            String channelNames = parser.extractStringFromJSON(JSON_CHANNEL_NAMES, true, false, false);
            JSONArray names = new JSONArray(channelNames);

            if( names.length() != 0 ) {
                for (int jj = 0; jj < names.length(); jj++) {
                    String name = names.getString(jj);

                    if( !name.trim().isEmpty() ) {
                        // The untrimmed name is stored; trimming is used only for the blank test.
                        this.channelNames.add(name);
                    }
                }

                if( this.channelNames.size() != 0 ) {
                    result = true;
                }
            }
        } catch (Exception ex) {
            Tracer.e(TAG, "Exception in load :" + ex.getMessage());
        }

        return result;
    }

    public void setApplicationId(String applicationId) {
        this.applicationId = applicationId;
    }

    public void setChannelNames(ArrayList<String> channelNames) {
        this.channelNames = channelNames;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public void setNonce(String nonce) {
        this.nonce = nonce;
    }

    public String toJSON() {
        String serialized = null;

        try {
            JSONObject jsonOb = new JSONObject();
            JSONArray channelNames = new JSONArray();

            jsonOb.put(JSON_APPLICATION_ID, this.applicationId);
            jsonOb.put(JSON_CLIENT_ID, this.clientId);
            jsonOb.put(JSON_NONCE, this.nonce);

            for( String channel : this.channelNames ) {
                channelNames.put(channel);
            }

            jsonOb.put(JSON_CHANNEL_NAMES, channelNames);

            serialized = jsonOb.toString();
        } catch (Exception ex) {
        }

        // Null when building the JSON throws.
        return serialized;
    }
}
