/*
 * Scans each app before it installs and lets the caller veto the install. The install monitor
 * calls onAppPreInstall, which starts a file scan of the package on a private scanner and blocks
 * for up to 30 seconds on a wait object. Either the scanner's result callback or
 * onAppPreInstallEnd wakes it. Only a result for the current scan object is stored; an infected
 * result goes to the scan observer and makes onAppPreInstall return false. Calls lock the scanner,
 * so one package is judged at a time.
 */
package com.zenrivio.vsm.core.scan;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import com.intel.android.log.Logger;
import com.intel.android.service.ServiceManager;
import com.zenrivio.capability.CapabilityManager;
import com.zenrivio.capability.applicationsecurity.AppPreInstallationMonitorCapability;
import com.zenrivio.dsf.scan.core.InfectedObj;
import com.zenrivio.dsf.scan.core.ScanObj;
import com.zenrivio.dsf.scan.impl.FileScanObj;
import com.zenrivio.dsf.scan.impl.McsObjectScanner;
import com.zenrivio.vsm.sdk.RealtimeScanMgr;

public class OasAppPreInstallScan extends OasScanBase implements AppPreInstallationMonitorCapability.AppPreInstallationObserver {
    private final String TAG = "OasAppPreInstallScan";
    private Object SYNC_OBSERVER = new Object();
    private final AppPreInstallationMonitorCapability mCapability;
    private final Context mContext;
    /**
     * Result of the scan in progress, set by the scanner callback and read once the wait ends;
     * null means nothing was found.
     */
    private InfectedObj mInfectedObj;
    private McsObjectScanner mScanner = null;
    private final int mPriority = 0;
    private final int mSecondsToWait = 30;
    private final Object mScanWaitObj = new Object();
    /**
     * The object currently being scanned; callbacks for any other object are treated as late and
     * ignored.
     */
    private ScanObj mScanObj = null;
    private String mScanPkgName = null;
    private final ScanObserver mScanObserver;

    public interface ScanObserver {
        void onScanResult(String str, InfectedObj infectedObj, ApplicationInfo applicationInfo);
    }

    private class OasAppPreinstallScanner extends McsObjectScanner {
        public OasAppPreinstallScanner(int p_scan_priority, int p_timeout_in_sec) {
            super(p_scan_priority, p_timeout_in_sec);
        }

        @Override
        protected void onScanResult(ScanObj scanObj, InfectedObj infectedObj) {
            // A result for an earlier scan can arrive after its wait has ended, for example after
            // the 30 second timeout; storing it would decide the next package.
            if (scanObj != OasAppPreInstallScan.this.mScanObj) {
                if (Logger.isLoggable("OasAppPreInstallScan", Log.DEBUG)) {
                    Logger.debug("OasAppPreInstallScan", "MCS: late onScanResult: " + scanObj.getDisplayName());
                    return;
                }
                return;
            }
            OasAppPreInstallScan.this.mInfectedObj = infectedObj;
            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {
            }
            synchronized (OasAppPreInstallScan.this.mScanWaitObj) {
                if (Logger.isLoggable("OasAppPreInstallScan", Log.DEBUG)) {
                    Logger.debug("OasAppPreInstallScan", "MCS: onScanResult waked: " + scanObj.getDisplayName());
                }
                OasAppPreInstallScan.this.mScanWaitObj.notify();
            }
        }
    }

    public OasAppPreInstallScan(Context context, RealtimeScanMgr oasMgr, ScanObserver scanObserver, McsScanOption mcsScanOption) {
        super(context, oasMgr);
        this.mInfectedObj = null;
        // Stored as the application context so no shorter-lived context is held.
        this.mContext = context.getApplicationContext();
        // The capability may be null, in which case enable and disable do nothing.
        this.mCapability = (AppPreInstallationMonitorCapability) ((CapabilityManager) ServiceManager.getInstance(this.mContext).getService("mfe:CapabilityManager")).getCapability("mfe:AppPreInstallationMonitorCapability");
        this.mScanObserver = scanObserver;
        // The scanner gets priority 0 and timeout 0; the time limit on a scan is applied by the
        // wait in onAppPreInstall.
        this.mScanner = new OasAppPreinstallScanner(0, 0);
        this.mScanner.detectClean(mcsScanOption.detectClean);
        this.mScanner.detectSilent(mcsScanOption.detectSilent);
    }

