/*
 * Drives the privacy tile on the main screen, turning the risky-app count, scan progress,
 * auto-scan setting and initial-scan state into an HTML summary and a risk level. onResume
 * registers listeners for status changes, both full-scan types and real-time scans, and onPause
 * removes them. Every event ends in updateFragment, which reads the count and scanning flag on a
 * background executor, stores them in fields, then posts mRefreshRunnable to the UI thread. There
 * refreshFragment builds the summary from those fields. Clicks are reported as an analytics event
 * tagged with the tile's current colour.
 */
package com.zenrivio.ap.fragments;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.view.View;

import com.intel.android.concurrent.AsyncExecutor;
import com.intel.android.concurrent.UiThreadUtils;
import com.intel.android.log.Logger;
import com.zenrivio.AppPrivacy.cloudscan.FullScanStatistics;
import com.zenrivio.AppPrivacy.cloudscan.PrivacyScanMgr;
import com.zenrivio.AppPrivacy.cloudscan.RealtimeScanMgr;
import com.zenrivio.AppPrivacy.sdk.AppPrivacyMgr;
import com.zenrivio.ap.managers.AppPrivacyManager;
import com.zenrivio.cloudscan.mc20.PrivacyReputation;
import com.zenrivio.fragment.toolkit.StatusFeatureFragment;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportManager;
import com.zenrivio.report.ReportManagerDelegate;
import com.zenrivio.report.builder.ReportBuilder;
import com.zenrivio.resources.R;
import com.zenrivio.riskrating.RiskLevel;

import java.util.List;

