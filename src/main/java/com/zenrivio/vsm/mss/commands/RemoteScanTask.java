package com.zenrivio.vsm.mss.commands;

import android.content.Context;

import com.zenrivio.dsf.scan.core.InfectedObj;
import com.zenrivio.dsf.scan.core.ScanObj;
import com.zenrivio.resources.R;
import com.zenrivio.utils.LogUtils;
import com.zenrivio.utils.ScanUtils;
import com.zenrivio.vsm.config.VsmConfig;
import com.zenrivio.vsm.sdk.DeviceScanMgr;
import com.zenrivio.vsm.sdk.VirusScanMgr;

import java.util.List;

/**
 * This class observes the device scan manager and handles remote scan task.
 */
public class RemoteScanTask implements DeviceScanMgr.DeviceScanMgrObserver
{
    private final Context
            mContext;

    protected final int
            mScanAction;

    private VsmConfig.ScanConfig mScanCfg = null;

    /**
     * Constructor for RemoteScanTask class.
     * 
     * @param scanCfg
     *            scan configuration.
     * @param scanAction
     *            scan action; 0 stores the scan action setting as true, other values as false.
     */
    public RemoteScanTask(Context context, VsmConfig.ScanConfig scanCfg, int scanAction)
    {
        // The application context is kept so that a long scan does not hold an activity alive.
        mContext = context.getApplicationContext();
        mScanCfg = scanCfg;
        mScanAction = scanAction;
    }

    /**
     * Cancels remote scan task if it is in progress.
     */
    public void cancel()
    {
        // Cancels the scan that ScanUtils tracks, then unregisters, so later callbacks no longer
        // reach this object.
        ScanUtils.cancelRunningScanTask(mContext);
        DeviceScanMgr mgr = (DeviceScanMgr) VirusScanMgr.getInstance(mContext).getVsmMgr("sdk:DeviceScanMgr");
        mgr.unregisterDeviceScanMgrObserver(this);
    }

    /**
     * Executes remote scan task.
     * 
     * @return true if the task is started successfully.
     */
    public boolean execute()
    {
        VsmConfig config = VsmConfig.getInstance(mContext);
        // A scanAction of 0 stores ScanAction as "true" and any other value stores "false". The
        // setting is global and stays after the scan ends.
        boolean showprompt = (mScanAction != 0);
        // The setting is written before the request is built and the scan starts.
        config.setValue("SETTINGS", "ScanAction", Boolean.toString(!showprompt));
        String scan_type = "DeviceScanRemote";
        DeviceScanMgr.DeviceScanRequest request = ScanUtils.genScanRequest(getApplicationContext(), scan_type, mScanCfg);
        DeviceScanMgr mgr = (DeviceScanMgr) VirusScanMgr.getInstance(mContext).getVsmMgr("sdk:DeviceScanMgr");
        // Returns false both when the manager is missing and when the start returns no task.
        DeviceScanMgr.DeviceScanTask task = mgr == null ? null : mgr.startDeviceScan(request, this);
        return task != null;
    }

    /**
     * Gets application context.
     * 
     * @return application context.
     */
    public Context getApplicationContext()
    {
        return mContext;
    }

    /**
     * DeviceScanMgrObserver methods
     */
    @Override
    public void onClean(DeviceScanMgr.DeviceScanTask scanTask, ScanObj scanObj, int cleanResult)
    {
        // do nothing
    }

    @Override
    public void onFail(DeviceScanMgr.DeviceScanTask scanTask)
    {
        // do nothing
    }

    @Override
    public void onFinish(DeviceScanMgr.DeviceScanTask scanTask, int scanResult, List<InfectedObj> threats)
    {
        // Result 6 writes the completed record and 4 writes the canceled record. Every other
        // result, including failures, writes nothing.
        switch(scanResult)
        {
            case 6:
                LogUtils.write(getApplicationContext(), R.string.vsm_str_log_record_manual_scan_completed);
                break;
            case 4:
                LogUtils.write(getApplicationContext(), R.string.vsm_str_log_record_manual_scan_canceled);
                break;
        }
    }

    @Override
    public void onReport(DeviceScanMgr.DeviceScanTask scanTask, ScanObj scanObj)
    {
        // do nothing
    }

    @Override
    public void onStart(DeviceScanMgr.DeviceScanTask scanTask)
    {
        // The started record is written only when the manager reports a start, not when execute is
        // called.
        LogUtils.write(getApplicationContext(), R.string.vsm_str_log_record_manual_scan_started);
    }

    @Override
    public void onThreatDetected(DeviceScanMgr.DeviceScanTask scanTask, InfectedObj threat)
    {
        // do nothing
    }
}
