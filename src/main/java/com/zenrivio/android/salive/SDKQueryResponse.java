/*
 * Carries one URL lookup result: the original and resolved URLs, a redirect URL, a policy string,
 * a risk level and whether the data came from cache. The constructor rejects null strings and
 * rewrites the redirect URL so that its url parameter points at the resolved URL. serialize and
 * deserialize turn instances into bytes and back through SDKSerialization.
 */
package com.zenrivio.android.salive;

import android.net.Uri;

import com.zenrivio.android.salive.SDKException.SDKFault;
import com.zenrivio.wp.sdk.WPReputation;

import java.io.Serializable;

/**
 * This class is used to return response from the Salive back-end with cached data
 *
 */
public  class SDKQueryResponse implements Serializable {

    /**
     * The fixed UID keeps previously serialized bytes readable; changing it makes them fail to
     * deserialize.
     */
    private static final long serialVersionUID = -6987506893139369301L;
    
    public static enum DssScore { INVALID, UNKNOWN, WARN, INFO, OK, HACKERSAFE }
    public static enum PageColor { INVALID, UNKNOWN, RED, YELLOW, GREEN, MCAFEESECURE }

    public static final int POLICY_AND_MHR_MINIMUM_LENGTH = 36;

    public final String redirectUrl;
    public String originalUrl;
    public final String resolvedUrl;
    public final String policy;
    public final boolean fromCache;
    public final WPReputation.Risk urlRisk;

    SDKQueryResponse(String originalUrl, String resolvedUrl, String redirectUrl, WPReputation.Risk urlRisk, String policy , boolean fromCache) throws SDKException {
        if(originalUrl == null || resolvedUrl == null || redirectUrl == null || policy ==  null) {
            throw new SDKException(SDKFault.INVALID_PARAMETER);
        }
        this.originalUrl = originalUrl;
        this.resolvedUrl = resolvedUrl;
        this.redirectUrl = setRedirectionUrl(redirectUrl, resolvedUrl);
        this.policy = policy;
        this.fromCache = fromCache;
        this.urlRisk = urlRisk;
    } 

    static synchronized SDKQueryResponse deserialize(byte[] byteArray) throws SDKException {
        try {
            return (SDKQueryResponse) SDKSerialization.deserialize(byteArray);
        } catch (Exception e) {
            throw new SDKException(SDKFault.UNEXPECTED_EXCEPTION);
        }
    }

    static synchronized byte[] serialize(SDKQueryResponse myThis) throws SDKException {
        return SDKSerialization.serialize(myThis);
    }

    private static String setRedirectionUrl(final String baseUrl, final String destUrl){
        String newUrl = baseUrl;
        try{
            if (newUrl != null && newUrl.length() != 0) {
                newUrl = newUrl.replaceFirst("&url=[^&]*", "&url=" + Uri.encode(destUrl));
            }
        } catch (final Exception e){
            Log.e("Error replacing redirect URL.", e);
        }
        return newUrl;
    }
}
