// Stand-in for the Intel ASF device security SDK (present only on special system images): an app's access to a watched device.
package com.intel.asf;

public class DeviceSecurityEvent extends SecurityEvent {

    public enum Type {
        ACCESS, SERVICE_TERMINATED
    }

    public enum Device {
        CAMERA, MICROPHONE, SCREEN_CAPTURE, LOCATION, BLUETOOTH
    }

    private final Type mType;
    private final Device mDevice;
    private final String mPackageName;

    public DeviceSecurityEvent(Type type, Device device, String packageName) {
        mType = type;
        mDevice = device;
        mPackageName = packageName;
    }

    public Type getType() {
        return mType;
    }

    public Device getDevice() {
        return mDevice;
    }

    public String getPackageName() {
        return mPackageName;
    }
}
