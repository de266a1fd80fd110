/*
 * Shows the on-demand device scan as a feature tile and starts manual scans from it. A
 * self-rescheduling runnable polls scan state, copies each progress report into text and progress
 * fields, and then redraws the tile from those fields. It polls every 300 ms while a scan runs and
 * every 2000 ms otherwise. Before a scan, ungranted SMS or storage permissions go through a
 * tutorial activity (request 10006) and a system permission request, after which takeAction runs
 * on the UI thread. A flag persisted in VsmConfig records whether a background scan is being
 * followed; it is read on resume and cleared when that scan ends.
 */
package com.zenrivio.vsmandroid;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.intel.android.concurrent.UiThreadUtils;
import com.intel.android.log.Logger;
import com.zenrivio.app.BaseActivity;
import com.zenrivio.dsf.common.ContentType;
import com.zenrivio.dsf.scan.core.ProgressReport;
import com.zenrivio.fragment.toolkit.FeatureFragment;
import com.zenrivio.network.NetworkManagerDelegate;
import com.zenrivio.report.Report;
import com.zenrivio.resources.R;
import com.zenrivio.utils.PermissionUtil;
import com.zenrivio.utils.ProgressBarUtils;
import com.zenrivio.utils.ScanUtils;
import com.zenrivio.utils.VsmInitScan;
import com.zenrivio.vsm.config.VsmConfig;
import com.zenrivio.vsm.config.VsmGlobal;
import com.zenrivio.vsm.core.scan.VsmScanRequest;
import com.zenrivio.vsm.sdk.DeviceScanMgr;
import com.zenrivio.vsm.sdk.VirusScanMgr;
import com.zenrivio.vsm.storage.VSMConfigSettings;
import com.ixsarix.utils.CommonPhoneUtils;

import java.util.LinkedList;
import java.util.List;

public class VsmScan extends FeatureFragment {
    private static final String TAG = "VsmScanFragment";
    /**
     * Delay in milliseconds before the next poll while a scan is running.
     */
    private final int PROGRESS_UPDATE_INTERVAL = 300;
    /**
     * Delay in milliseconds before the next poll while no scan is running.
     */
    private final int CHECK_IS_SCANNING_INTERVAL = 2000;

    /**
     * attributes
     */
    private TextView mTitle = null;
    private TextView mPerStatus = null;
    private TextView mType = null;
    private TextView mSummary = null;
    private TextView mStatus = null;
    private ProgressBar mProgressBar = null;
    private ImageButton mCancelBtn = null;
    private ImageButton mSummaryCancelBtn = null;
    private LinearLayout mSummaryLayout = null;
    private LinearLayout mProgressLayout;
    /**
     * Bar value computed in updateProgressUI: 90 parts come from scan percent and 10 from the
     * cloud-wait monitor. It is reset to 0 when the tile is drawn idle.
     */
    private int mProgress = 0;
    /**
     * Set to null while waiting for cloud results, which hides the type line in refreshFragment.
     */
    private String mScanContentType = "";
    private String mScanObject = "";
    private String mScanCount = "";
    private boolean mIsScanning = false;
    /**
     * False selects the summary-only display with its own cancel button; true shows the item,
     * count and bar.
     */
    private boolean mDisplayProgress = false;
    /**
     * Created with the fragment, so mProgressUpdater runs on the thread that created it.
     */
    private Handler mHandler = new Handler();
    /**
     * Application context set in onActivityCreated; the poller, getPermissions and takeAction all
     * read it and need it set first.
     */
    private Context mContext = null;
    /**
     * In-memory copy of the persisted "backgroundScanVisible" value; it widens which scans the
     * poller tracks.
     */
    private boolean mIsBackgroundScanVisible = false;

    public VsmScan() {
        super();
    }

    /**
     * Runs only for RESULT_OK with an attached activity, and the host activity must be a
     * BaseActivity for the cast. Ungranted permissions are reported once before the request and
     * again with its outcome.
     */
    private void onRequestPermissionTutorialResult(int resultCode) {
        final Activity act = getActivity();
        if (act != null && resultCode == Activity.RESULT_OK) {
            PermissionUtil.sendEventReport(act, "Security Scan", PermissionUtil.getUngrantedPermissions(act, getPermissions()), null);
            ((BaseActivity)act).requestPermissions(getPermissions(),
                    new BaseActivity.PermissionResult() {
                        @Override
                        public void onRequestPermissionsResult(String[] permissions,
                                boolean[] grantedResults,
                                String[] ungrantedPermissions,
                                boolean[] shouldProvideRationale) {
                            PermissionUtil.sendEventReport(act.getApplicationContext(), "Security Scan", ungrantedPermissions, shouldProvideRationale);
                            // Posting runs takeAction on the UI thread whichever thread delivers
                            // the permission result.
                            UiThreadUtils.post(new Runnable() {
                                @Override
                                public void run() {
                                    takeAction();
                                }
                            });
                        }
                    });
        }
    }

