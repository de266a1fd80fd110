// Stand-in for the Intel ASF device security SDK (present only on special system images): UnavailableInterfaceException.
package com.intel.asf;

public class UnavailableInterfaceException extends AsfException {

    public UnavailableInterfaceException(String message) {
        super(message);
    }
}
