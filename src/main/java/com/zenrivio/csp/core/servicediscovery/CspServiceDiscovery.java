/*
 * Resolves the list of service URLs for an app, using a database-cached reply when one is still
 * valid and otherwise posting a JSON request to a service-discovery endpoint. Both public lookups
 * go through getServerInfoInternal, which tries getFromCache, then getFromServer, then parses the
 * reply and stores it through CspServiceDiscoveryStore. The endpoint URL and the sendDeviceId flag
 * are static, so every instance shares them. The URL is built once from the environment store and
 * kept until resetSDURL clears it. When the server reports a device_id/nonce mismatch, the device
 * is re-enrolled and the request is sent once more.
 */
package com.zenrivio.csp.core.servicediscovery;

import android.content.Context;

import com.zenrivio.csp.common.RESTErrors;
import com.zenrivio.csp.common.environment.CspEnvironmentStore;
import com.zenrivio.csp.common.logging.CloudLogger;
import com.zenrivio.csp.common.logging.Tracer;
import com.zenrivio.csp.common.network.CspHttpClient;
import com.zenrivio.csp.core.CspTokenKeyStore;
import com.zenrivio.csp.core.enrollment.CspDeviceIdSerializer;
import com.zenrivio.csp.core.enrollment.CspEnrollmentClient;
import com.zenrivio.csp.sdk.CspHttpException;
import com.zenrivio.csp.utils.CoreUtils;
import com.zenrivio.csp.utils.DeviceUtils;

import java.util.ArrayList;

public class CspServiceDiscovery {

    private static final String TAG = "CspServiceDiscovery";

    public static final String OP_CODE_GET 		= "get";
    
    //SD URL Template, without having any real env info
    private static final String SD_URL_TEMPLATE = "https://servicediscovery%sccs.sdvendor-%s.example/applicationurls";
    
    
	/**
	 * Empty means the URL has not been built yet; getSDURL fills it on first use and resetSDURL
	 * clears it so the next call rebuilds it from the current environment.
	 */
	private static String sdURL = "";
	/**
	 * Read by prepareJsonRequest, which leaves out the client id and nonce while this is false;
	 * getFromServer clears it only around the forced re-enrollment call.
	 */
	private static boolean sendDeviceId = true;

	private Context mContext = null;
	
	public CspServiceDiscovery(Context ctx) {
		mContext = ctx;
	}

	/**
	 * The stored ttl is read as an absolute epoch value and compared with
	 * DeviceUtils.getCurrentTime, so a ttl of 1000 checked at time 1001 yields null and forces a
	 * server fetch.
	 */
	private CspServiceDiscoverySerializer getFromCache(CspAppInfoSerializer appInfo) {
		CspServiceDiscoveryStore sdStore = new CspServiceDiscoveryStore(mContext);
		CspServiceDiscoverySerializer sds = 
			sdStore.get(appInfo.getAppId());

		if (sds != null) {
			long currentEpoch = DeviceUtils.getCurrentTime();
			long expiry = Long.valueOf(sds.getTtl()).longValue();
			if (currentEpoch > expiry) {
				sds = null;
			}
		}
		
		return sds;
	}
	
	/**
	 * The request body is built once before the loop and reused on each attempt. At most two posts
	 * are made, and a second happens only after an empty or null reply, or after a device_id/nonce
	 * mismatch followed by a successful re-enrollment. Any other HTTP error ends the loop and
	 * returns what responseStr last held, which starts as empty text.
	 */
	private String getFromServer(CspAppInfoSerializer appInfo) {
		String responseStr = "";
		String sdRequest = prepareJsonRequest(appInfo);
		CspHttpClient httpClient = null;
		String url = getSDURL();
		
		for (int i=0; i<2; i++) {
			boolean bRetry = false;
			
			try {
				httpClient = new CspHttpClient(mContext);
				
				responseStr = httpClient
					.doHttpPost(
						url, 
						sdRequest, 
						"application/json", 
						"YOUR_CSP_APP_ID");
				
				if (responseStr == null || responseStr.isEmpty()) {
					bRetry = true;
				}
			} catch (CspHttpException che) {
				int code = che.getExceptionResponseCode();
				
				//on this particular error (device_id and nonce mismatch), try to re-ennroll and re-take SD request 
				if (code == Integer.valueOf(RESTErrors.ClientIdNonceMistch.toString()).intValue()) {
					// Cleared so that any request prepared while re-enrollment runs leaves out the
					// stale client id and nonce, then set back once enrollment returns.
					sendDeviceId = false;
					Tracer.i(TAG, "device_id/nonce mismatch, forcing re-enrollment.");
					CspEnrollmentClient enrollClient = new CspEnrollmentClient(mContext);
					String deviceID = enrollClient.getDeviceId(true).getDeviceId();
					sendDeviceId = true;
					
					// Without a new device id another attempt would hit the same mismatch, so the
					// loop stops here.
					if (deviceID == null || deviceID.isEmpty()) {
						Tracer.e(TAG, "re-enrollment failed.");
						break;
					} else {
						Tracer.i(TAG, "device_id/nonce mismatch, re-enrollment succeeded.");
						bRetry = true;
					}
				}
			}
			
			if (bRetry) {
				continue;
			} else {
				break;
			}
		}
		
		return responseStr;
	}
	
