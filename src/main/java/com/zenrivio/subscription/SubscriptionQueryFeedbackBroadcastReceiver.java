/*
 * Receives subscription validation feedback broadcasts. It validates each intent and hands valid
 * results, with the current time, to SubscriptionManagerImpl. It then signals feedback completion
 * to the shared SubscriptionQueryStateManager. Without pending actions, invalid intents and caught
 * errors signal completion directly. With pending actions, a new thread dismisses the shared
 * progress dialog and waits for the message manager. That thread then signals completion and may
 * force the app to exit.
 */
package com.zenrivio.subscription;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.intel.android.debug.Tracer;

import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

public class SubscriptionQueryFeedbackBroadcastReceiver extends BroadcastReceiver
{

    private Context mContext;

    public AtomicBoolean onReceiveCalled = new AtomicBoolean(false);

    private final String TAG = SubscriptionManagerImpl.getTag(SubscriptionQueryFeedbackBroadcastReceiver.class);

    private SubscriptionQueryStateManager mSubQueryStateManager;

    /**
     * Returns false for null. Otherwise the intent must carry both the trigger-type and
     * subscription extras and have the feedback action; any error is logged at warn level.
     */
    private boolean isIntentValid(Intent intent)
    {
        if (intent != null)
        {
            IntentValidator validator = new IntentValidator(intent);
            validator.expectExtra(SubscriptionQueryIntent.EXTRA_VALIDATION_TRIGGER_TYPE)
                    .expectExtra(SubscriptionQueryIntent.EXTRA_SUBSCRIPTION)
                    .expectAction(SubscriptionQueryIntent.ACTION_SUBSCRIPTION_FEEDBACK);

            if (validator.hasErrors())
            {
                if (Tracer.isLoggable(TAG, Log.WARN))
                {
                    Tracer.w(TAG, "Invalid Intent received, with errors:" + validator.getErrorMessage());
                }
            }

            return !validator.hasErrors();
        }

        return false;
    }

    @Override
    public void onReceive(final Context context, Intent intent)
    {
        if (Tracer.isLoggable(TAG, Log.DEBUG))
        {
            Tracer.d(TAG, "onReceive Started");
        }

        // Locking the receiver serializes overlapping onReceive calls, which each overwrite
        // mContext and mSubQueryStateManager.
        synchronized (this)
        {
            mContext = context;

            SubscriptionManagerImpl subscriptionManager = SubscriptionManagerImpl.getInitializedInstance(mContext);
            mSubQueryStateManager = subscriptionManager.getSubscriptionQueryStateManager();

            try
            {

                if (isIntentValid(intent))
                {
                    // The result is recorded before completion is signalled, so waiters released
                    // by the signal find the new validation state.
                    subscriptionManager.onSubscriptionValidationFinished(new Date(), intent);

                    boolean threadRunning = SubscriptionBroadcastReceiver.sHasPendingActions.get();

                    if (Tracer.isLoggable(TAG, Log.DEBUG))
                    {
                        Tracer.d(TAG, "Checking for pending actions outside thread: " + threadRunning);
                    }

                    // With pending actions, the blocking wait runs on a new thread, so onReceive
                    // returns right away instead of blocking the thread that delivers broadcasts.
                    if (threadRunning)
                    {
                        new Thread()
                        {
                            @Override
                            public void run()
                            {
                                // Clearing the static dialog here makes the re-check in the async
                                // task's onPostExecute skip a second dismiss.
                                if (SubscriptionQueryTaskFragment.sProgressDlg != null)
                                {
                                    if (Tracer.isLoggable(TAG, Log.DEBUG))
                                    {
                                        Tracer.d(TAG, "Progress Dialog found. Dismissing.");
                                    }

                                    SubscriptionQueryTaskFragment.sProgressDlg.dismiss();
                                    SubscriptionQueryTaskFragment.sProgressDlg = null;
                                }

                                mSubQueryStateManager.waitOnMessageManagerToComplete();

                                mSubQueryStateManager.notifyFeedbackCompleted();

                                // The exit is forced only after completion is signalled, and it
                                // requires the application context to be an ApplicationControl.
                                if (SubscriptionBroadcastReceiver.sExitAfterPendingActionsComplete.get())
                                {
                                    Context applicationContext = mContext.getApplicationContext();
                                    ApplicationControl appControl = (ApplicationControl) applicationContext;
                                    appControl.forceAppExit(applicationContext);
                                }
                            }
                        }.start();
                    }
                    else
                    {
                        if (Tracer.isLoggable(TAG, Log.DEBUG))
                        {
                            Tracer.d(TAG, "No pending actions to be completed.");
                        }

                        mSubQueryStateManager.notifyFeedbackCompleted();
                    }
                }
                else
                {
                    if (Tracer.isLoggable(TAG, Log.WARN))
                    {
                        Tracer.w(TAG, "The intent is invalid, no work to be done.");
                    }

                    // An invalid intent still signals completion, the same as a valid one with no
                    // pending actions.
                    mSubQueryStateManager.notifyFeedbackCompleted();
                }
            }
            catch (Throwable e)
            {
                if (Tracer.isLoggable(TAG, Log.ERROR))
                {
                    Tracer.e(TAG, "Exception :" + e.toString());
                }

                // Caught errors also signal completion, so a thrown exception does not leave the
                // query flow waiting on feedback.
                mSubQueryStateManager.notifyFeedbackCompleted();
            }

            if (Tracer.isLoggable(TAG, Log.DEBUG))
            {
                Tracer.d(TAG, "onReceive completed.");
            }
        }
    }
}
