// Stand-in for the Intel ASF device security SDK (present only on special system images): the ASF device interface.
package com.intel.asf;

import java.util.List;

public interface DeviceSecurityManager {

    void setOnSecurityEventListener(OnSecurityEventListener listener);

    void addWatch(DeviceWatch watch);

    void removeWatch(DeviceWatch watch);

    List<DeviceWatch> getWatches();

    void clearWatches();
}
