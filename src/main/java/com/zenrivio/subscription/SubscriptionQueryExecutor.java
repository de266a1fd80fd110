package com.zenrivio.subscription;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import com.intel.android.debug.Tracer;
import com.intel.android.concurrent.LooperHandler;

/**
 * Runs one subscription query for a trigger intent on a shared worker thread. It skips the query
 * when a check is already running.
 */
public final class SubscriptionQueryExecutor implements Handler.Callback
{
    String TAG = SubscriptionManagerImpl.getTag(SubscriptionQueryExecutor.class);

    private Intent mTriggerIntent;

    private Context mContext;

    private SubscriptionQueryTriggerEventBroadcastReceiver mSubQueryTriggerEventBR;

    private SubscriptionQueryStateManager mSubQueryStateManager;

    private int mFeedbackTimeoutSeconds = 60;

    /**
     * All executors share this one daemon HandlerThread, so queries run one at a time in message
     * order.
     */
    private static class Worker
    {
        private final HandlerThread mWorkerThread = new HandlerThread("SubscriptionQueryExecutor.Worker");

        private Handler mWorkerHandler;

        private static volatile Worker sInstance;

        private Worker()
        {
            mWorkerThread.setDaemon(true);
            mWorkerThread.start();
        }

        /**
         * Creates the single worker lazily on first use.
         */
        public static Worker getInstance()
        {
            if (sInstance == null)
            {
                synchronized (Worker.class)
                {
                    if (sInstance == null)
                    {
                        sInstance = new Worker();
                    }
                }
            }

            return sInstance;
        }

        /**
         * Each attach replaces the handler, so later messages go to the executor that attached
         * most recently.
         */
        public void attach(final SubscriptionQueryExecutor executor)
        {
            mWorkerHandler = new LooperHandler(mWorkerThread.getLooper(), executor);
        }

    }

    public SubscriptionQueryExecutor(final Context context, Intent triggerIntent,
            SubscriptionQueryTriggerEventBroadcastReceiver subQueryTriggerEventBR, int feedbackTimeoutSeconds)
    {
        mContext = context;
        mTriggerIntent = triggerIntent;
        mSubQueryTriggerEventBR = subQueryTriggerEventBR;
        mFeedbackTimeoutSeconds = feedbackTimeoutSeconds;
        TAG = "BR+" + TAG;

        Worker.getInstance().attach(this);
    }

    /**
     * Issues the query and then blocks up to the feedback timeout. Both steps are skipped if the
     * initialization wait returns false.
     */
    private synchronized void querySubscriptionSync()
    {
        if (Tracer.isLoggable(TAG, Log.DEBUG))
        {
            Tracer.d(TAG, "Sync subscription query starting.");
        }

        if (mSubQueryStateManager.waitOnSubscriptionManagerInitialization())
        {
            mSubQueryStateManager.doSubscriptionQuery(mTriggerIntent);

            mSubQueryStateManager.waitOnSubscriptionQueryFeedbackBroadcastReceiverToComplete(mFeedbackTimeoutSeconds);

            if (Tracer.isLoggable(TAG, Log.DEBUG))
            {
                Tracer.d(TAG, "Sync subscription query completed.");
            }
        }
    }

    public void execute()
    {
        // Posts to whichever executor attached last, which is not necessarily this one.
        Worker.getInstance().mWorkerHandler.sendEmptyMessage(0);
    }

    @Override
    public boolean handleMessage(final Message msg)
    {
        if (Tracer.isLoggable(TAG, Log.DEBUG))
        {
            Tracer.d(TAG, "Start Executing from SubscriptionQueryExecutor.");
        }

        SubscriptionManagerImpl subscriptionManager = SubscriptionManagerImpl.getInitializedInstance(mContext);
        mSubQueryStateManager = subscriptionManager.getSubscriptionQueryStateManager();

        SubscriptionQueryIntent subscriptionIntent = new SubscriptionQueryIntent(mTriggerIntent);
        SubscriptionQueryTriggerType requestorId = subscriptionIntent.getRequestorIdExtra();

        // Claims the running state for this requestor. setNotRunning must remain the last step so
        // a later trigger can run.
        if (mSubQueryStateManager.setRunningIfNoSubscriptionCheckRunning(requestorId))
        {
            if (Tracer.isLoggable(TAG, Log.DEBUG))
            {
                Tracer.d(TAG, "Not running. Run subscription query");
            }

            mSubQueryStateManager.notifyFeedbackStart();

            querySubscriptionSync();

            // Trigger completion for the receiver is reported only after the feedback wait has
            // ended.
            mSubQueryStateManager.notifyTriggerCompleted(mSubQueryTriggerEventBR);

            mSubQueryStateManager.setNotRunning();
        }
        else if (Tracer.isLoggable(TAG, Log.DEBUG))
        {
            Tracer.d(TAG, "Already running. Skip subscription query.");
        }

        if (Tracer.isLoggable(TAG, Log.DEBUG))
        {
            Tracer.d(TAG, "End Executing from SubscriptionQueryExecutor.");
        }

        // Every message is reported as handled.
        return true;
    }

}
