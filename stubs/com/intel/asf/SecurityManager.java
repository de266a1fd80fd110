// Stand-in for the Intel ASF device security SDK (present only on special system images): no ASF service here, so getInstance() answers null and callers report ASF unsupported.
package com.intel.asf;

public class SecurityManager {

    private SecurityManager() {
    }

    /** Returns null: this device has no ASF service. */
    public static SecurityManager getInstance() {
        return null;
    }

    public Object getInterface(String name, InterfaceVersion version)
            throws AccessDeniedException, UnavailableInterfaceException, UnsupportedInterfaceException {
        throw new UnavailableInterfaceException(name);
    }

    public int getAsfVersion() {
        return 0;
    }
}
