// Stand-in for the Intel ASF device security SDK (present only on special system images): the ASF application (install) interface.
package com.intel.asf;

public interface ApplicationSecurityManager {

    void setOnSecurityEventListener(OnSecurityEventListener listener);

    void setTimeout(int timeoutMs);
}
