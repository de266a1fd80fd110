// Stand-in for the Intel ASF device security SDK (present only on special system images): a watch on a device for one package (null: every package).
package com.intel.asf;

public class DeviceWatch {

    private final DeviceSecurityEvent.Device mDevice;
    private final String mPackage;

    public DeviceWatch(DeviceSecurityEvent.Device device, String packageName) {
        mDevice = device;
        mPackage = packageName;
    }

    public DeviceSecurityEvent.Device getDevice() {
        return mDevice;
    }

    public String getPackage() {
        return mPackage;
    }
}
