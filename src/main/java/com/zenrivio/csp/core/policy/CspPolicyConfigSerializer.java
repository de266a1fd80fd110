/*
 * Holds the general settings block of a policy as ints: policy expiry, seven upload intervals, six
 * on/off switches, two more flags and five TTL values. loadJSON fills the fields from a JSON
 * string, and toJSON writes them back under the same keys, each value as a decimal string. The
 * switches are read through is… methods that treat only 1 as on. Each TTL is parsed on its own
 * with a default, while a failure on any other field makes loadJSON return false.
 */
package com.zenrivio.csp.core.policy;

import com.zenrivio.csp.common.logging.Tracer;
import com.zenrivio.csp.common.serializer.CspJsonSerializer;

import org.json.JSONException;
import org.json.JSONObject;

public class CspPolicyConfigSerializer {
    private static final String JSON_POLICY_EXPIRY = "policy_expiry";
    private static final String JSON_LOG_EVENT_UPLOAD_INTERVAL = "log_event_upload_interval";
    private static final String JSON_EXCEPTION_EVENT_UPLOAD_INTERVAL = "exception_event_upload_interval";
    private static final String JSON_WARNING_EVENT_UPLOAD_INTERVAL = "warning_event_upload_interval";
    private static final String JSON_INSTRU_EVENT_UPLOAD_INTERVAL = "instru_event_upload_interval";
    private static final String JSON_GENAPPEVENT_EVENT_UPLOAD_INTERVAL = "genappevent_event_upload_interval";
    private static final String JSON_DEVICEDISCOVERY_UPLOAD_INTERVAL = "devicediscovery_upload_interval";
    private static final String JSON_ENROLLMENT_DATA_UPLOAD_INTERVAL = "enrollment_data_upload_interval";
    private static final String JSON_EVENT_DATA_COLLECTION = "event_data_collection";
    private static final String JSON_LOG_EVENT_ENABLED = "log_event_enabled";
    private static final String JSON_EXCEPTION_EVENT_ENABLED = "exception_event_enabled";
    private static final String JSON_WARNING_EVENT_ENABLED = "warning_event_enabled";
    private static final String JSON_INSTRU_EVENT_ENABLED = "instru_event_enabled";
    private static final String JSON_GENAPPEVENT_EVENT_ENABLED = "genappevent_event_enabled";
    private static final String JSON_ANALYTICS_SERVER_FLAG = "analytics_server_flag";
    private static final String JSON_REPORTEVENT_FLUME = "reportevent_flume";

    private static final String JSON_CDC_TTL_DEEP_SECURITY = "cdc_ttl_deep_security";
    private static final String JSON_CDC_TTL_DEVICE_LIST = "cdc_ttl_device_list";
    private static final String JSON_TTL_UNPROTECTED_DEVICE_LIST = "cdc_ttl_unprotected_device_list";
    private static final String JSON_CDC_TTL_UPDATE_DEVICE = "cdc_ttl_update_device";
    private static final String JSON_CDC_TTL_DISCOVER_DEVICE = "cdc_ttl_discover_device";

    private static final String TAG = "CspPolicyConfigSerializer";

    /**
     * Every field stays 0 until loadJSON assigns it; with no setters, loadJSON is the only way to
     * change them.
     */
    private int policyExpiry;
    private int logEventUploadInterval;
    private int exceptionEventUploadInterval;
    private int warningEventUploadInterval;
    private int instruEventUploadInterval;
    private int genAppEventUploadInterval;
    private int enrollmentDataUploadInterval;
    /**
     * Switch values are kept as received; only exactly 1 means enabled, so 0, 2 or -1 all read as
     * off.
     */
    private int bEnabledEventDataCollection;
    private int bEnabledLogEvent;
    private int bEnabledExceptionEvent;
    private int bEnabledWarningEvent;
    private int bEnabledInstruEvent;
    private int bEnabledGenAppEvent;
    private int analyticsServerFlag;
    private int reporteventFlume;
    private int deviceDiscoveryUploadInterval;

    private int ttlDeepSecurity;
    private int ttlDeviceList;
    private int ttlUnprotectedDeviceList;
    private int ttlUpdateDevice;
    private int ttlDiscoverDevice;

    public int getAnalyticsServerFlag() {
        return analyticsServerFlag;
    }

    public int getDeviceDiscoveryUploadInterval() {
        return deviceDiscoveryUploadInterval;
    }

    public int getEnrollmentDataUploadInterval() {
        return enrollmentDataUploadInterval;
    }

    public int getExceptionEventUploadInterval() {
        return exceptionEventUploadInterval;
    }

    public int getGenAppEventUploadInterval() {
        return genAppEventUploadInterval;
    }

    public int getInstruEventUploadInterval() {
        return instruEventUploadInterval;
    }

