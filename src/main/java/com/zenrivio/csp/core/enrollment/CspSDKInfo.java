/*
 * Wraps one SDK parameter string and serializes it as the app_status property of a JSON object. An
 * empty string is used when the value was never set or was set to null.
 */
package com.zenrivio.csp.core.enrollment;

import org.json.JSONObject;

class CspSDKInfo {
    private static final String JSON_APP_STATUS = "app_status";
    private String sdkParams;


    public String  getSdkParams() {
        return sdkParams == null ? "" : sdkParams;
    }

    public void setSdkParams(String sdkParams) {
        this.sdkParams = sdkParams;
    }


    public JSONObject toJSON() {
        JSONObject jsonObject = new JSONObject();
        try {
            /*
             * APP_STATUS
             */
            jsonObject.put(JSON_APP_STATUS,getSdkParams());
            return jsonObject;
        } catch (Exception e) {
            return jsonObject;
        }
    }

}