	/**
	 * Splits the environment on dots, using the first token as the service part and the second as
	 * the domain, and ignores any further tokens. For example "qa.net" gives
	 * servicediscovery.qa.ccs.sdvendor-net, "qa" gives servicediscovery.qa.ccs.sdvendor-com, and
	 * "." gives servicediscovery.ccs.sdvendor-com.
	 */
	private String getSDURL() {
		if (sdURL.isEmpty()) {
			String env = new CspEnvironmentStore(mContext).getEnvironment();
			String servicePart = ".";
			String domainPart = null;
			
			if (env.compareTo(".") != 0) {
				String tokens[] = env.split("\\.");
				
				if (tokens.length > 1) {
					servicePart = "." + tokens[0] + ".";
					domainPart = tokens[1];
				} else {
					domainPart = "com";
					servicePart = "." + env + ".";
				}
			}

			sdURL = String.format(
				SD_URL_TEMPLATE, 
				servicePart,
				(domainPart == null || domainPart.isEmpty()) ? "com" : domainPart);
		}
		
		return sdURL;
	}
	
    /**
     * Retrieves service urls, first checks from the db which is populated from cloud on a regular basis.
     * If not available in cache, query cloud
     * @return service discovery data, or null if it could not be obtained
     */
    private CspServiceDiscoverySerializer getServerInfoInternal(CspAppInfoSerializer appInfo) {
    	CspServiceDiscoverySerializer sds = null;

    	sds = getFromCache(appInfo);
    	
    	if (sds == null) {
    		// A null reply is treated like an empty one, and an empty reply or one longer than
    		// 20480 characters is logged and yields null.
    		String responseStr = getFromServer(appInfo);
    		if (responseStr == null) {
    			responseStr = "";
    		}
    		
    		if (responseStr.isEmpty() || responseStr.length() > 20480) {
	     		CloudLogger
	         		.getInstance(mContext)
	         		.e(TAG,String.format("Invalid Service discovery response, size=%d", responseStr.length()));
    		} else {
       			sds = new CspServiceDiscoverySerializer();
       			boolean bLoaded = sds.load(responseStr);
       			
       			// The reply is cached only after it parses, keyed by app id and stamped with the
       			// ttl taken from the parsed reply.
       			if (bLoaded) {
       				CspServiceDiscoveryStore sdsStore = new CspServiceDiscoveryStore(mContext);
       				bLoaded = sdsStore.store(
       					appInfo.getAppId(), 
       					responseStr, 
       					sds.getTtl());
       			}
       			
       			// A reply that parsed but could not be stored is also discarded, so the caller
       			// gets null rather than data that is not cached.
       			if (!bLoaded) {
       				sds = null;
       			}
    		}
    	}

    	return sds;
    }
    
    /**
     * Builds a request for a single application, taking the client id and nonce from the cached
     * enrollment record. Both are left unset when sendDeviceId is false or nothing is cached.
     */
    private String prepareJsonRequest(CspAppInfoSerializer appInfo) {

    	CspSDRequest request = new CspSDRequest();
    	CspDeviceIdSerializer deviceSer = null;
    	
    	if (sendDeviceId) {
        	deviceSer = new CspEnrollmentClient(mContext).getFromCache();
        	
        	if (deviceSer != null) {
        		request.setClientId(deviceSer.getDeviceId());
        		request.setNonce(deviceSer.getNonce());
        	}
    	}
    	
        request.setOpCode(appInfo.getOperation());
        request.setSdkVersion(CoreUtils.getVersionName());
        request.setLocale(DeviceUtils.getDeviceLocale());
    
		ArrayList<CspAppRequest> applications = new ArrayList<CspAppRequest>();
		CspAppRequest appRequest = new CspAppRequest();
		appRequest.setApplicationId(appInfo.getAppId());
		appRequest.setPpVersion(appInfo.getPpVersion());

		appRequest.setRoutingParams(appInfo.getRoutingParams());

		applications.add(appRequest);
		request.setApplications(applications);
    
		CspEnvironmentStore csStore = new CspEnvironmentStore(mContext);
		request.setEnv(csStore.getBareEnvironment());
         
		return request.toJSON();
    }
    
	public static void resetSDURL() {
		sdURL = "";
	}    

    /**
     * Fetches the server information from service discovery and caches the response
     * @param serviceName
     * @return serviceObject 
     */
    public CspServer getCSPServerInfo(String serviceName) {
    	CspServer cspServer = null;
     

    	// Locks on the class object, so calls through this method are serialized across all
    	// instances, covering the cache check, the network fetch and the store.
    	synchronized(CspServiceDiscovery.class){
    		try {
            	CspAppInfoSerializer appSer = new CspAppInfoSerializer();

            	appSer.setAppId(
            		CspTokenKeyStore
            		.getTokenKeyStore(mContext,"YOUR_CSP_APP_ID")
            		.getAppId());

        		appSer.setOperation(CspServiceDiscovery.OP_CODE_GET);
                        	
        		CspServiceDiscoverySerializer sdResp = getServerInfoInternal(appSer);
        		if(sdResp != null){
        			cspServer = sdResp.getServerByName(serviceName);
        		}
    		} catch (Exception e) {
    			Tracer.e(TAG,"Exception in getCSPServerInfo :"+e.getMessage());
    		}
    		return cspServer;        
    	}
    }

    /**
     * Fetches the server information from service discovery and caches the response
     * @param appInfo
     * @return
     */
    public CspServiceDiscoverySerializer getServerInfo(CspAppInfoSerializer appInfo) {
    	// Unlike getCSPServerInfo, this path takes no lock and uses the caller's app info as
    	// given. A non-null result is then stamped with the hardware, software and device ids, and
    	// the device id is read without forcing enrollment.
    	CspServiceDiscoverySerializer sdResp = getServerInfoInternal(appInfo);
        if(sdResp != null){
        	sdResp.setHardwareId(DeviceUtils.getHardwareId(mContext));
        	sdResp.setSoftwareId(DeviceUtils.getSoftwareId(mContext));
        	sdResp.setDeviceId(new CspEnrollmentClient(mContext).getDeviceId(false).getDeviceId());
		}
        return sdResp;
    }
}