    /**
     * Polls scan state, refreshes the fields and the tile, then reposts itself. The loop continues
     * until onPause removes it; onResume runs it directly to restart it.
     */
    private Runnable mProgressUpdater = new Runnable() {
        @Override
        public void run() {
            boolean isScanning = false;
            // When a background scan is being followed, any running scan task counts; otherwise
            // only a visible scan does.
            if(mIsBackgroundScanVisible) {
                isScanning = ScanUtils.hasRunningScanTask(mContext);
            } else {
                isScanning = ScanUtils.hasVisibleScanRunning(mContext);
            }

            if (isScanning) {
                mIsScanning = true;
                // Assumes the running task's request is a VsmScanRequest whenever a scan was
                // reported as running.
                VsmScanRequest scanRequest = (VsmScanRequest) ScanUtils.genRunningScanTask(mContext).getRequest();
                String scanType = scanRequest.scanType;
                
                NetworkInfo ni = new NetworkManagerDelegate(mContext).getActiveNetworkInfo();
                // No active network info counts as disconnected, so a widget scan shows progress
                // offline.
                boolean nwConnected = ((null != ni) && ni.isConnected());

                // No progress for the initial scan, nor for a widget scan while the network is connected.
                if("DeviceScanInitial".equals(scanType)) {
                    mDisplayProgress = false;
                } else if("DeviceScanWidget".equals(scanType) && nwConnected) {
                    mDisplayProgress = false;
                }else {
                	mDisplayProgress = true;
                }
                
                // With no report, the fields keep their last values and the tile redraws with
                // them.
                ProgressReport progressReport = ScanUtils.getProgressReport(mContext);
                if (null != progressReport) {
                    updateProgressUI(progressReport);
                }
            } else {
                // Once the followed background scan ends, the flag is cleared and persisted, so
                // later polls check visible scans only.
                if(mIsBackgroundScanVisible) {
                    updateBackgroundScanVisible(false);
                }
                mIsScanning = false;
            }
            
            refreshFragment();
            // For example, while scanning the next poll is 300 ms away; once idle, 2000 ms.
            mHandler.postDelayed(mProgressUpdater, isScanning ? PROGRESS_UPDATE_INTERVAL : CHECK_IS_SCANNING_INTERVAL);
        }
    };

