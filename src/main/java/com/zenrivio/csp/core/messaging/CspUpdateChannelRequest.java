/*
 * Request half of a channel update payload: a bean of application, client, language, OS, device
 * type, nonce and product key strings that converts to and from JSON under fixed keys.
 * CspUpdateChannelInfo fills it through the setters. CspUpdateChannelSerializer nests it under its
 * channel request key via toJSONObject, or rebuilds it through load.
 */
package com.zenrivio.csp.core.messaging;

import com.zenrivio.csp.common.logging.Tracer;
import com.zenrivio.csp.common.serializer.CspJsonSerializer;

import org.json.JSONException;
import org.json.JSONObject;

public class CspUpdateChannelRequest{

    private static final String JSON_APPLICATION_ID = "application_id";
    private static final String JSON_CLIENT_ID = "client_id";
    /**
     * The language field travels under the key country_code in both load and toJSONObject, so the
     * mapping round-trips.
     */
    private static final String JSON_LANGUAGE = "country_code";
    private static final String JSON_OS = "os";
    private static final String JSON_DEVICE_TYPE = "dev_type";
    private static final String JSON_NONCE = "nonce";
    private static final String JSON_PRODUCT_KEY = "product_key";
    
    private final String TAG = "CspUpdateChannelRequest";
    
    private String applicationId;    
    private String clientId;
    private String language;
    private String os;
    private String deviceType;
    private String nonce;
    /**
     * Starts as an empty string rather than null, so toJSONObject writes this key even when no
     * setter was called.
     */
    private String productKey = "";

    
    public CspUpdateChannelRequest()
    {
    }
    
    public String getApplicationId() {
        return applicationId;
    }

    public String getClientId() {
        return clientId;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public String getLanguage() {
        return language;
    }
    
    public String getNonce() {
        return nonce;
    }

    public String getOs() {
        return os;
    }

    public String getProductKey() {
        return productKey;
    }

    /**
     * Reads every field from the JSON text; only application_id is extracted with the second flag
     * set to true. On an exception it returns false, but fields assigned before the failing
     * extraction keep their new values.
     */
    public boolean load(String serializedData) {        
        boolean isSuccess = true;
        
        CspJsonSerializer jsonSerializer = new CspJsonSerializer();
        try {
            jsonSerializer.loadJSON(serializedData, false);
            applicationId = jsonSerializer.extractStringFromJSON(JSON_APPLICATION_ID, true, false, false);
            clientId = jsonSerializer.extractStringFromJSON(JSON_CLIENT_ID, false, false, false);
            language = jsonSerializer.extractStringFromJSON(JSON_LANGUAGE, false, false, false);
            os = jsonSerializer.extractStringFromJSON(JSON_OS, false, false, false);
            deviceType = jsonSerializer.extractStringFromJSON(JSON_DEVICE_TYPE, false, false, false);
            nonce = jsonSerializer.extractStringFromJSON(JSON_NONCE, false, false, false);
            productKey = jsonSerializer.extractStringFromJSON(JSON_PRODUCT_KEY, false, false, false);
        } catch (Exception e) {
            Tracer.e(TAG, "Exception in load :" + e.getMessage());
            isSuccess = false;
        }
        
        return isSuccess;
    }
    
    public void setApplicationId(String applicationId) {
        this.applicationId = applicationId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }
    
    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }
    
    public void setLanguage(String language) {
        this.language = language;
    }

    public void setNonce(String nonce) {
        this.nonce = nonce;
    }

    public void setOs(String os) {
        this.os = os;
    }

    public void setProductKey(String productKey) {
        this.productKey = productKey;
    }
    
    /**
     * Returns null if a put throws JSONException. With org.json, putting a null value removes the
     * key, so any field still null, such as an unset nonce, is left out of the object.
     */
    public JSONObject toJSONObject() {
        JSONObject updateChannelReq = null;

        try {
            updateChannelReq = new JSONObject();
            updateChannelReq.put(JSON_APPLICATION_ID, applicationId);
            updateChannelReq.put(JSON_CLIENT_ID, clientId);
            updateChannelReq.put(JSON_LANGUAGE, language);
            updateChannelReq.put(JSON_OS, os);
            updateChannelReq.put(JSON_DEVICE_TYPE, deviceType);
            updateChannelReq.put(JSON_NONCE, nonce);
            updateChannelReq.put(JSON_PRODUCT_KEY, productKey);
        } catch(JSONException ex) {
            updateChannelReq = null;
        }

        return updateChannelReq;
    }
}
