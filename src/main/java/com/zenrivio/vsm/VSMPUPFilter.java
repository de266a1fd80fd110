package com.zenrivio.vsm;

import com.zenrivio.dsf.common.ContentType;
import com.zenrivio.dsf.scan.core.Threat;
import com.zenrivio.vsm.sdk.ThreatMgr;

/**
 * Threat filter for app content that drops Potentially Unwanted Program (PUP)
 * and suspicious threats and passes all others through.
 */
public class VSMPUPFilter implements ThreatMgr.ThreatFilter
{
    /**
     * Same value filteredContentType returns, usable without an instance.
     */
    public static String getContentTypeString() {
        return ContentType.APP.getTypeString();
    }

    @Override
    public String filteredContentType() {
        return getContentTypeString();
    }
    
    @Override
    public void reportClean(String objpath, int status) {
        // Ignored
    }

    @Override
    public Threat reportThreat(Threat threat) {
        // Returning null drops the threat. Any other type comes back unchanged.
        return (
                threat.getType().equals(Threat.Type.PUP)
                || threat.getType().equals(Threat.Type.Suspicious)
                ) ? null : threat;
    }
}
