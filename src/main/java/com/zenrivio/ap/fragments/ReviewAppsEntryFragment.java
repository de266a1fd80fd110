/*
 * Shows the privacy feature's entry tile, switching between a normal panel and a scanning panel
 * that carries a progress bar, title and summary. Nearly every redraw is routed through
 * mRefresher, which runs mRefresherCommand. onResume registers the status and stage listeners and
 * forces a redraw, and onPause unregisters them. In between, scan progress callbacks ask for
 * delayed redraws and status changes ask for ordinary ones. A click either hands off to the base
 * class or starts a manual scan, then sends an analytics event. The manual scan's completion comes
 * back through onFinish on the UI thread.
 */
package com.zenrivio.ap.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.intel.android.log.Logger;
import com.zenrivio.AppPrivacy.cloudscan.FullScanStatistics;
import com.zenrivio.AppPrivacy.cloudscan.PrivacyScanMgr;
import com.zenrivio.AppPrivacy.sdk.AppPrivacyMgr;
import com.zenrivio.ap.managers.APScanUtil;
import com.zenrivio.ap.managers.AppPrivacyManager;
import com.zenrivio.cloudscan.mc20.PrivacyReputation;
import com.zenrivio.fragment.toolkit.FeatureFragment;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportManager;
import com.zenrivio.report.ReportManagerDelegate;
import com.zenrivio.report.builder.ReportBuilder;
import com.zenrivio.resources.R;

import java.util.List;

