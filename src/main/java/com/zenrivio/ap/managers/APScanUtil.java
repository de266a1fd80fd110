/*
 * Tracks app-privacy scan progress and coalesces UI refreshes on Android. Refresher folds repeated
 * refresh requests into at most one pending UI-thread post. Updater batches parameters onto one
 * shared background thread, runs an adapter's start and update steps there, then passes the result
 * to the UI thread and may ask an IRefresher to refresh. ScanStageMonitor receives scan start,
 * progress and finish callbacks, queues immutable ScanStageData snapshots, and delivers them to
 * weakly held listeners, either all at once or paced by a defer timer. A prepare timer fakes
 * progress from 0 to 25 until real counts arrive, and scanning fills the remaining 75.
 */
package com.zenrivio.ap.managers;

import android.content.Context;
import android.net.NetworkInfo;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.intel.android.concurrent.AsyncExecutor;
import com.intel.android.concurrent.UiThreadUtils;
import com.intel.android.log.Logger;
import com.zenrivio.AppPrivacy.cloudscan.FullScanExecutor;
import com.zenrivio.AppPrivacy.cloudscan.FullScanStatistics;
import com.zenrivio.AppPrivacy.sdk.AppPrivacyMgr;
import com.zenrivio.network.NetworkManagerDelegate;
import com.zenrivio.utils.AdjustableRepeatTimer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;

public final class APScanUtil {
    public static interface IRefresher {
        /**
         * delay a time period and refresh UI.
         */
        void delayRefresh(int delay);

        /**
         * Refresh UI
         * 
         * @param immediate true means refresh immediately.<br>
         *            false means schedule a refresh, unless one is already scheduled.
         */
        void refresh(boolean immediate);
    }

    public static interface IScanStageProgressListener {
        /**
         * notify current scan stage progress.
         * 
         * @param data include all need info of current scan progress.
         */
        public void onProgress(ScanStageData data);
    }

    /**
     * Updater calls onStart and then update on its background thread, and calls onfinish on the UI
     * thread. A false return from onStart skips the other two calls. The params list holds every
     * value batched since the previous run.
     */
    public static interface IUpdaterAdapter<Param, Result> {
        /**
         * do background update.
         * 
         * @param params Some parameters need updated
         * @return update action may return some result.
         */
        Result update(List<Param> params);

        /**
         * Notify someone that update task is started.
         * 
         * @return true means update task will started. false means update task will cancel.
         */
        boolean onStart(List<Param> params);

        /**
         * Notify someone that update task is finished.
         * 
         * @param result the final result calculated by UpdaterAdapter#update
         * @return if true, the UI should be refresh. if false, it means nothing updated.
         */
        boolean onfinish(List<Param> params, Result result);
    }

    /**
     * Keeps at most one posted run pending. The atomic flag is set by whoever posts and cleared by
     * the wrapper just before it runs the command, so requests made while a post is pending are
     * dropped. Example: delayRefresh(500) followed by refresh(true) removes the delayed post and
     * posts at once, and the command runs one time.
     */
    public static class Refresher implements IRefresher {
        public static final boolean DEBUG_REFRESH = true;
        public static final String TAG = "Refresher";
        /**
         * True from the moment a post is queued until the wrapper starts running. It is shared
         * between calling threads and the UI thread, which is why it is atomic.
         */
        private AtomicBoolean mIsRefreshingScheduled = new AtomicBoolean(false);
        private Runnable mRefreshCommand;
        private Runnable mRefreshCommandWraper = new RefreshCommandWraper();

        public Refresher(Runnable cmd) {
            mRefreshCommand = cmd;
        }

        @Override
        public void delayRefresh(int delay) {
            // set refresh flag.
            if (mIsRefreshingScheduled.compareAndSet(false, true)) {
                // Only the caller that flips the flag from false to true posts, so a second
                // delayRefresh with a shorter delay does not bring the pending run forward.
                UiThreadUtils.postDelayed(mRefreshCommandWraper, delay);
            } else {
                if (DEBUG_REFRESH) {
                    Logger.debug(TAG, "need not refresh, because refresh is scheduled.");
                }
            }
        }

