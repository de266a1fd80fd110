/*
 * Runs a subscription query on a background thread. onPreExecute gets the query state manager and
 * trigger receiver from the initialized SubscriptionManagerImpl. When a task fragment is given and
 * no actions are pending, it also raises a non-cancelable progress dialog on the UI thread.
 * doInBackground waits for manager initialization, waits out any running check, records a trigger
 * start, sends a normal or forced query intent and blocks until the trigger receiver completes or
 * the timeout ends. onPostExecute dismisses the dialog and finishes the fragment. The dialog lives
 * in a static field of SubscriptionQueryTaskFragment, which the feedback receiver may also dismiss
 * and clear.
 */
package com.zenrivio.subscription;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.intel.android.debug.Tracer;
import com.zenrivio.resources.R;

import java.util.concurrent.TimeUnit;

public final class SubscriptionQueryBroadcastAsyncTask extends AsyncTask<Void, Void, Void>
{
    /**
     * TAG is left non-final because the constructor prefixes it with TASK+ or APP+, so log lines
     * show whether a fragment or the application launched the task.
     */
    String TAG = SubscriptionManagerImpl.getTag(SubscriptionQueryBroadcastAsyncTask.class);

    private final SubscriptionQueryTaskFragment mTaskFragment;

    private SubscriptionQueryTriggerEventBroadcastReceiver mSubQueryTriggerEventBR;

    private Context mContext;

    private final SubscriptionQueryTriggerType mTriggerType;

    private boolean mForcedQuery;

    /**
     * The constructor always overwrites this 60-second default; the value is passed as the limit
     * to each wait on the trigger receiver.
     */
    private int mBroadcastTimeoutSeconds = 60;

    /**
     * Assigned in onPreExecute, and broadcastSubscriptionTrigger calls it without checking for
     * null.
     */
    public SubscriptionQueryStateManager mSubQueryStateManager;



    public SubscriptionQueryBroadcastAsyncTask(final Context context, final int broadcastTimeoutSeconds,
            final SubscriptionQueryTaskFragment taskFragment, final SubscriptionQueryTriggerType triggerType,
            final boolean forcedQuery)
    {
        mContext = context;
        mBroadcastTimeoutSeconds = broadcastTimeoutSeconds;
        mTaskFragment = taskFragment;
        mTriggerType = triggerType;
        mForcedQuery = forcedQuery;

        if (mTaskFragment != null)
        {
            TAG = "TASK+" + TAG;
        }
        else
        {
            TAG = "APP+" + TAG;
        }
    }

    /**
     * Synchronized on this task. Nothing is sent when waitOnSubscriptionManagerInitialization
     * returns false. When a check is already running, a trigger start with a null receiver is
     * recorded first, and the wait's result decides whether the query is sent. The wait after
     * sending is bounded by the same timeout and its result is ignored. It always returns null.
     */
    private synchronized Void broadcastSubscriptionTrigger()
    {
        if (Tracer.isLoggable(TAG, Log.DEBUG))
        {
            Tracer.d(TAG, "Sync subscription broadcast starting.");
        }

        // Stays true when no check is running, so the query goes out at once; only the wait on a
        // running check can turn it false.
        boolean sendBroadcastMessage = true;

        if (mSubQueryStateManager.waitOnSubscriptionManagerInitialization())
        {
            if (mSubQueryStateManager.isSubscriptionCheckRunning())
            {
                if (Tracer.isLoggable(TAG, Log.DEBUG))
                {
                    Tracer.d(TAG, "Sync subscription broadcast has encountered a running subscription check.");
                }

                mSubQueryStateManager.notifyTriggerStart(null);

                sendBroadcastMessage = mSubQueryStateManager
                        .waitOnSubscriptionTriggerBroadcastReceiverToComplete(mBroadcastTimeoutSeconds);
            }
            else if (Tracer.isLoggable(TAG, Log.WARN))
            {
                Tracer.e(TAG, "Sync subscription broadcast is not running subscription check.");
            }

            if (sendBroadcastMessage)
            {
                // The trigger start is recorded with the receiver before the intent is sent, so
                // the wait below has a receiver to wait on.
                mSubQueryStateManager.notifyTriggerStart(mSubQueryTriggerEventBR);

                // A forced query goes through sendSubscriptionForcedQueryIntent; otherwise the
                // normal query intent is sent with the same trigger type.
                if (mForcedQuery)
                {
                    SubscriptionManagerImpl.sendSubscriptionForcedQueryIntent(mContext, mTriggerType);
                }
                else
                {
                    SubscriptionManagerImpl.sendSubscriptionQueryIntent(mContext, mTriggerType);

                }

                mSubQueryStateManager
                        .waitOnSubscriptionTriggerBroadcastReceiverToComplete(mBroadcastTimeoutSeconds);
            }
            else if (Tracer.isLoggable(TAG, Log.WARN))
            {
                Tracer.w(TAG, "Something went wrong with waitOnSubscriptionTriggerBroadcastReceiverToComplete .");
            }

            if (Tracer.isLoggable(TAG, Log.DEBUG))
            {
                Tracer.d(TAG, "Sync subscription broadcast completed.");
            }
        }

        return null;

    }

