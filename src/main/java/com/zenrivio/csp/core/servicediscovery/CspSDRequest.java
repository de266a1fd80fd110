/*
 * Assembles the top-level service-discovery request and renders it as a JSON string: locale,
 * client id, nonce, operation, SDK version, environment, and a list of CspAppRequest entries.
 * Callers fill it with setters and then call toJSON. Each application entry is serialized by its
 * own toJSON and placed in app_list in list order.
 */
package com.zenrivio.csp.core.servicediscovery;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CspSDRequest {

    private String locale;
    private String clientId;
    private String nonce;
    private String opCode;
    private String sdkVersion;
    private String env;
    /**
     * Starts as an empty list; setApplications may replace it with null, which getApplications
     * turns into a new empty list.
     */
    private ArrayList<CspAppRequest> applications = new ArrayList<CspAppRequest>();

    private static final String JSON_LOCALE = "locale";
    private static final String JSON_CLIENT_ID = "client_id";
    private static final String JSON_APP_LIST = "app_list";
    private static final String JSON_NONCE = "nonce";
    private static final String JSON_OP_CODE = "op";
    private static final String JSON_SDK_VERSION = "sdk_version";
    private static final String JSON_ENV = "env";
    
    public ArrayList<CspAppRequest> getApplications() {
        
        return applications == null ? new ArrayList<CspAppRequest>() : applications;
    }

    public String getClientId() {
        
        return clientId == null ? "" : clientId;
    }
    
    public String getEnv() {
        
        return env == null ? "" : env;
    }

    public String getLocale() {

        return locale == null ? "" : locale;
    }

    public String getNonce() {
        
        return nonce == null ? "" : nonce;
    }

    public String getOpCode() {

        return opCode == null ? "" : opCode;
    }

    public String getSdkVersion() {

        return sdkVersion == null ? "" : sdkVersion;
    }
    
    public void setApplications(ArrayList<CspAppRequest> applications) {
        
        this.applications = applications;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }
    
    public void setEnv(String env) {
        this.env = env;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public void setNonce(String nonce) {
        this.nonce = nonce;
    }

    public void setOpCode(String szOpCode) {
        opCode = szOpCode;
    }

    public void setSdkVersion(String szSDKVersion) {
        sdkVersion = szSDKVersion;
    }

    /**
     * Returns an empty string if building the JSON throws.
     */
    public String toJSON() {
        
        String jsonString = "";
        try
        {
            JSONObject jsonObject = new JSONObject();  
            
            jsonObject.put(JSON_LOCALE, getLocale());
            jsonObject.put(JSON_CLIENT_ID, getClientId());
            jsonObject.put(JSON_NONCE, getNonce());
            jsonObject.put(JSON_OP_CODE, getOpCode());
            jsonObject.put(JSON_SDK_VERSION, getSdkVersion());
            // Unlike the other fields, env is put without its getter; with org.json, putting a
            // null value removes the key, so a null env leaves "env" out instead of writing "".
            jsonObject.put(JSON_ENV, env);            
                                    
            // app_list is written only when the list has entries, so an empty or null list omits
            // the key.
            if(getApplications().size() > 0)
            {
                JSONArray jsonArray = new JSONArray();
                
                for (CspAppRequest app : applications)
                {
                    JSONObject appObject = app.toJSON();
                    jsonArray.put(appObject);
                }
                jsonObject.put(JSON_APP_LIST, jsonArray);
            }       

            jsonString = jsonObject.toString();
        }
        catch(JSONException ex)
        {
        }

        return jsonString;
    }
}
