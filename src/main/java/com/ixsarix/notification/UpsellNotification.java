/*
 * Runs the upsell reminder for registered users, and is started only when payments are enabled.
 * Visibility depends on the license subscription type, an uptrade config and
 * UpsellNotificationManager. This monitor both schedules that manager and listens to it: the
 * manager's active and inactive callbacks set upsellActive and re-check visibility, and license
 * changes also re-check it. The body depends on trial state, a free-unlimited config and the total
 * license count. Nothing is posted while any event-based notification is enabled.
 */
package com.ixsarix.notification;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.zenrivio.license.LicenseManagerDelegate;
import com.zenrivio.license.LicenseObserver;
import com.zenrivio.notificationtray.Notification;
import com.zenrivio.notificationtray.NotificationDefaultContent;
import com.zenrivio.notificationtray.NotificationTray;
import com.zenrivio.notificationtray.toolkit.NotificationMonitor;
import com.zenrivio.provider.Product;
import com.zenrivio.provider.User;
import com.zenrivio.resources.R;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.StateManager;
import com.ixsarix.notification.upsellNotificationHelper.UpsellNotificationManager;
import com.ixsarix.notification.upsellNotificationHelper.UpsellNotificationObserver;
import com.ixsarix.utils.CommonPhoneUtils;
import com.ixsarix.utils.StringUtils2;

