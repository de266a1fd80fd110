/*
 * Runs a boolean action on an executor, and when it returns false or throws, asks a RetryScheduler
 * to post another attempt. Retrying continues until the action succeeds, the scheduler declines or
 * the task is cancelled. mSync guards the cancel flag, the executing flag, the attempt count and
 * the pending retry callback, so execute() and cancel() can come from any thread. A fired retry
 * counts only if its callback is still the pending one; superseded or cleared callbacks do
 * nothing. onFinished reports success or a declined retry, but a cancel that takes effect before
 * success produces no report.
 */
package com.zenrivio.utils;

import android.util.Log;
import com.intel.android.log.Logger;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

public class RetryableTask {

    private static final String TAG = "RetryableTask";

    private final Object mSync = new Object();

    private final RetryScheduler mScheduler;

    private final Executor mExecutor;

    /**
     * Null only for subclasses built with the protected constructor.
     */
    private final Callable<Boolean> mAction;

    /**
     * One shared runnable for every attempt, so each run goes through doAction.
     */
    private final Runnable mExecutorCallback = new ExecutorCallback();

    private boolean mCancelled = false;

    /**
     * True from execute() until an attempt succeeds, the scheduler declines or cancellation is
     * observed; it stays true while a retry is pending.
     */
    private boolean mExecuting = false;

    /**
     * Reset to 0 by execute(); the first retry is scheduled with count 1, the second with 2, and
     * so on.
     */
    private long mAttemptCount = 0;

    /**
     * The single pending retry; identity checks against it decide whether a fired retry still
     * counts.
     */
    private Runnable mRetryCallback = null;

    public RetryableTask(Callable<Boolean> action, Executor executor, RetryScheduler scheduler) {
        mAction = action;
        mExecutor = executor;
        mScheduler = scheduler;
    }

    /**
     * The default onExecute would find no action here, so subclasses built this way supply their
     * own onExecute.
     */
    protected RetryableTask(Executor executor, RetryScheduler scheduler) {
        mAction = null;
        mExecutor = executor;
        mScheduler = scheduler;
    }

    public void cancel() {
        Runnable callback;
        synchronized (mSync) {
            mCancelled = true;
            // If an attempt is running or queued, only the flag is set; doAction sees it before
            // running and again before scheduling a retry.
            if (!mExecuting || mRetryCallback == null) {
                return;
            }
            mExecuting = false;
            callback = mRetryCallback;
            mRetryCallback = null;
        }
        // The scheduler is called outside the lock.
        mScheduler.cancel(callback);
    }

    final void doAction() {
        synchronized (mSync) {
            // Cancelled before this attempt started, so the attempt is dropped and no onFinished
            // is reported.
            if (mCancelled) {
                mExecuting = false;
                return;
            }
        }

        if (onExecute()) {
            synchronized (mSync) {
                mExecuting = false;
            }
            // Success ends the cycle; a cancel issued while the action ran does not stop this
            // report.
            onFinished(true);
        } else {

            RetryCallback callback = null;
            boolean scheduled = false;
            long attemptCount;

            synchronized (mSync) {
                if (mCancelled) {
                    mExecuting = false;
                    return;
                }
                // Each failure gets a new callback object, so an older one that still fires fails
                // the identity check in doRetry.
                mRetryCallback = callback = new RetryCallback();
                attemptCount = mAttemptCount += 1;
            }

            // Scheduled outside the lock; cancel() or execute() may clear or replace
            // mRetryCallback meanwhile, which the next block detects.
            scheduled = mScheduler.schedule(callback, attemptCount);

            // Set when the callback was replaced or cancelled while being scheduled
            RetryCallback staleCallback = null;
            synchronized (mSync) {
                // Still current: if the scheduler declined, the task ends here. Otherwise another
                // thread took over the callback, possibly cancelling it before it was scheduled,
                // so a successful schedule is undone below.
                if (mRetryCallback == callback) {
                    if (!scheduled) {
                        mExecuting = false;
                        mRetryCallback = null;
                    }
                } else {
                    staleCallback = callback;
                }
            }

            if (staleCallback != null && scheduled) {
                mScheduler.cancel(staleCallback);
            } else if (staleCallback == null && !scheduled) {
                // The scheduler declined and nothing superseded the attempt, so the task reports
                // failure.
                onFinished(false);
            }
        }
    }

    final void doRetry(Runnable callback) {
        synchronized (mSync) {
            // A callback replaced by execute() or cleared by cancel() is ignored.
            if (mRetryCallback != callback) {
                return;
            }
            mRetryCallback = null;
        }
        mExecutor.execute(mExecutorCallback);
    }

    public void execute() {
        Runnable callback;
        synchronized (mSync) {
            // Resets the count and clears cancellation before the check, so a call during a
            // running attempt revives a cancelled task and restarts counting.
            mAttemptCount = 0;
            mCancelled = false;
            // An attempt is already running or queued, so no second one is started.
            if (mExecuting && mRetryCallback == null) {
                return;
            }
            mExecuting = true;
            callback = mRetryCallback;
            mRetryCallback = null;
        }
        // A pending retry is dropped, and an attempt starts at once instead of waiting for its
        // delay.
        if (callback != null) {
            mScheduler.cancel(callback);
        }
        mExecutor.execute(mExecutorCallback);
    }

    protected boolean onExecute() {
        boolean result = false;
        try {
            result = mAction.call();
        } catch (Exception e) {
            if (Logger.isLoggable(TAG, Log.WARN)) {
                Logger.warn(TAG, "onExecute(): mAction = " + mAction, e);
            }
        }
        return result;
    }

    protected void onFinished(boolean success) {
    }

    public static interface RetryScheduler {

        void cancel(Runnable callback);

        /**
         * Returns false to stop retrying; count is the 1-based number of the retry being
         * requested.
         */
        boolean schedule(Runnable callback, long count);

    }

    private final class ExecutorCallback implements Runnable {

        @Override
        public void run() {
            doAction();
        }

    }

    private final class RetryCallback implements Runnable {

        @Override
        public void run() {
            doRetry(this);
        }

    }

}
