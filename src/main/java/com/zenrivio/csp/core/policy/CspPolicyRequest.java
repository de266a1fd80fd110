/*
 * Collects the fields of a policy request body and turns them into a JSON string; CspPolicyClient
 * calls all seven setters and then toJSON.
 */
package com.zenrivio.csp.core.policy;

import org.json.JSONException;
import org.json.JSONObject;

/*
* Class that is responsible for serializing request body
*
* */
public class CspPolicyRequest {
    
    /**
     * Wire keys: osVersion goes out under device_os and locale under location.
     */
    private static final String JSON_APP_ID = "app_id";
    private static final String JSON_DEVICE_TYPE = "device_type";
    private static final String JSON_DEVICE_OS = "device_os";
    private static final String JSON_LOCATION = "location";
    private static final String JSON_AFFID = "affid";
    private static final String JSON_POLICY_VERSION = "policy_version";
    private static final String JSON_POLICY_ID = "policy_id";

    private String appid;
    private String deviceType;
    private String osVersion;
    private String locale;
    private String affid;
    private String policyVersion;
    private String policyId;

    // Setters
    public void setAffid(String affid) {
        this.affid = affid;
    }

    public void setAppid(String appid) {
        this.appid = appid;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }


    public void setPolicyId(String policyId) {
        this.policyId = policyId;
    }

    public void setPolicyVersion(String policyVersion) {
        this.policyVersion = policyVersion;
    }

    /*
    * Method that serializes POJO to Json
    * */
    public String toJSON()
    {
        // Fields never set are null, and org.json drops a key whose put value is null, so those
        // keys are left out rather than sent as JSON null. Empty strings, such as the client's
        // blank affid, are kept.
        JSONObject  policyData = null;
        String      jsonRequest = null;
        try {
            policyData = new JSONObject();
            policyData.put(JSON_DEVICE_TYPE, deviceType);
            policyData.put(JSON_APP_ID, appid);
            policyData.put(JSON_DEVICE_OS, osVersion);
            policyData.put(JSON_LOCATION, locale);
            policyData.put(JSON_AFFID, affid);
            policyData.put(JSON_POLICY_VERSION, policyVersion);
            policyData.put(JSON_POLICY_ID, policyId);
            jsonRequest = policyData.toString();

        } catch (JSONException e) {

        }

        // Null when a put throws JSONException, which the empty catch swallows, so callers must
        // allow for a null body.
        return jsonRequest;
    }


}
