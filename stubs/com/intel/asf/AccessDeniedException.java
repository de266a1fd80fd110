// Stand-in for the Intel ASF device security SDK (present only on special system images): AccessDeniedException.
package com.intel.asf;

public class AccessDeniedException extends AsfException {

    public AccessDeniedException(String message) {
        super(message);
    }
}
