/*
 * Sends a JSON command message from this device to the global notification service. The public
 * send(String) reads the enrolled device id and parses the message through
 * CspSendMessageSerializer. It then looks up the global service through service discovery and
 * tries its primary URL, then its secondary URL, stopping at the first post that succeeds. The
 * private send(server, deviceId, message) performs one HTTP POST. Each call builds fresh
 * enrollment, discovery and HTTP clients, so this class keeps no state beyond the Context.
 */
package com.zenrivio.csp.core.messaging;

import android.content.Context;

import com.zenrivio.csp.common.RESTErrors;
import com.zenrivio.csp.common.ServerNames;
import com.zenrivio.csp.common.logging.Tracer;
import com.zenrivio.csp.common.network.CspHttpClient;
import com.zenrivio.csp.core.enrollment.CspDeviceIdSerializer;
import com.zenrivio.csp.core.enrollment.CspEnrollmentClient;
import com.zenrivio.csp.core.servicediscovery.CspServer;
import com.zenrivio.csp.core.servicediscovery.CspServiceDiscovery;
import com.zenrivio.csp.sdk.CspHttpException;

import java.util.ArrayList;

public class CspCommandMessageSender {

    private static final String TAG = "CspCommandMessageSender";
    public static final String GNM_URI = "/GlobalNotifyClient/ClientID(";
    private Context mContext;

    public CspCommandMessageSender(Context context) {
        mContext = context;
    }

    private boolean send(String server, String deviceId, String message) {
        boolean bRet = false;

        if (!server.isEmpty()) {
            try {
                String postUrl = server + GNM_URI + deviceId + ")";
                Tracer.d(TAG, "Sending message: " + postUrl);
                CspHttpClient httpClient = new CspHttpClient(mContext);
                httpClient.doHttpPost(postUrl, message,
                        "application/json",
                        "CSP_APP_ID_PLACEHOLDER");
                bRet = true;
            } catch (CspHttpException e) {
                // A pending-delivery REST error counts as success, so the caller stops trying
                // further servers. Any other HTTP error is logged and returns false.
                if (e.getExceptionResponseCode() == Integer.parseInt(RESTErrors.ErrorPendingDelivery
                        .toString())) {
                    bRet = true;
                } else {
                    Tracer.e(TAG, "REST call failed, " + e.getExceptionDescription());
                }
            }
        }
        return bRet;
    }

    public boolean send(String message) {
        CspEnrollmentClient enrollmentClient = new CspEnrollmentClient(mContext);
        CspDeviceIdSerializer cspDeviceIdSerializer = enrollmentClient.getDeviceId(false);
        if (cspDeviceIdSerializer == null) {
            return false;
        }
        // This enrolled id is handed to the serializer as thisDeviceId, where it becomes
        // reply_to_id. The URL target in the loop below is instead the client_id parsed from the
        // message itself.
        String deviceId = cspDeviceIdSerializer.getDeviceId();

        if (deviceId == null || deviceId.isEmpty()) {
            Tracer.e(TAG, "Failed to retrieve device Id to send new message to server");
            return false;
        }
        CspSendMessageSerializer sendMessageSerializer = new CspSendMessageSerializer(mContext);
        if (!sendMessageSerializer.load(message, deviceId)) {
            Tracer.e(TAG, "Failed to deserialize the new message json passed");
            return false;
        }

        CspServiceDiscovery cspServiceDiscovery = new CspServiceDiscovery(mContext);
        CspServer globalService = cspServiceDiscovery.getCSPServerInfo(ServerNames.SERVER_GLOBAL_SERVICE
                .toString());

        if (globalService != null) {
            //Get the primary and secondary server names
            ArrayList<String> messageServers = new ArrayList<String>();
            messageServers.add(globalService.getPrimaryURL());
            messageServers.add(globalService.getSecondaryURL());
            String postMessageStr = sendMessageSerializer.toJSON();
            // The order is primary, then secondary. If both fail, the method falls through and
            // returns false.
            for (String server : messageServers) {
                if (send(server, sendMessageSerializer.getMessage().getDeviceId(), postMessageStr)) {
                    Tracer.d(TAG, "Uploaded message: " + sendMessageSerializer.getMessage()
                            .getCommand());
                    return true;
                }
            }
        } else {
            Tracer.e(TAG, "Failed to do sd look up to get global service for sending message");
            return false;
        }
        return false;
    }
}
