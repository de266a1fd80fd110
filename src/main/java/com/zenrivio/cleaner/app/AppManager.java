/*
 * Keeps a per-package record of last launch times and lets observers learn of added and removed
 * packages. While enabled and the screen is on, each top-app change writes the current time for
 * that package into AppUsageDB. addPackage and removePackage queue events that a background worker
 * thread drains. For each event the worker updates the database and, when observers are
 * registered, passes them the package details. Details come from PackageManager, including a size
 * query made by reflection that blocks until its callback arrives. getInstalledAppUsage merges
 * stored launch times with live package data and uses the install time when it is newer.
 */
package com.zenrivio.cleaner.app;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.intel.android.log.Logger;
import com.zenrivio.monitor.ScreenStateMonitor;
import com.zenrivio.monitor.TopAppMonitor;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

public class AppManager implements ScreenStateMonitor.OnScreenStateChangedObserver,
    TopAppMonitor.OnTopAppChangedListener {

    private static final String TAG = "AppManager";

    private AppUsageDB mDB = null;
    private List<AppUsageChangeObserver> mObservers = null;
    private Context mContext = null;
    private AppUsageReceiver mAppUsageReceiver;
    private TopAppMonitor mTopAppMonitor;
    /**
     * Result slot for the size callback. getAppSize clears it before each query and returns
     * whatever the callback stored, so it only has meaning while getAppSize holds the object lock.
     */
    private PackageStats pkgStats = null;
    private Object mSync = new Object();
    /**
     * True from the moment a size query is issued until its callback runs; waitForResult blocks on
     * mSync while it stays true.
     */
    private boolean mWaitForResult = false;

    private boolean mEnabled = false;

    /**
     * Guards the hand-off between producers and the worker, so that testing or clearing
     * mIsProcessing and checking the queue happen as one step.
     */
    private Object mQueueSync = new Object();
    private class PackageChangeEvent {
        String pkg;
        boolean add;
    };
    boolean mHasEventPending = false;
    /**
     * True while a worker thread is draining mPackageEventQ, so checkChange starts at most one
     * worker at a time.
     */
    private AtomicBoolean mIsProcessing = new AtomicBoolean(false);
    /**
     * Tracks whether this object is registered with TopAppMonitor, so registration and removal are
     * not repeated.
     */
    private boolean isTopAppMonitored = false;

    private final ConcurrentLinkedQueue<PackageChangeEvent> mPackageEventQ
        = new ConcurrentLinkedQueue<PackageChangeEvent>();

    public AppManager(Context context) {
        mDB = new AppUsageDB(context);
        mObservers = new ArrayList<AppUsageChangeObserver>();
        mTopAppMonitor = TopAppMonitor.getInstance(context);
        mContext = context.getApplicationContext();
        mAppUsageReceiver = new AppUsageReceiver(this);

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addDataScheme("package");
        // Registered on the application context, which outlives any activity context the caller
        // might pass in.
        mContext.registerReceiver(mAppUsageReceiver, filter);
    }

    /**
     * Starts a worker thread unless one is already running. The worker handles queued events in
     * queue order, one at a time, on that thread.
     */
    private void checkChange() {

        // Test-and-set under mQueueSync: a producer that finds the flag set relies on the running
        // worker to pick up its event.
        synchronized (mQueueSync) {
            if (mIsProcessing.get()) {
                return;
            } else {
                mIsProcessing.set(true);
            }
        }

        Runnable processor = new Runnable() {

            @Override
            public void run() {

                while (true) {
                    while (mPackageEventQ.size() != 0) {
                        PackageChangeEvent evt = mPackageEventQ.poll();
                        if (evt != null) {
                            if (evt.add) {
                                appAdded(evt.pkg);
                            } else {
                                appRemoved(evt.pkg);
                            }
                        }
                    }

                    // The final emptiness check and the flag reset share the lock with the test in
                    // checkChange. An event queued after the inner loop ends is therefore either
                    // seen here and processed, or its producer finds the flag cleared and starts a
                    // new worker.
                    synchronized (mQueueSync) {
                        if (mPackageEventQ.isEmpty()) {
                            mIsProcessing.set(false);
                            break;
                        }
                    }
                }
            }
        };

        new Thread(processor).start();
    }

    /**
     * Fills in package info and size, then moves the launch time forward to the install time if
     * the package was installed after its recorded launch. For example, a stored time of 1000 and
     * an install time of 5000 deletes the stored row and sets lastLaunchTime to 5000. Failures
     * such as an unknown package are logged, and the install-time check is skipped while pkgInfo
     * is null.
     */
    private void completeUsageInfo(final PackageManager pm, final AppUsageInfo item) {

        try {
            fillUsageInfo(item, pm);
        } catch (Exception e) {
            Logger.d(TAG, "", e);
        }

        if (item.pkgInfo != null) {
            long installTime = item.pkgInfo.firstInstallTime;
            if (installTime > item.lastLaunchTime) {
                // use first install time
                mDB.RemoveAppUsageRecord(item.pkg);
                item.lastLaunchTime = installTime;
                if (Logger.isLoggable(TAG, Log.DEBUG)) {
                    Logger.d(TAG, "Install time replaced. pkg: " + item.pkg);
                }
            }
        }

        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.d(TAG, "completeUsageInfo pkg: " + item.pkg
                + " time:" + String.valueOf(item.lastLaunchTime));
        }
    }

    /**
     * Asks PackageManager for the package's size through getPackageSizeInfo, found by reflection,
     * and blocks the calling thread until the callback delivers a result. Returns null when the
     * reflective call fails, because pkgStats was cleared first.
     */
    private PackageStats getAppSize(final PackageManager pm, final String pkg) {

        // Serializes size queries because they share pkgStats and mWaitForResult.
        synchronized (this) {
            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.d(TAG, "getAppSize in the pkg is " + pkg);
            }

            pkgStats = null;
            // Set before invoking, so a callback that arrives before waitForResult starts still
            // clears it, and the wait then returns at once.
            mWaitForResult = true;
            try {

                Method getPackageSizeInfo = pm.getClass()
                    .getMethod("getPackageSizeInfo", String.class, IPackageStatsObserver.class);
                getPackageSizeInfo.invoke(pm, pkg, new IPackageStatsObserver.Stub() {

                    @Override
                    public void onGetStatsCompleted(PackageStats path, boolean succeeded)
                        throws RemoteException {
                        // A missing or mismatched result is replaced with an empty PackageStats
                        // for the requested package, so the caller gets a non-null value once the
                        // callback runs.
                        if (path == null || !TextUtils.equals(pkg, path.packageName)) {
                            AppManager.this.pkgStats = new PackageStats(pkg) ;
                        } else {
                            AppManager.this.pkgStats = new PackageStats(path);
                        }
                        setResultGotten();
                        if (Logger.isLoggable(TAG, Log.DEBUG)) {
                            Logger.d(TAG, "getcompleted! the pkg is " + pkg + ", the size info is "
                                + pkgStats + "succeeded  is " + succeeded);
                        }
                    }

                });

                // Reached only if invoke returned normally; any reflective exception jumps past
                // the wait.
                waitForResult();

            } catch (NoSuchMethodException ex) {
                Logger.d(TAG, "", ex);
            } catch (IllegalAccessException ex) {
                Logger.d(TAG, "", ex);
            } catch (IllegalArgumentException ex) {
                Logger.d(TAG, "", ex);
            } catch (InvocationTargetException ex) {
                Logger.d(TAG, "", ex.getTargetException());
            }

            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.d(TAG, "getAppSize out the pkg is " + pkg + ", the size info is " + pkgStats);
            }

            return pkgStats;
        }
    }

    private void setResultGotten() {

        synchronized (mSync) {
            mWaitForResult = false;
            mSync.notifyAll();
        }
    }

    /**
     * An interrupt is logged and the loop waits again, so only setResultGotten ends the wait.
     */
    private void waitForResult() {

        synchronized (mSync) {
            while (mWaitForResult) {
                try {
                    mSync.wait();
                } catch (InterruptedException e) {
                    Logger.d(TAG, "", e);
                }
            }
        }
    }

    /**
     * Queues an add event for pkg and makes sure a worker will handle it off the calling thread.
     */
    void addPackage(final String pkg) {
        PackageChangeEvent evt = new PackageChangeEvent();
        evt.add = true;
        evt.pkg = pkg;
        mPackageEventQ.add(evt);
        checkChange();
    }

    /**
     * Records the current time as the package's launch time. If any observer is registered, it
     * then completes the package details (which waits on the size query) and passes a one-item
     * list to each observer's onAdd.
     */
    public void appAdded(final String pkg) {

        // Update DB
        AppUsageInfo item = new AppUsageInfo();
        item.pkg = pkg;
        item.lastLaunchTime = System.currentTimeMillis(); // sample time
        mDB.addAppLaunchReport(item);

        // Notify observers
        List<AppUsageChangeObserver> list = null;
        synchronized (mObservers) {
            // Observers are copied under the lock and called outside it, so a callback can
            // register or unregister without changing the list being iterated.
            list = new ArrayList<AppUsageChangeObserver>(mObservers);
        }

        PackageManager pm = null;
        try {
            pm = mContext.getPackageManager();
        } catch (Exception e) {
            Logger.d(TAG, "", e);
        }
        if (pm != null && list.size() > 0) {
            List<AppUsageInfo> infoList = new ArrayList<AppUsageInfo>();
            infoList.add(item);
            completeUsageInfoList(pm, infoList);
            for (AppUsageChangeObserver observer : list) {
                observer.onAdd(infoList);
            }
        }
    }

    /**
     * Deletes the package's stored record, then passes a one-item list to each registered
     * observer's onRemove.
     */
    public void appRemoved(final String pkg) {

        // Update DB
        mDB.RemoveAppUsageRecord(pkg);

        // Notify observers
        List<AppUsageChangeObserver> list = null;
        synchronized (mObservers) {
            list = new ArrayList<AppUsageChangeObserver>(mObservers);
        }

        if (list.size() > 0) {
            List<String> pkgList = new ArrayList<String>();
            pkgList.add(pkg);
            for (AppUsageChangeObserver observer : list) {
                observer.onRemove(pkgList);
            }
        }
    }

    /**
     * Null or empty lists are ignored; each item is completed in place, with one blocking size
     * query per item.
     */
    void completeUsageInfoList(final PackageManager pm, List<AppUsageInfo> infoList) {

        if (infoList != null && infoList.size() > 0) {
            for (AppUsageInfo item : infoList) {
                completeUsageInfo(pm, item);
            }
        }
    }

    /**
     * Stops both screen and top-app notifications; a call while already disabled does nothing.
     */
    public void disable() {
        Logger.d(TAG, "disabled.");
        synchronized (this) {
            if (mEnabled) {
                ScreenStateMonitor.getInstance(mContext).removeObserver(this);
                mTopAppMonitor.unregisterListener(this);
                isTopAppMonitored = false;
                mEnabled = false;
            }
        }
    }

    /**
     * addObserver's result is used as the screen-on state. Top-app tracking starts at once only
     * when the screen is on; otherwise onScreenStateChanged starts it later.
     */
    public void enable() {
        Logger.d(TAG, "Enabled.");
        synchronized (this) {
            if (!mEnabled) {
                boolean isScreenOn = ScreenStateMonitor.getInstance(mContext).addObserver(this);
                if (isScreenOn && !isTopAppMonitored) {
                    Logger.d(TAG, "add top app observer");
                    mTopAppMonitor.registerListener(this, 101);
                    isTopAppMonitored = true;
                }
                mEnabled = true;
            }
        }
    }

    /**
     * getPackageInfo throws for an unknown package, and in that case no size query is made.
     */
    void fillUsageInfo(AppUsageInfo usageInfo, PackageManager pm) throws PackageManager.NameNotFoundException {
        usageInfo.pkgInfo = pm.getPackageInfo(usageInfo.pkg, 0);
        usageInfo.pkgStats = getAppSize(pm, usageInfo.pkg);
    }

    /**
     * Returns stored launch records for the requested packages, each completed with package info
     * and size. If the counts differ, every requested package with no stored row gets a fresh
     * entry, completed the same way, so the install-time check can set its time. For example, a
     * request for a, b and c with only a stored yields a with its stored time, then entries for b
     * and c.
     */
    public List<AppUsageInfo> getInstalledAppUsage(List<String> pkgList) {

        List<AppUsageInfo> retList = mDB.getInstalledAppLaunchReport(pkgList);
        if (pkgList.size() > 0) {
            PackageManager pm = null;
            try {
                pm = mContext.getPackageManager();
            } catch (Exception e) {
                Logger.d(TAG, "", e);
            }

            if (Logger.isLoggable(TAG, Log.INFO) && pm == null) {
                Logger.d(TAG, "getInstalledAppUsage(): pm is null");
            }

            if (pm != null) {
                completeUsageInfoList(pm, retList);
                if (pkgList.size() != retList.size()) {
                    // Check if item is included
                    for (String item : pkgList) {
                        boolean found = retList.size() > 0
                                ? retList.stream().anyMatch(info -> item.equals(info.pkg)) : false;
                        if (!found) {
                            AppUsageInfo usageInfo = new AppUsageInfo();
                            usageInfo.pkg = item;
                            completeUsageInfo(pm, usageInfo);
                            retList.add(usageInfo);
                        }
                    }
                }
            }
        }
        return retList;
    }

    @Override
    public void onScreenStateChanged(boolean isScreenOn) {
        if (!isTopAppMonitored && isScreenOn) {
            Logger.d(TAG, "add top app observer");
            mTopAppMonitor.registerListener(this, 101);
            isTopAppMonitored = true;
        } else if (isTopAppMonitored) {
            Logger.d(TAG, "remove top app observer");
            mTopAppMonitor.unregisterListener(this);
            isTopAppMonitored = false;
        }
    }

    @Override
    public boolean onTopAppChanged(TopAppMonitor.TopAppInfo topAppInfo) {

        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.d(TAG, "Top app changed. pkg: " + topAppInfo.packageName);
        }

        if (topAppInfo.packageName != null) {
            AppUsageInfo item = new AppUsageInfo();
            item.pkg = topAppInfo.packageName;
            item.lastLaunchTime = System.currentTimeMillis();
            mDB.addAppLaunchReport(item);

            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.d(TAG, "Top app changed time: " + String.valueOf(item.lastLaunchTime));
            }
        }

        return false;
    }

    /**
     * Null observers and observers already registered are ignored.
     */
    public void registerListener(AppUsageChangeObserver observer) {

        synchronized (mObservers) {
            if (observer != null) {
                if (!mObservers.contains(observer)) {
                    mObservers.add(observer);
                }
            }
        }
    }

    /**
     * Queues a remove event for pkg and makes sure a worker will handle it off the calling thread.
     */
    void removePackage(final String pkg) {
        PackageChangeEvent evt = new PackageChangeEvent();
        evt.add = false;
        evt.pkg = pkg;
        mPackageEventQ.add(evt);
        checkChange();
    }

    public void unregisterListener(AppUsageChangeObserver observer) {
        synchronized (mObservers) {
            if (observer != null) {
                mObservers.remove(observer);
            }
        }
    }
}
