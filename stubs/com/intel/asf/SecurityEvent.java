// Stand-in for the Intel ASF device security SDK (present only on special system images): base of the ASF security events.
package com.intel.asf;

public abstract class SecurityEvent {
}
