/*
 * Prompts registered phone users who have no buddies to set up a buddy list, built on the
 * user-registered notification monitor. startIfAllowed decides whether a monitor is created at
 * all, after which the base class calls the hooks here to show, cancel and re-check it. Two
 * observers feed re-checks: a preference listener that reacts only to the MCC key, and a content
 * observer on the buddy URI. Both call onChanged with false flags, and updateVisibility then
 * decides whether the notification should be shown.
 */
package com.ixsarix.notification;

import android.app.PendingIntent;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.ContentObserver;

import com.intel.android.concurrent.AsyncExecutor;
import com.zenrivio.notificationtray.Notification;
import com.zenrivio.notificationtray.NotificationDefaultContent;
import com.zenrivio.notificationtray.NotificationTray;
import com.zenrivio.provider.User;
import com.zenrivio.resources.R;
import com.zenrivio.wsstorage.ConfigManager;
import com.ixsarix.dataStorage.PolicyManager;
import com.ixsarix.dataStorage.WSConfigManager;
import com.ixsarix.dataStorage.WSFeatureConfig;
import com.ixsarix.utils.QuaveVexIntents;

public class BuddyNotification extends UserRegisteredNotificationMonitor
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * A monitor is created only on non-tablets outside restricted countries where general SMS or
     * SIM tracking is enabled; otherwise the call does nothing.
     */
    public static void startIfAllowed(Context context) {
        if (!PolicyManager.sharedInstance(context).isTablet() && !WSConfigManager.isRestrictedCountry(context) &&
                (ConfigManager.getInstance(context).isGeneralSmsAllowed() || WSFeatureConfig.ETrack_SIM.isEnabled(context))) {
            new BuddyNotification(context).start();
        }
    }

    /**
     * Runs on the async executor's handler and re-evaluates visibility on any buddy data change,
     * which lets the notification go away once a buddy is added.
     */
    private final ContentObserver contentObserver = new ContentObserver(AsyncExecutor.getHandler()) {
        @Override
        public void onChange(boolean selfChange) {
            onChanged(false, false); 
        }
    };

    /**
     * Private, so instances come only from startIfAllowed.
     */
    private BuddyNotification(Context context) {
        super(context, R.integer.ws_ntf_buddy_id);
    }

    @Override
    protected boolean cancelNotification() {
        NotificationTray tray = NotificationTray.getInstance(mContext);
        // Cancels under the same id resource that showNotification posts under.
        tray.cancel(mContext.getResources().getInteger(R.integer.ws_ntf_buddy_id));

        return true;
    }

    @Override
    protected String getFeatureUri() {
        return "ws";
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
        // Only the MCC key triggers a re-check; changes to any other key in the same preference
        // file are ignored.
        if ("MCC".equals(key)) {
            boolean shouldBeAdded = false;
            onChanged(shouldBeAdded, false);
        }
    }

    @Override
    protected void registerObserver() {
        super.registerObserver();
        final String APP_NAME = "QuaveVexAppConfig";
        // Listens on the QuaveVexAppConfig preference file opened in private mode;
        // unregisterObserver must use the same name to detach the listener.
        mContext.getSharedPreferences(APP_NAME, 0).registerOnSharedPreferenceChangeListener(this);

        // Passing true also reports changes to URIs below the buddy URI.
        mContext.getContentResolver().registerContentObserver(
                PolicyManager.sharedInstance(mContext).getBuddyUri(), true,
                contentObserver);
    }

    @Override
    protected boolean showNotification(boolean shouldBeSilent) {
        Notification notification = new Notification();
        notification.mId = mContext.getResources().getInteger(R.integer.ws_ntf_buddy_id);
        notification.mPriority = mContext.getResources().getInteger(R.integer.ws_ntf_buddy_prior);
        // Same flag rule as the activation reminder: 1 always, plus 4 when silent.
        notification.mFlags = (shouldBeSilent ? 4 : 0) | 1;
        notification.mTickerText = mContext.getText(R.string.ws_acenter_warning_buddy_main);
        notification.mContent = new NotificationDefaultContent(
                R.drawable.ws_ac_buddy,
                mContext.getText(R.string.ws_acenter_warning_buddy_main),
                mContext.getText(R.string.ws_acenter_warning_buddy_sub));
        // Tapping opens the buddy list editor through a reusable pending intent with request code
        // 0.
        notification.mContentIntent = PendingIntent.getActivity(mContext, 0,
                QuaveVexIntents.EDIT_BUDDY_LIST.getIntent(mContext), PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationTray tray = NotificationTray.getInstance(mContext);
        tray.notify(notification, mUpdateListener);

        return true;
    }

    @Override
    protected void unregisterObserver() {
        // Detaches both observers after the base class, matching registerObserver.
        super.unregisterObserver();
        final String APP_NAME = "QuaveVexAppConfig";
        mContext.getSharedPreferences(APP_NAME, 0).unregisterOnSharedPreferenceChangeListener(this);
        mContext.getContentResolver().unregisterContentObserver(contentObserver);
    }

    @Override
    protected boolean updateVisibility() {
        // Every condition must hold. SMS must be allowed here even when SIM tracking let
        // startIfAllowed create the monitor, and a buddy count of 1 or more hides the notification
        // on the next re-check.
        return super.updateVisibility()
                &&
                User.getBoolean(mContext, "user_registered") &&
                !WSConfigManager.isRestrictedCountry(mContext) &&
                (WSFeatureConfig.ETrack_Location.isEnabled(mContext) || WSFeatureConfig.ETrack_SIM.isEnabled(mContext)) &&
                ConfigManager.getInstance(mContext).isGeneralSmsAllowed() &&
                !PolicyManager.sharedInstance(mContext).isTablet() &&
                PolicyManager.sharedInstance(mContext).getBuddyCount() == 0; 
    }
}
