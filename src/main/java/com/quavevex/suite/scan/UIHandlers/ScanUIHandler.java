/*
 * Drives the scan screen's progress display and relays scan, threat, privacy and check-up events
 * to a MainScanFragment held by weak reference. attach() must run first, because it fetches the
 * ScanStrategyController and registers this object with the threat, privacy, monitor and check-up
 * managers. beginScan() loads user packages in the background and starts a strategy only when the
 * controller reports NONE, attaching scanListener, which turns ScanProgressInfo into a percentage
 * and status text. Two self-reposting UI-thread runnables tick every 500 ms until resetScanState()
 * removes them and resets the shared counters.
 */
package com.quavevex.suite.scan.UIHandlers;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.intel.android.concurrent.AsyncExecutor;
import com.intel.android.concurrent.UiThreadUtils;
import com.intel.android.log.Logger;
import com.zenrivio.ap.managers.AppPrivacyManager;
import com.zenrivio.assistant.monitor.CheckUpManager;
import com.zenrivio.dsf.common.ContentType;
import com.zenrivio.dsf.scan.core.ScanProgressInfo;
import com.zenrivio.dsf.scan.core.Threat;
import com.zenrivio.monitor.MonitorManager;
import com.zenrivio.license.LicenseRegistrar;
import com.zenrivio.utils.CloudScanMonitor;
import com.zenrivio.vsm.core.util.PackageUtils;
import com.zenrivio.vsm.sdk.ThreatMgr;
import com.zenrivio.vsm.sdk.VirusScanMgr;
import com.ixsarix.utils.FeatureUtils;
import com.zenrivio.resources.R;
import com.quavevex.suite.devicescan.DeviceScanManager;
import com.quavevex.suite.devicescan.scanners.Scanners;
import com.quavevex.suite.devicescan.stratergies.ScanStratergies;
import com.quavevex.suite.devicescan.stratergies.ScanStrategyController;
import com.quavevex.suite.fragments.MainScanFragment;
import com.quavevex.suite.scan.ScanFinishHandler;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ScanUIHandler implements AppPrivacyManager.APStatusListener, CheckUpManager.CheckUpStateListener, ThreatMgr.ThreatObserver{

    public enum ScanState
    {
        Idle,
        Scanning,
        ScanCancel,
        ScanFinish
    };

    public enum ScreenState
    {
        Home,
        Summary
    };


    /**
     * This is the interval for the app-name and privacy tickers; both repost themselves at this
     * delay, so the status text changes about twice a second.
     */
    private final int refreshDelayMs = 500;
    private final int summaryDelayMs = 2000;
    /**
     * This caps the privacy ticker. Starting from 0 and adding 1 per 500 ms tick, it stops at 99
     * after 99 ticks (about 49.5 s), so that ticker alone never shows 100.
     */
    private final int maxPrivacyProgress = 99;
    private ScanState scanState;
    private ScreenState screenState;
    private Object lock;
    private int privacyProgress;
    /**
     * The reference is weak so this handler does not keep the fragment alive; the forwarding
     * callbacks check get() for null and drop the event when the fragment is gone.
     */
    private WeakReference<MainScanFragment> fragmentRef;
    private Context context;
    private int appIndex = 0;
    /**
     * The background task in loadInstalledPackages writes this list and appNameUpdater reads it on
     * the UI thread, and volatile makes the new list visible across threads. It is null until
     * loading finishes and again after resetScanState.
     */
    private volatile List<PackageInfo> installedPackages;
    private ScanStrategyController scanController;
    private String deepScanTitle = "";
    private String statusText = "";
    private String summaryText = "";
    /**
     * These three fields are static, so their values are shared by every ScanUIHandler instance
     * and carry over to a new instance until resetScanState runs.
     */
    private static String scannedAppName = "";
    private static int progressStep = 1;
    private static int progress = 1;
    private int overallProgress = 1;


    public ScanUIHandler(Context context) {
        this.scanState = ScanState.Idle;            // Set the default scantate
        this.screenState = ScreenState.Home;
        this.lock = new Object();                   // instance lock
        this.context = context;                     // get the context
    }


    /**
     * Attach the fragment to the controller and register the listeners.
     * @param context
     * @param fragmentRef
     */
    public void attach(Context context, WeakReference<MainScanFragment> fragmentRef)
    {
        // This replaces the constructor's context. registerListeners dereferences
        // fragmentRef.get() without a null check, so the fragment must still be alive when attach
        // is called.
        this.context=context;
        this.fragmentRef=fragmentRef;
        registerListeners();
    }

    /**
     * Like resetScanStrategy and getCurrentStrategyName, this needs attach() to have run, because
     * scanController stays null until registerListeners sets it.
     */
    public void start(ScanStratergies stratergy)
    {
        beginScan(stratergy);
    }

    public void resetScanStrategy()
    {
        scanController.stopScan(scanController.getCurrentStrategy());
    }

    public String getCurrentStrategyName()
    {
        return scanController.getCurrentStrategy().getActionName();
    }

    ScanStrategyController.ScanStrategyListener scanListener = new ScanStrategyController.ScanStrategyListener() {
        @Override
        public void onScannerStarted(Scanners scanner) {
            switch (scanner) {
                case PRIVACY:
                    // For the privacy scanner, the scan UI resumes only when AppPrivacyManager
                    // reports no privacy scan running; for VSM it resumes unconditionally.
                    if (!isPrivacyScanActive()) {
                        resumeScanUi();
                    }
                    break;
                case VSM:
                    resumeScanUi();
                    break;
            }
        }

        @Override
        public void onScannerStopped(Scanners scanner) {
            switch (scanner) {
                case VSM:
                    break;
                case PRIVACY:
                    break;
            }
        }

        @Override
        public void onScannerProgress(Scanners scanner, Object data) {
            // With the feature flag off, VSM progress is dropped entirely and this path never
            // moves the bar.
            if (!FeatureUtils.featureEnabled)
                return;

            switch (scanner) {
                case VSM:
                    // VSM progress data must be a ScanProgressInfo; any other type throws
                    // ClassCastException here.
                    ScanProgressInfo info = (ScanProgressInfo) data;
                    updateScanStatus(info);
                    break;
                case PRIVACY:
                    break;
            }
        }

        @Override
        public void onScanFinished(ScanStratergies scanStrategy) {
            // Only QUICK_SCAN and DEEP_SCAN notify the fragment; any other strategy still gets the
            // reset and the finish service below.
            if (fragmentRef.get() != null) {
                if (scanStrategy.equals(ScanStratergies.QUICK_SCAN)) {
                    fragmentRef.get().handleVsmQuickScanFinish();
                } else if (scanStrategy.equals(ScanStratergies.DEEP_SCAN)) {
                    fragmentRef.get().finishDeepScan();
                }
            }
            // The reset stops both tickers and detaches this listener before the finish service is
            // started with the strategy's action name.
            resetScanState();
            launchFinishHandler(scanStrategy);
            detachScanListener();
        }

        @Override
        public void onScannerEvent(Scanners scanner, Object info) {

        }
    };



    private void launchFinishHandler(final ScanStratergies scanStrategy) {
        // ScanFinishHandler reads "scan_type" from this intent, so the key must match on both
        // sides.
        final Intent resultIntent = new Intent(context, ScanFinishHandler.class);
        resultIntent.putExtra("scan_type", scanStrategy.getActionName());
        context.startService(resultIntent);
    }

    private void refreshSummary() {
        // This pushes the stored progress (null skips any recalculation) and the last app name to
        // the fragment. It runs when the listener is attached, so a returning fragment shows the
        // current state.
        if (FeatureUtils.isFeatureAvailable(context)) {
            if (fragmentRef.get() != null) {
                updateScanProgress(null);
                if (scannedAppName != null) {
                    if (FeatureUtils.featureEnabled) {
                        fragmentRef.get().setScanStatus(scannedAppName);
                    }
                }
            }
        }
    }

    private void resumeScanUi() {
        // The app-name ticker starts after one interval, while the dialog is dismissed and the bar
        // is set to the static progress value at once.
        UiThreadUtils.postDelayed(appNameUpdater, refreshDelayMs);
        if (fragmentRef.get() != null) {
            fragmentRef.get().dismissScanDialog();
            fragmentRef.get().updateScanProgress(progress);
        }
    }

    private void updateScanStatus(ScanProgressInfo info) {
        // The content type picks the section title. MMS shares the messages text with SMS, and an
        // unrecognised type keeps the previous title.
        if (ContentType.APP.getTypeName().equals(info.contentType)) {
            deepScanTitle = context.getString(R.string.deep_scan_apps_text);
        } else if (ContentType.SMS.getTypeName().equals(info.contentType)) {
            deepScanTitle = context.getString(R.string.deep_scan_messages_text);
        } else if (ContentType.MMS.getTypeName().equals(info.contentType)) {
            deepScanTitle = context.getString(R.string.deep_scan_messages_text);
        } else if (ContentType.FILE.getTypeName().equals(info.contentType)) {
            deepScanTitle = context.getString(R.string.deep_scan_files_text);
        }
        if (!(info.cloudScanning)) {
            // set the scanstatus only when it is not 0
            if (summaryText.equals("") || !summaryText.equals(context.getString(R.string.vsm_str_scan_summary_scanned) + "0")) {
                if ((null != info.path) && (0 < info.path.length())) {
                    if (ContentType.APP.getTypeName().equals(info.contentType)) {
                        // For apps only the last path segment is shown: "/data/app/x.apk" gives
                        // "label: x.apk". A path with no slash leaves statusText unchanged.
                        int index = info.path.lastIndexOf("/");
                        if (index != -1) {
                            statusText = info.label + ": " + info.path.substring(index + 1);
                        }
                    } else {
                        statusText = info.label + ": " + info.path;
                    }
                } else {
                    statusText = info.label;
                }
            }
        } else {
            if (0 < info.progress) {
                // remove the current deep scan title
                deepScanTitle = null;

                CloudScanMonitor.getInstance().getQueuedContentName(context);
                statusText = context.getString(R.string.vsm_str_waiting_for_cloudscan_result);
            }

        }
        summaryText = context.getString(R.string.vsm_str_scan_summary_scanned) + info.scannedCount;

        // Device scan progress is weighted by 90 and cloud progress by 10, each truncated
        // separately. With fractions 0.5 and 0.25, the bar shows 45 + 2 = 47.
        overallProgress = (int) (info.progress * 90) + (int) (CloudScanMonitor.getInstance().getProgress() * 10);
        if (fragmentRef.get() != null) {

            fragmentRef.get().updateScanProgress(overallProgress);
            fragmentRef.get().updateScanStatus(context.getString(R.string.vsm_str_scan_progress_title), statusText);

            // When a section title is set, it replaces the generic title just sent, keeping the
            // same status text.
            if(deepScanTitle != null)
                fragmentRef.get().updateScanStatus(deepScanTitle,statusText);
        }
    }

    /**
     * Each tick pushes privacyProgress with the privacy title, schedules one more app-name update,
     * raises the counter by 1 up to maxPrivacyProgress and reposts itself. Only removeCallbacks in
     * resetScanState ends it.
     */
    private Runnable privacyUpdater = new Runnable() {
        @Override
        public void run() {
            if (fragmentRef.get() != null) {
                fragmentRef.get().updateScanProgress(privacyProgress);
                fragmentRef.get().setScanTitle(context.getString(R.string.scanning_privacy_text));
            }
            UiThreadUtils.postDelayed(appNameUpdater, refreshDelayMs);
            if (privacyProgress < maxPrivacyProgress) {
                privacyProgress += 1;
            }
            UiThreadUtils.postDelayed(privacyUpdater, refreshDelayMs);
        }
    };

    /**
     * Every refreshDelayMs this shows the name of the package at appIndex and advances the index.
     * A null list (loading not finished) or an index past the end throws; the catch then shows the
     * last package's name, if any, and does not repost, which ends the chain.
     */
    private Runnable appNameUpdater = new Runnable() {
        @Override
        public void run() {
            try {
                if (!FeatureUtils.featureEnabled)
                {
                    // no app name is shown, only the next update is scheduled
                }
                else if (installedPackages.get(appIndex) != null) {
                    scannedAppName = PackageUtils.getAppName(context, installedPackages.get(appIndex).applicationInfo.packageName);
                    if (fragmentRef.get() != null) {
                        fragmentRef.get().setScanStatus(scannedAppName);
                    }
                    appIndex++;
                }
                UiThreadUtils.postDelayed(appNameUpdater, refreshDelayMs);
            } catch (Exception e) {
                List<PackageInfo> packages = installedPackages;
                if (fragmentRef.get() != null && packages != null && !packages.isEmpty()) {
                    fragmentRef.get().setScanStatus(PackageUtils.getAppName(context, packages.get(packages.size() - 1).applicationInfo.packageName));
                }
                Logger.log("", "Exception " + e.getMessage());
            }
        }
    };

    /**
     * Only a non-null argument recalculates. progressStep grows by 10 per call (11, 21 … 91) and
     * scales the fraction, so 0.5 at step 31 gives 15; past 91 the factor is fixed at 95. A null
     * argument just pushes the current value.
     */
    private void updateScanProgress(ScanProgressInfo progressData) {
        try {
            if (progressData != null) {
                progressStep += 10;
                if (progressStep <= 91) {
                    progress = (int) (progressData.progress * progressStep);
                } else {
                    progress = (int) (progressData.progress * 95);
                }
            }


            if (FeatureUtils.featureEnabled && fragmentRef.get() != null) {
                fragmentRef.get().updateScanProgress(progress);

                // The title alternates on even progress values only while a privacy scan runs and
                // the "vsm" feature is licensed; otherwise it shows the privacy title. Once
                // progressStep exceeds 90, the privacy title always wins.
                if ((progress % 2 == 0) && isPrivacyScanActive() && isDeepScanEnabled()) {
                    fragmentRef.get().setScanTitle(context.getString(R.string.scanning_text));
                } else {
                    fragmentRef.get().setScanTitle(context.getString(R.string.scanning_privacy_text));
                }
                if (progressStep > 90) {
                    fragmentRef.get().setScanTitle(context.getString(R.string.scanning_privacy_text));
                }
            }
        } catch (Exception ex) {
            Logger.log("VsmScan", " Exception : " + ex.getMessage());
        }
    }

    private boolean isDeepScanEnabled() {
        return new LicenseRegistrar(context).isFeatureEnabled("vsm");
    }

    private void registerListeners() {
        //get the scancontroller
        scanController = DeviceScanManager.getScanController(context);

        // The lookup may return null, in which case no threat add, change or remove events reach
        // this handler.
        ThreatMgr threatMgr = (ThreatMgr) VirusScanMgr.getInstance(context).getVsmMgr("sdk:ThreatMgr");
        if (threatMgr != null) {
            threatMgr.registerThreatChangeObserver(this);
        }
        AppPrivacyManager.getInstance(context).regAPStatusListener(this);
        // This registers the fragment's own monitorListener with MonitorManager, not this object.
        MonitorManager.getInstance(context).register(fragmentRef.get().monitorListener, 1);
        CheckUpManager.getInstance(context).regStateListener(this);
    }

     private void loadInstalledPackages()
     {
         // This runs off the UI thread. The list is fetched only when absent or empty, so repeated
         // beginScan calls before a reset reuse it.
         AsyncExecutor.execute(new Runnable() {
             @Override
             public void run() {
                 if (installedPackages == null || installedPackages.isEmpty()) {
                     installedPackages = queryUserPackages();
                 }
             }
         });
     }

    private List<PackageInfo> queryUserPackages() {
        List<PackageInfo> plist = context.getPackageManager().getInstalledPackages(PackageManager.GET_META_DATA);
        List<PackageInfo> userapps = new ArrayList<>();
        for (int i = 0; i < plist.size(); i++) {
            // Among its tests, this drops packages without a versionName and this app's own
            // package, compared case-insensitively.
            if (plist.get(i).versionName != null && (plist.get(i).applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 1 && !(plist.get(i).packageName).equalsIgnoreCase(context.getPackageName())) {
                userapps.add(plist.get(i));
            }
        }
        return userapps;
    }

    @Override
    public void onStateChange(CheckUpManager.CheckUpState state) {
        if(fragmentRef.get()!=null) {
            fragmentRef.get().refreshStatus();
        }
    }

    @Override
    public void added(Threat info) {
        if (fragmentRef.get() != null) {
            fragmentRef.get().onThreatAdded(info);
        }
    }

    @Override
    public void changed(Threat oldInfo, Threat newInfo) {
        if (fragmentRef.get() != null) {
            fragmentRef.get().onThreatChanged(oldInfo, newInfo);
        }
    }

    @Override
    public void removed(Threat info) {
        if (fragmentRef.get() != null) {
            fragmentRef.get().removeThreatFromScan(info);
        }
    }

    @Override
    public List<String> getCaredContentTypes() {
        return null;
    }

    public void onThreatDetected(Threat info) {
        if (fragmentRef.get() != null) {
            fragmentRef.get().addThreat(info);
        }
    }

    public List<String> getItems() {
        return null;
    }

    @Override
    public void onAPStatusChanged(int i) {
        if (fragmentRef.get() != null) {
            fragmentRef.get().onAPStatusChanged(i);
        }
    }

    @Override
    public void onAppPrivacyRemoved(List<String> list) {
        if (fragmentRef.get() != null) {
            fragmentRef.get().onAppPrivacyRemoved(list);
        }
    }

    @Override
    public void onAppPrivacyKept(List<String> list) {
        if (fragmentRef.get() != null) {
            fragmentRef.get().onAppPrivacyKept(list);
        }
    }

    /**
     * This mirrors registerListeners. The VirusScanMgr and ThreatMgr lookups are null-checked so
     * teardown continues when either is unavailable.
     */
    public void unregisterListeners() {
        ThreatMgr threatMgr = null;
        if ((VirusScanMgr.getInstance(context)) != null) {
            threatMgr = (ThreatMgr)VirusScanMgr.getInstance(context).getVsmMgr("sdk:ThreatMgr");
        }
        if (threatMgr != null) {
            threatMgr.unregisterThreatChangeObserver(this);
        }
        AppPrivacyManager.getInstance(context).unregAPStatusListener(this);
        if (fragmentRef != null) {
            MonitorManager.getInstance(context).unregister(fragmentRef.get().monitorListener);
        }
        CheckUpManager.getInstance(context).unregStateListener(this);

    }

    public boolean isPrivacyScanActive()
    {
        return AppPrivacyManager.getInstance(context).isScanRunning();
    }

    public void resetScanState()
    {
        // This restores the starting values used by the progress formulas and the app-name cycle.
        // Nulling installedPackages makes the next beginScan reload it.
        appIndex = 0;
        progressStep = 1;
        privacyProgress = 0;
        progress = 1;
        installedPackages= null;
        overallProgress = 1;
        scannedAppName = "";
        // Both tickers repost themselves, so removing their pending callbacks is what stops them.
        UiThreadUtils.removeCallbacks(appNameUpdater);
        UiThreadUtils.removeCallbacks(privacyUpdater);
        detachScanListener();
    }


    public void beginScan(ScanStratergies scanStrategy) {
        loadInstalledPackages();
        // The package list loads asynchronously, so the scan and the app-name ticker can start
        // before installedPackages is set.
        startScanIfIdle(scanStrategy);
    }

    private void startScanIfIdle(ScanStratergies scanStrategy) {
        // If a scan is already in progress (any strategy but NONE), nothing happens and the
        // listener is not attached.
        if (scanController.getCurrentStrategy().equals(ScanStratergies.NONE)) {
            // The listener is added before startScan so that start and progress callbacks fired by
            // the controller reach it.
            attachScanListener();
            scanController.startScan(scanStrategy);
        }
    }


    public void attachScanListener() {
        if (scanController != null) {
            scanController.addListener(scanListener);
            // refreshSummary dereferences fragmentRef, so attach() must have run or this throws
            // NullPointerException.
            refreshSummary();
        }
    }

    public void detachScanListener() {
        // This is skipped when attach() never ran and scanController is still null; it is called
        // both from resetScanState and from onScanFinished.
        if (scanController != null) {
            scanController.removeListener(scanListener);
        }
    }

}
