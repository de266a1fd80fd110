/*
 * Runs submitted tasks one at a time on a single low-priority worker thread and tells registered
 * observers when each task starts and finishes. submit starts the worker when needed. The worker
 * waits on its own monitor until a task is queued, runs the queue empty, and ends by itself after
 * an idle minute; the next submit then starts a fresh worker. The executing task is shared through
 * mRunningTask under SYNC_OBJ. stop blocks until the worker has ended, and any tasks still queued
 * are dropped.
 */
package com.zenrivio.cleaner.storage;

import com.intel.android.log.Logger;
import com.zenrivio.cleaner.storage.StorageCleaner.TaskObserver;
import com.zenrivio.cleaner.storage.StorageCleaner.TaskState;

import java.util.ArrayList;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

final class TaskDispatcher {
    /**
     * Worker thread; its own monitor guards mRequested, mNeedExit and mIsExited, while the
     * concurrent queue holds pending tasks.
     */
    private class TaskDispatchThread extends Thread {
        private final String TAG = "TaskDispatchThread";
        /**
         * Idle time in milliseconds after which the worker ends if nothing was submitted.
         */
        private final int WAIT_DURATION = 60000;
        private boolean mRequested = false;
        private boolean mNeedExit = false;
        private boolean mIsExited = false;
        private Queue<Task> mTaskQueue;

        private TaskDispatchThread() {
            mTaskQueue = new ConcurrentLinkedQueue<Task>();
        }

        public boolean isExited() {
            boolean isExited = false;

            synchronized (this) {
                isExited = mIsExited;
            }

            return isExited;
        }

        /**
         * Blocks the caller until run() has finished and set mIsExited. notify() wakes the worker
         * if it is waiting. An interrupt does not end the wait; it is re-asserted once it is over.
         */
        public void requestExit() {
            Logger.debug(TAG, "requestExit");
            synchronized (this) {
                mNeedExit = true;
                notify();

                boolean interrupted = false;
                while (!mIsExited) {
                    try {
                        this.wait();
                    } catch (InterruptedException ex) {
                        interrupted = true;
                        Logger.error(TAG, "requestExit exception" + ex);
                    }
                }
                if (interrupted) {
                    Thread.currentThread().interrupt();
                }
            }
        }

        @Override
        public void run() {
            try {
                Logger.debug(TAG, "start");

                mIsExited = false;

                while (true) {
                    synchronized (this) {
                        // Waiting is skipped when a submit or exit request has already arrived;
                        // otherwise submitTask or requestExit ends the wait through notify.
                        if (!mNeedExit && !mRequested) {
                            Logger.debug(TAG, "wait...");
                            wait(WAIT_DURATION);

                            // Nothing arrived within the idle period, so the worker ends;
                            // mIsExited is set under the same lock submitTask checks, so later
                            // tasks are refused and submit starts a replacement.
                            if (!mNeedExit && !mRequested) {
                                Logger.debug(TAG, "WAIT_DURATION without task submited, exit now");
                                mIsExited = true;
                                break;
                            }
                        }

                        // Exit takes priority over queued work; tasks left in the queue are
                        // cleared in finally.
                        if (mNeedExit) {
                            Logger.debug(TAG, "exit requested");
                            mNeedExit = false;
                            break;
                        }

                        // Cleared before the queue is drained, so a task queued during the drain
                        // sets it again and the next pass skips the wait.
                        if (mRequested) {
                            Logger.debug(TAG, "requested");
                            mRequested = false;
                        }
                    }

                    // process
                    Task task = null;
                    // Tasks run outside the monitor, so submitTask can keep queuing meanwhile;
                    // mRunningTask is published under SYNC_OBJ for getRunningTask and duplicate
                    // filtering, and observers are called on this thread.
                    while ((task = mTaskQueue.poll()) != null) {
                        synchronized (SYNC_OBJ) {
                            mRunningTask = task;
                        }

                        notifyStatusChange(task, TaskState.START);

                        Logger.debug(TAG, "execute task +++");
                        task.execute();
                        Logger.debug(TAG, "execute task ---");

                        synchronized (SYNC_OBJ) {
                            mRunningTask = null;
                        }

                        notifyStatusChange(task, TaskState.FINISH);
                    }
                }

            } catch (Exception ex) {
                // An exception from a task or an observer ends the worker; finally still marks it
                // exited so the next submit starts a new one.
                Logger.error(TAG, "exception: " + ex);
            } finally {
                // mIsExited is set last, under the monitor, and notifyAll then releases a caller
                // blocked in requestExit.
                synchronized (SYNC_OBJ) {
                    mRunningTask = null;
                }

                try {
                    mTaskQueue.clear();
                } catch (Exception e) {
                    Logger.debug(TAG, "clear queue exception: ", e);
                }

                synchronized (this) {
                    mIsExited = true;
                    notifyAll(); // in case someone is waiting.
                }

                Logger.debug(TAG, "exited.");
            }
        }

