/*
 * Parses an application's event registration from JSON. It reads the app id, event id, intent
 * filter (kept as callback), channels and method name. CspRegistrationStore then persists the
 * parsed request. The setters exist for building a request directly, but the callback has no
 * setter.
 */
package com.zenrivio.csp.core.messaging;

import com.zenrivio.csp.common.logging.Tracer;
import com.zenrivio.csp.common.serializer.CspJsonSerializer;

public class CspRegistrationRequest {
    private final String TAG = "CspRegisterationRequest";

    private static final String JSON_APP_ID = "appid";
    private static final String JSON_CHANNEL_NAME = "channels";
    private static final String JSON_EVENT_ID = "eventid";
    private static final String JSON_CALLBACK = "intent_filter";
    private static final String JSON_METHOD_NAME = "methodname";

    private String appId;
    private String channelName;
    private String eventId;
    private String callback;
    private String methodName;

    public String getAppId() {
        return appId;
    }

    public String getCallback() {
        return callback;
    }

    public String getChannelName() {
        return channelName;
    }

    public String getEventId() {
        return eventId;
    }

    public String getMethodName() {
        return methodName;
    }

    public boolean load(String message) {
        CspJsonSerializer jsonSerializer = new CspJsonSerializer();

        boolean bRet = false;
        try {
            jsonSerializer.loadJSON(message, false);

            appId = jsonSerializer.extractStringFromJSON(JSON_APP_ID, true, false, false);

            // App ids longer than 64 characters are rejected with false before the event id is
            // read. For example, a 65-character id leaves eventId and the remaining fields
            // unassigned by this call.
            if (appId.length() > 64) {
                // appId length validation;
                return bRet;
            }

            eventId = jsonSerializer.extractStringFromJSON(JSON_EVENT_ID, true, false, false);

            // Event ids longer than 50 characters are likewise rejected. The app id, however, has
            // already been assigned by then.
            if (eventId.length() > 50) {
                // eventId length validation;
                return bRet;

            }
            callback = jsonSerializer.extractStringFromJSON(JSON_CALLBACK, true, false, false);

            channelName = jsonSerializer.extractStringFromJSON(JSON_CHANNEL_NAME, false, false,
                    false);

            methodName = jsonSerializer.extractStringFromJSON(JSON_METHOD_NAME, false, false, false);
            // Success is decided once the required reads have passed. A missing method name is
            // then normalised to "", which is the value the store matches on in its duplicate
            // check.
            bRet = true;
            if (methodName == null) {
                methodName = "";
            }

        } catch (Exception e) {

            Tracer.e(TAG, "Exception in load: " + e.getMessage());
        }
        return bRet;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setChannelName(String channelName) {
        this.channelName = channelName;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

}
