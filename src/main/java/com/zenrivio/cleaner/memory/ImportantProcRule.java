/*
 * Kill rule that allows killing a process only when its importance value is at or above a
 * threshold, which defaults to IMPORTANCE_SERVICE.
 */
package com.zenrivio.cleaner.memory;

import android.app.ActivityManager;
import android.content.Context;
import android.util.Log;

import com.intel.android.log.Logger;

public class ImportantProcRule extends KillProcessRule {
    private static final String TAG = "ImportantProcRule";
    private int mMaxImportanceSkiped = ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE;

    public void setMaxImportanceSkiped(int maxLimit) {
        this.mMaxImportanceSkiped = maxLimit;
    }

    @Override
    public boolean shouldKill(Context context, ActivityManager.RunningAppProcessInfo process) {
        // Larger importance values mean less important processes, so anything more important than
        // the threshold is spared; e.g. IMPORTANCE_FOREGROUND is spared by default.
        boolean ret = process.importance >= mMaxImportanceSkiped;
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.debug(TAG, "importance " + process.importance + " shouldKill: " + ret);
        }
        return ret;
    }
}
