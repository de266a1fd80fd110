/*
 * Holds one parsed service-discovery reply: app id, ttl, profile status and the list of CspServer
 * entries, plus hardware, software and device ids that callers set afterwards. load fills the
 * fields from JSON text and toJSON writes them back out. The store keeps the raw reply and
 * rebuilds it through load. The string getters return empty text in place of null, and lookups by
 * service name scan the server list in order.
 */
package com.zenrivio.csp.core.servicediscovery;

import com.zenrivio.csp.common.logging.Tracer;
import com.zenrivio.csp.common.serializer.CspJsonSerializer;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class CspServiceDiscoverySerializer  {

    //Json Tags for Application Information
    private static final String JSON_APPLICATION_ID 	= "application_id";
    private static final String JSON_TTL                = "ttl";
    private static final String JSON_PROFILE_STATUS 	= "profile_status";
    private static final String JSON_URLS 				= "urls";
    private static final String JSON_HARDWARE_ID 		= "hwid";
    private static final String JSON_SOFTWARE_ID 		= "swid";
    private static final String JSON_DEVICE_ID 			= "deviceid";

    private String appId = null;
    private String ttl = null; 
    private String profileStatus = null;
    /**
     * Starts empty and grows through load and setServer; setCspServers can replace it, including
     * with null.
     */
    private ArrayList<CspServer> cspServers = new ArrayList<CspServer>();
    private String deviceId = null;
    private String hardwareId = null;
    private String softwareId = null;
    /**
     * Neither this map nor enrollmentParams is filled by load or written by toJSON; both change
     * only through their setters.
     */
    private HashMap<String, String> partnerValues = new HashMap<String, String>();
    private HashMap<String, String> enrollmentParams = new HashMap<String, String>();
    
    private static final String TAG="CspServiceDiscoverySerializer"; 

    /**
     * @return appId
     */
    public String getAppId() {
        return appId == null ? "" : appId;
    }

    /**
     * @return list of service objects
     */
    public ArrayList<CspServer> getCspServers() {
        // Returns the live list, so a caller that adds to it changes this object; only a null list
        // is swapped for a fresh empty one, and that one is not kept.
        return ((cspServers == null) ? (new ArrayList<CspServer>()) : cspServers);
    }

    /**
     * @return deviceId
     */
    public String getDeviceId() {
        return deviceId == null ? "" : deviceId;
    }

    /**
     * @return enrollment parameters
     */
    public HashMap<String, String> getEnrollmentParams() {
        return (enrollmentParams == null) ? (new HashMap<String, String>()) : enrollmentParams;
    }

    public String getHardwareId() {
        return hardwareId == null ? "" : hardwareId;
    }

    /**
     * @return partner values
     */
    public HashMap<String, String> getPartnerValues() {
        return (partnerValues == null) ? (new HashMap<String, String>()) : partnerValues;
    }

    /**
     * @return profileStatus
     */
    public String getProfileStatus() {
        return profileStatus == null ? "" : profileStatus;
    }

    /**
     * @param serviceName
     * @return specific service object
     */
    public CspServer getServerByName(String serviceName) {
        // Matching is exact and case-sensitive via compareTo, the first match wins, and null means
        // no server has that name.
        for (CspServer serverObj : this.cspServers) {
            if (serverObj.getServiceName().compareTo(serviceName) == 0) {
                return serverObj;
            }
        }
        return null;
    }

    /**
     * @return service objects list
     */
    public ArrayList<CspServer> getServers() {
        // Unlike getCspServers, this returns the field as it is, null included.
        return cspServers;
    }

    public String getSoftwareId() {
        return softwareId == null ? "" : softwareId;
    }
    
    public String getTtl() {
		return ttl == null ? "" : ttl;
	}

	/**
     * Converts Json to local properties
     * @param responseStr Json Response String
     * @return boolean returns true in case of conversion is successful, else false.
     */
    public boolean load(String responseStr) {

        // Returns false only when loading the text or extracting the top-level fields throws. A
        // bad or absent urls array is only logged, so the result can be true with no servers.
        boolean bParsed = true;

        CspJsonSerializer jsonUtils = new CspJsonSerializer();
        try{
        jsonUtils.loadJSON(responseStr, true);

        appId = jsonUtils.extractStringFromJSON(JSON_APPLICATION_ID, true, false, false);
        ttl = jsonUtils.extractStringFromJSON(JSON_TTL, true, false, false);
        profileStatus = jsonUtils.extractStringFromJSON(JSON_PROFILE_STATUS, true, false, false);
        String servicesArray = jsonUtils.extractStringFromJSON(JSON_URLS, false, false, false);

        JSONObject jsonSubObj;
        CspServer cspServerObj;

        try {

            // The urls value arrives as text and is parsed again here, and each element is handed
            // to CspServer.load as its own JSON text.
            JSONArray array = new JSONArray(servicesArray);

            for (int i = 0; i < array.length(); i++) {

                jsonSubObj = array.getJSONObject(i);
                cspServerObj = new CspServer();

                cspServerObj.load(jsonSubObj.toString());

                // Entries are appended to whatever the list already holds, so calling load twice
                // on one object keeps the servers from both calls.
                cspServers.add(cspServerObj);

            }

        } catch (Exception jsonEx) {
			Tracer.e(TAG,"Exception in parsing URL in load :"+jsonEx.getMessage());
        }

        }catch (Exception ex) {
       	 Tracer.e(TAG,"Exception in load :"+ex.getMessage());
       	 bParsed = false;
          }
        return bParsed;
    }

    /**
     * @param value setApp
     */
    public void setAppId(String value) {
        appId = value;
    }

    /**
     * @param value setServers
     */
    public void setCspServers(ArrayList<CspServer> value) {
        cspServers = value;
    }

    /**
     * @param value setDeviceId
     */
    public void setDeviceId(String value) {
        deviceId = value;
    }

    /**
     * @param value setEnrollmentParams
     */
    public void setEnrollmentParams(HashMap<String, String> value) {
        enrollmentParams = value;
    }

    /**
     * @param value setHWId
     */
    public void setHardwareId(String value) {
        hardwareId = value;
    }

    /**
     * @param value values
     */
    public void setPartnerValues(HashMap<String, String> value) {
        partnerValues = value;
    }

    /**
     * @param value set ProfileStatus
     */
    public void setProfileStatus(String value) {
        profileStatus = value;
    }

    /**
     *
     * @param serviceName
     * @param primaryURL
     * @param value
     * @return boolean true once the server details are set, either on the
     * matching service or on a newly added one.
     */
    public boolean setServer(String serviceName, boolean primaryURL, String value) {
        // Updates the first server whose name matches. Otherwise it appends a new server holding
        // the service name and the given URL. Always returns true.
        boolean bStatus = false;
        for (CspServer serverObj : this.cspServers) {
            if (serverObj.getServiceName().compareTo(serviceName) == 0) {
                if (primaryURL) {
                    serverObj.setPrimaryURL(value);
                } else {
                    serverObj.setSecondaryURL(value);
                }
                bStatus = true;
                break;
            }
        }

        if (!bStatus) {
            CspServer serverObj = new CspServer();
            serverObj.setServiceName(serviceName);
            if (primaryURL) {
                serverObj.setPrimaryURL(value);
            } else {
                serverObj.setSecondaryURL(value);
            }
            cspServers.add(serverObj);
            bStatus = true;
        }

        return bStatus;
    }

    public void setSoftwareId(String value) {
        softwareId = value;
    }

    public void setTtl(String ttl) {
		this.ttl = ttl;
	}

	/**
     * Converts the service objects properties to Json
     * @return Json representation of service objects
     */
    public String toJSON() {
        // Stays empty text if building the JSON throws.
        String sdJson = "";
        try {
            JSONObject jsonMainObj;
            JSONArray array = new JSONArray();

            jsonMainObj = new JSONObject();

            // Null string fields are written as empty text because they go through the getters.
            jsonMainObj.put(JSON_APPLICATION_ID, getAppId());
            jsonMainObj.put(JSON_TTL, getTtl());
            jsonMainObj.put(JSON_PROFILE_STATUS, getProfileStatus());
            // The hardware, software and device ids are written here, but load does not read them
            // back.
            jsonMainObj.put(JSON_HARDWARE_ID, getHardwareId());
            jsonMainObj.put(JSON_SOFTWARE_ID, getSoftwareId());
            jsonMainObj.put(JSON_DEVICE_ID, getDeviceId());

            JSONArray urlArray = new JSONArray();
            for (CspServer cspServerObj : cspServers) {
                urlArray.put(cspServerObj.toJSON());
            }

            jsonMainObj.put(JSON_URLS, urlArray);
            // The object is wrapped in a one-element array and printed with three-space
            // indentation, so the output starts with "[" rather than "{".
            array.put(jsonMainObj);
            sdJson = array.toString(3);

        } catch (Exception e) {
			// Do nothing.
        }
        return sdJson;
    }
}
