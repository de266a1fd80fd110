/*
 * Pushes one channel name and its info, for the first registered application, to the messaging
 * server. updateChannelInfo puts the pair into a CspUpdateChannelSerializer and has
 * prepareUpdateQuery fill that payload's request with application, OS, locale, device type, device
 * id and nonce. It then serializes the payload to JSON and asks retrieveServerInfo for the
 * messaging server's primary and secondary base URLs. It posts the JSON through send to each URL
 * in turn and stops at the first post that does not throw. Each step reports failure as false
 * rather than throwing.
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
import com.zenrivio.csp.utils.DeviceUtils;

import java.util.ArrayList;

/**
 * This class is used for updating channel information for a registered
 * application on the messaging server.
 */
public class CspUpdateChannelInfo 
{   
    /** The Context required by various functions. */
    private Context mContext;
    
    private static final String TAG = "CspUpdateChannelInfo";
    
    /**
     * Path appended by send to each discovered server base URL to form the endpoint.
     */
    private String szURIPart = "/updatechannelinfo";
    
    /*
     * Constructor.
     */
    public CspUpdateChannelInfo(Context context) {
        mContext = context;
    }
    
    /**
     * Fills the payload's request object in place. Returns false when the device id lookup gives
     * nothing or any step throws, and true otherwise.
     */
    private boolean prepareUpdateQuery(CspUpdateChannelSerializer channelInfoPayload) {
        boolean bReturn = true;
        String deviceId = null;
        
        try {
            CspRegistrationStore regStore = new CspRegistrationStore(mContext);
            ArrayList<String> appList = regStore.get();
            
            // An empty store is only logged here. The get(0) below then throws, and the catch
            // turns that into a false return.
            if (appList.isEmpty())
                Tracer.e(TAG,"prepareUpdateQuery(): 0 apps found in registration store.");
            
            CspUpdateChannelRequest updatechannelReq = channelInfoPayload.getChannelRequest();
            // Only the first registered application is used, whatever the store's size.
            updatechannelReq.setApplicationId(appList.get(0));            
            
            updatechannelReq.setOs(DeviceUtils.getDeviceOSType());

            updatechannelReq.setLanguage(DeviceUtils.getDeviceLocale());
            updatechannelReq.setDeviceType(DeviceUtils.getDeviceType(mContext));
            CspEnrollmentClient enrollClient = new CspEnrollmentClient(mContext);            
            CspDeviceIdSerializer deviceIdSerializer = enrollClient.getDeviceId(false);
            
            // Returning before setClientId leaves client id and nonce unset, so the caller must
            // not send the payload when this returns false.
            if(deviceIdSerializer == null) {
                Tracer.e(TAG, "Failed in device id/nonce lookup for messaging");
                return false;
            }

            deviceId = deviceIdSerializer.getDeviceId();

            updatechannelReq.setClientId(deviceId);
            updatechannelReq.setNonce(deviceIdSerializer.getNonce());
            
        } catch(Exception e) {
            bReturn = false;
            Tracer.e(TAG,e.getMessage());
        }
        
        return bReturn;
    }
    
    /**
     * Utility method for retrieving server URI from Service Discovery.
     */
    private ArrayList<String> retrieveServerInfo() {
        // Entries are in primary-then-secondary order, which is the order updateChannelInfo tries
        // them. An empty URL is skipped, so the list can hold zero, one or two entries.
        ArrayList<String> serverURIList = new ArrayList<String>();
        CspServiceDiscovery servDisc = new CspServiceDiscovery(mContext);
        
        // Query for messaging service
        CspServer sDiscoverHTTPServer = servDisc.getCSPServerInfo(ServerNames.SERVER_MSG.toString());

        if (sDiscoverHTTPServer == null) {
            Tracer.e(TAG,"CspServiceDiscovery: could not retrieve server info");
            
            // Null, unlike an empty list, tells the caller that discovery had no messaging server
            // entry.
            return null;
        }

        
		if(!sDiscoverHTTPServer.getPrimaryURL().isEmpty())
			serverURIList.add(sDiscoverHTTPServer.getPrimaryURL());
        
		if(!sDiscoverHTTPServer.getSecondaryURL().isEmpty())
			serverURIList.add(sDiscoverHTTPServer.getSecondaryURL());

        return serverURIList;
    }

    /**
     * Utility method to send a post message to the server
     * 
     * @return true if successful.
     */
    public boolean send(String serverURI, String pPayLoad) {
        CspHttpClient requestClient;
        boolean retVal = false;
        
        // An empty base URL yields false without making any request.
        if (serverURI.isEmpty())
            return retVal;
        
        try {
            String serviceURL = serverURI + szURIPart;
	        requestClient = new CspHttpClient(mContext);
	        // The post's outcome is judged only by whether it throws; the response is not read.
	        requestClient.doHttpPost(serviceURL,pPayLoad,"application/json","YOUR_CSP_APP_ID");
	        
	        retVal = true;
        } catch (Exception ex) {
           Tracer.e(TAG, "REST call failed: "+ex.getMessage());
        }
        
        return (retVal);
    }    

    /**
     * public interface for update channel info. pass channel name and info.
     */
    public boolean updateChannelInfo(String channelName,String channelInfo)
    {
        boolean bReturn = false;
        String serializedData = null;
        CspChannelSerializer channelSerilizer;
        
        CspUpdateChannelSerializer updateChannel = new CspUpdateChannelSerializer();
        
        try 
        {
                channelSerilizer = new CspChannelSerializer();
                // A single pair is placed in a scratch serializer and then copied into the
                // payload's channel map with putAll.
                channelSerilizer.getChannelNameToInfo().put(channelName, channelInfo);
                updateChannel.getChannels().getChannelNameToInfo().putAll(channelSerilizer.getChannelNameToInfo());
                
                
                // Must run before toJSON, because the serialized request takes its fields from
                // what this call sets.
                if(!prepareUpdateQuery(updateChannel)) {
                    Tracer.e(TAG, "prepareUpdateQuery failed");
                    return false;
                }
                serializedData = updateChannel.toJSON();

                ArrayList<String> servers = retrieveServerInfo();
                if (servers == null) {
                    Tracer.e(TAG,"UpdateChannelInfo: no messaging server info.");
                    return false;
                }
               
                // bReturn holds the result of the latest attempt. The loop breaks on the first
                // true, so the secondary is tried only after the primary fails.
                for (String server : servers)
                {
                    bReturn = send(server,serializedData);
                    if (bReturn == true) {
                        Tracer.d(TAG,"UpdateChannelInfo: successful.");
                        break;
                    } else {
                        Tracer.d(TAG,"UpdateChannelInfo: " + server + "failed.");
                    }
                }
                // Also reached when the server list is empty, because the loop never runs and
                // bReturn stays false.
                if (bReturn == false)
                    Tracer.e(TAG,"UpdateChannelInfo: all servers failed.");
        }
            catch(Exception e)
            {
                // Any exception from the steps above ends as false, with nothing logged.
                bReturn = false;
            }
        return bReturn;
    }
}
