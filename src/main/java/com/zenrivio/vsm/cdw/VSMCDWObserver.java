/*
 * Process-wide singleton that takes a scan-completion result and, only for a full scan with status
 * 6, builds and submits the scan report on a background thread. Arguments arrive as positional
 * varargs, as supplied by VSMCDWReportGenerator's scan observer. Both lists are copied before the
 * background task starts. This matters because the caller clears its action list right after this
 * call returns.
 */
package com.zenrivio.vsm.cdw;

import android.content.Context;

import com.intel.android.concurrent.AsyncExecutor;
import com.intel.android.log.Logger;
import com.zenrivio.dsf.scan.core.InfectedObj;

import java.util.ArrayList;
import java.util.List;

public class VSMCDWObserver {

    public class ActionThreatPair {
        public String actionType = null;
        public String threatName = null;

        ActionThreatPair(String type, String name) {
            actionType = type;
            threatName = name;
        }
    }
    public static final String TAG = "VSMCDWObserver";

    private static Object SYNC_OBJ = new Object();
    private static VSMCDWObserver mInstance = null;
    Context mContext = null;

    /**
     * The first call with a non-null context creates the instance. Later calls ignore their
     * context. A null context before creation returns null.
     */
    public static VSMCDWObserver getInstance(Context context) {
        synchronized (SYNC_OBJ) {
            if (null == mInstance) {
                if (null == context) {
                    return null;
                }
                Logger.log(TAG, "New VSMCDWObserver instance");
                mInstance = new VSMCDWObserver(context);
            }
            return mInstance;
        }
    }

    /**
     * Stores the given context as is. Unlike VSMCDWReportGenerator, it does not switch to the
     * application context.
     */
    public VSMCDWObserver(Context context) {
        mContext = context;
    }

    // Arguments: status, scanned count, infected count, deleted count,
    // infected objects, full scan flag, action/threat pairs.
    public void ScanCompletedCDW(Object... args) {

        // Casts by position. A wrong type throws ClassCastException, and a null Boolean or Integer
        // throws NullPointerException when unboxed.
        boolean isCDW = (Boolean) args[5];
        int status = (Integer) args[0];

        if (!isCDW) {
            return;
        }
        if (6 != status) {
            //Never report partial result to CDW
            return;
        }

        final int totalObjects = (Integer) args[1];
        final int infectedObjects = (Integer) args[2];
        final int deletedObject = (Integer) args[3];
        // Copies taken on the calling thread, so later changes to the caller's lists do not reach
        // the background report.
        final List<InfectedObj> infectedItems = new ArrayList<InfectedObj>((List<InfectedObj>) args[4]);
        final List<ActionThreatPair> actionThreat = new ArrayList<ActionThreatPair>((List<ActionThreatPair>) args[6]);

        // Report building and submission run off the calling thread.
        AsyncExecutor.runInBackground(new Runnable() {

            @Override
            public void run() {
                Logger.log(TAG, "Full scan completed, report to CDW.");
                ScanReportBuilder.report(mContext, totalObjects, infectedObjects, deletedObject, infectedItems, actionThreat);
                Logger.log(TAG, "Completed to report to CDW!");
            }
        });
    }
}
