/*
 * Shows a dialog with the progress of a manual app privacy scan and closes itself with a result
 * code. Stage updates arrive through onProgress and are posted to the UI thread; the Refresher
 * runs only when the stage data changed. The Refresher's runnable is checkScanStage, which fills
 * in the dialog views, or finishes with ACTIVITY_RESULT_FINISH once the stage is Finished. On a
 * fresh launch whose last stage is Finished, onResume starts a new manual scan; otherwise it
 * resumes showing progress. The stage listener is registered in onResume and removed in onPause.
 */
package com.zenrivio.ap.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.intel.android.concurrent.UiThreadUtils;
import com.zenrivio.actionbar.ActionBarPluginExclusion;
import com.zenrivio.activityplugins.NotificationsMenuPluginExclusion;
import com.zenrivio.ap.managers.APScanUtil;
import com.zenrivio.ap.managers.AppPrivacyManager;
import com.zenrivio.app.AlertDialog;
import com.zenrivio.app.BaseActivity;
import com.zenrivio.resources.R;

public class ScanActivity extends BaseActivity implements ActionBarPluginExclusion,
        NotificationsMenuPluginExclusion, APScanUtil.IScanStageProgressListener {
    /**
     * Result codes: hide 0 leaves the scan running, cancel 1 follows cancelManualScan, and finish
     * 2 means the scan reached Finished.
     */
    public static final int ACTIVITY_RESULT_CANCEL = 1;
    public static final int ACTIVITY_RESULT_FINISH = 2;
    public static final int ACTIVITY_RESULT_HIDE = 0;
    public static final String START_ACTION = "mcafee.intent.action.aa.scan";
    public static final String TAG = "ScanActivity";
    private ProgressBar mProgressBar;
    /**
     * Set in onPause, so the next onResume refreshes the dialog instead of starting a new scan.
     */
    private boolean mPaused;
    private APScanUtil.Refresher mRefresher;
    /**
     * Kept only to tell a recreated activity apart from a first launch in onResume.
     */
    private Bundle mSavedInstanceState;
    private TextView mScanApp;
    private TextView mScanCount;
    private TextView mScanCountTitle;
    private TextView mScanPhase;
    private APScanUtil.ScanStageData mScanStageData;

    /**
     * Each instance carries one stage snapshot to the UI thread. It stores the snapshot and
     * refreshes only when it differs from the current one.
     */
    private class UIUpdater implements Runnable {
        APScanUtil.ScanStageData data;

        private UIUpdater() {
        }

        public void run() {
            if (ScanActivity.this.mScanStageData == null || !ScanActivity.this.mScanStageData.equals(this.data)) {
                ScanActivity.this.mScanStageData = this.data;
                ScanActivity.this.mRefresher.refresh(false);
            }
        }
    }

    public ScanActivity() {
        this.mPaused = false;
        // The Refresher wraps checkScanStage, so each refresh call re-renders from mScanStageData.
        this.mRefresher = new APScanUtil.Refresher(new Runnable() {
            public void run() {
                ScanActivity.this.checkScanStage();
            }
        });
    }

    private void showScanProgressDialog() {
        showDialog(1);
    }

    /**
     * The id is ignored. The view fields used by checkScanStage are assigned here, so they exist
     * only after showScanProgressDialog runs in onCreate.
     */
    protected Dialog onCreateDialog(int id) {
        final AppPrivacyManager APMgr = AppPrivacyManager.getInstance(this);
        View view = LayoutInflater.from(this).inflate(R.layout.ap_scan_progress, null);
        this.mProgressBar = (ProgressBar) view.findViewById(R.id.scan_app_progress_bar);
        this.mScanPhase = (TextView) view.findViewById(R.id.scan_app_phase);
        this.mScanPhase.setText(R.string.ap_scan_preparing);
        this.mScanApp = (TextView) view.findViewById(R.id.scan_app_name);
        this.mScanApp.setVisibility(View.INVISIBLE);
        this.mScanCount = (TextView) view.findViewById(R.id.scan_app_count);
        this.mScanCount.setVisibility(View.INVISIBLE);
        this.mScanCountTitle = (TextView) view.findViewById(R.id.scan_app_count_title);
        this.mScanCountTitle.setVisibility(View.INVISIBLE);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.ap_scan_app_title);
        builder.setView(view);
        builder.setCancelable(false);
        builder.setBtnPaneOrientation(0);
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                //swallow the first search key press
                return keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0;
            }
        });
        // Hide dismisses and finishes without cancelling the scan, so the scan keeps running.
        builder.setPositiveButton(R.string.ap_scan_app_hide, 0, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int arg1) {
                dialog.dismiss();
                ScanActivity.this.setResult(ACTIVITY_RESULT_HIDE);
                ScanActivity.this.finish();
            }
        });
        // The cancel button is added only when getInitScanState is not 1. Pressing it cancels the
        // manual scan before finishing.
        if (APMgr.getInitScanState() != 1) {
            builder.setNegativeButton(R.string.ap_scan_app_cancel, 1, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int arg1) {
                    APMgr.cancelManualScan();
                    ScanActivity.this.setResult(ACTIVITY_RESULT_CANCEL);
                    dialog.dismiss();
                    ScanActivity.this.finish();
                }
            });
        }
        return builder.create();
    }

    public void onCreate(Bundle savedInstanceState) {
        // The window feature is requested before super.onCreate, because features must be
        // requested before content is added.
        requestWindowFeature(1);
        super.onCreate(savedInstanceState);
        showScanProgressDialog();
        this.mSavedInstanceState = savedInstanceState;
    }

    private void regScanListener() {
        AppPrivacyManager.getInstance(this).getODSStageMonitor().addScanStegeListener(this);
    }

    private void unregScanListener() {
        AppPrivacyManager.getInstance(this).getODSStageMonitor().removeScanStageListener(this);
    }

    protected void onResume() {
        super.onResume();
        // Reads the current stage before registering, so the branch below sees the state at resume
        // time.
        this.mScanStageData = AppPrivacyManager.getInstance(this).getODSStageMonitor().getScanStageData();
        regScanListener();
        APScanUtil.ScanStage stage = this.mScanStageData.getScanStage();
        // Example: a first launch with no saved state and a Finished stage starts a scan. A resume
        // after pause, a recreation, or a scan still in progress refreshes the dialog instead.
        if (this.mPaused || this.mSavedInstanceState != null || stage != APScanUtil.ScanStage.Finished) {
            this.mPaused = false;
            this.mRefresher.refresh(true);
        } else {
            startFullScan();
        }
    }

    protected void onPause() {
        super.onPause();
        this.mPaused = true;
        unregScanListener();
    }

    private boolean startFullScan() {
        return AppPrivacyManager.getInstance(this).startManualScan();
    }

    /**
     * Null data does nothing. Finished ends the activity with ACTIVITY_RESULT_FINISH. Scanning
     * shows the app name, the count and progress. Preparing hides the name and count fields and
     * shows only progress.
     */
    private void checkScanStage() {
        if (this.mScanStageData != null) {
            APScanUtil.ScanStage stage = this.mScanStageData.getScanStage();
            if (stage == APScanUtil.ScanStage.Finished) {
                setResult(ACTIVITY_RESULT_FINISH);
                finish();
            } else if (stage == APScanUtil.ScanStage.Scanning) {
                // Each view is made visible only if it is not already visible.
                if (this.mScanApp.getVisibility() != 0) {
                    this.mScanApp.setVisibility(View.VISIBLE);
                }
                if (this.mScanCountTitle.getVisibility() != 0) {
                    this.mScanCountTitle.setVisibility(View.VISIBLE);
                }
                if (this.mScanCount.getVisibility() != 0) {
                    this.mScanCount.setVisibility(View.VISIBLE);
                }

                this.mScanPhase.setText(R.string.ap_scan_app_sub_title);
                this.mScanApp.setText(this.mScanStageData.getAppName());
                // A leading space separates the count from its title. Example: a current count of
                // 5 shows " 5".
                this.mScanCount.setText(" " + this.mScanStageData.getCurrentCount());
                // The maximum is set before the progress, so the progress is read against the
                // current total.
                this.mProgressBar.setMax(this.mScanStageData.getTotalProgress());
                this.mProgressBar.setProgress(this.mScanStageData.getProgress());
            } else if (stage == APScanUtil.ScanStage.Preparing) {
                if (this.mScanApp.getVisibility() != View.INVISIBLE) {
                    this.mScanApp.setVisibility(View.INVISIBLE);
                }
                if (this.mScanCountTitle.getVisibility() != View.INVISIBLE) {
                    this.mScanCountTitle.setVisibility(View.INVISIBLE);
                }
                if (this.mScanCount.getVisibility() != View.INVISIBLE) {
                    this.mScanCount.setVisibility(View.INVISIBLE);
                }
                this.mScanPhase.setText(R.string.ap_scan_preparing);
                this.mProgressBar.setMax(this.mScanStageData.getTotalProgress());
                this.mProgressBar.setProgress(this.mScanStageData.getProgress());
            }
        }
    }

    /**
     * May be called off the UI thread. Each call posts its own updater carrying that snapshot.
     */
    public void onProgress(APScanUtil.ScanStageData data) {
        UIUpdater updater = new UIUpdater();
        updater.data = data;
        UiThreadUtils.getHandler().post(updater);
    }

    /**
     * A back-key event with action 0 is consumed here, and every other event goes to the
     * superclass.
     */
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() != 0 || event.getKeyCode() != KeyEvent.KEYCODE_BACK) {
            return super.dispatchKeyEvent(event);
        }
        return true;
    }

    /**
     * Finishes without setting a result code.
     */
    public void onAppWillClose() {
        finish();
    }
}
