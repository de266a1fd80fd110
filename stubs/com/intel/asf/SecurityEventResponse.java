// Stand-in for the Intel ASF device security SDK (present only on special system images): the answer to an ASF security event.
package com.intel.asf;

public enum SecurityEventResponse {
    ALLOW, DENY, NONE
}