    @Override
    protected Void doInBackground(Void... v)
    {
        if (mTaskFragment != null)
        {
            if (Tracer.isLoggable(TAG, Log.DEBUG))
            {
                Tracer.d(TAG, "Executing from TaskFragment.");
            }
        }
        else
        {
            if (Tracer.isLoggable(TAG, Log.DEBUG))
            {
                Tracer.d(TAG, "Executing from Application.");
            }
        }

        try
        {
            broadcastSubscriptionTrigger();
        }
        catch (Throwable error)
        {
            // Any Throwable from the broadcast is wrapped and rethrown, so it fails the AsyncTask
            // instead of being logged here.
            throw new RuntimeException(error);
        }

        // The sleep happens only for a fragment-launched task whose dialog is still set; an
        // interrupt just logs and returns early.
        if (mTaskFragment != null && SubscriptionQueryTaskFragment.sProgressDlg != null)
        {
            try
            {
                // Runs on the background thread, so this keeps the dialog visible for 2 more
                // seconds without blocking the UI thread.
                java.lang.Thread.sleep(TimeUnit.SECONDS.toMillis(2));
            }
            catch (InterruptedException e)
            {
                if (Tracer.isLoggable(TAG, Log.ERROR))
                {
                    Tracer.e(TAG, "Error while executing Thread.Sleep:" + e.toString());
                }
            }
        }

        return null;

    }

    /**
     * Runs on the UI thread after doInBackground.
     */
    @Override
    protected void onPostExecute(Void v)
    {
        super.onPostExecute(v);

        if (mTaskFragment != null)
        {
            if (SubscriptionQueryTaskFragment.sProgressDlg != null)
            {

                if (Tracer.isLoggable(TAG, Log.DEBUG))
                {
                    Tracer.d(TAG, "Progress Dialog found. Dismissing");
                }

                // Checked again because the static dialog can be dismissed and cleared elsewhere
                // during the background wait, for example by the feedback receiver.
                if (SubscriptionQueryTaskFragment.sProgressDlg != null
                        && SubscriptionQueryTaskFragment.sProgressDlg.isShowing())
                {
                    SubscriptionQueryTaskFragment.sProgressDlg.dismiss();
                    // Clearing the static field matters because onPreExecute raises a new dialog
                    // only when sProgressDlg is null.
                    SubscriptionQueryTaskFragment.sProgressDlg = null;
                }
            }

            // The fragment is finished whenever one was given, whether or not a dialog was found.
            mTaskFragment.finish();

            if (Tracer.isLoggable(TAG, Log.DEBUG))
            {
                Tracer.d(TAG, "Executed from TaskFragment.");
            }
        }
        else
        {
            if (Tracer.isLoggable(TAG, Log.DEBUG))
            {
                Tracer.d(TAG, "Executed from Application.");
            }
        }

        if (Tracer.isLoggable(TAG, Log.DEBUG))
        {
            Tracer.d(TAG, "Done Executing from AsyncTask.");
        }
    }

    /**
     * Runs on the thread that calls execute, before the background work. On a lookup failure it
     * shows fragment dialog 1, logs the error and calls cancel(true). Per the AsyncTask contract,
     * a task cancelled before it starts does not run doInBackground, and onCancelled is called in
     * place of onPostExecute.
     */
    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();

        if (Tracer.isLoggable(TAG, Log.DEBUG))
        {
            Tracer.d(TAG, "Start Executing from AsyncTask.");
        }


        try
        {
            Tracer.d(TAG, "Getting initializedInstance() from SubscriptionManagerImpl");

            SubscriptionManagerImpl subscriptionManager = SubscriptionManagerImpl.getInitializedInstance(mContext);

            Tracer.d(TAG, "Getting getSubscriptionQueryStateManager() from SubscriptionManagerImpl");

            mSubQueryStateManager = subscriptionManager.getSubscriptionQueryStateManager();

            Tracer.d(TAG, "Getting getSubscriptionTriggerBroadcastReceiver() from SubscriptionManagerImpl");

            mSubQueryTriggerEventBR = subscriptionManager.getSubscriptionTriggerBroadcastReceiver();

            Tracer.d(TAG, "Getting getSubscriptionTriggerBroadcastReceiver() from SubscriptionManagerImpl");
        }
        catch (Throwable e)
        {
            if (mTaskFragment != null)
            {
                mTaskFragment.showDialog(1);
            }

            if (Tracer.isLoggable(TAG, Log.ERROR))
            {
                Tracer.e(TAG, "Cancel execution from AsyncTask due to exception: ", e);
            }

            cancel(true);

            return;
        }

        if (mTaskFragment != null)
        {

            // No dialog is raised while SubscriptionBroadcastReceiver reports pending actions.
            if (!SubscriptionBroadcastReceiver.sHasPendingActions.get())
            {
                mTaskFragment.getActivity().runOnUiThread(new Runnable()
                {

                    @Override
                    public void run()
                    {
                        // Checked on the UI thread so that a dialog already raised by an earlier
                        // task is reused rather than stacked.
                        if (SubscriptionQueryTaskFragment.sProgressDlg == null)
                        {
                            if (Tracer.isLoggable(TAG, Log.DEBUG))
                            {
                                Tracer.d(TAG, "Raising Progress Dialog");
                            }

                            Context c = mTaskFragment.getActivity();
                            SubscriptionQueryTaskFragment.sProgressDlg = ProgressDialog
                                    .show(c, mContext.getString(R.string.app_short_name),
                                            c.getString(R.string.sub_query_checking_subscription), true);
                            // The dialog cannot be closed by back or by an outside touch; key
                            // presses go to the ApplicationControl listener, which is bound to the
                            // activity context.
                            SubscriptionQueryTaskFragment.sProgressDlg.setCancelable(false);
                            SubscriptionQueryTaskFragment.sProgressDlg.setCanceledOnTouchOutside(false);

                            SubscriptionQueryTaskFragment.sProgressDlg
                                    .setOnKeyListener(new ApplicationControl.OnKeyListener().setContext(c));
                        }
                    }
                });
            }
        }



    }
}
