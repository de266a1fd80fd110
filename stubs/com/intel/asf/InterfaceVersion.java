// Stand-in for the Intel ASF device security SDK (present only on special system images): the version of an ASF interface a caller asks for.
package com.intel.asf;

public class InterfaceVersion {

    private final int mMajor;
    private final int mMinor;

    public InterfaceVersion(int major, int minor) {
        mMajor = major;
        mMinor = minor;
    }

    @Override
    public String toString() {
        return mMajor + "." + mMinor;
    }
}
