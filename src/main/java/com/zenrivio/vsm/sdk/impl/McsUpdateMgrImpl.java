/*
 * Runs update jobs one at a time: each request becomes a task holder kept in a first-in, first-out
 * queue, and at most one holder is the running task handed to the shared McsEngineUpdate by
 * fireTask. The queue and the running slot are guarded by SYNC_UPDATE, while the engine update
 * call is made after that lock is released. Engine callbacks arrive on the holder's
 * EngineObserver, which updates status and progress and notifies the task's own observers before
 * the globally registered ones. On finish it frees the running slot and fires the next queued
 * task. Cancelling finishes queued holders at once as Canceled, or flags the running one so
 * EngineObserver.cancel() reports true to the engine.
 */
package com.zenrivio.vsm.sdk.impl;

import android.content.Context;

import com.intel.android.log.Logger;
import com.intel.android.util.SnapshotList;
import com.zenrivio.engine.UpdateProfile;
import com.zenrivio.mcs.engine.McsEngineUpdate;
import com.zenrivio.vsm.sdk.McsUpdateMgr;
import com.zenrivio.vsm.sdk.VsmMgrBase;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class McsUpdateMgrImpl extends VsmMgrBase implements McsUpdateMgr {

    public static final String TAG = "McsUpdateMgrImpl";
    /**
     * Lazily created under SYNC_MGR; stays null until getInstance receives a non-null Context.
     */
    private static McsUpdateMgrImpl mInstance = null;
    private static Object SYNC_MGR = new Object();
    /**
     * Observers told about every task, in addition to each task's own observers; notification
     * loops iterate getSnapshot() rather than the list itself.
     */
    private SnapshotList<McsUpdateObserver> mUpdateObservers = new SnapshotList<McsUpdateObserver>();
    
    private final McsEngineUpdate mEngine = McsEngineUpdate.getInstance();
    private Object SYNC_UPDATE = new Object();
    /**
     * The one task currently handed to the engine, or null when idle; read and written only inside
     * SYNC_UPDATE blocks.
     */
    private McsUpdateTaskHolder mRunningTask = null;
    /**
     * Tasks waiting in arrival order; index 0 is the next one fired.
     */
    private final List<McsUpdateTaskHolder> mQueuingTasks = new LinkedList<McsUpdateTaskHolder>();
    
    /**
     * The engine observer is attached before the update call so the engine's started, progress and
     * finished callbacks reach this holder. An updateType of 1 selects the local file path; any
     * other value uses the two URLs.
     */
    private void fireTask(final McsUpdateTaskHolder task) {
        task.attachEngine(mEngine);
        if (task.updateRequest.updateType == 1) {
            mEngine.updateFromFile(task.updateRequest.filePath);
        } else {
            mEngine.updateFromURL(task.updateRequest.sdbUrl, task.updateRequest.mcsUrl);
        }
    }

    /**
     * Returns null only while no instance exists and context is null; once created, every call
     * returns the same instance whatever context is passed.
     */
    public static McsUpdateMgrImpl getInstance(Context context) {
        synchronized (SYNC_MGR) {
            if (mInstance == null) {
                if (context == null) {
                    return null;
                }
                mInstance = new McsUpdateMgrImpl(context);
            }
            return mInstance;
        }
    }

    /**
     * The context is not stored or used.
     */
    private McsUpdateMgrImpl(Context context) {
    }
    
    private void notifyMcsUpdateFinish(McsUpdateTask task) {
      Logger.debug(TAG, "notifyMcsUpdateFinish.");
        if (isMgrEnabled()) {
            for (McsUpdateObserver observer : mUpdateObservers.getSnapshot()) {
                observer.onFinish(task);
            }
        }
    }

    private void notifyMcsUpdateProgress(McsUpdateTask task) {
      if (isMgrEnabled()) {
          for (McsUpdateObserver observer : mUpdateObservers.getSnapshot()) {
                observer.onProgress(task);
            }
        } 
    }

    private void notifyMcsUpdateStart(McsUpdateTask task) {
        Logger.debug(TAG, "notifiyMcsUpdateStart.");
        if (isMgrEnabled()) {
            for (McsUpdateObserver observer : mUpdateObservers.getSnapshot()) {
                observer.onStart(task);
            }
        }
    }
    
    /**
     * Clears the slot only if it still holds this task, so a finish from some other holder cannot
     * free the slot of the task now running.
     */
    private void onTaskFinished(McsUpdateTaskHolder task) {
        synchronized (SYNC_UPDATE) {
            if (mRunningTask == task) {
                mRunningTask = null;
            }
        }
    }
    
    /**
     * Takes the queue head under the lock but calls fireTask after releasing it. Nothing happens
     * while a task runs or the queue is empty; the finished callback calls this again to drain the
     * queue.
     */
    private void runNextTaskIfIdle() {
        McsUpdateTaskHolder taskToRun = null;
        synchronized (SYNC_UPDATE) {
            if (mRunningTask == null && !mQueuingTasks.isEmpty()) {
                taskToRun = mQueuingTasks.remove(0);
                mRunningTask = taskToRun;
            }
        }
        if (taskToRun != null) {
            fireTask(taskToRun);
        }
    }

    /**
     * With a null filter every queued task is cancelled; otherwise only those the filter matches
     * with false as the second argument. Cancelled queued tasks send their finish notifications
     * synchronously while SYNC_UPDATE is held. The running task is touched only when stopExistTask
     * is true, and is merely flagged through abortUpdate; its finish arrives later through the
     * engine's finished callback.
     */
    @Override
    public void cancelMcsUpdate(McsUpdateTaskFilter filter,
            boolean stopExistTask) {
        Logger.debug(TAG, "cancelMcsUpdate.");
        if (isMgrEnabled()) {
            synchronized (SYNC_UPDATE) {
                if (filter != null) {
                    Iterator<McsUpdateTaskHolder> itr = mQueuingTasks.iterator();
                    while (itr.hasNext()) {
                        McsUpdateTaskHolder task = itr.next();
                        if (filter.matches(task, false)) {
                            itr.remove();
                            task.onCanceledBeforeStart();
                        }
                    }
                } else {
                    for (McsUpdateTaskHolder task : mQueuingTasks) {
                        task.onCanceledBeforeStart();
                    }
                    mQueuingTasks.clear();
                }
                if (stopExistTask) {
                    if (mRunningTask != null && (filter == null || filter.matches(mRunningTask, true))) {
                        mRunningTask.abortUpdate();
                    }
                }
            }
        }
    }
    
    /**
     * Reached from McsUpdateTaskHolder.cancel. A queued task is removed and finished as Canceled
     * at once; any other task gets abortUpdate, which has no effect if the task has already
     * succeeded, failed, is installing or was cancelled.
     */
    void cancelMcsUpdate(McsUpdateTaskHolder task) {
      Logger.debug(TAG, "cancelDeviceScan.");
        if (isMgrEnabled() && task != null) {
            synchronized (SYNC_UPDATE) {
                for (Iterator itr = mQueuingTasks.iterator(); itr.hasNext();) {
                    if (task == itr.next()) {
                        itr.remove();
                        task.onCanceledBeforeStart();
                        return;
                    }
                }
                task.abortUpdate();
            }
        }
    }
    
    @Override
    public String getMcsVersion() {
        return mEngine.getVersion();
    }

    /**
     * Returns null when the manager is disabled or no task is running.
     */
    @Override
    public McsUpdateTask getRunningMcsUpdate() {
        McsUpdateTask result = null;
        if (isMgrEnabled()) {
            synchronized (SYNC_UPDATE) {
                result = mRunningTask;
            }
        }
        return result;
    }

    /**
     * Queued tasks are finished as Canceled immediately, but the running task is only flagged, so
     * it ends through its engine callbacks.
     */
    @Override
    protected void onMgrDisabled() {
        synchronized (SYNC_UPDATE) {
            for (McsUpdateTaskHolder task : mQueuingTasks) {
                task.onCanceledBeforeStart();
            }
            mQueuingTasks.clear();
            if (mRunningTask != null) {
                mRunningTask.abortUpdate();
            }
        }
    }

    /**
     * Returns null when disabled. Always appends a new task, even behind a running one, and fires
     * it only if nothing else is active.
     */
    @Override
    public McsUpdateTask queueMcsUpdate(McsUpdateRequest request,
            McsUpdateObserver observer) {
        McsUpdateTaskHolder result = null;
        if (isMgrEnabled()) {
            result = new McsUpdateTaskHolder(request, observer);
            synchronized (SYNC_UPDATE) {
                mQueuingTasks.add(result);
            }
            runNextTaskIfIdle();
        }
        return result;
    }

    @Override
    public void registerUpdateObserver(McsUpdateObserver observer) {
        mUpdateObservers.add(observer);
    }

    /**
     * Joins existing work instead of adding to it: if a task is running or queued, the observer is
     * attached to the running task, or else to the queue head, and the request is dropped.
     * Example: with A running and B queued, the call returns A with the observer added; only when
     * fully idle is a new task created and fired.
     */
    @Override
    public McsUpdateTask startMcsUpdate(McsUpdateRequest request,
            McsUpdateObserver observer) {
        McsUpdateTaskHolder result = null;
        if (isMgrEnabled()) {
            synchronized (SYNC_UPDATE) {
                if (mRunningTask != null || !mQueuingTasks.isEmpty()) {
                    result = (mRunningTask != null) ? mRunningTask : mQueuingTasks.get(0);
                    result.attachObserver(observer);
                } else {
                    result = new McsUpdateTaskHolder(request, observer);
                    mQueuingTasks.add(result);
                }
            }
            runNextTaskIfIdle();
        }
        return result;
    }

    /**
     * Removes the observer from the global list and from the per-task observers of the running and
     * every queued task.
     */
    @Override
    public void unregisterUpdateObserver(McsUpdateObserver observer) {
        mUpdateObservers.remove(observer);
        synchronized (SYNC_UPDATE) {
            if (mRunningTask != null) {
                mRunningTask.detachObserver(observer);
            }
            for (McsUpdateTaskHolder task : mQueuingTasks) {
                task.detachObserver(observer);
            }
        }
    }

    
    /**
     * State of one update job, plus the EngineObserver the engine calls back. Status, progress and
     * the updated flag are written from engine callbacks and read by callers without taking a
     * lock.
     */
    private final class McsUpdateTaskHolder implements McsUpdateTask {
        
        private final SnapshotList<McsUpdateObserver> mObservers = new SnapshotList<McsUpdateObserver>(1);
        private final EngineObserver mEngineObserver = new EngineObserver();
        private Status mStatus = Status.Ready;
        private float mProgress = 0f;
        final McsUpdateRequest updateRequest;
        /**
         * Volatile because it is set on cancel paths and read back to the engine through
         * EngineObserver.cancel().
         */
        private volatile boolean mCanceled = false;
        private volatile boolean mUpdated = false;
        private McsEngineUpdate mEngine = null;
        
        public McsUpdateTaskHolder(McsUpdateRequest request, McsUpdateObserver observer) {
            updateRequest = request;
            if (observer != null) {
                mObservers.add(observer);
            }
        }
        
        /**
         * Only Ready, Connecting and Downloading can be aborted; any other status, Installing
         * included, is left as it is and the flag stays unset.
         */
        void abortUpdate() {
            switch (mStatus) {
            case Ready:
            case Connecting:
            case Downloading:
                mCanceled = true;
                mStatus = Status.Canceling;
                break;
            }
        }

        /**
         * Holds the holder's monitor while storing the engine, pairing with detachEngine.
         */
        void attachEngine(McsEngineUpdate engine) {
            synchronized (this) {
                mEngine = engine;
                mEngine.addObserver(mEngineObserver);
            }
        }
        
        void attachObserver(McsUpdateObserver observer) {
            if (observer != null) {
                mObservers.add(observer);
            }
        }

        @Override
        public void cancel() {
            cancelMcsUpdate(this);
        }
        
        /**
         * Swaps the reference out under the monitor and removes the observer after releasing it; a
         * second call returns early, so detaching twice is harmless.
         */
        void detachEngine() {
            McsEngineUpdate engine;
            synchronized (this) {
                if (mEngine == null) {
                    return;
                }
                engine = mEngine;
                mEngine = null;
            }
            engine.removeObserver(mEngineObserver);
        }
        
        void detachObserver(McsUpdateObserver observer) {
            mObservers.remove(observer);
        }

        @Override
        public float getUpdateProgress() {
            return mProgress;
        }

        @Override
        public McsUpdateRequest getUpdateRequest() {
            return updateRequest;
        }

        @Override
        public Status getUpdateStatus() {
            return mStatus;
        }

        @Override
        public boolean isUpdated() {
            return mUpdated;
        }
        
        /**
         * Used for tasks that never reached the engine: marks them Canceled with full progress,
         * then notifies the task's observers before the global ones, the same order finished()
         * uses.
         */
        void onCanceledBeforeStart() {
            mCanceled = true;
            mStatus = Status.Canceled;
            mProgress = 1f;
            for (McsUpdateObserver each : mObservers.getSnapshot()) {
                each.onFinish(this);
            }
            notifyMcsUpdateFinish(this);
        }

        class EngineObserver implements McsEngineUpdate.UpdateObserver{
            
            @Override
            public boolean cancel() {
                return mCanceled;
            }

            /**
             * Status choice: success wins; otherwise reachEnd or the cancel flag gives Canceled;
             * otherwise Failed. Example: success false, reachEnd false, mCanceled true gives
             * Canceled.
             */
            @Override
            public void finished(boolean success, boolean reachEnd, boolean modified) {
                if (success) {
                    mStatus = Status.Succeeded;
                } else if (reachEnd || mCanceled) {
                    mStatus = Status.Canceled;
                } else {
                    mStatus = Status.Failed;
                }
                mProgress = 1f;
                mUpdated = modified;
                // The engine is detached and the slot freed before any observer runs, so an
                // observer that queues or starts an update during onFinish finds no running task.
                detachEngine();
                onTaskFinished(McsUpdateTaskHolder.this);
                for (McsUpdateObserver each : mObservers.getSnapshot()) {
                    each.onFinish(McsUpdateTaskHolder.this);
                }
                notifyMcsUpdateFinish(McsUpdateTaskHolder.this);
                
                // Fired last, so the next task starts only after this task's finish notifications.
                runNextTaskIfIdle();
            }

            /**
             * Worked values: stage 0 with done 30 of total 60 gives 0.25; stage 1 with the same
             * numbers gives 0.75, and done equal to total in stage 1 gives 1.0 with status
             * Installing. Any stage other than 1 maps to the lower half. When total is 0 the
             * progress keeps its previous value, yet status still becomes Downloading.
             */
            @Override
            public void progress(int done, int total, int stage) {
                mStatus = Status.Downloading;
                // The first stage fills the lower half of the progress, stage 1 the upper half.
                if (total != 0) {
                    mProgress = (float)done / (float)total;
                    mProgress *= 0.5f;
                }
                if (1 == stage && total != 0) {
                    mProgress += 0.5f;
                    if (done == total) {
                        mStatus = Status.Installing;
                    }
                }
                for (McsUpdateObserver each : mObservers.getSnapshot()) {
                    each.onProgress(McsUpdateTaskHolder.this);
                }
                notifyMcsUpdateProgress(McsUpdateTaskHolder.this);
            }

            /**
             * Profiles go only to the globally registered observers, not to the task's own ones,
             * and are dropped while the manager is disabled.
             */
            @Override
            public void report(final UpdateProfile profile) {
                if (isMgrEnabled()) {
                    for (McsUpdateObserver each : mUpdateObservers.getSnapshot()) {
                        each.reportUpdateProfile(profile);
                    }
                }
            }

            /**
             * Connecting lasts until the first progress callback switches the status to
             * Downloading.
             */
            @Override
            public void started() {
                mStatus = Status.Connecting;
                for (McsUpdateObserver each : mObservers.getSnapshot()) {
                    each.onStart(McsUpdateTaskHolder.this);
                }
                notifyMcsUpdateStart(McsUpdateTaskHolder.this);
            }
        }
    }
}
