/*
 * Wraps a CspMessageSerializer for sending from this device. load validates and parses the
 * caller's JSON and records the enrolled device id. toJSON then fills in the app id from
 * CspTokenKeyStore, clears the group id and adds a reply_to_id field. CspCommandMessageSender
 * calls load and then toJSON in that order; toJSON depends on the fields that load set.
 */
package com.zenrivio.csp.core.messaging;

import android.content.Context;

import com.zenrivio.csp.common.logging.Tracer;
import com.zenrivio.csp.common.serializer.CspJsonSerializer;
import com.zenrivio.csp.core.CspTokenKeyStore;

import org.json.JSONObject;

public class CspSendMessageSerializer {

    public static final String JSON_REPLY_TO_ID = "reply_to_id";
    private static Context mContext;
    private final String TAG = "CspSendMessageSerializer";
    private CspMessageSerializer message;
    private String replyToId;
    private String thisDeviceId;

    public CspSendMessageSerializer(Context context) {
        message = new CspMessageSerializer();
        mContext = context;
    }

    public CspMessageSerializer getMessage() {
        return message;
    }

    public String getReplyToId() {
        return replyToId;
    }

    /**
     * Returns "" instead of null when no device id has been set.
     */
    public String getThisDeviceId() {
        if (thisDeviceId != null) {
            return thisDeviceId;
        }
        return "";

    }

    /**
     * The text is parsed once here so that input loadJSON rejects fails before the message fields
     * are read. thisDeviceId is assigned only when both parses succeed.
     */
    public boolean load(String message, String deviceId) {
        CspJsonSerializer jsonSerializer = new CspJsonSerializer();

        boolean bRet = true;
        try {
            jsonSerializer.loadJSON(message, false);

            if (this.message.load(message) == false) {
                return false;

            }
        } catch (Exception e) {
            Tracer.e(TAG, "Exception in load :" + e.getMessage());
            return false;

        }

        thisDeviceId = deviceId;
        return bRet;
    }

    public void setMessage(CspMessageSerializer message) {
        this.message = message;
    }

    public void setReplyToId(String replyToId) {
        this.replyToId = replyToId;
    }

    public void setThisDeviceId(String deviceId) {
        thisDeviceId = deviceId;
    }

    /**
     * Overwrites the message's app id and group id on every call. It returns null when
     * toJSONObject fails or when anything throws, such as a message loaded without a client_id.
     */
    public String toJSON() {
        String sendMessageValue = null;
        try {
            JSONObject jsonSendMessageObj = new JSONObject();
            message.setCspAPPId(CspTokenKeyStore.getTokenKeyStore(mContext, "CSP_APP_ID_PLACEHOLDER")
                    .getAppId());

            // reply_to_id is this device's id when the message targets another client, and "" when
            // it targets this device. For example, client_id "B" sent from device "A" gives
            // reply_to_id "A".
            if (!message.getDeviceId().equals(thisDeviceId)) {
                replyToId = thisDeviceId;
            } else {
                replyToId = "";
            }
            message.setGroupId("");
            JSONObject jmessage = message.toJSONObject();

            if (jmessage != null) {
                jmessage.put(JSON_REPLY_TO_ID, replyToId);
                sendMessageValue = jmessage.toString();
            }
        } catch (Exception e) {
            sendMessageValue = null;
        }
        return sendMessageValue;
    }

}
