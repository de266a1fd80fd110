/*
 * Singleton that tracks threat removals during a device scan and, when the scan finishes, passes
 * the scan totals to VSMCDWObserver. getInstance builds it and calls init, which looks up the scan
 * and threat managers. start registers the two inner observers with them, and stop unregisters
 * them. The static sStarted flag keeps repeated start or stop calls from registering or
 * unregistering twice. mActionThreat is the shared state: it is cleared on scan start, appended on
 * each removal during a running scan, counted and handed over at finish, then cleared again.
 */
package com.zenrivio.vsm.cdw;

import android.content.Context;

import com.intel.android.log.Logger;
import com.zenrivio.dsf.scan.core.InfectedObj;
import com.zenrivio.dsf.scan.core.ProgressReport;
import com.zenrivio.dsf.scan.core.ScanObj;
import com.zenrivio.dsf.scan.core.Threat;
import com.zenrivio.resources.R;
import com.zenrivio.utils.ScanUtils;
import com.zenrivio.vsm.core.scan.VsmScanRequest;
import com.zenrivio.vsm.sdk.DeviceScanMgr;
import com.zenrivio.vsm.sdk.ThreatMgr;
import com.zenrivio.vsm.sdk.VirusScanMgr;

import java.util.LinkedList;
import java.util.List;

public class VSMCDWReportGenerator {

    public class ActionThreatPair {
        public String actionType = null;
        public String threatName = null;

        public ActionThreatPair(String type, String name) {
            actionType = type;
            threatName = name;
        }
    }

    /**
     * Only removals are recorded. Additions and changes are ignored.
     */
    public class CdwThreatObserver implements ThreatMgr.ThreatObserver {
        /**
         * Being a non-static inner class, its constructor overwrites the outer mContext with the
         * application context.
         */
        public CdwThreatObserver(Context context) {
            mContext = context.getApplicationContext();
        }

        @Override
        public void added(Threat oldItem) {
        }

        @Override
        public void changed(Threat oldItem, Threat newItem) {
        }

        @Override
        public List<String> getCaredContentTypes() {
            return null;
        }

        @Override
        public void removed(Threat oldItem) {
            // Removals while no scan task is running are ignored, so only deletions made during a
            // scan are counted.
            if ((null == mActionThreat) || (false == ScanUtils.hasRunningScanTask(mContext))) {
                return;
            }

            String threatName = oldItem.getName();
            if ((null == threatName) || (0 == threatName.length())) {
                // A null or empty threat name is replaced by a localized placeholder so the pair
                // always has a name.
                threatName = mContext.getString(R.string.vsm_str_empty_value);
            }
            // Action type 1 marks a deleted threat
            mActionThreat.add(new ActionThreatPair(String.valueOf(1), threatName));
        }
    }

    public class CdwScanObserver implements DeviceScanMgr.DeviceScanMgrObserver {
        public CdwScanObserver(Context context) {
            mContext = context.getApplicationContext();
        }

        @Override
        public void onClean(DeviceScanMgr.DeviceScanTask task, ScanObj scanItem, int cleanType) {
        }

        @Override
        public void onFail(DeviceScanMgr.DeviceScanTask task) {
        }

        /**
         * Counts pairs with action "1" as deleted objects. Results are forwarded only when the
         * request is a VsmScanRequest and a progress report exists. The list is cleared either
         * way, except when task is null, where the method returns before clearing.
         */
        @Override
        public void onFinish(DeviceScanMgr.DeviceScanTask task, int status, List<InfectedObj> infectedList) {
            Logger.log(TAG, "CdwScanObserver onFinish()");

            if (null == task) {
                return;
            }

            ProgressReport ProgressReport = task.getProgressReport();
            mObjectDeleted = 0;
            for (ActionThreatPair item : mActionThreat) {
                if (item.actionType.equals("1")) {
                    mObjectDeleted++;
                }
            }

            if (task.getRequest() instanceof VsmScanRequest) {
                if (null != ProgressReport) {
                    // Argument order must match the indices VSMCDWObserver reads: status, scanned
                    // count, infected count, deleted count, infected list, full-scan flag, action
                    // pairs.
                    VSMCDWObserver.getInstance(mContext).ScanCompletedCDW(status,
                            (int) ProgressReport.itemsScanned,
                            (int) ProgressReport.itemsInfected,
                            mObjectDeleted,
                            infectedList,
                            ((VsmScanRequest) task.getRequest()).fullScan,
                            mActionThreat);
                }
            }

            // Cleared after the handoff. VSMCDWObserver has already copied the list by then.
            mActionThreat.clear();
        }

