/*
 * Exposes one shared monitor whose progress value, from 0 to 1, tracks a waiting phase of a
 * running device scan. start() creates a WaitingTimer on the UI-thread handler unless one has
 * already started. On its start hook the timer registers as a device scan observer and checks
 * whether the running scan reports waitingReferenceScans; if not, it stops at once. While waiting,
 * each repeat adds 4 to a counter every 1000 ms, and getProgress() maps that counter along a 1 -
 * 16^-x curve. A scan start, finish or failure event stops the timer, and once its stop hook has
 * run, progress reads 1.
 */
package com.zenrivio.utils;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.intel.android.concurrent.UiThreadUtils;
import com.intel.android.log.Logger;
import com.zenrivio.dsf.scan.core.InfectedObj;
import com.zenrivio.dsf.scan.core.ProgressReport;
import com.zenrivio.dsf.scan.core.ScanObj;
import com.zenrivio.vsm.sdk.DeviceScanMgr;
import com.zenrivio.vsm.sdk.VirusScanMgr;

import java.util.List;

public class ProgressBarUtils {

    /**
     * Single process-wide instance, so every caller of getWaitingMonitor shares the same timer.
     */
    private static WaitingMonitor mWaitingMonitor = new WaitingMonitor();

    public static IWaitingMonitor getWaitingMonitor() {
        return mWaitingMonitor;
    }

    /**
     * Read side and trigger for the waiting progress; the implementation locks on the monitor, so
     * getWaitingProgress and start can be called from different threads.
     */
    public interface IWaitingMonitor {

        float getWaitingProgress();

        void start(Context context);
    }

    private static class WaitingMonitor implements IWaitingMonitor {

        public static final String TAG = "WaitingMonitor";

        private WaitingTimer mWaitingTimer = null;

        public WaitingMonitor() {
        }

        @Override
        public float getWaitingProgress() {
            // Locks so start() can't swap the timer reference mid-read; with no timer yet the
            // result is 0.
            synchronized (this) {
                float result = 0;
                if (mWaitingTimer != null) {
                    result = mWaitingTimer.getProgress();
                }
                return result;
            }
        }

        @Override
        public void start(Context context) {
            // A null context is ignored rather than failing, because the timer needs it to reach
            // the scan managers.
            if (context == null) {
                return;
            }
            synchronized (this) {
                // A timer that has already started is kept, so repeated calls don't restart the
                // curve; a fresh timer replaces one that reports it has not started.
                if (mWaitingTimer == null || !mWaitingTimer.isStarted()) {
                    // The timer is driven by the UI-thread handler from UiThreadUtils.
                    mWaitingTimer = new WaitingTimer(context, UiThreadUtils.getHandler());
                    mWaitingTimer.start();
                }
            }
        }

