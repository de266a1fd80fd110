// Stand-in for the Intel ASF device security SDK (present only on special system images): the callback that answers an ASF security event.
package com.intel.asf;

public interface OnSecurityEventListener {

    SecurityEventResponse onSecurityEvent(SecurityEvent event);
}