    /**
     * Redraws the tile from mIsScanning, mDisplayProgress and the text fields the poller filled;
     * does nothing when detached.
     */
    private void refreshFragment() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        // The default 1 picks the full-scan label; values outside 0–2 leave the label empty.
        int odsType = VsmConfig.getInstance(activity).getIntValue("SETTINGS", "OdsType", 1);
        // Update permission status
        updatePerStatus();
        String odsScanAbbr = "";
        switch (odsType) {
            case 0:
                odsScanAbbr = activity.getApplicationContext().getString(R.string.vsm_ods_quick_scan_abbr);
                break;
            case 1:
                odsScanAbbr = activity.getApplicationContext().getString(R.string.vsm_ods_full_scan_abbr);
                break;
            case 2:
                odsScanAbbr = activity.getApplicationContext().getString(R.string.vsm_ods_custom_scan_abbr);
                break;
        }
        if (mIsScanning) {
            mTitle.setVisibility(View.VISIBLE);
            mTitle.setText(R.string.vsm_str_scan_progress_title);

            if (mScanContentType != null) {
                mType.setText(mScanContentType);
                mType.setVisibility(View.VISIBLE);
            } else {
                mType.setVisibility(View.GONE);
            }

            mSummaryLayout.setVisibility(View.VISIBLE);

            // Summary-only mode shows a fixed in-progress text and routes cancel through the
            // summary button.
            if (!mDisplayProgress) {
                mSummary.setText(R.string.vsm_str_init_scan_in_progress);
                mType.setVisibility(View.GONE);
                mSummary.setVisibility(View.VISIBLE);
                mStatus.setVisibility(View.GONE);
                mProgressBar.setVisibility(View.GONE);
                mProgressLayout.setVisibility(View.GONE);
                mSummaryCancelBtn.setVisibility(View.VISIBLE);
                mSummaryCancelBtn.setVisibility(View.VISIBLE);
                // The listener is replaced on every redraw, which is harmless because each one
                // only cancels the running scan task.
                mSummaryCancelBtn.setOnClickListener(new View.OnClickListener() {

                    public void onClick(View v) {
                        if ((mSummaryCancelBtn != null) && (v == mSummaryCancelBtn)) {
                            ScanUtils.cancelRunningScanTask(mContext);
                        }
                    }
                });
            } else {
                // Progress mode shows the current item, the scanned count and the bar, with the
                // cancel button beside the bar.
                mStatus.setText(mScanObject);
                mStatus.setVisibility(View.VISIBLE);
                mSummary.setText(mScanCount);
                mSummary.setVisibility(View.VISIBLE);
                mProgressBar.setProgress(mProgress);
                mProgressBar.setVisibility(View.VISIBLE);
                mSummaryCancelBtn.setVisibility(View.GONE);
                mCancelBtn.setVisibility(View.VISIBLE);
                mCancelBtn.setOnClickListener(new View.OnClickListener() {

                    public void onClick(View v) {
                        if ((mCancelBtn != null) && (v == mCancelBtn)) {
                            ScanUtils.cancelRunningScanTask(mContext);
                        }
                    }
                });
                mProgressLayout.setVisibility(View.VISIBLE);
            }
        } else {
            mTitle.setVisibility(View.VISIBLE);
            mTitle.setText(R.string.vsm_str_menu_item_scan_now);
            // With the profile setting off, the idle tile shows only its title and hides the whole
            // summary area.
            boolean profileEnabled = VSMConfigSettings.getBoolean(mContext, "enable_vsm_profile", false); 
            if (profileEnabled) {
                mSummary.setText( activity.getApplicationContext().getString(R.string.vsm_str_menu_item_scan_summary) + " " + odsScanAbbr);
                mSummary.setVisibility(View.VISIBLE);    
            } else {
                mSummary.setVisibility(View.GONE);
                mSummaryLayout.setVisibility(View.GONE);
            }

            mSummaryCancelBtn.setVisibility(View.GONE);
            // A running background scan replaces the summary with its description; an empty
            // description keeps the previous text.
            if (ScanUtils.hasBackgroundScanRunning(activity)) {
                String desc = ScanUtils.getBackgroundScanDesc(activity);
                if (!TextUtils.isEmpty(desc)) {
                    mSummary.setText(desc);
                }
                mSummary.setVisibility(View.VISIBLE);
            }
            mStatus.setVisibility(View.GONE);
            mType.setVisibility(View.GONE);
            mProgressBar.setVisibility(View.GONE);
            //It needs initialize when it finish the scan task.
            mProgress = 0;
            mCancelBtn.setVisibility(View.GONE);
            mProgressLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Returns false when every permission is granted, so the caller requests permissions directly.
     * For two or more missing permissions a combined text is used, and for one the matching SMS or
     * file text. Any other single permission leaves title and description unset. The result
     * arrives in onActivityResult under 10006.
     */
    private boolean showPermissionTipPopup(String[] permissions) {
        String[] notGrantedPermission =  PermissionUtil.getUngrantedPermissions(mContext, permissions);

        if(notGrantedPermission == null || notGrantedPermission.length == 0) {
            return false;
        }
        Bundle bundle = new Bundle();
        if(notGrantedPermission.length > 1) {
            bundle.putString("title", getString(R.string.permission_tutorial_title_scan_sms_file));
            bundle.putString("description", getString(R.string.permission_tutorial_description_scan_sms_file));
        } else {
            if(notGrantedPermission[0].equals("android.permission.READ_SMS")) {
                bundle.putString("title", getString(R.string.permission_tutorial_title_scan_sms));
                bundle.putString("description", getString(R.string.permission_tutorial_description_scan_sms));
            } else if(notGrantedPermission[0].equals("android.permission.READ_EXTERNAL_STORAGE")) {
                bundle.putString("title", getString(R.string.permission_tutorial_title_scan_file));
                bundle.putString("description", getString(R.string.permission_tutorial_description_scan_file));
            }
        }
        bundle.putStringArray("permissions", notGrantedPermission);
        bundle.putString("Trigger", "Security Scan");
        Intent intent = new Intent("mcafee.intent.action.permission_guide");
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtras(bundle);
        startActivityForResult(intent, 10006);

        return true;
    }

    /**
     * Persists the flag as the string "true" or "false"; onResume reads it back as a boolean.
     */
    private void updateBackgroundScanVisible(boolean visible) {
        if(Logger.isLoggable(TAG, Log.DEBUG)){
            Logger.debug(TAG, "updateScanVisible visible: " + visible);
        }

        mIsBackgroundScanVisible = visible;
        VsmConfig.getInstance(mContext).setValue("APP",
                "backgroundScanVisible",
                String.valueOf(mIsBackgroundScanVisible));
    }

    /**
     * The permission badge shows only when the feature is enabled, some permission is missing and
     * no detailed progress is on screen.
     */
    private void updatePerStatus() {
    	CommonPhoneUtils.setCompoundDrawables(mPerStatus, R.drawable.ic_as_status, 0, 0, 0);

    	if(!isFeatureEnable() || PermissionUtil.hasSelfPermission(mContext, getPermissions()) || mDisplayProgress) {
    		mPerStatus.setVisibility(View.GONE);
    	} else {
    		mPerStatus.setVisibility(View.VISIBLE);
    	}
	}

	/**
	 * Converts a progress report into the fields refreshFragment draws; mProgress is recomputed on
	 * every call.
	 */
	private void updateProgressUI(ProgressReport progressReport) {
        // SMS and MMS share one label; an unlisted content type keeps the previous label.
        if (ContentType.APP.getTypeString().equals(progressReport.contentTypeScanning)) {
            mScanContentType = getString(R.string.vsm_str_scanning_packages);
        } else if (ContentType.SMS.getTypeString().equals(progressReport.contentTypeScanning)) {
            mScanContentType = getString(R.string.vsm_str_scanning_messages);
        } else if (ContentType.MMS.getTypeString().equals(progressReport.contentTypeScanning)) {
            mScanContentType = getString(R.string.vsm_str_scanning_messages);
        } else if (ContentType.FILE.getTypeString().equals(progressReport.contentTypeScanning)) {
            mScanContentType = getString(R.string.vsm_str_scanning_files);
        }

        if (!progressReport.waitingReferenceScans) {
            // The item text is left unchanged only when the previous count was exactly zero
            // scanned items.
            if (mScanCount.equals("") || !mScanCount.equals(getString(R.string.vsm_str_scan_summary_scanned) + "0")) {
                if (progressReport.subItemScanning != null && progressReport.subItemScanning.length() > 0) {
                    if (ContentType.APP.getTypeString().equals(progressReport.contentTypeScanning)) {
                        // For apps only the part after the last "/" is kept: "data/app/x.apk"
                        // becomes "x.apk". With no slash, the item text is not changed.
                        final int index = progressReport.subItemScanning.lastIndexOf("/");
                        if (index != -1) {
                            mScanObject = progressReport.itemScanning + ": " + progressReport.subItemScanning.substring(index + 1);
                        }
                    } else {
                        mScanObject = progressReport.itemScanning + ": " + progressReport.subItemScanning;
                    }
                } else {
                    mScanObject = progressReport.itemScanning;
                }
            }
        } else {
            // While waiting for reference scans, the switch to the cloud-wait text and the start
            // of the wait monitor happen only once percent is above zero.
            if (0.0f < progressReport.percent) {
                mScanContentType = null;
                ProgressBarUtils.getWaitingMonitor().start(mContext);
                mScanObject = getString(R.string.vsm_str_waiting_for_cloudscan_result);
            }
        }

        mScanCount = getString(R.string.vsm_str_scan_summary_scanned) + progressReport.subItemsScanned;
        // Example: percent 0.5 and waiting progress 0.2 give (int)45.0 + (int)2.0 = 47.
        mProgress = (int) (progressReport.percent * 90) + (int) (ProgressBarUtils.getWaitingMonitor().getWaitingProgress() * 10);
    }
    
    @SuppressLint("InlinedApi") @Override
    public String[] getPermissions() {
        List<String> permissions = new LinkedList<String>();
        VsmConfig.ScanConfig config = VsmConfig.getInstance(mContext).getManualScanConfig();
        if(config.mScanMsg && VsmGlobal.hasTelephony(mContext)) {
            permissions.add("android.permission.READ_SMS");
        }

        if(config.mScanFileIndex == 1
                || config.mScanFileIndex == 3) {
            permissions.add("android.permission.READ_EXTERNAL_STORAGE");
        }
        return permissions.toArray(new String[0]);
    }

    @Override
    public String getTrigger() {
    	return "Security Scan";
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Logger.debug(TAG, "onActivityCreated");
        super.onActivityCreated(savedInstanceState);
        mContext = getActivity().getApplicationContext();
    }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if(requestCode == 10006) {
			if(resultCode == Activity.RESULT_OK) {
                onRequestPermissionTutorialResult(resultCode);
			} else {
			    UiThreadUtils.post(new Runnable() {
                    @Override
                    public void run() {
                        takeAction();
                    }
                });
			}
		}
	}

