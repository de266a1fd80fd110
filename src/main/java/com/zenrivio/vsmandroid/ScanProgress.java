/*
 * Shows the live progress of a device scan in a popup activity. onCreate builds the view
 * controller, fetches the device scan manager, starts a manual scan if the manager is idle, and
 * registers an observer. Progress is polled: mProgressUpdater reads the current report through
 * ScanUtils, refreshes the views and reposts itself every PROGRESS_UPDATE_INTERVAL ms until
 * onPause or onDestroy removes it. The observer's onStart posts the updater, and onFinish posts a
 * task that may show a toast and then closes the activity. The buttons either close the popup or
 * cancel the running scan and then close it.
 */
package com.zenrivio.vsmandroid;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.intel.android.log.Logger;
import com.zenrivio.app.ToastUtils;
import com.zenrivio.dsf.common.ContentType;
import com.zenrivio.dsf.scan.core.InfectedObj;
import com.zenrivio.dsf.scan.core.ObjectScanner;
import com.zenrivio.dsf.scan.core.ProgressReport;
import com.zenrivio.dsf.scan.core.ScanObj;
import com.zenrivio.dsf.scan.impl.McsObjectScanner;
import com.zenrivio.resources.R;
import com.zenrivio.utils.ScanUtils;
import com.zenrivio.vsm.config.VsmConfig;
import com.zenrivio.vsm.sdk.DeviceScanMgr;
import com.zenrivio.vsm.sdk.DeviceScanMgr.DeviceScanMgrObserver;
import com.zenrivio.vsm.sdk.DeviceScanMgr.DeviceScanTask;
import com.zenrivio.vsm.sdk.VirusScanMgr;
import com.zenrivio.vsmandroid.sysbase.PopUpActivityEx;

import java.util.List;

/**
 * Shows the progress of a device scan and starts a manual scan when the
 * device scan manager is idle.
 */
public class ScanProgress extends PopUpActivityEx {
    private static final String TAG = "ScanProgress";
    /**
     * Delay in milliseconds between progress polls; at 200 the views refresh about five times per
     * second while the activity is resumed.
     */
    private final int PROGRESS_UPDATE_INTERVAL = 200;
    private DeviceScanMgr mDeviceScanMgr = null;
    private MyViews mViews = null;
    /**
     * The no-argument Handler binds to the looper of the thread that creates it, here the main
     * thread, so observer callbacks route view work through it.
     */
    private Handler mHandler = new Handler();
    /**
     * Set by startScan from the manual scan config; it stays null when this activity did not start
     * the scan.
     */
    private VsmConfig.ScanConfig mScanConfig = null;