    @Override
    public void destroy() {
        disable();
    }

    @Override
    public void disable() {
        synchronized (this.SYNC_OBSERVER) {
            if (this.mCapability != null) {
                // Unregisters only when the capability is supported, matching enable, which
                // registers only in that case.
                if (this.mEnabled && this.mCapability.isSupported()) {
                    this.mCapability.unregisterObserver(this);
                    this.mEnabled = false;
                }
            }
        }
    }

    @Override
    public void enable() {
        synchronized (this.SYNC_OBSERVER) {
            if (this.mCapability != null) {
                if (!this.mEnabled && this.mCapability.isSupported()) {
                    this.mCapability.registerObserver(this, 0);
                    this.mEnabled = true;
                }
            }
        }
    }

    @Override
    public String getType() {
        return "OasScanAppPreInstall";
    }

    @Override
    public boolean onAppPreInstall(String pkgName, ApplicationInfo appInfo) {
        boolean allowInstall = true;
        // Locking the scanner serialises pre-install calls, so mScanObj and mInfectedObj belong to
        // one package at a time.
        synchronized (this.mScanner) {
            // Cleared first so a result left from a previous package cannot decide this one.
            this.mInfectedObj = null;
            try {
                this.mScanPkgName = pkgName;
                this.mScanObj = new FileScanObj(pkgName);
                this.mScanObj.setUrgency(200);
                this.mScanner.scan(this.mScanObj);
            } catch (NullPointerException e2) {
                return true;
            }
            if (Logger.isLoggable("OasAppPreInstallScan", Log.DEBUG)) {
                Logger.debug("OasAppPreInstallScan", "onAppPreInstall: scan started for " + pkgName);
            }
            synchronized (this.mScanWaitObj) {
                try {
                    // Waits at most 30 seconds; if neither the result callback nor
                    // onAppPreInstallEnd wakes it, the decision rests on whatever result is
                    // stored, normally none, so the install is allowed.
                    this.mScanWaitObj.wait(30000L);
                } catch (InterruptedException e) {
                }
            }
            if (Logger.isLoggable("OasAppPreInstallScan", Log.DEBUG)) {
                Logger.debug("OasAppPreInstallScan", "onAppPreInstall: scan ended for " + pkgName);
            }
            if (this.mScanObserver != null && this.mInfectedObj != null) {
                this.mScanObserver.onScanResult(pkgName, this.mInfectedObj, appInfo);
            }
            if (this.mInfectedObj != null) {
                allowInstall = false;
            }
        }
        return allowInstall;
    }

    @Override
    public void onAppPreInstallEnd(String pkgName, ApplicationInfo appInfo) {
        Logger.debug("OasAppPreInstallScan", "onAppPreInstallEnd");
        // An end notice for another package is ignored; if no scan has started, the stored name is
        // null and the notice is handled.
        if (this.mScanPkgName != null && !this.mScanPkgName.equals(pkgName)) {
            return;
        }
        try {
            // Expiring the scan object ends its scan; when no scan has started the object is null
            // and that exception is swallowed.
            this.mScanObj.expire();
        } catch (NullPointerException e) {
        }
        // Clearing both makes any later callback count as late and leaves no result behind.
        this.mScanObj = null;
        this.mInfectedObj = null;
        // Wakes a thread still waiting in onAppPreInstall; it then finds no result and allows the
        // install.
        synchronized (this.mScanWaitObj) {
            this.mScanWaitObj.notify();
        }
    }
}
