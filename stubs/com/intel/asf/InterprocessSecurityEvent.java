// Stand-in for the Intel ASF device security SDK (present only on special system images): an intent passing between apps that matched a watch.
package com.intel.asf;

import android.content.Intent;

import java.util.List;

public class InterprocessSecurityEvent extends SecurityEvent {

    public enum Type {
        START_ACTIVITY, BROADCAST_INTENT, SERVICE_TERMINATED
    }

    private final Type mType;
    private final String mSrcPackageName;
    private final List<String> mDestPackageNames;
    private final Intent mIntent;

    public InterprocessSecurityEvent(Type type, String srcPackageName, List<String> destPackageNames,
            Intent intent) {
        mType = type;
        mSrcPackageName = srcPackageName;
        mDestPackageNames = destPackageNames;
        mIntent = intent;
    }

    public Type getType() {
        return mType;
    }

    public String getSrcPackageName() {
        return mSrcPackageName;
    }

    public String getDestPackageName() {
        return mDestPackageNames == null || mDestPackageNames.isEmpty() ? null : mDestPackageNames.get(0);
    }

    public List<String> getDestPackageNames() {
        return mDestPackageNames;
    }

    public Intent getIntent() {
        return mIntent;
    }
}
