/*
 * Parses and rebuilds a full policy document: its id, its version and a general settings block
 * handed to CspPolicyConfigSerializer. Event-type queries map a type name to the matching setting,
 * ignoring case, and any unknown name uses the generic app event setting. loadJSON must have built
 * generalSettings before the query methods or toJSON run, since they dereference it.
 */
package com.zenrivio.csp.core.policy;

import com.zenrivio.csp.common.logging.Tracer;
import com.zenrivio.csp.common.serializer.CspJsonSerializer;

import org.json.JSONException;
import org.json.JSONObject;

public class CspPolicySerializer {
    private static final String JSON_POLICY_ID = "policy_id";
    private static final String JSON_POLICY_VERSION = "policy_version";
    private static final String JSON_GENERAL_SETTINGS = "policy_general_settings";

    private static final String EXCEPTION = "exception";
    private static final String WARNING = "warning";
    private static final String INSTRUMENTATION = "instrumentation";
    private static final String INSTRU = "instru";
    private static final String LOG = "log";

    private static final String TAG = "CspPolicySerializer";

    private String policyId;
    private String policyVersion;
    private CspPolicyConfigSerializer generalSettings;

    public CspPolicyConfigSerializer getGeneralSettings() {
        return generalSettings;
    }

    public String getPolicyId() {
        return policyId;
    }

    public String getPolicyVersion() {
        return policyVersion;
    }

    /**
     * Example: "Instrumentation" and "INSTRU" both return the instru interval, while "crash" falls
     * through to the genappevent interval; a null type throws NullPointerException.
     */
    public int getUploadInterval(String szEventType) {
        if (szEventType.equalsIgnoreCase(EXCEPTION)) {
            return generalSettings.getExceptionEventUploadInterval();
        } else if (szEventType.equalsIgnoreCase(WARNING)) {
            return generalSettings.getWarningEventUploadInterval();
        } else if (szEventType.equalsIgnoreCase(LOG)) {
            return generalSettings.getLogEventUploadInterval();
        } else if (szEventType.equalsIgnoreCase(INSTRU) || szEventType.equalsIgnoreCase(INSTRUMENTATION)) {
            return generalSettings.getInstruEventUploadInterval();
        } else {
            return generalSettings.getGenAppEventUploadInterval();
        }
    }

    public boolean isEnabled(String szEventType) {
        // Master switch: when event data collection is not 1, every type is off whatever its own
        // flag says.
        if (generalSettings.isEnabledEventDataCollection() == false)
            return false;

        if (szEventType.equalsIgnoreCase(EXCEPTION)) {
            return generalSettings.isEnabledExceptionEvent();
        } else if (szEventType.equalsIgnoreCase(WARNING)) {
            return generalSettings.isEnabledWarningEvent();
        } else if (szEventType.equalsIgnoreCase(LOG)) {
            return generalSettings.isEnabledLogEvent();
        } else if (szEventType.equalsIgnoreCase(INSTRU) || szEventType.equalsIgnoreCase(INSTRUMENTATION)) {
            return generalSettings.isEnabledInstruEvent();
        } else {
            return generalSettings.isEnabledGenAppEvent();
        }
    }

    public boolean loadJSON(String szJSONInput) {
        boolean result = true;
        CspJsonSerializer jsonSerializer = new CspJsonSerializer();

        try {

            jsonSerializer.loadJSON(szJSONInput, false);

            // Id and version are read first; a throw from either skips building generalSettings,
            // which keeps its earlier value or null.
            policyId = jsonSerializer.extractStringFromJSON(JSON_POLICY_ID, true, false, false);
            policyVersion = jsonSerializer.extractStringFromJSON(JSON_POLICY_VERSION, true, false, false);
            // The settings block is read as a string and parsed by a new
            // CspPolicyConfigSerializer; only exceptions thrown here make this method return
            // false, since that parser reports failure through its own return value.
            String szGeneralSettings = jsonSerializer.extractStringFromJSON(JSON_GENERAL_SETTINGS, false, false, false);
            generalSettings = new CspPolicyConfigSerializer();
            generalSettings.loadJSON(szGeneralSettings);

        } catch (Exception e) {

            result = false;
            String szErrorMessage = "Exception in load :" + e.getMessage();
            Tracer.e(TAG, szErrorMessage);
        }

        return result;
    }

    /**
     * Serializes the policy to a JSON string
     * @return JSON string, or null on failure
     */
    public String toJSON() {
        JSONObject jsonMessage = null;
        String szResult = null;

        try {

            jsonMessage = new JSONObject();
            // generalSettings is nested as a JSON object, and a null from its toJSON makes
            // org.json drop the key; a null generalSettings throws NullPointerException, which
            // this catch does not handle.
            jsonMessage.put(JSON_POLICY_ID, policyId);
            jsonMessage.put(JSON_POLICY_VERSION, policyVersion);
            jsonMessage.put(JSON_GENERAL_SETTINGS, generalSettings.toJSON());
            szResult = jsonMessage.toString();

        } catch (JSONException jse) {

        }

        return szResult;
    }

}
