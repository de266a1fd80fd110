/*
 * Picks the interface version to request from the ASF security manager, based on the ASF version
 * number the platform reports. Each getter asks for the shared SecurityManager instance and turns
 * its ASF version into an InterfaceVersion; any unknown or unreachable case falls back to 0.0.
 */
package com.zenrivio.asf.devicecontrol;

import android.util.Log;
import com.intel.android.log.Logger;
import com.intel.asf.InterfaceVersion;
import com.intel.asf.SecurityManager;

public class ASFVersionControl {

    public static final String TAG = "ASFVersionControl";
    public static final InterfaceVersion EXPECTED_INTERPROCESS_INTERFACE_VERSION
            = new InterfaceVersion(1,0);
    public static final InterfaceVersion EXPECTED_DEVICE_INTERFACE_VERSION
            = new InterfaceVersion(1,0);
    public static final int ASF_VERSION_1 = 1;
    public static final int ASF_VERSION_2 = 2;
    
    /**
     * Maps ASF version 1 to interface 1.0 and version 2 to 1.1. Any other number, or no security
     * manager at all, gives 0.0, so callers can treat 0.0 as "no usable interface".
     */
    public static InterfaceVersion getFilesystemInterfaceVersion() {
        int version = 0;
        SecurityManager securityManager = null;
        securityManager = SecurityManager.getInstance();
        if(securityManager == null) {
            if(Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.debug(TAG, "failure to connect to ASF security manager.");
            }
            return new InterfaceVersion(0,0);
        }
        version = securityManager.getAsfVersion();
        if(version == ASF_VERSION_1) {
            return new InterfaceVersion(1,0);
        }
        else if(version == ASF_VERSION_2) {
            return new InterfaceVersion(1,1);
        }
        return new InterfaceVersion(0,0);
    }


    /**
     * Uses the same mapping as the filesystem getter (1 to 1.0, 2 to 1.1, anything else 0.0) but
     * is kept as its own method.
     */
    public static InterfaceVersion getApplicationInterfaceVersion() {
        int version = 0;
        SecurityManager securityManager = null;
        securityManager = SecurityManager.getInstance();
        if(securityManager == null) {
            if(Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.debug(TAG, "failure to connect to ASF security manager.");
            }
            return new InterfaceVersion(0,0);
        }
        version = securityManager.getAsfVersion();
        if(version == ASF_VERSION_1) {
            return new InterfaceVersion(1,0);
        }
        else if(version == ASF_VERSION_2) {
            return new InterfaceVersion(1,1);
        }
        return new InterfaceVersion(0,0);
    }


}
