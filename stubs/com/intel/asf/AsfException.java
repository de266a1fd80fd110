// Stand-in for the Intel ASF device security SDK (present only on special system images): base of the ASF exceptions.
package com.intel.asf;

public class AsfException extends Exception {

    public AsfException(String message) {
        super(message);
    }
}
