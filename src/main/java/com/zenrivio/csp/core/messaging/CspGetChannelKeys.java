/*
 * Makes sure the channel keys for an application id are fetched and registered. requestKey first
 * checks CspChannelKeyStore for a non-expired entry and returns true without any network call if
 * one exists. Otherwise it builds a request with the app id, the "GCM" channel name and the
 * enrolled device id and nonce. It posts that request to the messaging server's primary URL, then
 * its secondary URL, and parses the reply into CspChannelDetailSerializer. Finally it registers
 * with GCM using the sender id from the "GCM" key and writes the details to the key store. The
 * cache is written only after a registration succeeds, so a failed attempt is retried in full on
 * the next call.
 */
package com.zenrivio.csp.core.messaging;

import android.content.Context;

import com.zenrivio.csp.common.ServerNames;
import com.zenrivio.csp.common.logging.Tracer;
import com.zenrivio.csp.common.network.CspHttpClient;
import com.zenrivio.csp.core.enrollment.CspDeviceIdSerializer;
import com.zenrivio.csp.core.enrollment.CspEnrollmentClient;
import com.zenrivio.csp.core.servicediscovery.CspServer;
import com.zenrivio.csp.core.servicediscovery.CspServiceDiscovery;
import com.zenrivio.csp.service.CSPClientService;
import com.zenrivio.csp.utils.GCMUtils;

import java.util.ArrayList;

public class CspGetChannelKeys {

    private final String channelName = "GCM";
    private final String channelKeyURI = "/GetChannelKeys";
    private Context mContext;
    private static String TAG = "CspGetChannelKeys";

    public CspGetChannelKeys(Context context) {
        mContext = context;
    }

    /**
     * Returns the stored details only when an entry exists and isExpired() is false; otherwise it
     * returns null, so the caller goes to the server.
     */
    private CspChannelDetailSerializer getFromCache(String appId) {


        CspChannelDetailSerializer detailSerializer = null;
        CspChannelKeyStore keyStore = new CspChannelKeyStore(mContext);

        detailSerializer = keyStore.get(appId);

        if (detailSerializer != null && !detailSerializer.isExpired()) {
            if (!detailSerializer.isExpired()) {
                Tracer.d(TAG, "CspGetChannelKeys::GetFromCache: using cached data");
                return detailSerializer;
            }
            Tracer.d(TAG, "CspGetChannelKeys::GetFromCache: expired data detected");
        }
        return null;
    }

    /**
     * Tries the messaging server's primary URL, then its secondary URL, and keeps the first
     * non-empty reply. It returns "" when discovery finds no messaging server or when both posts
     * fail or return nothing.
     */
    private String getFromServer(String request) {
        String serverPost = "";
        CspServiceDiscovery cspServiceDiscovery = new CspServiceDiscovery(mContext);
        CspServer msgServer = cspServiceDiscovery.getCSPServerInfo(ServerNames.SERVER_MSG.toString());

        if (msgServer != null) {
            ArrayList<String> msgServers = new ArrayList<String>();
            msgServers.add(msgServer.getPrimaryURL());
            msgServers.add(msgServer.getSecondaryURL());
            for (String server : msgServers) {
                serverPost = getFromServer(server, request);
                if (!serverPost.isEmpty()) {
                    break;
                }
            }
        }
        return serverPost;
    }

    /**
     * Posts the request to server + "/GetChannelKeys". Any exception is logged and returns "",
     * which the caller treats as failure and moves to the next server.
     */
    private String getFromServer(String server, String request) {

        if (server.isEmpty()) {
            Tracer.e(TAG, "CspGetChannelKeys::getFromServer: Empty Server");
        }

        String results = "";
        String postUrl = "";

        postUrl = server + channelKeyURI;

        try {
            CspHttpClient httpClient = new CspHttpClient(mContext);
            results = httpClient.doHttpPost(postUrl, request, "application/json",
                    "CSP_APP_ID_PLACEHOLDER");
        } catch (Exception e) {
            Tracer.e(TAG, "CspGetChannelKeys : getFromServer REST call failed, " + e.getMessage());
            return results;
        }
        if (results.isEmpty()) {
            Tracer.e(TAG, "Streaming Server key client error: contents empty");
        } else {
            Tracer.d(TAG, "Results: " + results);
        }
        return results;
    }

