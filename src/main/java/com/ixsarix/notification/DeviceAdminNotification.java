/*
 * Asks a registered user to activate device administration while the lock feature is enabled and
 * the admin is not active. startReminder starts the monitor only on Froyo or later. A content
 * observer on the admin URI from DeviceManager2 calls onChanged on each change, so the reminder is
 * checked again as soon as admin state moves. A tap goes through NotificationHelperService, which
 * shows a toast naming the product and then fires the admin launcher intent.
 */
package com.ixsarix.notification;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Build;

import com.intel.android.concurrent.AsyncExecutor;
import com.zenrivio.notificationtray.Notification;
import com.zenrivio.notificationtray.NotificationDefaultContent;
import com.zenrivio.notificationtray.NotificationHelperService;
import com.zenrivio.notificationtray.NotificationTray;
import com.zenrivio.provider.Product;
import com.zenrivio.provider.User;
import com.zenrivio.resources.R;
import com.ixsarix.dataStorage.WSFeatureConfig;
import com.ixsarix.managers.DeviceManager2;
import com.ixsarix.utils.CommonPhoneUtils;

public class DeviceAdminNotification extends UserRegisteredNotificationMonitor {

    private DeviceAdminNotification(final Context context) {
        super(context, R.integer.ws_ntf_da_id);
    }

    public static void startReminder(final Context context) {

        if (CommonPhoneUtils.getSdkVersion(context) >= Build.VERSION_CODES.FROYO) {
            new DeviceAdminNotification(context).start();
        }
    }

    @Override
    protected boolean cancelNotification() {
        NotificationTray.getInstance(mContext).cancel(mContext.getResources().getInteger(R.integer.ws_ntf_da_id));
        return true;
    }

    @Override
    protected String getFeatureUri() {
        return "ws";
    }

    @Override
    protected void registerObserver() {
        super.registerObserver();
        // notifyForDescendants is true, so changes under the admin URI also reach the observer.
        mContext.getContentResolver().registerContentObserver(DeviceManager2.getInstance(mContext).getAdminUri(), true, deviceAdminObserver);
    }

    @Override
    protected boolean showNotification(final boolean force) {

        final Notification n = new Notification();

        n.mId = mContext.getResources().getInteger(R.integer.ws_ntf_da_id);
        n.mPriority = mContext.getResources().getInteger(
                R.integer.ws_ntf_da_prior);
        n.mFlags = 1
                | (force ? 4 : 0);
        n.mTickerText = mContext.getText(R.string.ws_acenter_warning_device_admin_main);

        n.mContent = new NotificationDefaultContent(R.drawable.ws_uninstall_protection_notification,
                mContext.getText(R.string.ws_acenter_warning_device_admin_main),
                mContext.getText(R.string.ws_acenter_warning_device_admin_sub));

        // The admin launcher intent is set first so the wrapper below can take it as its redirect
        // target.
        n.mContentIntent = DeviceManager2.getInstance(mContext).getLauncherPendingIntent();

        n.mContentIntent = new NotificationHelperService.PendingIntentBuilder(
                mContext, 3, n.mId)
                        .setToast(mContext.getString(R.string.ws_acenter_toast_device_admin,
                                Product.getString(mContext, "product_name")))
                        .setRedirectIntent(n.mContentIntent)
                        .getPendingIntent();

        NotificationTray.getInstance(mContext).notify(n, mUpdateListener);

        return true;
    }

    @Override
    protected void unregisterObserver() {
        super.unregisterObserver();
        mContext.getContentResolver().unregisterContentObserver(deviceAdminObserver);
    }

    @Override
    protected boolean updateVisibility() {
        // All four checks must pass: the base check, the user_registered flag, admin not active,
        // and the lock feature enabled.
        return super.updateVisibility() && User.getBoolean(mContext, "user_registered") && !DeviceManager2.getInstance(mContext).isAdminActive() && WSFeatureConfig.ELock_Device.isEnabled(mContext);
    }

    /**
     * Callbacks run on the AsyncExecutor handler. Any change only triggers an evaluation, and
     * updateVisibility decides what is shown.
     */
    private final ContentObserver deviceAdminObserver = new ContentObserver(AsyncExecutor.getHandler()) {
        @Override
        public void onChange(final boolean selfChange) {
            onChanged(false, false);
        }
    };
}
