/*
 * Checks infection reports on a background thread and stores them in the reputation database, and
 * turns the report scheduler on or off. getInstance hands out one shared instance. reportInfection
 * copies the caller's list into a task and queues it on a low-priority worker thread. The worker
 * runs queued tasks and ends itself after two idle minutes, so the manager starts a fresh worker
 * whenever the last one has exited. saveInfectionReportData fills in missing APK fields from the
 * package manager and reputation database and drops reports it cannot complete. SYNC_OBJ,
 * inherited from CloudReportManager, guards the worker reference.
 */
package com.zenrivio.cloudscan.mc20;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import com.intel.android.log.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * This class collects infection report data and send the data to DET Server.
 */
public class InfectionReportManager extends CloudReportManager {
    private static final String TAG = InfectionReportManager.class.getSimpleName();

    private static final boolean DEFAULT_INFECTION_REPORT_ENABLE = true;
    private static InfectionReportManager sInstance = null;

    /**
     * Null until the first report is queued, and reset to null by enable(false); it is read and
     * replaced only while SYNC_OBJ is held.
     */
    private InfectionReportThread mReportThread = null;

    /**
     * Private so instances come only from getInstance; the scheduler starts at construction only
     * when reporting is already enabled.
     */
    private InfectionReportManager(Context context) {
        super(context);
        if (isEnabled()) {
            startScheduler();
        }
    }

    /**
     * Synchronized on the class, so two first callers cannot create two instances. A null context
     * throws even when the instance already exists.
     */
    public static synchronized InfectionReportManager getInstance(Context context) {
        if (context == null) {
            throw new IllegalArgumentException();
        }

        if (sInstance == null) {
            sInstance = new InfectionReportManager(context);
        }
        return sInstance;
    }

    public void enable(boolean enable) {
        // isEnabled here still reports the old setting, because the new flag is stored only after
        // this block. So the scheduler is started or stopped only when the state actually changes.
        synchronized (SYNC_OBJ) {
            if (enable) {
                if (!isEnabled()) {
                    startScheduler();
                }
            } else {
                if (isEnabled()) {
                    stopScheduler();
                }
                if (mReportThread != null) {
                    // requestExit blocks until the worker has run its remaining queued tasks and
                    // marked itself exited, so pending reports are still saved before the
                    // reference is dropped.
                    mReportThread.requestExit();
                    mReportThread = null;
                }
            }
        }

        mConfigMgr.enableActionReport(enable);
    }

    public boolean isEnabled() {
        return mConfigMgr.isActionReportEnabled(DEFAULT_INFECTION_REPORT_ENABLE);
    }

    public void onNetworkChanged() {
        // A send is triggered only when the network is usable and a scheduled report was missed,
        // so a network change alone does not resend.
        if (isEnabled()) {
            if (isNetworkOK() && mConfigMgr != null
                    && mConfigMgr.isScheduledInfectionReportMissed(false)) {
                InfectionReportSender.sendRequest(mContext);
            }

            Logger.debug(TAG, "onNetworkChanged ");
        }
    }

    /**
     * NOTE: this method make a copy of input list for async store
     */
    public boolean reportInfection(final List<InfectionReport> infectionReportList) {
        // Returns false for a null or empty list or when reporting is disabled. True means the
        // task was queued, not that any report was stored.
        if (infectionReportList != null && infectionReportList.size() > 0 && isEnabled()) {
            // saveInfectionReportData removes rejected entries from the list it gets, so it works
            // on this copy and the caller's list is never changed.
            Runnable storeReportTask = new Runnable() {
                // copy list here for async store
                private final List<InfectionReport> reportList = new ArrayList<InfectionReport>(
                        infectionReportList);

                @Override
                public void run() {
                    saveInfectionReportData(reportList);
                }
            };

            synchronized (SYNC_OBJ) {
                // The worker ends itself after two idle minutes, so a new one is started whenever
                // the previous one has exited. A task queued just as it exited goes to a new one.
                do {
                    if (mReportThread == null || mReportThread.isExited()) {
                        mReportThread = new InfectionReportThread();
                        mReportThread.setPriority(Thread.MIN_PRIORITY);
                        mReportThread.start();
                    }
                    // Trace of the retry: requestReport and the worker's final drain both lock the
                    // worker. A task added before the drain is run there, so remove returns false
                    // and the loop ends. A task added after the worker marked itself exited is
                    // still queued, so remove succeeds and the loop starts a new worker for it.
                    mReportThread.requestReport(storeReportTask);
                } while (mReportThread.isExited() && mReportThread.mReportQueue.remove(storeReportTask));
            }
            return true;
        }
        return false;
    }