        @Override
        public void onReport(DeviceScanMgr.DeviceScanTask task, ScanObj scanItem) {
        }

        @Override
        public void onStart(DeviceScanMgr.DeviceScanTask task) {
            Logger.log(TAG, "CdwScanObserver onStart()");
            // Drops any pairs left from an earlier scan, so counts start fresh.
            mActionThreat.clear();
        }

        @Override
        public void onThreatDetected(DeviceScanMgr.DeviceScanTask task, InfectedObj threatItem) {
        }
    }

    public static final String TAG = "VSMCDWReportGenerator";
    /**
     * Static, so the registration guard applies across the process rather than per instance.
     */
    private static boolean sStarted = false;
    private static Object SYNC_OBJ = new Object();
    private static VSMCDWReportGenerator sInstance = null;
    Context mContext = null;
    private CdwScanObserver mCdwScanObserver = null;
    private ThreatMgr.ThreatObserver mCdwThreatObserver = null;

    private VirusScanMgr mVirusScanMgr = null;
    private DeviceScanMgr mDeviceScanMgr = null;
    private ThreatMgr mThreatMgr = null;
    /**
     * Recomputed from mActionThreat on every finish.
     */
    private int mObjectDeleted = 0;
    private List<ActionThreatPair> mActionThreat = new LinkedList<ActionThreatPair>();

    private VSMCDWReportGenerator(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * Creation and init run under the lock, so init happens exactly once for the single instance.
     * A null context before creation returns null.
     */
    public static VSMCDWReportGenerator getInstance(Context context) {
        synchronized (SYNC_OBJ) {
            if (null == sInstance) {
                if (null == context) {
                    return null;
                }
                Logger.log(TAG, "New VSMCDWReportGenerator instance");
                sInstance = new VSMCDWReportGenerator(context);
                sInstance.init();
            }
            return sInstance;
        }
    }

    /**
     * If VirusScanMgr is unavailable, both managers stay null and start registers nothing.
     */
    private void init() {
        mVirusScanMgr = VirusScanMgr.getInstance(mContext);
        if (null != mVirusScanMgr) {
            mDeviceScanMgr = (DeviceScanMgr) mVirusScanMgr.getVsmMgr("sdk:DeviceScanMgr");
            mThreatMgr = (ThreatMgr) mVirusScanMgr.getVsmMgr("sdk:ThreatMgr");
        }

        mCdwScanObserver = new CdwScanObserver(mContext);
        mCdwThreatObserver = new CdwThreatObserver(mContext);
    }

    /**
     * Registers only when not already started. Each manager is skipped if it could not be found.
     */
    public void start() {
        if (!sStarted) {
            Logger.log(TAG, "register Observers For CDW");

            if (null != mDeviceScanMgr) {
                Logger.log(TAG, "register DeviceScan Observer for CDW");
                mDeviceScanMgr.registerDeviceScanMgrObserver(mCdwScanObserver);
            }

            if (null != mThreatMgr) {
                Logger.log(TAG, "register Threat Observer for CDW");
                mThreatMgr.registerThreatChangeObserver(mCdwThreatObserver);
            }
            sStarted = true;
        }
    }

    /**
     * Has an effect only after start. It unregisters from whichever managers were found in init.
     */
    public void stop() {
        if (sStarted) {
            Logger.log(TAG, "unregister Observers For CDW");

            if (null != mDeviceScanMgr) {
                Logger.log(TAG, "unregister DeviceScan Observer For CDW");
                mDeviceScanMgr.unregisterDeviceScanMgrObserver(mCdwScanObserver);
            }

            if (null != mThreatMgr) {
                Logger.log(TAG, "unregister Threat Observer For CDW");
                mThreatMgr.unregisterThreatChangeObserver(mCdwThreatObserver);
            }
            sStarted = false;
        }
    }
}