        /**
         * Repeat timer that also observes device scans, so scan lifecycle events can end the
         * waiting phase.
         */
        public static class WaitingTimer extends AdjustableRepeatTimer implements
                DeviceScanMgr.DeviceScanMgrObserver {

            /**
             * Counter value that maps to an input of 1 on the curve; the counter itself is not
             * capped at this value.
             */
            private static final int MAX_WAITING_PROGRESS = 100;

            private static final int WAITING_PROGRESS_INTERVAL = 1000;

            private static final int WAITING_PROGRESS_STEP = 4;

            private Context mContext;

            private boolean mStarted = false;

            private boolean mStopped = false;

            /**
             * volatile so reads from getProgress see the latest tick's value across threads.
             */
            private volatile int mFakeWaitingProgress = 0;

            public WaitingTimer(Context context, Handler handler) {
                super(handler);
                // Keeps the application context, so a passed Activity is not held alive by the
                // timer.
                mContext = context.getApplicationContext();
                // mDelay belongs to the base timer and is applied as the repeat interval in
                // onTaskStart.
                mDelay = WAITING_PROGRESS_INTERVAL;
            }

            /**
             * Maps d to 1 - 16^-d: 0 gives 0, 0.2 gives about 0.426, 1 gives 0.9375, and larger d
             * move toward 1 without reaching it.
             */
            private double interpolate(double d) {
                return 1 - 1 / Math.pow(16, d);
            }

            @Override
            public void onClean(DeviceScanMgr.DeviceScanTask task, ScanObj obj, int remaining) {
            }

            /**
             * Failure, finish and start events all end the waiting phase; clean, report and threat
             * events are ignored.
             */
            @Override
            public void onFail(DeviceScanMgr.DeviceScanTask task) {
                stop();
            }

            @Override
            public void onFinish(DeviceScanMgr.DeviceScanTask task, int total, List<InfectedObj> infectedObjs) {
                stop();
            }

            @Override
            public void onReport(DeviceScanMgr.DeviceScanTask task, ScanObj obj) {
            }

            @Override
            public void onStart(DeviceScanMgr.DeviceScanTask task) {
                stop();
            }

            @Override
            protected void onTaskRun(RunnableTask task) {
                // Each tick adds WAITING_PROGRESS_STEP; after 5 ticks the counter is 20, so
                // getProgress returns about 0.426.
                setPreparingProgress(mFakeWaitingProgress + WAITING_PROGRESS_STEP);
            }

            @Override
            protected void onTaskStart(RunnableTask task) {
                Logger.debug(TAG, "onTaskStart...");
                // Registers first; the observer is removed again in onTaskStop.
                regObserver();
                // Waits only when a scan is running and its progress report has
                // waitingReferenceScans set; otherwise the timer stops straight away.
                if (shouldWait(mContext)) {
                    task.setInterval(mDelay);
                    setPreparingProgress(0);
                } else {
                    stop();
                }
                // Set on both paths; getProgress returns 0 until this flag is true.
                mStarted = true;
            }

            @Override
            protected void onTaskStop(RunnableTask task) {
                Logger.debug(TAG, "onTaskStop...");
                // Unregisters the observer and latches mStopped, which pins getProgress at 1.
                unRegObserver();
                mStopped = true;
            }

            /**
             * Looks up the device scan manager by key; if the lookup yields null, no observer is
             * registered and scan events cannot stop the timer.
             */
            private void regObserver() {
                Logger.debug(TAG, "register observer...");
                VirusScanMgr virusScanMgr = VirusScanMgr.getInstance(mContext);
                DeviceScanMgr deviceScanMgr = (DeviceScanMgr) virusScanMgr
                        .getVsmMgr("sdk:DeviceScanMgr");
                if (deviceScanMgr != null) {
                    deviceScanMgr.registerDeviceScanMgrObserver(this);
                }
            }

            private void setPreparingProgress(int progress) {
                if (Logger.isLoggable(TAG, Log.DEBUG)) {
                    Logger.debug(TAG, "setPreparingProgress... progress = " + progress);
                }
                // Skips the write when the value is unchanged.
                if (mFakeWaitingProgress != progress) {
                    mFakeWaitingProgress = progress;
                }
            }

            private boolean shouldWait(Context context) {
                boolean result = false;
                if (ScanUtils.hasRunningScanTask(context)) {
                    ProgressReport report = ScanUtils.getProgressReport(context);
                    if (report != null) {
                        result = report.waitingReferenceScans;
                    }
                }
                return result;
            }

            @Override
            public void onThreatDetected(DeviceScanMgr.DeviceScanTask task, InfectedObj obj) {
            }

            private void unRegObserver() {
                Logger.debug(TAG, "unregister observer...");
                VirusScanMgr virusScanMgr = VirusScanMgr.getInstance(mContext);
                DeviceScanMgr deviceScanMgr = (DeviceScanMgr) virusScanMgr
                        .getVsmMgr("sdk:DeviceScanMgr");
                if (deviceScanMgr != null) {
                    deviceScanMgr.unregisterDeviceScanMgrObserver(this);
                }
            }

            /**
             * Returns 0 before onTaskStart has run, 1 after onTaskStop, and in between the curve
             * value of counter / 100.
             */
            public float getProgress() {
                return mStarted ? (
                        mStopped ? 1f : (
                                (float) interpolate(((float) mFakeWaitingProgress) / MAX_WAITING_PROGRESS))) : 0f;
            }

            public boolean isStopped() {
                return mStopped;
            }

        }

    }

}
