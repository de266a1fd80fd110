/*
 * Scans apps in real time as they are installed or updated, and passes each result to registered
 * listeners. Once init has run, a broadcast receiver marks each added or replaced package as
 * pending in AppPrivacyDB. It then submits a RealtimeScanThread to AsyncExecutor, which starts a
 * cloud scan and blocks on SYNC_THREAD until the scan's observer reports that it has finished.
 * Results come in two ways: through the scan observer, and through onChange from the reputation
 * manager, which only forwards results for packages that are still pending. Config changes turn
 * the whole mechanism on or off through init and deinit.
 */
package com.zenrivio.AppPrivacy.cloudscan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.util.Log;

import com.intel.android.concurrent.AsyncExecutor;
import com.intel.android.log.Logger;
import com.zenrivio.AppPrivacy.config.PrivacyConfigChangedListener;
import com.zenrivio.AppPrivacy.config.PrivacyConfigMgr;
import com.zenrivio.AppPrivacy.db.AppPrivacyDB;
import com.zenrivio.cloudscan.mc20.AppReputation;
import com.zenrivio.cloudscan.mc20.AppReputationMgr;
import com.zenrivio.cloudscan.mc20.CloudScanManager;
import com.zenrivio.cloudscan.mc20.CloudScanner;
import com.zenrivio.cloudscan.mc20.PrivacyReputation;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;

public class RealtimeScanMgr implements PrivacyConfigChangedListener, AppReputationMgr.ReputationObserver {
    /**
     * Wait bound in milliseconds for one scan: 60000 ms is 60 s, after which call cancels the
     * scan.
     */
    private static int OAS_TIMEOUT = 60000;
    private static final String TAG = "PrivacyRealtimeScanMgr";
    /**
     * Guards mOasListeners on every access.
     */
    private static Object SYNC_LISTENER = new Object();
    private static Object SYNC_SCANMGR = new Object();
    /**
     * One lock is shared by every scan, so a finishing scan wakes every waiter. Each thread
     * therefore checks its own isFinished after waking.
     */
    private static Object SYNC_THREAD = new Object();
    /**
     * Created lazily under SYNC_SCANMGR by getInstance.
     */
    private static RealtimeScanMgr mInstance = null;
    private Context mContext = null;
    private BroadcastReceiver mPackageEventReceiver = null;
    private List<PrivacyScanMgr.PrivacyRealtimeScanListener> mOasListeners = new LinkedList();
    private boolean mInitDone = false;
    /**
     * Cached copies of the two config flags; onConfigChanged refreshes them, and init runs only
     * when both are true.
     */
    private boolean mStatus = false;
    private boolean mOasStatus = false;
    /**
     * Tasks are added after they are submitted and removed at the end of call; isScanRunning reads
     * this list under its own monitor.
     */
    private List<RealtimeScanThread> mScanThreads = new LinkedList();

    /**
     * A Callable run on AsyncExecutor that scans one package. It returns the privacy reputation it
     * received, or null if none arrived.
     */
    public class RealtimeScanThread implements Callable<Object> {
        /**
         * Written only under SYNC_THREAD in onFinish, and read under the same lock in call's wait
         * loops.
         */
        private boolean isFinished = false;
        private String mPkgName = null;
        private PrivacyReputation mReputation = null;

        class OasCloudScanListener implements CloudScanner.OnScanProgressObserver {
            OasCloudScanListener() {
            }

            /**
             * Sets the flag under the lock before calling notifyAll, so that a waiter woken by
             * finishScan always sees the update. Listeners are then notified on this callback's
             * thread.
             */
            public void onFinish(int error) {
                synchronized (RealtimeScanMgr.SYNC_THREAD) {
                    RealtimeScanThread.this.isFinished = true;
                }
                RealtimeScanMgr.this.finishScan();
                RealtimeScanThread.this.notifyFinish(error);
            }

            /**
             * Results with a null value are ignored; when several arrive, the last non-null
             * privacyReputation wins.
             */
            public void onScanResult(int error, String localPackage, AppReputation result) {
                if (result != null) {
                    RealtimeScanThread.this.mReputation = result.privacyReputation;
                    RealtimeScanThread.this.notifyRepuReceived(error, localPackage, result);
                }
            }
        }

        public RealtimeScanThread(String packageName) {
            this.mPkgName = packageName;
        }

