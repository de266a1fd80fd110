// Stand-in for the Intel ASF device security SDK (present only on special system images): a watch on intents; a null part matches anything.
package com.intel.asf;

public class InterprocessWatch {

    private final String mSrcPackageName;
    private final String mDestPackageName;
    private final String mAction;
    private final String mCategory;
    private final String mDataScheme;

    public InterprocessWatch(String srcPackageName, String destPackageName, String action,
            String category, String dataScheme) {
        mSrcPackageName = srcPackageName;
        mDestPackageName = destPackageName;
        mAction = action;
        mCategory = category;
        mDataScheme = dataScheme;
    }
}
