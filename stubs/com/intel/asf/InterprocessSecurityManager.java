// Stand-in for the Intel ASF device security SDK (present only on special system images): the ASF interprocess (intent) interface.
package com.intel.asf;

public interface InterprocessSecurityManager {

    void setOnSecurityEventListener(OnSecurityEventListener listener);

    void addWatch(InterprocessWatch watch);

    void clearWatches();
}