        /**
         * Returns false for a task that is running or already queued (queue matches use equals),
         * or when the worker has ended; otherwise queues it and wakes the worker.
         */
        public boolean submitTask(Task task) {
            Logger.debug(TAG, "submitTask");
            // filter duplicate submit
            if (mRunningTask == task || mTaskQueue.contains(task)) {
                Logger.debug(TAG, "discard duplicate submit task");
                return false;
            }

            synchronized (this) {
                if (mIsExited) {
                    return false;
                }
                mTaskQueue.add(task);
                mRequested = true;
                notify();
            }

            return true;
        }
    }

    private Object SYNC_OBJ = new Object();
    private Task mRunningTask = null;

    private TaskDispatchThread mThread = null;

    private ArrayList<TaskObserver> mObservers = new ArrayList<TaskObserver>();

    /**
     * Iterates a copy taken under the list's lock, so observers may register or unregister from
     * inside onStatusChange.
     */
    private void notifyStatusChange(Task task, TaskState state) {
        ArrayList<TaskObserver> observers = null;

        synchronized (mObservers) {
            observers = new ArrayList<TaskObserver>(mObservers);
        }

        for (TaskObserver l : observers) {
            l.onStatusChange(task, state);
        }
    }

    /**
     * Null while the worker is idle or between two tasks.
     */
    public Task getRunningTask() {
        synchronized (SYNC_OBJ) {
            return mRunningTask;
        }
    }

    /**
     * Returns false for null or for an observer already registered, so each observer is called
     * once per change.
     */
    public boolean regObserver(TaskObserver obs) {
        boolean ret = false;

        if (obs != null) {
            synchronized (mObservers) {
                if (!mObservers.contains(obs)) {
                    mObservers.add(obs);
                    ret = true;
                }
            }
        }

        return ret;
    }

    public synchronized void stop() {
        if (mThread != null && mThread.isExited() == false) {
            mThread.requestExit();
        }
    }

    /**
     * Returns false for null or a duplicate task. The worker can reach its idle timeout between
     * the isExited check and submitTask; submitTask then refuses, and a fresh worker is started
     * and asked once more.
     */
    public synchronized boolean submit(Task task) {
        if (task == null)
            return false;

        if (mThread == null || mThread.isExited()) {
            // TODO: one dispatch thread, how to manager thread pool if multi dispatcher?
            // also thread pool will be auto released if no task for a while?
            mThread = new TaskDispatchThread();
            mThread.setPriority(Thread.MIN_PRIORITY);
            mThread.start();
        }

        boolean ret = mThread.submitTask(task);
        if (!ret && mThread.isExited()) {
            mThread = new TaskDispatchThread();
            mThread.setPriority(Thread.MIN_PRIORITY);
            mThread.start();
            ret = mThread.submitTask(task);
        }
        return ret;
    }

    /**
     * Returns true for any non-null observer, whether or not it was registered.
     */
    public boolean unregObserver(TaskObserver obs) {
        if (obs == null)
            return false;

        synchronized (mObservers) {
            mObservers.remove(obs);
        }

        return true;
    }
}