public class APMainEntryFragment extends StatusFeatureFragment
        implements AppPrivacyManager.APStatusListener {

    public static final String TAG = "APMainEntryFragment";

    /**
     * Initial-scan state from the manager: 0 shows the never-scanned message, and only 2 lets the
     * review line appear.
     */
    private int mInitScanState = 0;
    /**
     * Written by updateFragment's background task and read by refreshFragment on the UI thread;
     * -100 holds until the first read, and refreshFragment logs any negative value as out of
     * range.
     */
    private int mAppsToReview = -100;
    private boolean mAutoScan = false;
    private boolean mScanning = false;
    /**
     * Kept as fields so the same instances that onResume registers can be unregistered in onPause.
     */
    private APFullScanListener mAPFullScanListener = new APFullScanListener();
    private APOasListener mAPOasListener = new APOasListener();

    @Override
    public void onAppPrivacyKept(List<String> result) {
    }

    @Override
    public void onAppPrivacyRemoved(List<String> result) {
    }
    private boolean isAPEnable(Activity activity) {
        return AppPrivacyManager.isAPEnable(activity);
    }

    @Override
    public void onAPStatusChanged(int statusMask) {
        Activity activity = this.getActivity();
        if (activity != null) {
            // refreshFragment touches views, so it goes through runOnUiThread; it redraws from the
            // cached count and scanning flag, which only updateFragment re-reads.
            activity.runOnUiThread(mRefreshRunnable);
        }
    }

    @Override
    protected void onEnabledChanged(boolean enabled) {
        super.onEnabledChanged(enabled);
        updateFragment();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        Context context = null;
        Activity activity = getActivity();
        if (activity != null) {
            context = activity.getApplicationContext();
        }

        // With no attached activity there is no context, and no event is sent.
        if (context != null) {
            ReportManager reportManager = new ReportManagerDelegate(context);
            if (reportManager.isAvailable()) {
                Report reportEvent = ReportBuilder.build("event");
                reportEvent.putField("event", "application_menu_privacy");
                reportEvent.putField("category", "Application");
                reportEvent.putField("action", "Menu - Privacy");
                reportEvent.putField("feature", "General");
                reportEvent.putField("screen","Application - Main Screen");
                reportEvent.putField("interactive", "true");
                reportEvent.putField("userInitiated", "true");

                // Maps the status set by refreshFragment to a colour field: Safe gives Green, Risk
                // gives Red, Reminding gives Orange, and Info adds no colour field.
                RiskLevel riskLevel = getStatus();
                if(riskLevel == RiskLevel.Safe)
                {
                    reportEvent.putField("&cd11","Green");
                }
                else if(riskLevel == RiskLevel.Risk)
                {
                    reportEvent.putField("&cd11","Red");
                }
                else if(riskLevel == RiskLevel.Reminding)
                {
                    reportEvent.putField("&cd11","Orange");
                }

                reportManager.report(reportEvent);
            }
        }
    }
    @Override
    public void onPause() {
        super.onPause();
        FragmentActivity activity = this.getActivity();
        // Mirrors onResume so no listener outlives the visible fragment; one listener object
        // serves both full-scan types 1 and 2.
        AppPrivacyManager.getInstance(activity).unregAPStatusListener(this);
        AppPrivacyMgr.getInstance(activity).unregisterFullScanListener(1, mAPFullScanListener);
        AppPrivacyMgr.getInstance(activity).unregisterFullScanListener(2, mAPFullScanListener);
        RealtimeScanMgr.getInstance(activity).unregisterRealtimeScanListener(mAPOasListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        FragmentActivity activity = this.getActivity();
        AppPrivacyManager.getInstance(activity).regAPStatusListener(this);
        AppPrivacyMgr.getInstance(activity).registerFullScanListener(1, mAPFullScanListener);
        AppPrivacyMgr.getInstance(activity).registerFullScanListener(2, mAPFullScanListener);
        RealtimeScanMgr.getInstance(activity).registerRealtimeScanListener(mAPOasListener);

        // Forces one read so the tile is current even if no event arrives after registering.
        updateFragment();
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        // The summary differs for a selected tile, so selection changes need a redraw.
        updateFragment();
    }

    @Override
    protected void onInitializeAttributes(Context context) {
        super.onInitializeAttributes(context);
        mAttrFeature = context.getString(R.string.feature_privacy_mainpage);
        mAttrIcon = R.drawable.ic_protection_watermark;
        mAttrTitle = context.getText(R.string.privacy_string);
        // Names APMainFragment by class name as the fragment class attribute of this tile.
        mAttrFragmentClass = APMainFragment.class.getName();
    }

    /**
     * Builds the summary from cached fields and must run on the UI thread. When the feature is off
     * but isFeatureEnable is true, the summary is cleared; otherwise it is left as it was.
     */
    private void refreshFragment() {
        Activity activity = this.getActivity();
        if (activity == null) {
            return;
        }

        boolean apEnabled = isAPEnable(activity);
        if (apEnabled) {
            mAutoScan = AppPrivacyManager.getInstance(activity).isAutoScanOn();
            mInitScanState = AppPrivacyManager.getInstance(activity).getInitScanState();
            Logger.debug(TAG, "refreshFragment() " +
                    "AppsToReview:" + mAppsToReview +
                    " AutoScan:" + mAutoScan +
                    " InitScan:" + mInitScanState +
                    " Scanning:" + mScanning);

            // The first line is the never-scanned message for state 0, else the scanning message
            // while a scan runs, else empty.
            String scanReminder = "";
            if (mInitScanState == 0) {
                scanReminder = activity.getString(R.string.ap_module_message_never);
                scanReminder = String.format("<font>%s</font><br>", scanReminder);
            } else if (mScanning) {
                scanReminder = activity.getString(R.string.ap_scan_reminder_in_main);
                scanReminder = String.format("<font>%s</font><br>", scanReminder);
            }

            String appsPostImported = null;
            int reviewColor = R.color.text_reminder;
            // Example: a count of 3 gives the plural post message in the reminder colour; 0 gives
            // the none message and switches to the safe colour.
            if (mAppsToReview > 0) {
                appsPostImported = activity.getResources().
                        getQuantityString(R.plurals.ap_module_message_post, mAppsToReview, mAppsToReview);
            } else if (mAppsToReview == 0) {
                appsPostImported = activity.getString(R.string.ap_module_message_none);
                reviewColor = R.color.text_safe;
            } else {
                Logger.error(TAG, "risky app reveiw count out of bound: " + mAppsToReview);
            }
            // Masking with 0xFFFFFF drops the alpha byte so %06X prints exactly six hex digits;
            // for example 0xFF33AA00 becomes 33AA00.
            int reviewColorValue = 0xFFFFFF & (activity.getResources().getColor(reviewColor));
            appsPostImported = String.format("<font color=\"#%06X\">%s</font><br>",
                    reviewColorValue, appsPostImported);

            // Overrides the line built above: the review count shows only once the initial scan
            // has reached state 2.
            if (mInitScanState != 2) {
                appsPostImported = "";
            }

            int color = R.color.text_safe;
            int autoScanStatus = R.string.state_on;
            if (!mAutoScan) {
                color = R.color.text_reminder;
                autoScanStatus = R.string.state_off;
            }
            int colorValue = 0xFFFFFF & (activity.getResources().getColor(color));
            String autoScan = String.format("<font>%s</font><font color=\"#%06X\"> %s</font>",
                    activity.getString(R.string.ap_module_autoscan_status),
                    colorValue,
                    activity.getString(autoScanStatus));

            RiskLevel keepRiskLevel = RiskLevel.Info;
            // Safe needs all three at once: zero risky apps, auto-scan on and state 2. Otherwise
            // any risky app or auto-scan off gives Reminding; count 0 with auto-scan on and state
            // 1 falls through to Info.
            if (mAppsToReview == 0 &&
                mAutoScan &&
                mInitScanState == 2) {
                keepRiskLevel = RiskLevel.Safe;
            } else if (mAppsToReview > 0 || !mAutoScan) {
                keepRiskLevel = RiskLevel.Reminding;
            } else {
                keepRiskLevel = RiskLevel.Info;
            }
            this.setStatus(keepRiskLevel);

            // A selected tile leaves out the auto-scan line. The &nbsp; keeps a last line so the
            // summary is never empty markup.
            if (this.isSelected()) {
                setSummary(Html.fromHtml(scanReminder
                                            + appsPostImported
                                            + "<font>&nbsp;</font>"));
            } else {
                setSummary(Html.fromHtml(scanReminder
                                            + appsPostImported
                                            + autoScan));
            }
        } else if (isFeatureEnable()) {
            setSummary(null);
        }
    }

    private void updateFragment() {
        // Manager reads happen off the UI thread, and only the view work is posted back.
        AsyncExecutor.execute(new Runnable() {

            @Override
            public void run() {
                final Activity activity = APMainEntryFragment.this.getActivity();
                if (activity != null) {
                    int risks = AppPrivacyManager.getInstance(activity).getRiskyAppCount();
                    boolean scanning = AppPrivacyManager.getInstance(activity).isScanRunning();
                    // The refresh is posted even when nothing here changed, because
                    // refreshFragment reads the auto-scan and init-scan values itself.
                    if (risks != mAppsToReview || scanning != mScanning ) {
                        mAppsToReview = risks;
                        mScanning = scanning;
                    }
                    UiThreadUtils.post(APMainEntryFragment.this.mRefreshRunnable);
                }
            }
        },1);
    }

    /**
     * Shared by onAPStatusChanged and updateFragment so both paths run the same redraw.
     */
    private final Runnable mRefreshRunnable = new Runnable() {
        @Override
        public void run() {
            APMainEntryFragment.this.refreshFragment();
        }
    };

    /**
     * The start and finish of a full scan each trigger a re-read; per-app reputation results are
     * ignored.
     */
    private class APFullScanListener implements PrivacyScanMgr.PrivacyFullScanListener {
        @Override
        public void onStart() {
            APMainEntryFragment.this.updateFragment();
        }

        @Override
        public void onReputationReceived(PrivacyReputation result, int current, int total) {
        }

        @Override
        public void onFinish(int errorCode, FullScanStatistics statistics) {
            APMainEntryFragment.this.updateFragment();
        }
    }

    /**
     * Same handling for real-time scans: start and finish re-read, reputation callbacks do
     * nothing.
     */
    private class APOasListener implements PrivacyScanMgr.PrivacyRealtimeScanListener {
        @Override
        public void onStart() {
            APMainEntryFragment.this.updateFragment();
        }

        @Override
        public void onReputationReceived(PrivacyReputation result) {
        }

        @Override
        public void onFinish(int errorCode) {
            APMainEntryFragment.this.updateFragment();
        }
    }
}