public class UpsellNotification extends NotificationMonitor implements
        LicenseObserver, UpsellNotificationObserver {
    
    /**
     * Subtitle resources for the remaining-time text, passed in this order to
     * StringUtils2.getRemainingTimeMessage.
     */
    private static final int[] trialSubtitleIds = {
        R.string.ws_acenter_warning_expiry_sub_trial_days,
        R.string.ws_acenter_warning_expiry_sub_trial_1day,
        R.string.ws_acenter_warning_expiry_sub_trial_today,
        R.string.ws_acenter_warning_expiry_sub_trial_expired, };
    
    private boolean isTrial = false;
    /**
     * Set by the manager's callbacks and cleared on cancel. While true, it keeps the notification
     * visible even after the manager reports its action consumed.
     */
    private boolean upsellActive = false;
    private long trialTimeLeft = 0;
    
    private UpsellNotification(Context context) {
        super(context, R.integer.ws_ntf_buy_id);
    }
    
    /**
     * PAYMENT_ENABLED is read only at launch; updateVisibility does not check it again.
     */
    public static void launchIfEnabled(Context context) {
        if (ConfigManager.getInstance(context).getBooleanConfig(
                ConfigManager.Configuration.PAYMENT_ENABLED)) {
            new UpsellNotification(context).start();
        }
    }
    
    @Override
    public void onUpsellNotificationActive() {
        // The flag is set before onChanged so the visibility check sees the new value.
        upsellActive = true;
        onChanged(false, false);
    }
    
    @Override
    public void onUpsellNotificationInactive() {
        upsellActive = false;
        onChanged(false, false);
    }
    
    @Override
    protected boolean cancelNotification() {
        // After a cancel, the notification shows again only when the manager's action is not
        // consumed or the manager reports active once more.
        upsellActive = false;
        NotificationTray.getInstance(mContext).cancel(
                mContext.getResources().getInteger(R.integer.ws_ntf_buy_id));
        return true;
    }
    
    @Override
    public void onLicenseChanged() {
        onChanged(false, false);
    }
    
    @Override
    public void onUserAction(int action, int id) {
        super.onUserAction(action, id);
        
        // After the base handling, a user action with code 0 on this notification's id stops
        // license updates. The UpsellNotificationManager observer stays registered.
        if (action == 0 && mId == id) {
            LicenseManagerDelegate licenseManager = new LicenseManagerDelegate(
                    mContext);
            licenseManager.unregisterLicenseObserver(this);
        }
    }
    
    @Override
    protected void registerObserver() {
        super.registerObserver();
        LicenseManagerDelegate licenseManager = new LicenseManagerDelegate(
                mContext);
        licenseManager.registerLicenseObserver(this);
        UpsellNotificationManager manager = UpsellNotificationManager
                .getInstance(mContext);
        manager.addNotificationObserver(this);
    }
    
    @Override
    protected boolean showNotification(boolean alert) {
        // Stays false, and nothing is posted, while any event-based notification is enabled.
        boolean showNotification = false;
        String productName = Product.getString(mContext,
                "product_name");
        if (!EventBasedNotification.isAnyEventNotificationEnabled(mContext)) {
            String text = null;
            if (isTrial) {
                text = StringUtils2.getRemainingTimeMessage(mContext,
                        trialSubtitleIds, trialTimeLeft < 0, trialTimeLeft);
            } else {
                String str = StateManager.getInstance(mContext)
                        .getTotalLicenses();
                // The total license count is parsed as an integer; Integer.parseInt throws
                // NumberFormatException on a null or non-numeric value. Example: "3" selects the
                // multi-license text with 3, while "1" falls to the single-license text with the
                // product name unless free-unlimited is on.
                int uptradeLicenseCount = Integer.parseInt(str);
                if (ConfigManager.getInstance(mContext)
                        .getBooleanConfig(ConfigManager.Configuration.IS_FREE_UNLIMITED_PRODUCT)) {
                    text = StringUtils2.formatPlaceholders(
                            mContext.getString(R.string.ws_acenter_warning_expiry_sub_unlimited_free),
                            new String[] { productName });
                } else if (uptradeLicenseCount > 1) {
                    text = StringUtils2.formatPlaceholders(
                            mContext.getString(R.string.ws_acenter_warning_expiry_sub_multi_license),
                            new String[] { String.valueOf(uptradeLicenseCount) });
                } else {
                    text = StringUtils2.formatPlaceholders(
                            mContext.getString(R.string.ws_acenter_warning_expiry_sub),
                            new String[] { productName });
                }
            }
            String title = mContext
                    .getString(R.string.ws_upsell_android_notification);
            String tickerText = UpsellNotificationManager.getInstance(mContext)
                    .getNotificationText();
            Notification n = new Notification();
            n.mId = mContext.getResources()
                    .getInteger(R.integer.ws_ntf_buy_id);
            n.mPriority = mContext.getResources().getInteger(
                    R.integer.ws_ntf_buy_prior);
            // Bits 1 and 2 are always set, and bit 4 is added only when alert is true.
            n.mFlags = (alert ? 4 : 0) | 3;
            // The ticker text comes from UpsellNotificationManager, while the drawer text and
            // content title both use the fixed upsell title.
            n.mTickerText = tickerText;
            n.mDrawerText = title;
            n.mContent = new NotificationDefaultContent(R.drawable.ws_trial_free,
                    title, text);
            
            Intent activityIntent = CommonPhoneUtils.getUpsellIntent(mContext);
            activityIntent.putExtra("upsell_initiated_event", true);
            n.mContentIntent = PendingIntent.getActivity(mContext, 0,
                    activityIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationTray.getInstance(mContext).notify(n, mUpdateListener);
            showNotification = true;
        }
        return showNotification;
    }
    
    @Override
    protected void unregisterObserver() {
        // Removes both observers added in registerObserver, each through a fresh delegate or the
        // shared manager instance.
        super.unregisterObserver();
        LicenseManagerDelegate licenseManager = new LicenseManagerDelegate(
                mContext);
        licenseManager.unregisterLicenseObserver(this);
        UpsellNotificationManager manager = UpsellNotificationManager
                .getInstance(mContext);
        manager.removeNotificationObserver(this);
    }
    
    @Override
    protected boolean updateVisibility() {
        // The notification is visible only for a registered user with MSSB off whose subscription
        // type equals 2, or whose config allows uptrade in an active subscription.
        boolean visible = true;
        
        if (User.getBoolean(mContext, "user_registered")
                && !ConfigManager.getInstance(mContext).isMSSBOn()) {
            LicenseManagerDelegate licenseManager = new LicenseManagerDelegate(
                    mContext);
            int subscriptionType = licenseManager.getSubscriptionType();
            boolean isActive = subscriptionType == 2;
            if (isActive
                    || ConfigManager
                            .getInstance(mContext)
                            .getBooleanConfig(
                                    ConfigManager.Configuration.ENABLE_UPTRADE_IN_ACTIVE_SUBSCRIPTION)) {
                UpsellNotificationManager manager = UpsellNotificationManager
                        .getInstance(mContext);
                // Scheduling runs on every visibility check that reaches this branch.
                manager.scheduleFirstUpsellNotification();
                // Example: registered, type 2, action consumed and upsellActive false gives false;
                // if the manager then reports active, the result becomes true.
                visible = upsellActive || !manager.isActionConsumed();
            } else {
                visible = false;
            }
        } else {
            visible = false;
        }
        return visible;
    }
}
