package com.zenrivio.subscription.messages;

import android.app.Activity;
import android.content.Context;

import com.intel.android.log.Logger;
import com.zenrivio.app.AlertDialog;
import com.zenrivio.subscription.NotificationUtility;
import com.zenrivio.subscription.SubscriptionBase;
import com.zenrivio.subscription.SubscriptionManagerImpl;
import com.zenrivio.vsm.ext.SBMGlobal;

/**
 * The definition of MessageManager
 */

public abstract class MessageManager<S extends SubscriptionBase<?, ?>> {
    /**
     * Subclasses supply the dialog, the display hooks for schedule, application and system
     * triggers, and the foreground-activity lookup. This base holds only the context and the
     * notification flag.
     */
    private static final String TAG = SubscriptionManagerImpl.getTag(MessageManager.class);
    /**
     * Application context to be used in the class.
     */
    protected Context mApplicationContext;

    /**
     * Flag used to control clearing notifications
     */
    protected boolean mClearNotification = false;

    /**
     * Abstract method to build dialogs based on subscription status changes.
     *
     * @return the AlertDialog built for a particular subscription status.
     */
    public abstract AlertDialog buildDialog();

    /**
     * Clears the notification if the clear flag is set.
     */
    protected void clearNotification() {

        if (Logger.isLoggable(TAG, 3)) Logger.debug(TAG, "clearNotification() started.");

        // Subclasses decide when hiding is wanted by setting mClearNotification. It starts false,
        // so by default this method only logs.
        if (mClearNotification) {
            NotificationUtility.hideNotification(mApplicationContext);
        }

        if (Logger.isLoggable(TAG, 3)) Logger.debug(TAG, "clearNotification() ended.");
    }

    /**
     * Release tasks to be performed once return.
     */
    public abstract void release();

    /**
     * Method should be called to check if UI flow is handled by Base.
     *
     * @return true if UI can be initiated by subscription service or false if it can't be
     *         initiated.
     */
    public abstract boolean isUIFlowSupported();

    /**
     * Method that does display specific initializations.
     */
    public abstract void initialize();

    /**
     * Method to show a message when the subscription query is checked on schedule.
     *
     * @param subscriptionStatus the current subscription status details that needs to be shown
     *                           in the message.
     */
    public abstract void showMessageOnScheduleCheck(S subscriptionStatus);

    /**
     * Method to display messages based on
     * subscription queries initiated from a running application.
     *
     * @param subscriptionStatus status details to display message based on subscription status.
     */
    public abstract void showMessageOnApplicationIntentReceived(S subscriptionStatus);

    /**
     * Method to display messages based on
     * subscription queries initiated from a system intent.
     *
     * @param subscriptionStatus status details to display message based on subscription status.
     */
    public abstract void showMessageOnSystemIntentReceived(S subscriptionStatus);

    /**
     * Method to get currently running activity from MMS context
     *
     * @return the foreground activity currently running from MMS context
     */
    public abstract Activity getMMSRunningForegroundActivity();

    /**
     * MessageManager base class constructor.
     *
     * @param context the context of the application for which the subscription service is created.
     */
    public MessageManager(Context context) {
        // Only the application context is kept, so a manager built from an Activity does not hold
        // that Activity after it is destroyed. The context passed in must not be null.
        mApplicationContext = context.getApplicationContext();
    }

    /**
     * Shows the memory-resident icon that tells the protection is running (the memory-resident
     * setting turned on).
     */
    public void show(Activity activity) {
        SBMGlobal.showMemoryResidentIcon(activity);
    }

    /**
     * Removes the memory-resident icon (the memory-resident setting turned off).
     */
    public void dismiss(Activity activity) {
        SBMGlobal.cancelMemoryResidentIcon(activity);
    }

}
