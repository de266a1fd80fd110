/*
 * Posts command status updates to the command tracker server found through service discovery.
 * send(String, boolean) is the main path: it looks up the server and this device's id, then parses
 * the given JSON through CspUpdateMessageSerializer.load, which can reject the status. It then
 * stamps the device id, re-serializes, and posts to the primary then the secondary URL until one
 * post does not throw. send(String, CommandStatus) builds that JSON from a command id and status
 * and feeds it to the same path with sendImmediate true. The private send does the single HTTP
 * post.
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
import com.zenrivio.csp.sdk.CspHttpException;

import java.util.ArrayList;

/*
 * class to handle sending the command status update to server 
 */
public class CspUpdateMessageSender {
    private static final String TAG = "CspUpdateMessageSender";
    /**
     * Appended to a discovered base URL to form the status endpoint.
     */
    private static final String URIPart = "/commands/updatecommandstatus";
    private Context mContext;
    
    public CspUpdateMessageSender(Context context) {
        this.mContext = context;
    }
    
    /**
     * Only CspHttpException is caught and turned into false; any other exception from the post
     * propagates to the caller.
     */
    private boolean send(String serverURI, String strdata) {
        CspHttpClient httpClient;
        boolean bReturn = false;
        
        // This matters most for the secondary URL, which the caller adds without checking whether
        // it is empty.
        if (serverURI.isEmpty())
            return bReturn;
        
        try {
            String url = serverURI + URIPart;
	        httpClient = new CspHttpClient(mContext);
	        httpClient.doHttpPost(url,
                    strdata,
                    "application/json", "YOUR_CSP_APP_ID");
	        
	        bReturn = true;
        } catch (CspHttpException ex) {
           Tracer.e(TAG, "REST call failed, "+ex.getExceptionDescription());
        }
        
        return bReturn;
    }
    
    /**
     * Builds a message with the given command id, status and this device's id, then goes through
     * the sendImmediate path, so an Acknowledged status still passes the filter in load.
     */
    public boolean send(String cspCommandId, CommandStatus statusId) {
        boolean bRet = false;
        CspEnrollmentClient regClient = new CspEnrollmentClient(mContext);
        CspDeviceIdSerializer deviceIdSerializer =  regClient.getDeviceId(false);
        String deviceId = null;
        
        if (deviceIdSerializer != null) {
            deviceId = deviceIdSerializer.getDeviceId();
        }
        
        // The null check on the serializer comes first, so the later conditions never dereference
        // it. A null or empty id means no update is sent.
        if ((deviceIdSerializer == null) || (deviceId == null) || (deviceId.isEmpty())) {
            Tracer.e(TAG, "Failed to get device Id to send update event");
            return bRet;
        }
        
        CspUpdateMessageSerializer sendMsg = new CspUpdateMessageSerializer(mContext);
        CspUpdateMessage msg = sendMsg.getMessage();

        msg.setCommandUniqueId(cspCommandId);
        msg.setCommandStatus(statusId.toString()); 
        msg.setDeviceId(deviceId);
        // toJSON below replaces keyValue with the keystore app id, so this value does not reach
        // the JSON.
        msg.setKeyValue(deviceId);
        
        String jsonData = sendMsg.toJSON();
        // The other send parses this JSON again. A Created or NotApplicable status is still
        // rejected there, and this method then returns false.
        bRet = send(jsonData, true);
        
        return bRet;
    }

    /*
     * send command status update to CSP server using URL from service discovery.
     * unless sendImmediate is set, Acknowledged status updates are not sent.
     */
    public boolean send(String messageData, boolean sendImmediate) {
        boolean bRet = false;
        CspServiceDiscovery servDisc = new CspServiceDiscovery(mContext);
        
        // Query for command tracker service
        CspServer sDiscoverHTTPServer = servDisc.getCSPServerInfo(ServerNames.SERVER_COMMAND_TRACKER.toString());

        // Discovery is checked before the device id, so a missing server returns false without an
        // enrollment lookup.
        if (sDiscoverHTTPServer == null) {
            Tracer.w(TAG, "Failed to lookup for CommandTrack url to send new messages");
            return false;
        }
        
        CspEnrollmentClient regClient = new CspEnrollmentClient(mContext);
        CspDeviceIdSerializer deviceIdSerializer =  regClient.getDeviceId(false);
        String deviceId = null;
        
        if (deviceIdSerializer != null) {
            deviceId = deviceIdSerializer.getDeviceId();
        }
        
        if ((deviceIdSerializer == null) || (deviceId == null) || (deviceId.isEmpty())) {
            Tracer.e(TAG, "Failed to get device Id to send update event");
            return bRet;
        }

        CspUpdateMessageSerializer sendMsg = new CspUpdateMessageSerializer(mContext);
        
        // parse the incoming message for required data.
        if (!sendMsg.load(messageData, sendImmediate)) {
            // Reached when the JSON cannot be parsed or its status is filtered out, for example
            // Acknowledged with sendImmediate false.
            Tracer.w(TAG, "Failed to load update message json passed");
            return bRet;
        }
        
        // get the message
        CspUpdateMessage msg = sendMsg.getMessage();
        // Only the command id and status come from messageData. The device id is taken from
        // enrollment, and toJSON replaces keyValue again.
        msg.setDeviceId(deviceId);
        msg.setKeyValue(deviceId);

        // serialize the message for http post
        String jsonData = sendMsg.toJSON();

        ArrayList<String> serverURIList = new ArrayList<String>();
        
        
        // Both URLs are added without checks; the private send rejects an empty one.
        serverURIList.add(sDiscoverHTTPServer.getPrimaryURL());
        serverURIList.add(sDiscoverHTTPServer.getSecondaryURL());

        // send it using primary, secondary url
        for (String serverURIItem : serverURIList) {
            // The first post that does not throw ends the loop, so the secondary is tried only
            // after the primary fails.
            if (send(serverURIItem, jsonData) == true) {
                bRet = true;
                break;
            }
                
        }
        
        if (bRet == true) {
            Tracer.d(TAG,"Uploaded update message successfully");
        }
        
        return bRet;
    }
}