    /**
     * On API levels up to GINGERBREAD_MR1 the dialog frame is set to GONE before finish(); on
     * later levels only finish() runs.
     */
    private void hide() {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
            View dlg_root = this.findViewById(R.id.id_dialog_frame);
            dlg_root.setVisibility(View.GONE);
        }
        finish();
    }

    /**
     * This class controls all the views in the activity and their interactions.
     */
    private class MyViews implements View.OnClickListener {
        private TextView m_filesScanned = null;
        private TextView m_filesDetected = null;
        private TextView m_filesDeleted = null;
        private TextView m_filesFailed = null;
        private TextView m_filesScanning = null;
        private TextView m_subFilesScanning = null;
        private TextView m_scanStatus = null;
        private ProgressBar m_scanProgressBar = null;
        private Button m_btnScan = null;
        private Button m_btnDetectedThreats = null;
        private Button m_btnHide = null;
        private TextView m_detectedLabel = null;

        public MyViews() {
            m_filesScanned = (TextView) findViewById(R.id.id_scan_file_scanned);
            m_filesDetected = (TextView) findViewById(R.id.id_scan_file_dected);
            m_filesDeleted = (TextView) findViewById(R.id.id_scan_file_deleted);
            // The deleted count, the sub-file line and the detected-threats button start hidden,
            // and refresh never makes them visible again.
            m_filesDeleted.setVisibility(View.GONE);
            m_filesFailed = (TextView) findViewById(R.id.id_scan_file_failed);
            m_filesScanning = (TextView) findViewById(R.id.id_scan_file_scanning);
            m_subFilesScanning = (TextView) findViewById(R.id.id_scan_subfile_scanning);
            m_subFilesScanning.setVisibility(View.GONE);
            m_scanStatus = (TextView) findViewById(R.id.id_scan_status);
            m_scanProgressBar = (ProgressBar) findViewById(R.id.id_scan_progress_bar);
            m_btnScan = (Button) findViewById(R.id.id_scan_progress_scan_cancel);
            m_btnScan.setOnClickListener(this);
            m_btnHide = (Button) findViewById(R.id.id_scan_progress_scan_hide);
            m_btnHide.setOnClickListener(this);
            m_btnDetectedThreats = (Button) findViewById(R.id.id_scan_progress_detected_threats);
            m_btnDetectedThreats.setVisibility(View.GONE);
            m_detectedLabel = (TextView) findViewById(R.id.id_scan_file_dected_label);
        }

        @Override
        public void onClick(View v) {
            // One listener serves both buttons, so the clicked view is matched by identity.
            if (v == m_btnHide) {
                hide();
            } else if (v == m_btnScan) {
                // Disabling the button first stops a second tap from cancelling again before the
                // activity closes.
                m_btnScan.setEnabled(false);
                ScanUtils.cancelRunningScanTask(ScanProgress.this);
                hide();
            }
        }

        public void refresh(ProgressReport p) {
            m_filesScanned.setText(Long.toString(p.subItemsScanned));
            m_filesDetected.setText(Long.toString(p.threatsFound));
            m_filesDeleted.setText(Long.toString(0));
            m_filesFailed.setText(Long.toString(p.scansFailed));
            // percent is scaled by the bar's maximum as a fraction of 1, so 0.35 with a maximum of
            // 100 gives 35.
            m_scanProgressBar.setProgress((int) (p.percent * m_scanProgressBar.getMax()));
            boolean waitingForCloudScanResult = p.waitingReferenceScans;
            // While cloud results are pending, the scanning line switches to a waiting message
            // only when percent is above zero; at zero it keeps its previous text.
            if (!waitingForCloudScanResult) {
                if (p.subItemScanning != null && p.subItemScanning.length() > 0) {
                    m_filesScanning.setText(p.itemScanning + ": " + p.subItemScanning);
                } else {
                    m_filesScanning.setText(p.itemScanning);
                }
            } else if (0 < p.percent)
            {
                m_filesScanning.setText(getString(R.string.vsm_str_waiting_for_cloudscan_result));
            }
            // Once set, the red colour is not reset by this class, even if later reports show no
            // threats.
            if (p.threatsFound > 0) {
                m_filesDetected.setTextColor(Color.RED);
                m_detectedLabel.setTextColor(Color.RED);
            }

            // Content types other than APP, MMS and SMS leave the status empty;
            // contentTypeScanning must be non-null, or equals throws.
            String status = "";
            if (p.contentTypeScanning.equals(ContentType.APP.getTypeString())) {
                status = getString(R.string.vsm_str_scanning_packages);
            } else if (p.contentTypeScanning.equals(ContentType.MMS.getTypeString())) {
                status = getString(R.string.vsm_str_scanning_messages);
            } else if (p.contentTypeScanning.equals(ContentType.SMS.getTypeString())) {
                status = getString(R.string.vsm_str_scanning_messages);
            }
            m_scanStatus.setText(status);
        }
    }

    /**
     * The manual config is loaded on every call, even when no manager exists and no scan is
     * started.
     */
    private void startScan() {
        mScanConfig = VsmConfig.getInstance(getApplicationContext()).getManualScanConfig();

        if (mDeviceScanMgr != null) {
            mDeviceScanMgr.startDeviceScan(ScanUtils.genScanRequest(getApplicationContext(), "DeviceScanManual", mScanConfig), null);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.debug(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vsm_scan);
        mViews = new MyViews();
        // The manager lookup may return null; then no scan starts and no observer is registered,
        // but onResume still starts polling.
        mDeviceScanMgr = (DeviceScanMgr) VirusScanMgr.getInstance(getApplicationContext()).getVsmMgr("sdk:DeviceScanMgr");
        if (mDeviceScanMgr != null) {
            // An already running scan is shown rather than restarted, and the observer is
            // registered either way.
            if (mDeviceScanMgr.isIdle()) {
                startScan();
            }
            mDeviceScanMgr.registerDeviceScanMgrObserver(mScanOb);
        }
    }

    @Override
    public void onDestroy() {
        Logger.debug(TAG, "onDestroy");
        if (mDeviceScanMgr != null) {
            mDeviceScanMgr.unregisterDeviceScanMgrObserver(mScanOb);
        }
        // Removing pending posts keeps the updater from touching views after the activity is
        // destroyed.
        mHandler.removeCallbacks(mProgressUpdater);
        super.onDestroy();
    }

    @Override
    public void onPause() {
        Logger.debug(TAG, "onPause");
        // Polling stops while paused; onResume restarts it.
        mHandler.removeCallbacks(mProgressUpdater);
        super.onPause();
    }

    @Override
    public void onResume() {
        Logger.debug(TAG, "onResume");
        super.onResume();
        // Calling run directly refreshes the views at once and schedules the next poll.
        mProgressUpdater.run();
    }

    private DeviceScanMgrObserver mScanOb = new DeviceScanMgrObserver() {

        @Override
        public void onStart(DeviceScanTask task) {
            mHandler.post(mProgressUpdater);
        }

        @Override
        public void onClean(DeviceScanTask task, ScanObj info, int reason) {
        }

        @Override
        public void onFinish(DeviceScanTask task, int reason, List<InfectedObj> infected) {
            // The report and scanner list are read on the callback's thread and captured as finals
            // for the posted runnable.
            final ProgressReport rpt = task.getProgressReport();
            final List<ObjectScanner> scanners = task.getRequest().scannerList;
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    // The flag stays true for a null list and becomes false if any scanner in the
                    // list is an McsObjectScanner.
                    boolean  isAppScanner = true;
                    if(scanners!=null){
                        for (ObjectScanner objectScanner : scanners) {
                            if(objectScanner instanceof McsObjectScanner)
                                isAppScanner=false;
                        }
                    }
                    // The toast shows only when all conditions hold: report present, itemsScanned
                    // zero, percent positive, reason other than 4, APP content type, and the flag
                    // false; e.g. percent 0.5 with zero items and an McsObjectScanner in the list
                    // shows it.
                    if ((rpt != null) && ((int) rpt.itemsScanned == 0) && (0 < rpt.percent) && (4 != reason)
                            && rpt.contentTypeScanning.equals(ContentType.APP.getTypeString()) && !isAppScanner) {
                        ToastUtils.makeText(getApplicationContext(), getString(R.string.vsm_str_app_scan_exception),
                                Toast.LENGTH_LONG).show();
                    }
                    // The activity closes after every finish, whether or not the toast was shown.
                    finish();
                }
            });
        }

        @Override
        public void onFail(DeviceScanTask task) {
        }

        @Override
        public void onReport(DeviceScanTask task, ScanObj info) {
        }

        @Override
        public void onThreatDetected(DeviceScanTask task, InfectedObj info) {
        }
    };

    private Runnable mProgressUpdater = new Runnable() {

        @Override
        public void run() {
            // A null report skips the refresh, but the updater still reposts itself, so polling
            // continues until callbacks are removed.
            ProgressReport pr = ScanUtils.getProgressReport(ScanProgress.this);
            if (pr != null) {
                mViews.refresh(pr);
            }
            mHandler.postDelayed(mProgressUpdater, PROGRESS_UPDATE_INTERVAL);
        }
    };

}