        public void immdediateRefresh() {
            // If the flag was already set, a post is pending, possibly delayed. Removing it and
            // posting again leaves the flag set, so the new post still runs. If the flag was
            // clear, it is now set for the post below.
            if (!mIsRefreshingScheduled.compareAndSet(false, true)) {
                // if refresh is scheduled, cancel it.
                UiThreadUtils.removeCallbacks(mRefreshCommandWraper);
            }

            // refresh immediately.
            UiThreadUtils.post(mRefreshCommandWraper);
        }

        @Override
        public void refresh(boolean immediate) {
            if (immediate) {
                immdediateRefresh();
            } else {
                // A non-immediate refresh is a zero-delay post that is skipped whenever any
                // refresh, delayed or immediate, is already pending.
                delayRefresh(0);
            }
        }

        private class RefreshCommandWraper implements Runnable {

            public RefreshCommandWraper() {
            }

            @Override
            public void run() {
                // Clearing the flag before running the command lets a refresh requested during the
                // command schedule a new post. A wrapper whose flag is already clear does nothing.
                if (mIsRefreshingScheduled.compareAndSet(true, false)) {
                    mRefreshCommand.run();
                }
            }

        }
    }

    /**
     * <p>
     * Execute update task on separate thread.
     * </p>
     * 
     * @param <Param> Parameter type needed for update.
     * @param <Result> Return value.
     */
    public static class Updater<Param, Result> {
        public static final boolean DEBUG_REFRESH = true;
        public static final String TAG = "Updater";
        private final IUpdaterAdapter<Param, Result> mAdapter;
        private final IRefresher mRefresher;

        /**
         * Batch of params collected since the last background run. Null means no task is queued,
         * so the next update() must submit one.
         */
        private List<Param> mPendingParams;
        private Object mPendingParamsLock = new Object();
        /**
         * One thread named AP-Update is shared by every Updater instance, so batches from all
         * instances run in submission order. It is created lazily under mLockForExecutor.
         */
        private static ExecutorService sSingleThreadExecutor = null;
        private static Object mLockForExecutor = new Object();

        public Updater(IUpdaterAdapter<Param, Result> adapter, IRefresher refresher) {
            if (DEBUG_REFRESH) {
                Logger.debug(TAG, "constructed");
            }

            mAdapter = adapter;
            mRefresher = refresher;
        }

        private static ExecutorService singleThreadExecutor() {
            synchronized (mLockForExecutor) {
                if (sSingleThreadExecutor == null) {
                    sSingleThreadExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {

                        @Override
                        public Thread newThread(Runnable r) {
                            return new Thread(r, "AP-Update");
                        }
                    });
                }
                return sSingleThreadExecutor;
            }
        }