    /**
     * Returns null if the enrollment lookup gives no serializer, no device id or no nonce, or if
     * anything throws. This lets requestKey stop before making a network call.
     */
    private CspChannelKeyRequest prepareRequest(String appId) {
        CspChannelKeyRequest cspChannelKeyRequest = new CspChannelKeyRequest();
        CspDeviceIdSerializer deviceIdSerializer = null;

        try {
            cspChannelKeyRequest.setApplicationId(appId);
            cspChannelKeyRequest.getChannelNames().add(channelName);
            CspEnrollmentClient enrollmentClient = new CspEnrollmentClient(mContext);
            deviceIdSerializer = enrollmentClient.getDeviceId(false);

            if (deviceIdSerializer == null || deviceIdSerializer.getDeviceId() == null || deviceIdSerializer
                    .getNonce() == null) {
                Tracer.e(TAG, "Failed in device id lookup for messaging");
                cspChannelKeyRequest = null;
            } else {
                cspChannelKeyRequest.setClientId(deviceIdSerializer.getDeviceId());
                cspChannelKeyRequest.setNonce(deviceIdSerializer.getNonce());
            }
        } catch (Exception e) {
            Tracer.e(TAG, e.getMessage());
            cspChannelKeyRequest = null;
        }
        return cspChannelKeyRequest;
    }

    /**
     * Walks every returned key. Only a "GCM" key, and only while CSPClientService has an instance,
     * triggers a GCM registration with that key's sender id, which sets status. Status carries
     * over to later keys, and the whole detail object is stored after every key where status is
     * true. For example, keys [GCM registered, other] store twice and return true. The result
     * reflects the last GCM registration attempted, and false if there was none.
     */
    private boolean registerGCMAndStore(String appId, CspChannelDetailSerializer cspChannelDetailSerializer) {

        boolean status = false;

        for (CspChannelKeySerializer element : cspChannelDetailSerializer.getKeys()) {
            if ((CSPClientService.getInstance() != null) && (element.getChannelName().equals(channelName))) {
                String gcmSenderId = element.getChannelKeyInfo().getSenderId();
                GCMUtils gcmUtil = new GCMUtils();
                if (gcmUtil.RegisterGCM(gcmSenderId, mContext)) {
                    status = true;
                } else {
                    status = false;
                }
            }
            if (status) {
                CspChannelKeyStore keyStore = new CspChannelKeyStore(mContext);
                keyStore.store(appId, cspChannelDetailSerializer);
            }
        }
        return status;
    }

    /**
     * Returns true on a cache hit, or when the parsed server reply led to a successful GCM
     * registration. It returns false at the first step that fails: request preparation, server
     * fetch or parse.
     */
    public boolean requestKey(String appId) {

        CspChannelKeyRequest channelKeyRequest = null;
        CspChannelDetailSerializer channelDetailSerializer;
        CspChannelDetailSerializer cachedInfo = null;
        boolean status = false;
        String postResult = null;

        //Check if we already fetched the keys
        cachedInfo = getFromCache(appId);
        if (cachedInfo != null) {
            Tracer.w(TAG, "CspGetChannelKeys:requestKey: channel details present in cached.");
            return true;
        }

        //  For the get call that retrieves the gcm key
        channelKeyRequest = prepareRequest(appId);
        if (channelKeyRequest == null) {
            Tracer.e(TAG, "prepareRequest() Failed.");
            return false;
        }

        postResult = getFromServer(channelKeyRequest.toJSON());
        if (postResult == null || postResult.isEmpty()) {
            Tracer.e(TAG, "GetFromServer() failed.");
            return false;
        }

        channelDetailSerializer = new CspChannelDetailSerializer();
        if (!channelDetailSerializer.load(postResult)) {
            Tracer.e(TAG, "The response received from server for channel keys could not be parsed.");
            return false;
        }

        status = registerGCMAndStore(appId, channelDetailSerializer);

        return status;

    }
}
