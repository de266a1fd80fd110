// Stand-in for the Intel ASF device security SDK (present only on special system images): the event ASF sends when a listener did not answer in time.
package com.intel.asf;

public class TimeoutSecurityEvent extends SecurityEvent {
}