public class ReviewAppsEntryFragment extends FeatureFragment implements
        PrivacyScanMgr.PrivacyFullScanListener, AppPrivacyManager.APStatusListener {

    /**
     * Every redraw goes through mRefresher. The command redraws only when the stage data, the
     * initial scan state or the risky count differ from the values it last drew, or when a
     * forced update is pending.
     */
    private Runnable mRefresherCommand = new Runnable() {

        // The disabled check returns before the cached values are written, so they keep whatever
        // was last drawn while the feature was enabled.
        public void run() {
            final Activity activity = getActivity();

            if (activity == null) {
                return;
            }
            if (!isAPEnable(activity)) {
                showDisable();
                return;
            }

            APScanUtil.ScanStageData stageData = mScanStageMonitor.getScanStageData();
            int initScanState = AppPrivacyManager.getInstance(getActivity()).getInitScanState();
            int riskyCount = AppPrivacyManager.getInstance(getActivity()).getRiskyAppCount();
            boolean isChanged = false;

            // On the first run mScanStageData is null, so the command always redraws. If the
            // monitor keeps returning null, the cache stays null and every later run redraws as
            // well.
            if (mScanStageData == null || !mScanStageData.equals(stageData)
                    || mInitialScanState != initScanState || mRiskyAppCount != riskyCount
                    || mForceRedraw) {
                mForceRedraw = false;
                mScanStageData = stageData;
                mInitialScanState = initScanState;
                mRiskyAppCount = riskyCount;
                isChanged = true;
            }
            if (!isChanged) {
                Logger.debug(TAG_REFRESH, "not changed but refresh command coming...");
                return;
            }

            // With no stage data at all, the command falls back to the normal panel.
            if (mScanStageData == null) {
                showNormal();
                return;
            }
            APScanUtil.ScanStage stage = mScanStageData.getScanStage();

            if (stage == APScanUtil.ScanStage.Preparing || stage == APScanUtil.ScanStage.Scanning) {
                Logger.debug(TAG, "Preparing or Scanning...");
                showScanning();
                // Progress is pushed only while it is below the total. At 5 of 20 the bar gets max
                // 20 and progress 5. At 20 of 20 the bar keeps the values it last had.
                if (mScanStageData.getProgress() < mScanStageData.getTotalProgress()) {
                    mProgressBar.setMax(mScanStageData.getTotalProgress());
                    mProgressBar.setProgress(mScanStageData.getProgress());
                }
                String title;

                if (stage == APScanUtil.ScanStage.Preparing) {
                    title = activity.getString(R.string.ap_scan_preparing);
                } else {
                    String app = mScanStageData.getAppName();
                    // Preparing shows a fixed title; Scanning puts the current app name into the
                    // title template.
                    title = String.format(activity.getString(R.string.ap_scan_reminder_title_in_main), app);
                }
                mScanTitle.setText(title);

                int count = mScanStageData.getCurrentCount();
                String summary = String.format(activity.getString(R.string.ap_scan_reminder_summary_in_main),
                        count);

                // The summary string is parsed as HTML, so markup in the resource is rendered
                // instead of shown as text.
                mScanSummary.setText(Html.fromHtml(summary));

            } else {
                // Finished, and any stage other than Preparing or Scanning, ends up on the normal
                // panel.
                Logger.debug(TAG, "finished...");
                showNormal();
            }
        }
    };

    /**
     * This field must come after mRefresherCommand, because instance initializers run in textual
     * order and the command would otherwise still be null when passed in.
     */
    private APScanUtil.Refresher mRefresher = new APScanUtil.Refresher(mRefresherCommand);

    private static final boolean DEBUG_REFRESH = true;
    private static final String TAG = "ReviewAppsEntryFragment";
    private static final String TAG_REFRESH = "ReviewAppsEntryFragment_REFRESH";
    private View mScanningPanel;
    private View mNormalPanel;
    private TextView mScanTitle;
    private TextView mScanSummary;
    private ProgressBar mProgressBar;
    private ScanStageProgressListener mScanStageProgressListener;
    private View mCancelBtn;
    private APScanUtil.ScanStageMonitor mScanStageMonitor;
    /**
     * These four fields hold the values the command last drew and the pending force flag; the
     * command compares against them and then overwrites them.
     */
    private APScanUtil.ScanStageData mScanStageData;
    private int mInitialScanState;
    private int mRiskyAppCount;
    private boolean mForceRedraw;

    @Override
    public void onAppPrivacyKept(List<String> names) {

    }

    @Override
    public void onAppPrivacyRemoved(List<String> names) {

    }

    @Override
    public void onAPStatusChanged(int flags) {
        // Only flag bit 2 triggers a redraw. It is not forced, so nothing is drawn unless the
        // compared values actually changed.
        if ((flags & 2) != 0) {
            updateFragment(false);
        }
    }

    public static final int PROGRESS_BAR_REFRESH_INTERVAL = 500;

    private class ScanStageProgressListener implements
            APScanUtil.IScanStageProgressListener {
        /**
         * The stageData argument is not used; the command re-reads the monitor itself when the
         * delayed refresh fires.
         */
        public void onProgress(APScanUtil.ScanStageData stageData) {
            mRefresher.delayRefresh(PROGRESS_BAR_REFRESH_INTERVAL);
        }
    }

    /**
     * Reads the cached mRiskyAppCount, so it reflects the count stored by the latest redraw. Any
     * positive count selects the reminder background and icon, and isFeatureEnable picks the
     * enabled or disabled icon.
     */
    private void initBackground() {
        if (mRiskyAppCount > 0) {
            setBackgroundResource(R.drawable.bg_entry_reminder);
            setIcon(isFeatureEnable() ? R.drawable.ap_entry_reminder_icon
                    : R.drawable.ap_entry_reminder_icon_disabled);
        } else {
            setBackgroundResource(R.drawable.bg_entry);
            setIcon(isFeatureEnable() ? R.drawable.ap_entry_icon
                    : R.drawable.ap_entry_icon_disabled);
        }
    }

    private boolean isAPEnable(Context context) {
        return AppPrivacyManager.isAPEnable(context);
    }

    /**
     * Relies on getActivity() being non-null, which onClick has already checked before calling
     * this. The counts are read through ctx.
     */
    private void reportEventDataExposureReport(Context ctx) {
        Activity activity = getActivity();
        String state = "";
        ReportManager manager = new ReportManagerDelegate(activity.getApplicationContext());
        if (!manager.isAvailable()) {
            return;
        }
        int count = AppPrivacyManager.getInstance(ctx).getRiskyAppCount();
        int initState = AppPrivacyManager.getInstance(ctx).getInitScanState();

        // The init scan state is checked first, so a state of 0 reports Gray even when the risky
        // count is, say, 3.
        if (initState == 0) {
            state = "Gray";
        } else if (count > 0) {
            state = "Red";
        } else {
            state = "Green";
        }
        Report report = ReportBuilder.build("event");
        report.putField("event", "privacy_menu_data_exposure");
        report.putField("category", "Data Exposure");
        report.putField("action", "Menu - Privacy");
        report.putField("feature", "Privacy");
        report.putField("screen", "Privacy - Main Screen");
        report.putField("interactive", "true");
        report.putField("userInitiated", "true");
        report.putField("&cd11", state);
        manager.report(report);
        Logger.debug("REPORT", "reportEventDataExposureReport " + state);
    }

    /**
     * The listener is set again on every showScanning call. Clicking cancels the manual scan.
     */
    private void setCancelClickListener() {
        mCancelBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AppPrivacyManager.getInstance(getActivity()).cancelManualScan();
            }
        });
    }

    /**
     * Sets the plain background directly and skips initBackground, so the icon is left as it was.
     */
    private void showDisable() {
        Logger.debug("ReviewAppsEntry", "showDisable() ");
        setBackgroundResource(R.drawable.bg_entry);
        mScanningPanel.setVisibility(View.GONE);
        mNormalPanel.setVisibility(View.VISIBLE);
    }

    private void showNormal() {
        Logger.debug("ReviewAppsEntry", "showNormal() ");
        initBackground();
        mScanningPanel.setVisibility(View.GONE);
        mNormalPanel.setVisibility(View.VISIBLE);
    }

    private void showScanning() {
        Logger.debug("ReviewAppsEntry", "showScanning() ");
        initBackground();
        mNormalPanel.setVisibility(View.GONE);
        mScanningPanel.setVisibility(View.VISIBLE);
        setCancelClickListener();
    }

    /**
     * A forced call sets mForceRedraw, so the command redraws even when the stage, init state and
     * count are unchanged, and it also passes the flag to the refresher.
     */
    private void updateFragment(boolean force) {
        if (force) {
            mForceRedraw = true;
        }
        mRefresher.refresh(force);
    }

    @Override
    public void onClick(View v) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        // Disabled: the disabled action starts and the method returns before any report is sent.
        if (!isAPEnable(activity)) {
            startActivity(mAttrDisabledAction);
            return;
        }
        int initScanState = AppPrivacyManager.getInstance(getActivity()).getInitScanState();
        // An init scan state of 2 goes to the base class click handling. Otherwise a scan starts
        // only when the last drawn stage is Finished, and the fragment registers for full scan
        // type 1 so that onFinish is called.
        if (initScanState == 2) {
            super.onClick(v);
        } else if (mScanStageData.getScanStage() == APScanUtil.ScanStage.Finished) {
            Logger.debug(TAG, "finished, so start manual scan!");
            AppPrivacyManager.getInstance(getActivity()).startManualScan();
            AppPrivacyMgr.getInstance(getActivity()).registerFullScanListener(1,
                    ReviewAppsEntryFragment.this);
        }
        // Reached on every enabled click, including clicks where neither branch above did
        // anything.
        reportEventDataExposureReport(activity.getApplicationContext());
    }

    @Override
    protected void onInitializeAttributes(Context context) {
        super.onInitializeAttributes(context);

        mAttrFeature = context.getString(R.string.feature_aa);
        mAttrLayout = R.layout.ap_scan_entry_fragment;
    }

    /**
     * Undoes what onResume and onClick registered; the full scan listener is unregistered even if
     * no manual scan was ever started.
     */
    @Override
    public void onPause() {
        super.onPause();
        mScanStageMonitor.removeScanStageListener(mScanStageProgressListener);
        AppPrivacyManager.getInstance(getActivity()).unregAPStatusListener(this);
        AppPrivacyMgr.getInstance(getActivity()).unregisterFullScanListener(
                1, this);
    }

    @Override
    public void onResume() {
        super.onResume();
        AppPrivacyManager.getInstance(getActivity()).regAPStatusListener(this);
        mScanStageMonitor.addScanStegeListener(mScanStageProgressListener);
        // Forced, so the tile catches up with anything that changed while the fragment was paused.
        updateFragment(true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mScanningPanel = view.findViewById(R.id.scanning_panel);
        mCancelBtn = mScanningPanel.findViewById(R.id.cancel_button);
        mNormalPanel = view.findViewById(R.id.normal_panel);
        mScanTitle = (TextView) mScanningPanel.findViewById(R.id.progress_title);
        mScanSummary = (TextView) mScanningPanel.findViewById(R.id.scan_summary);
        mProgressBar = (ProgressBar) mScanningPanel.findViewById(R.id.scan_app_progress_bar);
        // The monitor and progress listener are created here, and onResume and onPause depend on
        // both.
        mScanStageMonitor = AppPrivacyManager.getInstance(getActivity()).getODSStageMonitor();
        mScanStageProgressListener = new ScanStageProgressListener();

        // Chooses the first panel without touching the cached fields, so the first command run
        // after onResume still redraws.
        if (!isAPEnable(getActivity().getApplicationContext())) {
            showDisable();
        } else {
            APScanUtil.ScanStageData data = mScanStageMonitor.getScanStageData();
            boolean scanning = false;
            if (data != null) {
                APScanUtil.ScanStage stage = data.getScanStage();
                if (stage == APScanUtil.ScanStage.Preparing
                        || stage == APScanUtil.ScanStage.Scanning) {
                    showScanning();
                    scanning = true;
                }
            }
            if (!scanning) {
                showNormal();
            }
        }
    }

    @Override
    public void onFinish(int result, FullScanStatistics stats) {
        Logger.debug(TAG, "cloud scan onFinish...");
        // The callback's work is posted with runOnUiThread. It is skipped when the fragment is not
        // visible, or when it has no activity.
        Runnable runner = new Runnable() {
            @Override
            public void run() {
                if (!isVisible()) {
                    return;
                }
                // takeAction runs only when bit 0x20 of the result is clear.
                if ((result & 0x20) == 0) {
                    takeAction();
                }
            }
        };

        final Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(runner);
        }

    }

    @Override
    public void onReputationReceived(PrivacyReputation arg0, int arg1, int arg2) {

    }

}
