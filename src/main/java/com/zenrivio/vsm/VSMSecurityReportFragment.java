/*
 * Shows one security-report entry: the title is the virus-scan status, and the summary is the
 * threat count plus the last scan date, both built as HTML strings. Three sources trigger a
 * redraw. A content observer on the scan-status URI lives from onActivityCreated to onDestroy.
 * Threat added and removed callbacks, and device-scan start, finish and fail events, are
 * registered in onStart and dropped in onStop. Each path ends in mRefreshRunnable on the UI
 * thread, which calls refreshFragment, and it is skipped when the fragment has no activity or is
 * disabled. mThreatsNumber and mScanStatus are static, so every instance shares them, and each
 * refresh rewrites them.
 */
package com.zenrivio.vsm;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.text.TextUtils;

import com.intel.android.concurrent.AsyncExecutor;
import com.intel.android.log.Logger;
import com.zenrivio.dsf.scan.core.InfectedObj;
import com.zenrivio.dsf.scan.core.ScanObj;
import com.zenrivio.dsf.scan.core.Threat;
import com.zenrivio.fragment.toolkit.SecurityReportEntryFragment;
import com.zenrivio.report.builder.ReportBuilder;
import com.zenrivio.resources.R;
import com.zenrivio.utils.ScanUtils;
import com.zenrivio.utils.VsmInitScan;
import com.zenrivio.vsm.config.VsmConfig;
import com.zenrivio.vsm.config.VsmGlobal;
import com.zenrivio.vsm.sdk.DeviceScanMgr;
import com.zenrivio.vsm.sdk.ThreatMgr;
import com.zenrivio.vsm.sdk.VirusScanMgr;
import com.ixsarix.utils.DateUtils2;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class VSMSecurityReportFragment extends SecurityReportEntryFragment implements ThreatMgr.ThreatObserver {

    /**
     * Infected-object count from the last refresh. It keeps its previous value whenever ThreatMgr
     * cannot be obtained.
     */
    protected static int mThreatsNumber = 0;
    /**
     * Init-scan status code from the last read. It is -1 until the first refresh.
     */
    protected static int mScanStatus = -1;
    /**
     * HTML for the title, produced by getScanStatus during refreshFragment.
     */
    protected String mHtmlStatusString = "";
    /**
     * HTML for the first summary line. It is empty when no threat line should be shown.
     */
    protected String mHtmlThreatsString = "";
    /**
     * HTML for the last-scan-date line. It is empty when no date is stored.
     */
    protected String mHtmlScanDateString = "";

    private ThreatMgr mThreatMgr = null;

    protected class ScanState {
        int appToReview;
        long lastScanTime = -1;

        int days = -1;
        String date = "";
        double hours = 0.0;

        /**
         * Two states are equal when appToReview and lastScanTime match. days, date and hours are
         * not compared.
         */
        @Override
        public boolean equals(Object obj) {
            boolean result = false;
            if (obj != null && obj instanceof ScanState) {
                if (((ScanState) obj).appToReview == appToReview
                        && ((ScanState) obj).lastScanTime == lastScanTime) {
                    result = true;
                }
            }
            return result;
        }

        @Override
        public int hashCode() {
            String ret = Integer.toString(appToReview) + " " + Long.toString(appToReview);
            return ret.hashCode();
        }
    }

    /**
     * Handler for blocking DB operation
     */
    protected final Handler mWorkerHandler = AsyncExecutor.getBackgroundHandler();

    private DeviceScanMgr mDeviceManager = null;
    /**
     * Observer for changes of the scan status content.
     */
    protected final ContentObserver mObserver = new ContentObserver(mWorkerHandler) {
        // Runs on the background handler passed to the ContentObserver. onDatabaseUpdated then
        // hops to the UI thread.
        @Override
        public void onChange(boolean selfChange) {
            VSMSecurityReportFragment.this.onDatabaseUpdated();
        }
    };

    /**
     * Only start, finish and fail cause a redraw. The per-object report, clean and threat
     * callbacks are ignored, so the entry is not redrawn for each scanned item.
     */
    DeviceScanMgr.DeviceScanMgrObserver mOdsObserver = new DeviceScanMgr.DeviceScanMgrObserver() {

        @Override
        public void onClean(DeviceScanMgr.DeviceScanTask task, ScanObj scanObj, int infoType) {
        }

        @Override
        public void onFail(DeviceScanMgr.DeviceScanTask task) {
            postRefresh();
        }

        @Override
        public void onFinish(DeviceScanMgr.DeviceScanTask task, int result, List<InfectedObj> list) {
            postRefresh();
        }

        @Override
        public void onReport(DeviceScanMgr.DeviceScanTask task, ScanObj scanObj) {
        }

        @Override
        public void onStart(DeviceScanMgr.DeviceScanTask task) {
            postRefresh();
        }

        @Override
        public void onThreatDetected(DeviceScanMgr.DeviceScanTask task, InfectedObj infectedObj) {
        }
    };

    /**
     * One shared runnable, used by both onDatabaseUpdated and postRefresh.
     */
    protected final Runnable mRefreshRunnable = new Runnable() {

        @Override
        public void run() {
            refreshFragment();
        }
    };

    public VSMSecurityReportFragment() {
        super();
    }

    @Override
    public void added(Threat oldItem) {

        // A threat was added, so the count has changed. The refresh goes through the worker
        // handler first, then onDatabaseUpdated moves it to the UI thread.
        mWorkerHandler.post(new Runnable() {
            @Override
            public void run() {
                onDatabaseUpdated();
            }
        });
    }

    @Override
    public void changed(Threat oldItem, Threat newItem) {
    }

    /**
     * Unregisters through the application context, the same context setupContentObserver
     * registered with. If the activity is already gone, this does nothing.
     */
    protected void destroyContentObserver() {
        // Unregister observer
        Context context = null;
        if (getActivity() != null) {
            context = getActivity().getApplicationContext();
        }
        if (context != null) {
            context.getContentResolver().unregisterContentObserver(mObserver);
        }
    }

    @Override
    public List<String> getCaredContentTypes() {
        return null;
    }

    /**
     * The stored value is read under SCAN/LastScanDate. It is first parsed as epoch milliseconds.
     * If that throws, it is parsed as yyyy-MM-dd. If both fail, the raw text is shown unchanged. A
     * missing or empty value returns "", which lets refreshFragment leave the date line out.
     */
    protected String getLastScanDate(Context context) {
        String retString = "";
        String lastScanDateStr = VsmConfig.getInstance(context).getValue("SCAN", "LastScanDate");

        if (!TextUtils.isEmpty(lastScanDateStr)) {
            try {
                lastScanDateStr = DateUtils2.formatDate(context,
                        Long.valueOf(lastScanDateStr).longValue());
            } catch (Exception e) {
                // Not a timestamp, try the "yyyy-MM-dd" form
                DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                try {
                    lastScanDateStr = DateUtils2.formatDate(context, sdf.parse(lastScanDateStr).getTime());
                } catch (ParseException e1) {
                }
            }
            // The localized label goes in front of the formatted date.
            retString = context.getString(R.string.vsm_str_last_scan_date) + lastScanDateStr;
        }
        return retString;
    }

    /**
     * With init-scan enabled, status codes -1, 0, 1, 2 and 3 each map to their own string, and any
     * other code returns null. With it disabled, the result depends only on whether a last-scan
     * date exists and whether a scan task is running.
     */
    protected String getScanStatus(Context context) {
        String retString = null;
        // Refreshes the shared static status even when the disabled branch below ignores it.
        mScanStatus = VsmInitScan.getInstance(context).getVsmInitScanStatus();
        if (VsmInitScan.getInstance(context).isEnable()) {
            switch (mScanStatus) {
                case -1:
                    retString = context.getString(R.string.vsm_str_scan_status_never_safe);
                    break;
                case 0:
                    retString = context.getString(R.string.vsm_str_init_update_in_progress);
                    break;
                case 1:
                    retString = context.getString(R.string.vsm_str_init_scan_in_progress);
                    break;
                case 3:
                    retString = context.getString(R.string.vsm_report_str_scan_ompleted);
                    break;
                case 2:
                    retString = context.getString(R.string.vsm_str_scan_status_canceled);
                    break;
                default:
                    break;
            }
        } else {
            // Without init-scan, any stored last-scan date counts as a completed scan. A running
            // task with no date yet shows as in progress.
            String scanDate = VsmConfig.getInstance(context).getValue(
                    "SCAN", "LastScanDate");
            if(TextUtils.isEmpty(scanDate)) {
                if(ScanUtils.hasRunningScanTask(context)) {
                    retString = context.getString(R.string.vsm_str_init_scan_in_progress);
                } else {
                    retString = context.getString(R.string.vsm_str_scan_status_never_safe);
                }
            } else {
                retString = context.getString(R.string.vsm_report_str_scan_ompleted);
            }
        }
        return retString;
    }

    /**
     * Picks the text and colour from the threat count. Zero threats gets the safe colour. One
     * threat, or any other count, gets the risk colour. When init-scan is enabled but status is
     * not 3, zero threats returns "", so the entry does not claim "no threats" before the scan has
     * finished. A non-empty result is wrapped in a font tag with a trailing line break.
     */
    protected String getThreatsInfo(Context context) {
        String retString = null;
        int color = R.color.text_safe;
        mScanStatus = VsmInitScan.getInstance(context).getVsmInitScanStatus();

        ThreatMgr threatMgr = (ThreatMgr) VirusScanMgr.getInstance(context).getVsmMgr("sdk:ThreatMgr");
        if (threatMgr != null) {
            // If ThreatMgr is unavailable, the static count from an earlier refresh is used.
            mThreatsNumber = threatMgr.getInfectedObjCount();
        }

        switch (mThreatsNumber) {
            case 0:
                if (mScanStatus != 3 && VsmInitScan.getInstance(context).isEnable()) {
                    retString = "";
                } else {
                    color = R.color.text_safe;
                    retString = context.getString(R.string.vsm_str_no_threats_found);
                }
                break;
            case 1:
                color = R.color.text_risk;
                retString = context.getString(R.string.vsm_str_1_threat_found);
                break;
            default:
                color = R.color.text_risk;
                // The count is passed as a format argument to the localized plural-style string.
                retString = context.getString(R.string.vsm_str_threats_found, Integer.toString(mThreatsNumber));
                break;
        }
        if (retString != null && retString.length() > 0) {
            // getColor returns ARGB. Masking with 0x00FFFFFF drops the alpha, so 0xFF33AA00
            // becomes "33AA00" for the HTML colour attribute.
            retString = String.format("<font color=\"#%06X\">%s</font><br/>",
                    context.getResources().getColor(color) & 0x00FFFFFF,
                    retString);
        }

        return retString;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Registered here because it needs the activity's context. onDestroy removes it.
        setupContentObserver();
    }

    /**
     * Called when the observed data changed; refreshes this fragment on the UI thread.
     */
    protected void onDatabaseUpdated() {
        // Usually runs on the worker thread. It checks the activity and isEnabled before posting
        // the redraw to the UI thread.
        Activity act = getActivity();
        if (act != null && isEnabled()) {
            act.runOnUiThread(mRefreshRunnable);
        }
    }

    @Override
    public void onDestroy() {
        destroyContentObserver();
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();

        Context context = null;
        if (getActivity() != null) {
            context = getActivity().getApplicationContext();
        }

        // Registers this fragment for threat added and removed callbacks. onStop removes it, so
        // callbacks only arrive while the fragment is started.
        mThreatMgr = (ThreatMgr)VirusScanMgr.getInstance(context).getVsmMgr("sdk:ThreatMgr");
        if (mThreatMgr != null) {
            mThreatMgr.registerThreatChangeObserver(this);
        }

        mDeviceManager = (DeviceScanMgr) VirusScanMgr.getInstance(context).getVsmMgr("sdk:DeviceScanMgr");
        if (mDeviceManager != null) {
            // Subscribes to scan lifecycle events so that scan start and finish redraw the entry.
            mDeviceManager.registerDeviceScanMgrObserver(mOdsObserver);
        }

        // An initial refresh, routed through the worker thread, so the entry shows the current
        // state on every start.
        mWorkerHandler.post(new Runnable() {

            @Override
            public void run() {
                onDatabaseUpdated();
            }
        });

        if (context != null) {
            // Records a screen view each time the fragment starts, provided a context was found.
            reportScreenScanReport(context);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if (mThreatMgr != null) {
            mThreatMgr.unregisterThreatChangeObserver(this);
        }

        if (mDeviceManager != null) {
            mDeviceManager.unregisterDeviceScanMgrObserver(mOdsObserver);
        }
    }

    /**
     * Runs on the UI thread. It re-reads the status and count, builds the three HTML strings, then
     * sets the title and the summary.
     */
    protected void refreshFragment() {
        FragmentActivity fa = getActivity();
        if (fa == null) {
            return;
        }

        mScanStatus = VsmInitScan.getInstance(fa).getVsmInitScanStatus();

        ThreatMgr threatMgr = (ThreatMgr) VirusScanMgr.getInstance(fa).getVsmMgr("sdk:ThreatMgr");
        if (threatMgr != null) {
            mThreatsNumber = threatMgr.getInfectedObjCount();
        }

        mHtmlStatusString = getScanStatus(fa);
        mHtmlThreatsString = getThreatsInfo(fa);
        mHtmlScanDateString = getLastScanDate(fa);

        // Bind data to UI
        this.setTitle(Html.fromHtml(mHtmlStatusString));

        // When both lines are empty, the summary is cleared with null rather than given empty
        // text.
        if (mHtmlThreatsString.length() == 0 && mHtmlScanDateString.length() == 0) {
            this.setSummary(null);
        } else {
            // The threats string ends in a line break, so the date appears on its own line below
            // it.
            this.setSummary(Html.fromHtml(mHtmlThreatsString + mHtmlScanDateString));
        }
    }

    /**
     * Used by the scan-event callbacks. Unlike the threat and content paths, it posts straight to
     * the UI thread without first going through the worker handler.
     */
    private void postRefresh() {
        Activity act = getActivity();
        if (act != null && isEnabled()) {
            act.runOnUiThread(mRefreshRunnable);
        }
    }

    @Override
    public void removed(Threat oldItem) {
        mWorkerHandler.post(new Runnable() {
            @Override
            public void run() {
                onDatabaseUpdated();
            }
        });
    }

    /**
     * Setup content observer to watch the scan status content.
     */
    protected void setupContentObserver() {
        // Register observer
        Context context = null;
        if (getActivity() != null) {
            context = getActivity().getApplicationContext();
        }
        if (context != null) {
            // Passing true for descendants means changes to child URIs under the status URI also
            // fire the observer.
            Uri uri = VsmGlobal.getVsmScanStatusdUri(context); // all changes
            context.getContentResolver().registerContentObserver(uri, true,
                    mObserver);
        }
    }

    /**
     * Opens the main virus-scan screen with an implicit intent. FLAG_ACTIVITY_SINGLE_TOP reuses
     * that screen if it is already on top. It returns true whether or not an activity was
     * available to launch from.
     */
    @Override
    public boolean takeAction() {
        Activity act = getActivity();
        if(act != null) {
            Intent intent = new Intent("mcafee.intent.action.main.vsm");
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            act.startActivity(intent);
        }
        return true;
    }

    private void reportScreenScanReport(Context context) {
        // Reports this screen view under the "Security" category.
        ReportBuilder.reportScreen(context, "Security Scan - Scan Report",
                "Security", null, true, null);
        Logger.log("REPORT", "reportScreenScanReport");
    }
}