    public int getLogEventUploadInterval() {
        return logEventUploadInterval;
    }

    public int getPolicyExpiry() {
        return policyExpiry;
    }

    public int getReporteventFlume() {
        return reporteventFlume;
    }

    public int getTtlDeepSecurity() {
        return ttlDeepSecurity;
    }

    public int getTtlDeviceList() {
        return ttlDeviceList;
    }

    public int getTtlDiscoverDevice() {
        return ttlDiscoverDevice;
    }

    public int getTtlUnprotectedDeviceList() {
        return ttlUnprotectedDeviceList;
    }

    public int getTtlUpdateDevice() {
        return ttlUpdateDevice;
    }

    public int getWarningEventUploadInterval() {
        return warningEventUploadInterval;
    }

    /**
     * Before a successful load the field is 0, so this and the other is… checks return false.
     */
    public boolean isEnabledEventDataCollection() {
        return bEnabledEventDataCollection == 1;
    }

    public boolean isEnabledExceptionEvent() {
        return bEnabledExceptionEvent == 1;
    }

    public boolean isEnabledGenAppEvent() {
        return bEnabledGenAppEvent == 1;
    }

    public boolean isEnabledInstruEvent() {
        return bEnabledInstruEvent == 1;
    }

    public boolean isEnabledLogEvent() {
        return bEnabledLogEvent == 1;
    }

    public boolean isEnabledWarningEvent() {
        return bEnabledWarningEvent == 1;
    }

    /**
     * Returns true when the sixteen non-TTL values are extracted. Fields are assigned one by one,
     * so if a key throws, those read before it hold new values and those after it keep their old
     * ones.
     */
    public boolean loadJSON(String szJSONInput) {
        boolean result = true;
        CspJsonSerializer jsonSerializer = new CspJsonSerializer();

        try {

            // If this call throws, every assignment below is skipped and all fields keep their
            // previous values.
            jsonSerializer.loadJSON(szJSONInput, false);

            policyExpiry = jsonSerializer.extractIntFromJSON(JSON_POLICY_EXPIRY, false, false);
            logEventUploadInterval = jsonSerializer.extractIntFromJSON(JSON_LOG_EVENT_UPLOAD_INTERVAL, false, false);
            exceptionEventUploadInterval = jsonSerializer.extractIntFromJSON(JSON_EXCEPTION_EVENT_UPLOAD_INTERVAL, false, false);
            warningEventUploadInterval = jsonSerializer.extractIntFromJSON(JSON_WARNING_EVENT_UPLOAD_INTERVAL, false, false);
            instruEventUploadInterval = jsonSerializer.extractIntFromJSON(JSON_INSTRU_EVENT_UPLOAD_INTERVAL, false, false);
            genAppEventUploadInterval = jsonSerializer.extractIntFromJSON(JSON_GENAPPEVENT_EVENT_UPLOAD_INTERVAL, false, false);
            enrollmentDataUploadInterval = jsonSerializer.extractIntFromJSON(JSON_ENROLLMENT_DATA_UPLOAD_INTERVAL, false, false);
            deviceDiscoveryUploadInterval = jsonSerializer.extractIntFromJSON(JSON_DEVICEDISCOVERY_UPLOAD_INTERVAL, false, false);

            // The switches are read as plain ints with the same flags as the intervals; any value
            // is accepted here, and meaning is given only by the == 1 checks.
            bEnabledEventDataCollection = jsonSerializer.extractIntFromJSON(JSON_EVENT_DATA_COLLECTION, false, false);
            bEnabledLogEvent = jsonSerializer.extractIntFromJSON(JSON_LOG_EVENT_ENABLED, false, false);
            bEnabledExceptionEvent = jsonSerializer.extractIntFromJSON(JSON_EXCEPTION_EVENT_ENABLED, false, false);
            bEnabledInstruEvent = jsonSerializer.extractIntFromJSON(JSON_INSTRU_EVENT_ENABLED, false, false);
            bEnabledGenAppEvent = jsonSerializer.extractIntFromJSON(JSON_GENAPPEVENT_EVENT_ENABLED, false, false);
            bEnabledWarningEvent = jsonSerializer.extractIntFromJSON(JSON_WARNING_EVENT_ENABLED, false, false);
            analyticsServerFlag = jsonSerializer.extractIntFromJSON(JSON_ANALYTICS_SERVER_FLAG, false, false);
            reporteventFlume = jsonSerializer.extractIntFromJSON(JSON_REPORTEVENT_FLUME, false, false);

            // TTL values fall back to 30 when missing or invalid
            try {
                // Each TTL sits in its own try, so one bad key leaves the other TTLs and the
                // method's true result as they are. These four pass true as the second argument,
                // while the discover-device TTL below passes false, like the non-TTL fields.
                ttlDeepSecurity = jsonSerializer.extractIntFromJSON(JSON_CDC_TTL_DEEP_SECURITY, true, false);
            } catch (Exception ex) {
                ttlDeepSecurity = 30;
            }
            try {
                ttlDeviceList = jsonSerializer.extractIntFromJSON(JSON_CDC_TTL_DEVICE_LIST, true, false);
            } catch (Exception ex) {
                ttlDeviceList = 30;
            }
            try {
                ttlUnprotectedDeviceList = jsonSerializer.extractIntFromJSON(JSON_TTL_UNPROTECTED_DEVICE_LIST, true, false);
            } catch (Exception ex) {
                ttlUnprotectedDeviceList = 30;
            }
            try {
                ttlUpdateDevice = jsonSerializer.extractIntFromJSON(JSON_CDC_TTL_UPDATE_DEVICE, true, false);
            } catch (Exception ex) {
                ttlUpdateDevice = 30;
            }
            try {
                ttlDiscoverDevice = jsonSerializer.extractIntFromJSON(JSON_CDC_TTL_DISCOVER_DEVICE, false, false);
            } catch (Exception ex) {
                ttlDiscoverDevice = 30;
            }

        } catch (Exception e) {
            // The catch takes any Exception, not only JSONException, so runtime errors from the
            // extraction calls also end in false instead of propagating.
            result = false;
            String szErrorMessage = "Exception in load :" + e.getMessage();
            Tracer.e(TAG, szErrorMessage);
        }

        return result;
    }