    @Override
    public void onClick(View v) {
        VirusScanMgr vsm = VirusScanMgr.getInstance(mContext);
        DeviceScanMgr deviceScanMgr = (DeviceScanMgr) vsm.getVsmMgr("sdk:DeviceScanMgr");
        if(null != deviceScanMgr && deviceScanMgr.isIdle()) {
            super.onClick(v);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,

            Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        mTitle = (TextView) view.findViewById(R.id.title);
        mPerStatus = (TextView) view.findViewById(R.id.vsm_per_status);
        mType = (TextView) view.findViewById(R.id.type);
        mSummary = (TextView) view.findViewById(R.id.summary);
        mStatus = (TextView) view.findViewById(R.id.status);
        mProgressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        mCancelBtn = (ImageButton) view.findViewById(R.id.cancel_button);
        mSummaryCancelBtn = (ImageButton) view.findViewById(R.id.summary_cancel_button);
        mSummaryCancelBtn.setVisibility(View.GONE);
        mSummaryLayout = (LinearLayout) view.findViewById(R.id.summary_layout);
        mProgressLayout = (LinearLayout) view.findViewById(R.id.progress_layout); 

        return view;
    }

    @Override
    protected void onInitializeAttributes(Context context) {
        super.onInitializeAttributes(context);
        this.mAttrLayout = R.layout.progress_fragment;
        this.mAttrDisabledIcon = R.drawable.vsm_mss_scan_disabled;
    }

    @Override
    public void onLicenseChanged() {
    	super.onLicenseChanged();
        UiThreadUtils.post(new Runnable() {
            @Override
            public void run() {
                updatePerStatus();
            }
        });
    }

    @Override
    public void onPause() {
        Logger.debug(TAG, "onPause");

        mHandler.removeCallbacks(mProgressUpdater);
        super.onPause();
    }

    @Override
	protected boolean onPrepareReport(Report report) {
		boolean isOASEnable = VsmConfig.getInstance(mContext).getBoolValue(
				"SETTINGS",
				"OasSwitch", false);
		boolean isOSSEnable = VsmConfig.getInstance(mContext).getBoolValue(
				"SETTINGS",
				"OssSwitch", false);
		boolean isMAREnable = VsmConfig.getInstance(mContext).getBoolValue(
				"SETTINGS",
				"FilesScan", false);
        
        String OAS = isOASEnable ? "Enabled" : "Disabled";
        String OSS = isOSSEnable ? "Enabled" : "Disabled";
        String MAR = isMAREnable ? "Enabled" : "Disabled";
        
        report.putField("&cd21", OAS);
        report.putField("&cd22", OSS);
        report.putField("&cd23", MAR);

		return super.onPrepareReport(report);
	}

	@Override
	protected void onRequestPermission() {
		if (!showPermissionTipPopup(getPermissions())) {
		    requestPermission();
		}
	}

    @Override
    public void onResume() {
        Logger.debug(TAG, "onResume");

        super.onResume();
        mIsBackgroundScanVisible = VsmConfig.getInstance(mContext).getBoolValue(
                "APP",
                "backgroundScanVisible", false);
        mProgressUpdater.run();
    }
    
    @Override
    public boolean takeAction() {
        VirusScanMgr vsm = VirusScanMgr.getInstance(mContext);
        DeviceScanMgr deviceScanMgr = (DeviceScanMgr) vsm.getVsmMgr("sdk:DeviceScanMgr");
        int initScanStatus;
        if (deviceScanMgr != null) {
            if (deviceScanMgr.isIdle()) {
                updateBackgroundScanVisible(false);
                VsmConfig.ScanConfig scanConfig = VsmConfig.getInstance(mContext).getManualScanConfig();
                initScanStatus = VsmInitScan.getInstance(mContext).getVsmInitScanStatus();
                if(deviceScanMgr != null) {
                    if(initScanStatus == 2
                            || initScanStatus == 3) {
                        deviceScanMgr.startDeviceScan(ScanUtils.genScanRequest(mContext,
                                "DeviceScanManual",
                                scanConfig), null);
                    }
                }
            } else if(ScanUtils.hasBackgroundScanRunning(mContext)) {
                updateBackgroundScanVisible(true);
            }
        }
        checkReportEvent();
        return true;
    }
}
