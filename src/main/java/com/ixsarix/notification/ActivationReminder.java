/*
 * Shows a tray reminder asking the user to activate, driven by the notification monitor base class
 * through the overridden show, cancel, visibility and observer hooks. The reminder is visible only
 * while registration is not forced, the user is not registered and the configured show count is
 * positive. License changes are observed alongside the base observers and trigger a re-check
 * unless the user has dismissed the reminder. Posting this reminder also cancels the register-now
 * reminder, so the two do not stay in the tray together.
 */
package com.ixsarix.notification;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.intel.android.log.Logger;
import com.zenrivio.app.InternalIntent;
import com.zenrivio.license.LicenseManagerDelegate;
import com.zenrivio.license.LicenseObserver;
import com.zenrivio.notificationtray.Notification;
import com.zenrivio.notificationtray.NotificationDefaultContent;
import com.zenrivio.notificationtray.NotificationTray;
import com.zenrivio.notificationtray.toolkit.NotificationMonitor;
import com.zenrivio.provider.User;
import com.zenrivio.resources.R;
import com.zenrivio.wsstorage.ConfigManager;
import com.ixsarix.utils.QuaveVexIntents;

public class ActivationReminder extends NotificationMonitor implements LicenseObserver {
    public ActivationReminder (Context context) {
        // Identifies this monitor to the base class by the activate-notification id resource.
        super(context, R.integer.ws_ntf_activate_id);
    }

    /**
     * Each call builds and starts a new monitor instance; nothing here stops an earlier one.
     */
    public static void startReminder(Context context) {
       Logger.d("ActivationReminder", "start!");
       new ActivationReminder(context).start();
    }

    /**
     * Cancels the register-now reminder by its own id resource, not by this monitor's id.
     */
    private void cancelRegisterReminder(Context context) {
        String TAG_STAY = "ActivationReminder";
        Logger.d(TAG_STAY, "cancel register reminder notification");

        NotificationTray tray = NotificationTray.getInstance(context);
        int id = context.getResources().getInteger(R.integer.ws_ntf_register_now_id);
        tray.cancel(id);
    }

    @Override
    protected boolean cancelNotification() {
        NotificationTray tray = NotificationTray.getInstance(mContext);
        tray.cancel(mId, false);

        return true;
    }

    @Override
    public void onLicenseChanged() {
        // Once the user has dismissed the reminder, license changes no longer cause a re-check;
        // otherwise the base class re-evaluates with both flags false.
        if (!mIsUserCancelled)
            onChanged(false, false);
    }

    @Override
    protected void registerObserver() {
        // Base observers are registered first and license observation is added after;
        // unregisterObserver removes them in the same order.
        super.registerObserver();

        LicenseManagerDelegate delegate = new LicenseManagerDelegate(mContext);
        delegate.registerLicenseObserver(this);
    }

    @Override
    protected boolean showNotification(boolean shouldBeSilent) {
        String TAG_STATE = "ActivationReminder";

        if (Logger.isLoggable(TAG_STATE, android.util.Log.DEBUG))
            Logger.d(TAG_STATE, "showNotification silent is " + shouldBeSilent);

        Notification notification = new Notification();
        CharSequence tickerText = mContext.getText(R.string.activate_ntf_title);
        CharSequence panelText = mContext.getText(R.string.activate_ntf_summary);

        notification.mId = mId;
        notification.mPriority = mContext.getResources().getInteger(R.integer.ws_ntf_activate_prior);
        // Flag 1 is always set and flag 4 is added only for silent posts, so a silent post carries
        // 5 and an audible one carries 1.
        notification.mFlags = (shouldBeSilent ? 4 : 0) | 1;
        notification.mTickerText = tickerText;
        notification.mDrawerText = panelText;

        notification.mContent = new NotificationDefaultContent(
                R.drawable.ic_activate_more_secure, tickerText, panelText);
        // Tapping opens the activate-phone screen; request code 0 with FLAG_UPDATE_CURRENT reuses
        // any matching pending intent and replaces its extras.
        Intent intent = InternalIntent.get(mContext
                , QuaveVexIntents.ACTIVATE_PHONE.toString());
        notification.mContentIntent = PendingIntent.getActivity(mContext, 0,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationTray tray = NotificationTray.getInstance(mContext);
        tray.notify(notification, mUpdateListener);

        // Now make sure that the previous reminder notification is cancelled
        // if it exists
        cancelRegisterReminder(mContext);

        return true;
    }

    @Override
    protected void unregisterObserver() {
        super.unregisterObserver();

        LicenseManagerDelegate delegate = new LicenseManagerDelegate(mContext);
        delegate.unregisterLicenseObserver(this);
    }

    @Override
    protected boolean updateVisibility() {
        ConfigManager mCMS =
                ConfigManager.getInstance(mContext);
        // Forced registration hides the reminder regardless of the other settings.
        boolean forced = mCMS.getBooleanConfig(ConfigManager.Configuration.FORCE_REGISTRATION);

        boolean userRegistered = User.getBoolean(mContext, "user_registered");

        int showNotAtivatedNotificationCount;
        showNotAtivatedNotificationCount = ConfigManager.getInstance(mContext).getIntegerConfig(
                ConfigManager.Configuration.SHOW_NOT_ACTIVATED_NOTIFICATION_COUNT);

        // All three conditions must hold; for example, a count of 0 hides the reminder even for an
        // unregistered user.
        return !forced && !userRegistered && showNotAtivatedNotificationCount > 0;
    }
}
