/*
 * Prompts a registered user whose device has no messaging registration id to open the registration
 * activity. startReminder starts the monitor only when messaging is available. While observing,
 * the object registers for license and messaging events, and license changes, registration and
 * unregistration each call onChanged so visibility is worked out again. Incoming messages are
 * ignored. Visibility depends only on the user_registered flag and on whether the delegate returns
 * a null registration id.
 */
package com.ixsarix.notification;

import android.app.PendingIntent;
import android.content.Context;
import android.os.Bundle;

import com.zenrivio.app.InternalIntent;
import com.zenrivio.license.LicenseManagerDelegate;
import com.zenrivio.license.LicenseObserver;
import com.zenrivio.messaging.MessagingManagerDelegate;
import com.zenrivio.messaging.MessagingObserver;
import com.zenrivio.notificationtray.Notification;
import com.zenrivio.notificationtray.NotificationDefaultContent;
import com.zenrivio.notificationtray.NotificationTray;
import com.zenrivio.notificationtray.toolkit.NotificationMonitor;
import com.zenrivio.provider.User;
import com.zenrivio.resources.R;
import com.intel.android.log.Logger;
import com.ixsarix.c2dm.C2DMRegistrationActivity;

public class CloudReminderNotification extends NotificationMonitor implements LicenseObserver,
        MessagingObserver {

    private CloudReminderNotification(final Context context) {
        super(context, R.integer.ws_ntf_cloud_id);
    }

    public static void startReminder(final Context context) {
        if (new MessagingManagerDelegate(context).isAvailable()) {
            new CloudReminderNotification(context).start();
        }
    }

    @Override
    protected boolean cancelNotification() {
        NotificationTray.getInstance(mContext).cancel(mContext.getResources().getInteger(R.integer.ws_ntf_cloud_id));
        return true;
    }

    @Override
    public void onLicenseChanged() {
        onChanged(false, false);
    }

    /**
     * Messages do not change registration state, so they need no evaluation.
     */
    @Override
    public void onMessage(final String message, final Bundle extras) {}

    @Override
    public void onRegistered(final String deviceId, final String accountToken) {
        // After a registration, getRegistrationId is expected to be non-null, which hides the
        // reminder on the next evaluation.
        onChanged(false, false);
    }

    @Override
    public void onUnregistered(final String deviceToken) {
        onChanged(false, false);
    }

    @Override
    protected void registerObserver() {
        super.registerObserver();
        Logger.debug("CloudReminder", "Register Observer");
        // Both observers are added here and removed together in unregisterObserver.
        new LicenseManagerDelegate(mContext).registerLicenseObserver(this);
        new MessagingManagerDelegate(mContext).registerMessagingObserver(this);
    }

    @Override
    protected boolean showNotification(final boolean force) {

        final Notification n = new Notification();

        n.mId = mContext.getResources()
                .getInteger(R.integer.ws_ntf_cloud_id);
        n.mPriority = mContext.getResources().getInteger(
                R.integer.ws_ntf_cloud_prior);
        n.mFlags = 1
                | (force ? 4 : 0);
        n.mTickerText = mContext.getText(R.string.ws_acenter_warning_register_c2dm_main);

        n.mContent = new NotificationDefaultContent(R.drawable.ws_c2dm,
                mContext.getText(R.string.ws_acenter_warning_register_c2dm_main),
                mContext.getText(R.string.ws_acenter_warning_register_c2dm_sub));

        // Unlike the toast-wrapped intents elsewhere in this package, a tap opens
        // C2DMRegistrationActivity directly.
        n.mContentIntent = PendingIntent.getActivity(mContext, 0, InternalIntent.get(mContext, C2DMRegistrationActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationTray.getInstance(mContext).notify(n, mUpdateListener);

        return true;
    }

    @Override
    protected void unregisterObserver() {
        super.unregisterObserver();
        Logger.debug("CloudReminder", "Unregister Observer");
        new LicenseManagerDelegate(mContext).unregisterLicenseObserver(this);
        new MessagingManagerDelegate(mContext).unregisterMessagingObserver(this);
    }

    @Override
    protected boolean updateVisibility() {

        // Stays false for users who are not registered, so they never see the reminder.
        boolean result = false;

        if (User.getBoolean(mContext, "user_registered")) {
            Logger.debug("CloudReminder", "Update Visibility");
            final MessagingManagerDelegate delegate = new MessagingManagerDelegate(mContext);
            result = (delegate.getRegistrationId() == null);
        }

        return result;
    }
}