        /**
         * A null or empty package name returns null at once, without starting a scan or sending
         * onStart to listeners.
         */
        public Object call() throws Exception {
            if (this.mPkgName == null || this.mPkgName.length() == 0) {
                PrivacyReputation privacyReputation = null;
                return privacyReputation;
            }
            RealtimeScanMgr.this.notifyRealtimeScanStarted();
            CloudScanner.ScanController controller = CloudScanManager.getInstance(RealtimeScanMgr.this.mContext).getScanner().scan(this.mPkgName, new OasCloudScanListener(), 0);
            // Returns once this scan has finished or the timeout has passed.
            synchronized (RealtimeScanMgr.SYNC_THREAD) {
                // A fixed deadline stops wake-ups from other scans from restarting the full
                // timeout. For example, if this thread is woken after 20000 ms, remaining becomes
                // 40000 and it waits again for that long.
                long deadline = System.currentTimeMillis() + RealtimeScanMgr.OAS_TIMEOUT;
                long remaining = RealtimeScanMgr.OAS_TIMEOUT;
                while (!this.isFinished && remaining > 0) {
                    // The monitor is reentrant, and wait releases it, so onFinish can take the
                    // lock while this thread waits.
                    RealtimeScanMgr.this.waitScanFinish(remaining);
                    remaining = deadline - System.currentTimeMillis();
                }
            }
            // After a timeout the scan is cancelled, and this loop has no bound: it ends only when
            // onFinish sets isFinished.
            if (!this.isFinished) {
                CloudScanner.ScanController scanController = controller;
                scanController.cancelScan();
                synchronized (RealtimeScanMgr.SYNC_THREAD) {
                    while (!this.isFinished) {
                        RealtimeScanMgr.this.waitScanFinish(0);
                    }
                }
            }
            synchronized (RealtimeScanMgr.this.mScanThreads) {
                RealtimeScanMgr.this.mScanThreads.remove(this);
            }
            Object ret_value = this.mReputation;
            return ret_value;
        }

        /**
         * Reads the flag without taking SYNC_THREAD.
         */
        boolean isRunning() {
            return !this.isFinished;
        }

        public void notifyRepuReceived(int error, String localPackage, AppReputation result) {
        }

        /**
         * Every finish reaches the listeners' onFinish first. The reputation is delivered, and the
         * pending flag cleared, only when error is 0 and a result was received.
         */
        public void notifyFinish(int error) {
            if (Logger.isLoggable(RealtimeScanMgr.TAG, Log.DEBUG)) {
                Logger.debug(RealtimeScanMgr.TAG, "notifyFinish errorCode is " + error);
            }
            RealtimeScanMgr.this.notifyRealtimeScanFinished(error);
            if (error == 0 && this.mReputation != null) {
                RealtimeScanMgr.this.notifyReputationReceived(this.mReputation);
                AppPrivacyDB.getInstance(RealtimeScanMgr.this.mContext).setOasPending(this.mReputation.pkgName, false);
            }
        }
    }

    /**
     * Copies the listeners under the lock so callbacks run outside it, which means a listener may
     * register or unregister during a callback.
     */
    private List<PrivacyScanMgr.PrivacyRealtimeScanListener> dumpListeners() {
        List<PrivacyScanMgr.PrivacyRealtimeScanListener> list = new ArrayList();
        synchronized (SYNC_LISTENER) {
            if (!(this.mOasListeners == null || this.mOasListeners.isEmpty())) {
                for (PrivacyScanMgr.PrivacyRealtimeScanListener listener : this.mOasListeners) {
                    list.add(listener);
                }
            }
        }
        return list;
    }

    /**
     * The context is used only when the instance is first created; if no instance exists yet and
     * context is null, this returns null.
     */
    public static RealtimeScanMgr getInstance(Context context) {
        RealtimeScanMgr realtimeScanMgr;
        synchronized (SYNC_SCANMGR) {
            if (mInstance != null) {
                realtimeScanMgr = mInstance;
            } else if (context == null) {
                realtimeScanMgr = null;
            } else {
                mInstance = new RealtimeScanMgr(context);
                realtimeScanMgr = mInstance;
            }
        }
        return realtimeScanMgr;
    }

    private void notifyRealtimeScanFinished(int error) {
        List<PrivacyScanMgr.PrivacyRealtimeScanListener> listeners = dumpListeners();
        for (PrivacyScanMgr.PrivacyRealtimeScanListener listener : listeners) {
            listener.onFinish(error);
        }
    }