    @Override
    public int setSchedule(int hour, int minute, int interval) {
        // Returns -1 without changing the schedule while reporting is disabled.
        return isEnabled() ? super.setSchedule(hour, minute, interval) : -1;
    }

    /**
     * Runs on the worker thread. The explicit Iterator lets each check drop the current report
     * with it.remove(). Every break leaves only the switch, so the loop continues with the next
     * report. Whatever survives is stored in one call.
     */
    private void saveInfectionReportData(List<InfectionReport> reportList) {
        PackageManager pm = mContext.getPackageManager();
        AppInfoGenerator appInfoGenerator = AppInfoGenerator.getInstance(mContext);
        for (Iterator<InfectionReport> it = reportList.iterator(); it.hasNext();) {
            InfectionReport report = it.next();
            switch (report.type) {
                case InfectionReport.INFECTION_TYPE_APK: {
                    if (TextUtils.isEmpty(report.name)) {
                        Logger.error(TAG, "Infection name is not found");
                        it.remove();
                        break;
                    }

                    // A missing version code is read from the installed package; if the package is
                    // not installed, the report is dropped.
                    if (report.versionCode < 0) {
                        try {
                            PackageInfo pi = pm.getPackageInfo(report.name, 0);
                            report.versionCode = pi.versionCode;
                        } catch (PackageManager.NameNotFoundException e) {
                            Logger.error(TAG, "get app versionCode failed.", e);
                            it.remove();
                            break;
                        }
                    }

                    // A size of zero also counts as missing; it is replaced by the size of the
                    // installed APK file at sourceDir.
                    if (report.size <= 0) {
                        try {
                            PackageInfo pi = pm.getPackageInfo(report.name, 0);
                            report.size = appInfoGenerator.getFileSize(pi.applicationInfo.sourceDir);
                        } catch (PackageManager.NameNotFoundException e) {
                            Logger.error(TAG, "get app size failed.", e);
                            it.remove();
                            break;
                        }
                    }

                    // A hash cached in the reputation database is used first; otherwise the hash
                    // is computed from the package after opening the generator.
                    if (TextUtils.isEmpty(report.hash)) {
                        // first try to get hash info from reputation db
                        AppReputation repuInfo = CloudReputationDB.getInstance(mContext)
                                .getReputation(report.name, 2);
                        if (repuInfo != null && !TextUtils.isEmpty(repuInfo.appInfo.appHash)) {
                            report.hash = repuInfo.appInfo.appHash;
                        } else { // if not found in reputation db, compute it from the package
                            appInfoGenerator.open();
                            report.hash = appInfoGenerator.getPackageHash(report.name);
                        }
                    }
                    // Checked again because both hash sources can come back empty.
                    if (TextUtils.isEmpty(report.hash)) {
                        Logger.error(TAG, "Infection hash is not found");
                        it.remove();
                        break;
                    }

                    if (report.scanType < 0) {
                        Logger.error(TAG, "Infection scanType is invalid");
                        it.remove();
                        break;
                    }

                    if (report.detectSource < 0) {
                        Logger.error(TAG, "Infection detectSource is invalid");
                        it.remove();
                        break;
                    }

                    // At least one name is needed; the request XML prefers malwareName and falls
                    // back to datMalwareName.
                    if (TextUtils.isEmpty(report.datMalwareName)
                            && TextUtils.isEmpty(report.malwareName)) {
                        Logger.error(TAG, "Both infection malwareName & datMalwareName are empty");
                        it.remove();
                        break;
                    }

                    // Last check, so it needs no break of its own; the break after it ends the
                    // case either way.
                    if (TextUtils.isEmpty(report.datMalwareType)
                            && TextUtils.isEmpty(report.malwareType)) {
                        Logger.error(TAG, "Both infection malwareType & datMalwareType are empty");
                        it.remove();
                    }
                    break;
                }

                // DEX and OTHER reports are always discarded.
                case InfectionReport.INFECTION_TYPE_DEX:
                case InfectionReport.INFECTION_TYPE_OTHER: {
                    Logger.error(TAG, "Dex & File are not supported now");
                    it.remove();
                    break;
                }

                default: {
                    Logger.error(TAG, "Unknown type");
                    it.remove();
                    break;
                }
            }
        }

        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.debug(TAG, "final report list size = " + reportList.size());
        }

