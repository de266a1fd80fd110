/*
 * Describes one discovered service as a name with a primary and a secondary URL, parsed from or
 * written to JSON. load extracts the fields with CspJsonSerializer and passes both URLs through
 * toURL, so loaded URLs end with '/' and keep nothing from the first '(' onward. Values set
 * through the setters are stored unchanged.
 */
package com.zenrivio.csp.core.servicediscovery;

import com.zenrivio.csp.common.logging.Tracer;
import com.zenrivio.csp.common.serializer.CspJsonSerializer;

import org.json.JSONObject;

public class CspServer {
 
    private String primaryURL;
    private String secondaryURL;
    private String serviceName;
    
    private static final String JSON_SERVICE_NAME = "service_name";
    private static final String JSON_PRIMARY_URL = "primary_url";
    private static final String JSON_SECONDARY_URL = "secondary_url";
    private static final String TAG = "CspServerSerializer";
    
    // Drops anything from the first '(' on and makes sure the URL ends with '/'
    private String toURL(String szUrl) {                                        
        String szServerUrl = "";
        if(szUrl == null)
        {
            return szServerUrl;
        }
        else if(szUrl.compareToIgnoreCase("null") == 0 || szUrl.isEmpty())
        {
            return szUrl;
        }
        else
        {            
            StringBuffer sb = new StringBuffer();
            int nIndex = szUrl.indexOf("(");
            if(nIndex != -1)
            {
                sb.append(szUrl.substring(0, nIndex));        
            }
            else
            {
                sb.append(szUrl);
            }
            
            szServerUrl = sb.toString();
            // A slash is added only when the last character is not already one, so a URL that ends
            // in '/' does not get a second one.
            if(szServerUrl.charAt(szServerUrl.length() - 1) != '/') {
                szServerUrl = szServerUrl + '/'; 
            }
        }
        
        return szServerUrl;
    }
    
    public String getPrimaryURL() {
        
        return primaryURL == null ? "" : primaryURL;
    }

    public String getSecondaryURL() {        
        return secondaryURL == null ? "" : secondaryURL;
    }

    public String getServiceName() {        
        return serviceName == null ? "" : serviceName;
    }

    /**
     * Returns true once all three fields are extracted and normalized; any exception is logged and
     * gives false, and fields assigned before it stay in place.
     */
    public boolean load(String json) {
        
        boolean bRet = false;
        
        CspJsonSerializer helper = new CspJsonSerializer();
        
        try
        {
            helper.loadJSON(json, false);        
            serviceName = helper.extractStringFromJSON(JSON_SERVICE_NAME, true, false, false);
            primaryURL = helper.extractStringFromJSON(JSON_PRIMARY_URL, true, false, false);
            primaryURL = toURL(primaryURL);
            
            secondaryURL = helper.extractStringFromJSON(JSON_SECONDARY_URL, false, false, false);
            // If extraction yields null, toURL turns it into an empty string rather than leaving
            // the field null.
            secondaryURL = toURL(secondaryURL);
            bRet = true;
        }
        catch(Exception ex)
        {
            Tracer.e(TAG, "Exception in load :" + ex.getMessage());
        }
        
        return bRet;
    }

    public void setPrimaryURL(String szServerURL) {
        primaryURL = szServerURL;
    }

    public void setSecondaryURL(String szServerURL) {
        secondaryURL = szServerURL;
    }

    public void setServiceName(String szServiceName) {
        serviceName = szServiceName;
    }

    /**
     * Writes the getter values, so null fields appear as empty strings; failures are ignored, and
     * the object built so far is returned.
     */
    public JSONObject toJSON() {
        
        JSONObject jsonObject = new JSONObject();
        
        try
        {
            jsonObject.put(JSON_SERVICE_NAME, getServiceName());
            jsonObject.put(JSON_PRIMARY_URL, getPrimaryURL());
            jsonObject.put(JSON_SECONDARY_URL, getSecondaryURL());
        }
        catch(Exception ex)
        {
        }
        
        return jsonObject;
    }
}
