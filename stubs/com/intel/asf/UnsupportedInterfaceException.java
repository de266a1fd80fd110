// Stand-in for the Intel ASF device security SDK (present only on special system images): UnsupportedInterfaceException.
package com.intel.asf;

public class UnsupportedInterfaceException extends AsfException {

    public UnsupportedInterfaceException(String message) {
        super(message);
    }
}
