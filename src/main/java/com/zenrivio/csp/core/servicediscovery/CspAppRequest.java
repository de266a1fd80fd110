/*
 * Builds the per-application part of a service-discovery request, an id, a version and optional
 * routing parameters, and serializes it to a JSONObject. Callers fill the fields through setters,
 * and the getters replace null with an empty string or an empty map.
 */
package com.zenrivio.csp.core.servicediscovery;

import com.zenrivio.csp.common.logging.Tracer;

import java.util.HashMap;

import org.json.JSONObject;

public class CspAppRequest {

    private String applicationId;
    private String ppVersion;
    private HashMap<String, String> routingParams;
    
    private static final String JSON_APPLICATION_ID = "application_id";
    private static final String JSON_PP_VERSION = "pp_version";
    private static final String JSON_ROUTING_PARAMS = "routing_params";
    private static final String TAG = "CspAppRequest";    
    
    

    public String getApplicationId() {        
        return applicationId == null ? "" : applicationId;
    }

    public String getPpVersion() {        
        return ppVersion == null ? "" : ppVersion;
    }

    /**
     * The empty map returned for a null field is new on each call, so adding entries to it does
     * not change this request.
     */
    public HashMap<String, String> getRoutingParams() {        
        return routingParams == null ? new HashMap<String, String>() : routingParams;
    }
    
        
    public void setApplicationId(String szApplicationId) {
        applicationId = szApplicationId;
    }

    public void setPpVersion(String ppVersion) {
        this.ppVersion = ppVersion;
    }
    
    public void setRoutingParams(HashMap<String, String> routingParams) {
        this.routingParams = routingParams;
    }
    
    
    public JSONObject toJSON() {
        
        JSONObject jsonObject = new JSONObject();
        
        try
        {
            jsonObject.put(JSON_APPLICATION_ID, getApplicationId());            
            jsonObject.put(JSON_PP_VERSION, getPpVersion());
            
            // Routing parameters are included only when at least one is present, so both an empty
            // map and null leave the key out.
            if(getRoutingParams().size() > 0)
            {
                JSONObject jsonParamObject = new JSONObject();
                
                for (String key : routingParams.keySet())
                {
                    jsonParamObject.put(key, routingParams.get(key));    
                }
                                
                jsonObject.put(JSON_ROUTING_PARAMS, jsonParamObject);
            }
        }
        catch(Exception ex)
        {                
            // On failure the object built so far is returned, not null.
            Tracer.e(TAG, "Exception in getCSPServerInfo :" + ex.getMessage());
        }
        
        return jsonObject;
    }    
}
