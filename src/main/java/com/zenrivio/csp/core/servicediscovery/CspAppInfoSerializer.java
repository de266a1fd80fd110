/*
 * Holds one application's service-discovery details (id, operation, version, callback filter and
 * routing parameters) and converts them from and to JSON. load fills the fields from a JSON string
 * through CspJsonSerializer, the setters fill them directly, and toJSON writes them back out.
 * Every getter substitutes an empty string or an empty map for null, so toJSON never writes a null
 * field value.
 */
package com.zenrivio.csp.core.servicediscovery;

import com.zenrivio.csp.common.logging.Tracer;
import com.zenrivio.csp.common.serializer.CspJsonSerializer;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class CspAppInfoSerializer {

    private String appId;
    private String operation;
    private String ppVersion;
    private String callBackIntentFilter;
    /**
     * Null until set or loaded; getRoutingParams then hands back a new empty map each time, so
     * changes made to that map are not kept.
     */
    private HashMap<String, String> routingParams;
    
    private static final String JSON_APPLICATION_ID = "application_id";
    private static final String JSON_OP_CODE = "op";
    private static final String JSON_PP_VERSION = "pp_version";
    private static final String JSON_DEVICE_ID_CALLBACK = "device_id_callback";
    private static final String JSON_ROUTING_PARAMS = "routing_params";
    private static final String TAG = "CspAppInfoSerializer";
    
    public String getAppId() {        
        return appId == null ? "" : appId;
    }

    public String getCallBackIntentFilter() {
        
        return callBackIntentFilter == null ? "" : callBackIntentFilter;
    }

    public String getOperation() {        
        return operation == null ? "" : operation;
    }

    public String getPpVersion() {        
        return ppVersion == null ? "" : ppVersion;
    }

    public HashMap<String, String> getRoutingParams() {        
        return routingParams == null ? new HashMap<String, String>() : routingParams;
    }

    /**
     * Returns true only when the id is extracted, is at most 50 characters long, and the remaining
     * fields extract without an exception.
     */
    public boolean load(String json) {
        
        boolean bRet = false;
        
        CspJsonSerializer helper = new CspJsonSerializer();
        
        try
        {
            helper.loadJSON(json, false);        
            appId = helper.extractStringFromJSON(JSON_APPLICATION_ID, true, false, false);
            // An id of 51 characters is rejected and false is returned, but appId keeps the
            // too-long value and the other fields keep their previous values.
            if(appId.length() > 50)
            {
                Tracer.e(TAG, "App Id length greater than 50 in load()");
            }
            else
            {
                operation = helper.extractStringFromJSON(JSON_OP_CODE, true, false, false);
                ppVersion = helper.extractStringFromJSON(JSON_PP_VERSION, false, false, false);
                callBackIntentFilter = helper.extractStringFromJSON(JSON_DEVICE_ID_CALLBACK, false, false, false);                
                // Routing parameters are read as a flat map from string keys to string values.
                routingParams = helper.extractHashmapFromJSON(JSON_ROUTING_PARAMS, false);                
                bRet = true;
            }
        }
        catch(Exception ex)
        {
            Tracer.e(TAG, "Exception in load :" + ex.getMessage());
        }
        
        return bRet;
    }

    public void setAppId(String applicationId) {
        this.appId = applicationId;
    }

    public void setCallBackIntentFilter(String szCallBackIntentFilter) {
        callBackIntentFilter = szCallBackIntentFilter;
    }

    public void setOperation(String operation) {
        this.operation = operation;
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
            jsonObject.put(JSON_APPLICATION_ID, getAppId());
            jsonObject.put(JSON_OP_CODE, getOperation());
            jsonObject.put(JSON_PP_VERSION, getPpVersion());            
            jsonObject.put(JSON_DEVICE_ID_CALLBACK, getCallBackIntentFilter());            
            
            // routing_params is written only when the map is non-empty; otherwise the key is
            // absent rather than written as an empty object.
            if(getRoutingParams().size() > 0)
            {
                JSONObject jsonParamObject = new JSONObject();
                
                // HashMap iteration order is not fixed, so the key order inside routing_params can
                // differ between runs.
                for (String key : routingParams.keySet())
                {
                    jsonParamObject.put(key, routingParams.get(key));    
                }
                                
                jsonObject.put(JSON_ROUTING_PARAMS, jsonParamObject);
            }
        }
        catch(JSONException ex)
        {                
            // A failed put is logged, and the partly filled object is still returned.
            Tracer.e(TAG, "Exception in toJSON " + ex.getMessage());
        }
        
        return jsonObject;
    }
}
