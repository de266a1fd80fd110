// Stand-in for the Intel ASF device security SDK (present only on special system images): a package install or update waiting for an answer.
package com.intel.asf;

import android.content.pm.PackageInfo;

public class ApplicationSecurityEvent extends SecurityEvent {

    public enum Type {
        INSTALL, UPDATE, SERVICE_TERMINATED
    }

    private final Type mType;
    private final String mPath;
    private final PackageInfo mPackageInfo;

    public ApplicationSecurityEvent(Type type, String path, PackageInfo packageInfo) {
        mType = type;
        mPath = path;
        mPackageInfo = packageInfo;
    }

    public Type getType() {
        return mType;
    }

    public String getPath() {
        return mPath;
    }

    public PackageInfo getPackageInfo() {
        return mPackageInfo;
    }
}