    private void notifyRealtimeScanStarted() {
        List<PrivacyScanMgr.PrivacyRealtimeScanListener> listeners = dumpListeners();
        for (PrivacyScanMgr.PrivacyRealtimeScanListener listener : listeners) {
            listener.onStart();
        }
    }

    private void notifyReputationReceived(PrivacyReputation repu) {
        List<PrivacyScanMgr.PrivacyRealtimeScanListener> listeners = dumpListeners();
        for (PrivacyScanMgr.PrivacyRealtimeScanListener listener : listeners) {
            listener.onReputationReceived(repu);
        }
    }

    private void registerCloudScanRepuObserver() {
        // Registers this manager as a reputation observer under type 2, so that it receives
        // onChange and onRemove.
        CloudScanManager.getInstance(this.mContext).getAppReputationMgr().registerReputationObserver(2, this);
    }

    private void registerConfigChangeListener() {
        PrivacyConfigMgr.getInstance(this.mContext).registerConfigChangedListener(this);
    }

    private void registerPackageEventReceiver() {
        // A fresh install (ADDED without REPLACING) and an update (REPLACED) each start a scan. A
        // real uninstall (REMOVED without REPLACING) only clears the pending flag. Because an
        // update also sends ADDED and REMOVED with REPLACING set, it produces one scan, not two.
        this.mPackageEventReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                String pkgName = null;
                String action = intent.getAction();
                if (action == null) {
                    return;
                }
                if (action.equals("android.intent.action.PACKAGE_ADDED")) {
                    if (true != intent.getBooleanExtra("android.intent.extra.REPLACING", false)) {
                        Uri data = intent.getData();
                        if (data != null) {
                            // Package broadcasts carry a package: URI, and the package name is its
                            // scheme-specific part.
                            pkgName = data.getEncodedSchemeSpecificPart();
                        }
                        if (pkgName != null) {
                            AppPrivacyDB.getInstance(RealtimeScanMgr.this.mContext).setOasPending(pkgName, true);
                            RealtimeScanThread newCall = RealtimeScanMgr.this.new RealtimeScanThread(pkgName);
                            AsyncExecutor.execute(newCall);
                            synchronized (RealtimeScanMgr.this.mScanThreads) {
                                RealtimeScanMgr.this.mScanThreads.add(newCall);
                            }
                        }
                    }
                } else if (action.equals("android.intent.action.PACKAGE_REMOVED")) {
                    if (true != intent.getBooleanExtra("android.intent.extra.REPLACING", false)) {
                        Uri data = intent.getData();
                        if (data != null) {
                            pkgName = data.getEncodedSchemeSpecificPart();
                        }
                        if (pkgName != null) {
                            AppPrivacyDB.getInstance(RealtimeScanMgr.this.mContext).setOasPending(pkgName, false);
                        }
                    }
                } else if (action.equals("android.intent.action.PACKAGE_REPLACED")) {
                    Uri data = intent.getData();
                    if (data != null) {
                        pkgName = data.getEncodedSchemeSpecificPart();
                    }
                    if (pkgName != null) {
                        AppPrivacyDB.getInstance(RealtimeScanMgr.this.mContext).setOasPending(pkgName, true);
                        RealtimeScanThread newCall = RealtimeScanMgr.this.new RealtimeScanThread(pkgName);
                        AsyncExecutor.execute(newCall);
                        synchronized (RealtimeScanMgr.this.mScanThreads) {
                            RealtimeScanMgr.this.mScanThreads.add(newCall);
                        }
                    }
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.PACKAGE_ADDED");
        filter.addAction("android.intent.action.PACKAGE_REPLACED");
        filter.addAction("android.intent.action.PACKAGE_REMOVED");
        // Package broadcasts carry package: data, so the filter matches them only if this scheme
        // is declared.
        filter.addDataScheme("package");
        this.mContext.registerReceiver(this.mPackageEventReceiver, filter);
    }

    private void unregisterCloudScanRepuObserver() {
        CloudScanManager.getInstance(this.mContext).getAppReputationMgr().unregisterReputationObserver(this);
    }

    private void unregisterPackageEventReceiver() {
        if (this.mPackageEventReceiver != null) {
            this.mContext.unregisterReceiver(this.mPackageEventReceiver);
            this.mPackageEventReceiver = null;
        }
    }

    private RealtimeScanMgr(Context context) {
        // Stores the application context, so the singleton does not hold on to the caller's
        // context. Construction only reads the flags and registers for config changes; receivers
        // are registered later, by init.
        this.mContext = context.getApplicationContext();
        this.mStatus = PrivacyConfigMgr.getInstance(this.mContext).isEnabled();
        this.mOasStatus = PrivacyConfigMgr.getInstance(this.mContext).isOasEnabled();
        registerConfigChangeListener();
    }

    /**
     * Also drops every registered realtime listener, so after a later init the callers must
     * register again.
     */
    public void deinit() {
        if (true == this.mInitDone) {
            synchronized (SYNC_LISTENER) {
                this.mOasListeners.clear();
            }
            unregisterPackageEventReceiver();
            unregisterCloudScanRepuObserver();
            this.mInitDone = false;
        }
    }

    /**
     * Wakes every thread waiting on the shared lock; each one rechecks its own isFinished.
     */
    public void finishScan() {
        synchronized (SYNC_THREAD) {
            SYNC_THREAD.notifyAll();
        }
    }

    /**
     * Only the Oas flag and mInitDone are checked here. A second call does nothing, so the
     * receiver and observer are registered at most once.
     */
    public void init() {
        if (true == this.mOasStatus && !this.mInitDone) {
            Logger.debug(TAG, "RealtimeScanMgr init. ");
            registerPackageEventReceiver();
            registerCloudScanRepuObserver();
            this.mInitDone = true;
        }
    }

    /**
     * Returns true if any tracked task has not yet finished.
     */
    public boolean isScanRunning() {
        synchronized (this.mScanThreads) {
            if (this.mScanThreads.isEmpty()) {
                return false;
            }
            for (RealtimeScanThread realtimeScanThread : this.mScanThreads) {
                if (realtimeScanThread.isRunning()) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Forwards only reputations for packages still marked pending. Clearing the flag afterwards
     * means a later onChange for the same package is skipped.
     */
    public void onChange(List<AppReputation> list) {
        AppPrivacyDB pDB = AppPrivacyDB.getInstance(this.mContext);
        for (AppReputation repuResult : list) {
            if (!(repuResult == null || repuResult.appInfo == null || repuResult.appInfo.pkgName == null || true != pDB.isOasPending(repuResult.appInfo.pkgName))) {
                notifyReputationReceived(repuResult.privacyReputation);
                pDB.setOasPending(repuResult.appInfo.pkgName, false);
            }
        }
    }

    /**
     * Any other key is ignored. Turning either flag off calls deinit, and turning both on calls
     * init.
     */
    public void onConfigChanged(String key) {
        boolean statusChanged = false;
        if (key.equals("apconfig_status")) {
            this.mStatus = PrivacyConfigMgr.getInstance(this.mContext).isEnabled();
            statusChanged = true;
        } else if (key.equals("apconfig_oas_status")) {
            this.mOasStatus = PrivacyConfigMgr.getInstance(this.mContext).isOasEnabled();
            statusChanged = true;
        }
        if (statusChanged) {
            if (this.mStatus && this.mOasStatus) {
                init();
            } else {
                deinit();
            }
        }
    }

    /**
     * Clears the pending flag for each listed package that has it set.
     */
    public void onRemove(List<String> list) {
        AppPrivacyDB pDB = AppPrivacyDB.getInstance(this.mContext);
        for (String pkgName : list) {
            if (true == pDB.isOasPending(pkgName)) {
                pDB.setOasPending(pkgName, false);
            }
        }
    }

    /**
     * Duplicate registrations are ignored, and the method always returns true.
     */
    public boolean registerRealtimeScanListener(PrivacyScanMgr.PrivacyRealtimeScanListener listener) {
        synchronized (SYNC_LISTENER) {
            if (!this.mOasListeners.contains(listener)) {
                this.mOasListeners.add(listener);
            }
        }
        return true;
    }

    /**
     * Always returns true, even if the listener was not registered.
     */
    public boolean unregisterRealtimeScanListener(PrivacyScanMgr.PrivacyRealtimeScanListener listener) {
        synchronized (SYNC_LISTENER) {
            if (this.mOasListeners.contains(listener)) {
                this.mOasListeners.remove(listener);
            }
        }
        return true;
    }

    /**
     * A positive time waits at most that many milliseconds; zero or a negative time waits until
     * notified. Exceptions, including interruption, are swallowed, so callers must loop and
     * recheck their condition.
     */
    public void waitScanFinish(long time) {
        synchronized (SYNC_THREAD) {
            try {
                if (time > 0) {
                    SYNC_THREAD.wait(time);
                } else {
                    SYNC_THREAD.wait();
                }
            } catch (Exception e) {
            }
        }
    }
}
