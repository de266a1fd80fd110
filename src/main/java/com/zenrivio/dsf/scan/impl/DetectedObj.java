/*
 * Holds a scan's InfectedObj together with its ProfileObj array, with no setters, and is built
 * only through create. Either part may be null, and the array is stored and returned as given.
 */
package com.zenrivio.dsf.scan.impl;

import com.zenrivio.dsf.scan.core.InfectedObj;

/**
 * Detected object
 *
 */
public final class DetectedObj {
    private InfectedObj mInfectedObj = null;
    private ProfileObj[] mProfileObj = null;
    private DetectedObj(InfectedObj infectObj, ProfileObj[] profObj) {
        mInfectedObj = infectObj;
        mProfileObj = profObj;
    }
    
    public InfectedObj getInfect () {
        return mInfectedObj;
    }

    public ProfileObj[] getProfile () {
        return mProfileObj;
    }

    public static DetectedObj create(final InfectedObj infectObj, final ProfileObj[] profObj) {
        return new DetectedObj(infectObj, profObj);
    }
}