        // If every report was rejected, nothing is written to the database.
        if (reportList.size() > 0) {
            CloudReputationDB.getInstance(mContext).addInfectionReport(reportList);
        }
    }

    /**
     * Worker that runs queued store tasks. Its own monitor guards the three flags. The queue is a
     * concurrent queue, so tasks are polled and run outside the lock. Callers must not call
     * requestExit from the worker itself, since it would wait forever for its own exit.
     */
    private class InfectionReportThread extends Thread {
        private final String TAG = InfectionReportThread.class.getSimpleName();
        /**
         * 2 * 60 * 1000 = 120000 ms, the idle time after which the worker ends.
         */
        private final int WAIT_DURATION = 2 * 60 * 1000;

        private boolean mRequested = false;
        private boolean mNeedExit = false;
        private boolean mIsExited = false;
        /**
         * The outer class also reads this directly, to take back a task queued on a worker that
         * has already exited.
         */
        private Queue<Runnable> mReportQueue = new ConcurrentLinkedQueue<Runnable>();

        public boolean isExited() {
            synchronized (this) {
                return mIsExited;
            }
        }

        /**
         * Sets the exit flag, wakes the worker and waits until it has drained its queue and set
         * mIsExited. An interrupt during the wait is remembered and restored afterwards instead of
         * abandoning the wait.
         */
        public void requestExit() {
            Logger.debug(TAG, "requestExit !");
            synchronized (this) {
                mNeedExit = true;
                notify();

                boolean interrupted = false;
                while (!mIsExited) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        interrupted = true;
                        Logger.error(TAG, "requestExit exception" + e);
                    }
                }
                if (interrupted) {
                    Thread.currentThread().interrupt();
                }
            }
        }

        /**
         * mRequested records the request even if the worker is busy running tasks and not waiting,
         * so the notify is not lost and the queue is checked again.
         */
        public void requestReport(Runnable task) {
            Logger.debug(TAG, "requestReport !");
            synchronized (this) {
                mReportQueue.add(task);
                mRequested = true;
                notify();
            }
        }

        @Override
        public void run() {
            try {
                Logger.debug(TAG, "start !");
                mIsExited = false;
                while (true) {
                    synchronized (this) {
                        if (mNeedExit) {
                            Logger.debug(TAG, "exit requested !");
                            mNeedExit = false;
                            break;
                        }
                        // The request flag is consumed here. The queue is then drained after
                        // leaving the lock, so requestReport callers do not block while reports
                        // are being saved.
                        if (mRequested) {
                            Logger.debug(TAG, "requested !");
                            mRequested = false;
                        } else {
                            Logger.debug(TAG, "wait !");
                            // If the wait ends with neither flag set (a timeout or a spurious
                            // wakeup), the worker exits. For example, no report for 120000 ms ends
                            // it. A request or an exit during the wait goes back to the top, so
                            // the flags are checked again.
                            wait(WAIT_DURATION);
                            if (!mNeedExit && !mRequested) {
                                Logger.debug(TAG, "WAIT_DURATION without infection report, exit now");
                                break;
                            }
                            // woken up by a request, re-check the flags
                            continue;
                        }
                    }
                    Runnable task = null;
                    // Keeps polling until empty, so tasks added while earlier ones run are handled
                    // in the same pass.
                    while ((task = mReportQueue.poll()) != null) {
                        Logger.debug(TAG, "execute runnable");
                        task.run();
                    }
                }
            } catch (Exception e) {
                // An exception from a task ends the loop, but the finally block still runs the
                // rest of the queue.
                Logger.error(TAG, "exception: " + e);
            } finally {
                // Draining and setting mIsExited in one locked block means requestReport lands
                // either before the drain, and is run, or after the exit mark, where
                // reportInfection can take it back. notifyAll releases a waiting requestExit.
                synchronized (this) {
                    try {
                        Runnable task = null;
                        while ((task = mReportQueue.poll()) != null) {
                            Logger.debug(TAG, "execute the last runnables before exit");
                            task.run();
                        }
                    } catch (Exception e) {
                        Logger.debug(TAG, "clear queue exception: ", e);
                    }

                    mIsExited = true;
                    notifyAll();
                }
                Logger.debug(TAG, "exited !");
            }
        }
    }
}
