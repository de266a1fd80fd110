/*
 * Kill rule that spares processes running under the phone or system uid and allows every other
 * process to be killed.
 */
package com.zenrivio.cleaner.memory;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Process;
import android.util.Log;

import com.intel.android.log.Logger;

public class SystemProcRule extends KillProcessRule {
    private static final String TAG = "SystemProcRule";

    @Override
    public boolean shouldKill(Context context, ActivityManager.RunningAppProcessInfo process) {
        // Decides by uid alone, so any process sharing one of these two uids is spared too.
        boolean ret = !(process.uid == Process.PHONE_UID || process.uid == Process.SYSTEM_UID);
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.debug(TAG, "uid " + process.uid + " shouldKill: " + ret);
        }
        return ret;
    }
}