    /**
     * Writes every field under its load key, each int as a string (policyExpiry 3600 becomes
     * "3600"), with the device discovery interval and the TTLs added last. CspPolicySerializer
     * nests the returned object.
     */
    public JSONObject toJSON() {
        JSONObject jsonMessage = null;

        try {

            jsonMessage = new JSONObject();
            jsonMessage.put(JSON_POLICY_EXPIRY, String.valueOf(policyExpiry));
            jsonMessage.put(JSON_LOG_EVENT_UPLOAD_INTERVAL, String.valueOf(logEventUploadInterval));
            jsonMessage.put(JSON_EXCEPTION_EVENT_UPLOAD_INTERVAL, String.valueOf(exceptionEventUploadInterval));
            jsonMessage.put(JSON_WARNING_EVENT_UPLOAD_INTERVAL, String.valueOf(warningEventUploadInterval));
            jsonMessage.put(JSON_INSTRU_EVENT_UPLOAD_INTERVAL, String.valueOf(instruEventUploadInterval));
            jsonMessage.put(JSON_GENAPPEVENT_EVENT_UPLOAD_INTERVAL, String.valueOf(genAppEventUploadInterval));
            jsonMessage.put(JSON_ENROLLMENT_DATA_UPLOAD_INTERVAL, String.valueOf(enrollmentDataUploadInterval));

            jsonMessage.put(JSON_EVENT_DATA_COLLECTION, String.valueOf(bEnabledEventDataCollection));
            jsonMessage.put(JSON_LOG_EVENT_ENABLED, String.valueOf(bEnabledLogEvent));
            jsonMessage.put(JSON_EXCEPTION_EVENT_ENABLED, String.valueOf(bEnabledExceptionEvent));
            jsonMessage.put(JSON_WARNING_EVENT_ENABLED, String.valueOf(bEnabledWarningEvent));
            jsonMessage.put(JSON_INSTRU_EVENT_ENABLED, String.valueOf(bEnabledInstruEvent));
            jsonMessage.put(JSON_GENAPPEVENT_EVENT_ENABLED, String.valueOf(bEnabledGenAppEvent));
            jsonMessage.put(JSON_ANALYTICS_SERVER_FLAG, String.valueOf(analyticsServerFlag));
            jsonMessage.put(JSON_REPORTEVENT_FLUME, String.valueOf(reporteventFlume));

            jsonMessage.put(JSON_DEVICEDISCOVERY_UPLOAD_INTERVAL, String.valueOf(deviceDiscoveryUploadInterval));
            jsonMessage.put(JSON_CDC_TTL_DEEP_SECURITY, String.valueOf(ttlDeepSecurity));
            jsonMessage.put(JSON_CDC_TTL_DEVICE_LIST, String.valueOf(ttlDeviceList));
            jsonMessage.put(JSON_TTL_UNPROTECTED_DEVICE_LIST, String.valueOf(ttlUnprotectedDeviceList));
            jsonMessage.put(JSON_CDC_TTL_UPDATE_DEVICE, String.valueOf(ttlUpdateDevice));
            jsonMessage.put(JSON_CDC_TTL_DISCOVER_DEVICE, String.valueOf(ttlDiscoverDevice));

        } catch (JSONException jse) {
            // A failed put discards the partly built object, so callers get null rather than
            // incomplete settings.
            jsonMessage = null;
        }

        return jsonMessage;
    }

}