        /**
         * <p>
         * schedule a update task in sequence.
         * </p>
         */
        public void update(Param param) {
            if (mAdapter == null || param == null) {
                return;
            }

            // Only the call that creates the list submits a task. Later calls made before that
            // task runs just append, so several update() calls collapse into one adapter run.
            // Example: update(a) then update(b) before the task starts gives a single run with [a,
            // b].
            synchronized (mPendingParamsLock) {
                if (mPendingParams != null) {
                    mPendingParams.add(param);
                    return;
                } else {
                    mPendingParams = new ArrayList<Param>();
                    mPendingParams.add(param);
                }
            }

            singleThreadExecutor().execute(new Runnable() {

                @Override
                public void run() {
                    List<Param> pendingParams = null;
                    // The task takes the whole batch and resets the field to null, so updates
                    // arriving during the run start a fresh batch and a new task.
                    synchronized (mPendingParamsLock) {
                        if (mPendingParams != null) {
                            pendingParams = mPendingParams;
                            mPendingParams = null;
                        }
                    }

                    // prepare something before update.
                    if (!mAdapter.onStart(pendingParams)) {
                        return;
                    }

                    final Result result = mAdapter.update(pendingParams);
                    final List<Param> fparams = pendingParams;
                    // onfinish runs on the UI thread. A true result asks for a non-immediate
                    // refresh, which is merged with any refresh already pending.
                    UiThreadUtils.post(new Runnable() {

                        @Override
                        public void run() {
                            if (mAdapter.onfinish(fparams, result)) {
                                if (mRefresher != null) {
                                    mRefresher.refresh(false);
                                }
                            }
                        }
                    });
                }

            });
        }
    }

    /**
     * <p>
     * Scan stage tracked by {@link ScanStageMonitor} itself, instead of the full scan executor's
     * current status.
     * 
     * <ol>
     * <li><b>Preparing</b> means the full scan is initializing and its total is not ready. <br>
     * The progress is shown from [0, 25]</li>
     * <li><b>Scanning</b> means apps are being scanned and APScanListener.onScanProgress is called.
     * <br>
     * The progress is 25 plus current * 75 / total.</li>
     * <li><b>Finished</b> means the full scan is finished.</li>
     * </ol>
     * </p>
     */
    public static enum ScanStage {
        /**
         * ScanStageData gives full prepare progress to every stage except Preparing. It gives scan
         * progress only to Scanning, where it is computed, and to Finished, where it is full.
         */
        Preparing, Prepared, Scanning, Finished,
    }

    /**
     * The prepare and scan shares add up to TOTAL_SCAN_PROGRESS, which is 100.
     */
    public static final int MAX_PREPARE_PROGRESS = 25;
    public static final int MAX_SCAN_PROGRESS = 75;
    public static final int TOTAL_SCAN_PROGRESS = MAX_PREPARE_PROGRESS + MAX_SCAN_PROGRESS;

    /**
     * Immutable snapshot of the monitor's state. Snapshots are queued and handed to listeners, so
     * later changes to the monitor never alter a value already delivered.
     */
    public static class ScanStageData {
        /**
         * the value from [0, 25]
         */
        private final int mFakePreparingProgress;
        /**
         * current && total is equal to APScanListener.onScanProgress(...)
         */
        private final int mCurrent;
        private final int mTotal;
        /**
         * the appName is equal to APScanListener.onScanProgress(...)
         */
        private final String mAppName;
        private final ScanStage mScanStage;

        private ScanStageData(ScanStage stage, int fakePreparingProgress, int current, int total,
                String applName) {
            mFakePreparingProgress = fakePreparingProgress;
            mCurrent = current;
            mTotal = total;
            mAppName = applName;
            mScanStage = stage;
        }

        private ScanStageData(ScanStageData data) {
            mFakePreparingProgress = data.mFakePreparingProgress;
            mCurrent = data.mCurrent;
            mTotal = data.mTotal;
            mAppName = data.mAppName;
            mScanStage = data.mScanStage;
        }

        @Override
        public boolean equals(Object o) {
            if (o == this) {
                return true;
            }

            if (!(o instanceof ScanStageData)) {
                return false;
            }

            ScanStageData data = (ScanStageData) o;
            // Compares every field, with a null-tolerant comparison for the app name. hashCode
            // uses only mCurrent, which equal objects always share.
            return data.mFakePreparingProgress == mFakePreparingProgress
                    && data.mCurrent == mCurrent && data.mTotal == mTotal
                    && data.mScanStage == mScanStage && TextUtils.equals(data.mAppName, mAppName);
        }

        /**
         * return the app name of the last scan progress
         */
        public String getAppName() {
            return mAppName;
        }

        /**
         * return the count of apps scanned so far
         */
        public int getCurrentCount() {
            return mCurrent;
        }

        /**
         * return the current progress value of preparing process
         */
        public int getPrepareProgress() {
            // Outside Preparing the prepare part counts as complete. For example, a Scanning
            // snapshot always contributes 25 here, whatever fake progress it stores.
            return mScanStage == ScanStage.Preparing ? mFakePreparingProgress : MAX_PREPARE_PROGRESS;
        }

        public int getProgress() {
            return getPrepareProgress() + getScanProgress();
        }

        public int getScanProgress() {
            int scanProgress = 0;
            if (mScanStage == ScanStage.Scanning) {
                // Integer division truncates: 30 of 120 gives 30*75/120 = 18, so getProgress() is
                // 25 + 18 = 43. A total of zero yields 0 instead of dividing by zero.
                scanProgress = mTotal == 0 ? 0 :  mCurrent * MAX_SCAN_PROGRESS /mTotal;
            } else if (mScanStage == ScanStage.Finished) {
                scanProgress = MAX_SCAN_PROGRESS;
            }
            return scanProgress;
        }

        public ScanStage getScanStage() {
            return mScanStage;
        }

        /**
         * return the total count of apps to scan
         */
        public int getTotalCount() {
            return mTotal;
        }

        public int getTotalProgress() {
            return TOTAL_SCAN_PROGRESS;
        }

        @Override
        public int hashCode() {
            return mCurrent;
        }
    }

    /**
     * Every snapshot is built and queued while holding the monitor's own lock. Delivery drains the
     * queue in order, either all at once or one snapshot per defer-timer tick.
     */
    public static class ScanStageMonitor implements AppPrivacyManager.APScanListener {
        private static final String TAG = "ScanStageMonitor";

        private static final String TAG_NOTIFY = "ScanStageMonitorNotify";

        /**
         * Pacing by the defer timer is skipped when 16 or fewer apps remain (see updateTimer).
         */
        private static final int NO_DEFER_NOTIFY_COUNT = 16;

        /**
         * Pacing is also skipped once 90% or more of the apps are scanned.
         */
        private static final float MAX_DEFER_NOTIFY_RATIO = .9f;

        private Context mContext;

        /**
         * this is fake progress value in [0, 25], because the preparation process don't have
         * specific value.
         */
        private int mFakePreparingProgress = 0;

        private int mCurrent;

        private int mTotal;

        private String mAppName;

        /**
         * Starting at Finished means progress callbacks are ignored until onScanStart or
         * initScanStageData changes the stage.
         */
        private ScanStage mScanStage = ScanStage.Finished;

        private int mScanType;

        /**
         * Listener callbacks are posted to this handler, so they run on its thread rather than the
         * caller's and outside the monitor lock.
         */
        private Handler mNotifyHandler = AsyncExecutor.getHandler();

        /**
         * Weak references let listeners be garbage-collected without being removed. Cleared
         * entries are skipped when notifying and pruned by removeScanStageListener.
         */
        private List<WeakReference<IScanStageProgressListener>> mListeners = new ArrayList<WeakReference<IScanStageProgressListener>>();

        /**
         * progress data waiting to be notified to listeners.
         */
        private volatile Queue<ScanStageData> mScanStageData = new LinkedList<ScanStageData>();

        /**
         * The last snapshot handed to notification, or the initial peek. getScanStageData returns
         * it.
         */
        private volatile ScanStageData mCurrentScanStageData;

        private AdjustableRepeatTimer mPrepareTimer = new PrepareTimer();

        private AdjustableRepeatTimer mDeferNotiyTimer = new DeferNotifyTimer();

        public ScanStageMonitor(Context context, int scanType) {
            init(context, scanType);
        }

        private int getPreparingProgress() {
            return mFakePreparingProgress;
        }

        private ScanStage getScanStage() {
            return mScanStage;
        }

        /**
         * init when constructed.
         */
        private void init(Context context, int scanType) {
            mContext = context.getApplicationContext();
            mScanType = scanType;
            AppPrivacyManager aMgr = AppPrivacyManager.getInstance(mContext);
            aMgr.regAPScanListener(this);
            initScanStageData();
        }

        private synchronized void initScanStageData() {
            AppPrivacyMgr aEnv = AppPrivacyMgr.getInstance(mContext);
            FullScanExecutor executor = aEnv.getFullScanExecutor(mScanType);
            if (executor != null) {
                FullScanStatistics statistics = executor.getCurrentStatistics();
                // The scanned count is risky + failed + safe. A zero total or zero scanned gives
                // Preparing, and fewer scanned than total gives Scanning. Otherwise the stage
                // stays as it was, which is Finished for a new monitor. Example: 40 of 100 gives
                // Scanning.
                mCurrent = statistics.getRiskyCount() + statistics.getFailedCount() + statistics.getSafeCount();
                mTotal = statistics.getTotalCount();
                if (mTotal ==0 || mCurrent == 0) {
                    setScanStage(ScanStage.Preparing);
                }else if (mCurrent < mTotal) {
                    setScanStage(ScanStage.Scanning);
                }
            }
            // The initial snapshot is set directly rather than queued, so listeners can read it
            // through getScanStageData but are never notified of it.
            mCurrentScanStageData = peekStageData();
        }

        private boolean isNetworkConnected() {
            if (mContext == null) {
                return false;
            }

            NetworkManagerDelegate ndelegate = new NetworkManagerDelegate(mContext);
            NetworkInfo nInfo = ndelegate.getActiveNetworkInfo();
            if (nInfo != null) {
                return nInfo.isConnected();
            }

            return false;
        }

        /**
         * <p>
         * notify all queued progress data to listners, unless the defer notify timer is running
         * and notifies them one by one.
         * </p>
         */
        private void notifyListners() {
            // While the defer timer runs it delivers one snapshot per tick, and draining here
            // would bypass that pacing.
            if (mDeferNotiyTimer.isStarted()) {
                return;
            }

            while (notifyOnce()) {
                // drain the queue until mScanStageData is empty.
            }
        }

        private boolean notifyOnce() {
            synchronized (this) {
                final ScanStageData cur = mScanStageData.poll();
                if (cur == null) {
                    return false;
                }

                // Recorded under the lock before posting, so getScanStageData reflects the newest
                // snapshot handed out, even before the listeners have run.
                mCurrentScanStageData = cur;
                if (Logger.isLoggable(TAG, Log.DEBUG)) {
                    Logger.debug(TAG_NOTIFY, "onScanProgress... " + mCurrentScanStageData.getScanStage()
                            + ": current = " + mCurrentScanStageData.mCurrent
                            + ", total = " + mCurrentScanStageData.mTotal
                            + ", appName = " + mCurrentScanStageData.mAppName);
                }
                // Each live listener gets its own posted Runnable that captures the same immutable
                // snapshot.
                for (WeakReference<IScanStageProgressListener> lref : mListeners) {
                    final IScanStageProgressListener lsr = lref.get();
                    if (lsr != null) {
                        mNotifyHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // notify all listners outside locks.
                                lsr.onProgress(cur);
                            }
                        });
                    }
                }
                return true;
            }
        }

        private void onListenersChanged() {
            updateTimer();
        }

        private void onPrepareProgressChanged() {
            updateTimer();
        }

        private void onScanStageChanged() {
            updateTimer();
        }

        private void setPreparingProgress(int progress) {
            if (mFakePreparingProgress == progress) {
                return;
            }
            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.debug(TAG, "setPreparingProgress changed: " + mFakePreparingProgress + "---->" + progress);
            }
            mFakePreparingProgress = progress;
            onPrepareProgressChanged();
        }

        private boolean setScanStage(ScanStage stage) {
            if (mScanStage == stage) {
                return false;
            }
            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.debug(TAG, "setScanStage: " + mScanStage + "---->" + stage);
            }
            mScanStage = stage;
            onScanStageChanged();
            return true;
        }

        /**
         * Called after every change to the stage, prepare progress or listener set, and on each
         * progress callback, so the timers follow current conditions. The prepare timer runs only
         * while Preparing, with at least one listener, and with progress below 25.
         */
        private synchronized void updateTimer() {
            // the prepare timer ticks only while preparing and someone listens.
            if (getScanStage() != ScanStage.Preparing || mListeners.size() <= 0
                    || getPreparingProgress() >= MAX_PREPARE_PROGRESS) {
                mPrepareTimer.stop();
            } else {
                mPrepareTimer.start();
            }

            // for it's defered notify.
            float scanRatio = mTotal == 0 ? 0 : mCurrent / (float) mTotal;
            // Example: 50 of 100 scanned gives a ratio of 0.5 and 50 remaining, so pacing starts
            // if a network is connected. At 85 of 100 only 15 remain, and pacing stops.
            int remainingCount = mTotal - mCurrent;
            if (getScanStage() != ScanStage.Scanning || mListeners.size() <= 0
                    || scanRatio >= MAX_DEFER_NOTIFY_RATIO || remainingCount <= NO_DEFER_NOTIFY_COUNT) {
                mDeferNotiyTimer.stop();
            } else {
                if (!isNetworkConnected()) {
                    // the network is off, don't defered notify
                    mDeferNotiyTimer.stop();
                } else {
                    mDeferNotiyTimer.start();
                }
            }
        }

        public synchronized void addScanStegeListener(IScanStageProgressListener listener) {
            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.debug(TAG, "ListenersModify: addScanStegeListener:" + listener);
            }
            // Listeners are compared by identity, so adding one already present is ignored. No
            // snapshot is sent on add; getScanStageData gives the current state.
            for (WeakReference<IScanStageProgressListener> lref : mListeners) {
                if (lref.get() == listener) {
                    if (Logger.isLoggable(TAG, Log.DEBUG)) {
                        Logger.debug(TAG, "add more than one listener" + listener);
                    }
                    return;
                }
            }

            mListeners.add(new WeakReference<IScanStageProgressListener>(listener));
            // update the timers for the new listener set
            onListenersChanged();
        }

        /**
         * Cancelling just reports a finish: the stage becomes Finished, a final snapshot is
         * queued, and later progress is ignored until onScanStart.
         */
        public void cancel() {
            onScanFinish();
        }

        public ScanStageData getScanStageData() {
            synchronized (this) {
                return mCurrentScanStageData;
            }
        }

        public void onPrepareTimerTick() {
            synchronized (this) {
                if (getPreparingProgress() >= MAX_PREPARE_PROGRESS
                        || getScanStage() != ScanStage.Preparing) {
                    return;
                }

                // Each tick adds 1. At PrepareTimer's 1000 ms interval the fake progress reaches
                // 25 after about 25 ticks, and then updateTimer stops the timer.
                setPreparingProgress(getPreparingProgress() + 1);
                mScanStageData.offer(peekStageData());
                notifyListners();
            }
        }

        @Override
        public void onScanFinish() {
            Logger.debug(TAG, "onScanFinish...");
            synchronized (this) {
                // setScanStage returns false when the stage is already Finished, so a repeated
                // finish or cancel queues nothing.
                if (setScanStage(ScanStage.Finished)) {
                    mScanStageData.offer(peekStageData());
                    notifyListners();
                }
            }
        }

        @Override
        public void onScanProgress(int current, int total, String appName) {
            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.debug(TAG, "onScanProgress... current = " + current
                        + ", total = " + total + ", appName = " + appName);
            }
            // Checked before taking the lock, so a finished monitor drops progress until a new
            // start.
            if (getScanStage() == ScanStage.Finished) {
                return;
            }

            synchronized (this) {
                // when we receive an onProgress, we think that preparation is
                // total finished.
                mCurrent = current;
                mTotal = total;
                mAppName = appName;

                // The first progress callback ends preparing. When the stage is already Scanning
                // this call changes nothing, so updateTimer below re-checks the ratio and
                // remaining count with the new numbers.
                setScanStage(ScanStage.Scanning);

                mScanStageData.offer(peekStageData());
                updateTimer();
                notifyListners();
            }
        }

        @Override
        public void onScanStart() {
            Logger.debug(TAG, "onScanStart...");

            synchronized (this) {
                // Counts and fake progress are reset before the switch to Preparing, so the queued
                // snapshot and the timer check both see a fresh scan.
                mCurrent = 0;
                mTotal = 0;
                setPreparingProgress(0);

                setScanStage(ScanStage.Preparing);

                mScanStageData.offer(peekStageData());
                notifyListners();
            }
        }

        public ScanStageData peekStageData() {
            synchronized (this) {
                return new ScanStageData(mScanStage, mFakePreparingProgress, mCurrent, mTotal, mAppName);
            }
        }

        public synchronized void removeScanStageListener(IScanStageProgressListener listener) {
            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.debug(TAG, "ListenersModify: removeScanStageListener:" + listener);
            }

            Iterator<WeakReference<IScanStageProgressListener>> itr = mListeners.iterator();
            while (itr.hasNext()) {
                WeakReference<IScanStageProgressListener> lref = itr.next();
                // Also prunes references whose listener has been collected.
                if (lref.get() == listener || lref.get() == null) {
                    itr.remove();
                }
            }

            onListenersChanged();
        }

        /**
         * Repeats every 1000 ms, and each run advances the fake prepare progress through
         * onPrepareTimerTick.
         */
        private class PrepareTimer extends AdjustableRepeatTimer {
            public PrepareTimer() {
                mDelay = 1000;
            }

            @Override
            protected void onTaskRun(RunnableTask task) {
                onPrepareTimerTick();
            }

            @Override
            protected void onTaskStart(RunnableTask task) {
                task.setInterval(mDelay);
            }

            @Override
            protected void onTaskStop(RunnableTask task) {
            }
        }

        /**
         * Delivers one queued snapshot per tick and adapts the next interval to how many snapshots
         * are waiting.
         */
        private class DeferNotifyTimer extends AdjustableRepeatTimer {
            private static final int MIN_DELAY = 0;

            private static final int MAX_DELAY = 3000;

            private static final int INIT_DELAY = 500;

            long mTotalDelayTime = 0;

            long mTotalDelayCount = 0;

            public DeferNotifyTimer() {
                mDelay = INIT_DELAY;
            }

            @Override
            protected void onTaskRun(RunnableTask task) {
                long unnotifiedCount = 0;
                long interval;
                synchronized (ScanStageMonitor.this) {
                    if (notifyOnce()) {
                        mTotalDelayCount++;
                    }
                    
                    // The unnotified count is the snapshots delivered by this timer since it
                    // started plus those still queued.
                    unnotifiedCount = mTotalDelayCount + mScanStageData.size();
                }
                if (unnotifiedCount != 0) {
                    // The interval spreads the total delay so far across that count. Example: the
                    // total starts at 500 ms; a tick that delivers one with 3 queued gives 500/4 =
                    // 125 ms and a total of 625. The next tick delivers one with 3 queued and
                    // gives 625/5 = 125. The result is clamped to 0..3000 ms.
                    interval =  (int)((float)mTotalDelayTime / unnotifiedCount);
                }else {
                    interval = INIT_DELAY;
                }
                interval = Math.min(MAX_DELAY, interval);
                interval = Math.max(MIN_DELAY, interval);
                
                task.setInterval((int) interval);
                mTotalDelayTime += interval;
            }

            @Override
            public void onTaskStart(RunnableTask task) {
                //the first time, set delay time.
                mTotalDelayTime = mDelay;
                // Each start resets the running totals to the initial 500 ms and zero deliveries.
                mTotalDelayCount = 0;
            }

            @Override
            protected void onTaskStop(RunnableTask task) {
                // On stop, any queued snapshots are handed to notifyListners to be drained.
                notifyListners();
            }
        }
    }

}
