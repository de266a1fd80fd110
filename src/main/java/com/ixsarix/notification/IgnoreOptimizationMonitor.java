/*
 * Shows a reminder notification asking the user to exempt this app from battery optimization, and
 * hides it once that exemption exists or the feature is off. It fills in the
 * FeatureNotificationMonitor hooks. launch creates and starts a monitor, and registerObserver
 * listens for changes to the system's power-save whitelist. Each such broadcast calls the
 * inherited onChanged, so that updateVisibility is consulted again. showNotification builds the
 * tray entry whose tap opens the system exemption prompt for this package, and cancelNotification
 * removes it by the same id.
 */
package com.ixsarix.notification;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;

import com.intel.android.log.Logger;
import com.zenrivio.license.FeaturesUri;
import com.zenrivio.notificationtray.Notification;
import com.zenrivio.notificationtray.NotificationDefaultContent;
import com.zenrivio.notificationtray.NotificationTray;
import com.zenrivio.notificationtray.toolkit.FeatureNotificationMonitor;
import com.zenrivio.resources.R;
import com.zenrivio.utils.PermissionUtil;

public class IgnoreOptimizationMonitor extends FeatureNotificationMonitor {

    /**
     * One receiver instance is kept so that unregisterObserver passes the exact object
     * registerObserver registered; Android throws IllegalArgumentException when unregistering a
     * receiver it does not hold, so the two calls must stay paired.
     */
    private PowerSaveReceiver receiver = new PowerSaveReceiver();

    public IgnoreOptimizationMonitor(Context context, int notificationId) {
        super(context, notificationId);
    }

    public static void launch(Context context) {
        new IgnoreOptimizationMonitor(context, R.integer.ws_ntf_ignore_optimization_reminder_id)
                .start();
    }

    @Override
    protected boolean cancelNotification() {
        NotificationTray.getInstance(mContext).cancel(mId, false);
        return true;
    }

    @Override
    protected String getFeatureUri() {
        return "ws|vsm|aa";
    }

    @Override
    protected void registerObserver() {
        super.registerObserver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.os.action.POWER_SAVE_WHITELIST_CHANGED");
        mContext.registerReceiver(receiver, intentFilter);
    }

    @Override
    protected boolean showNotification(boolean isLowPriority) {
        if (Logger.isLoggable("IgnoreOptmizationReminder", Log.DEBUG))
            Logger.d("IgnoreOptmizationReminder", "showNotification silent is " + isLowPriority);
        Intent intent = null;
        Notification notification = new Notification();

        CharSequence title =
                mContext.getText(R.string.ignore_optimization_ntf_title);
        CharSequence content =
                mContext.getText(R.string.ignore_optimization_ntf_summary);

        notification.mId = mId;
        notification.mPriority = mContext.getResources().getInteger(
                R.integer.ws_ntf_ignore_optimizaiton_prior);

        // Worked example: low priority gives 4 | 1 = 5, otherwise the flags are 1.
        notification.mFlags = (isLowPriority ? 4 : 0)
                | 1;

        notification.mTickerText = title;
        notification.mDrawerText = content;
        notification.mContent = new NotificationDefaultContent(R.drawable.ic_activate_more_secure,
                title, content);
        intent = new Intent();
        intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
        intent.setData(Uri.parse("package:" + mContext.getPackageName()));
        // The activity is started from a pending intent rather than from an existing activity, so
        // it is launched in a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        notification.mContentIntent = PendingIntent.getActivity(mContext, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationTray.getInstance(mContext).notify(notification, mUpdateListener);
        return true;
    }

    @Override
    protected void unregisterObserver() {
        super.unregisterObserver();
        mContext.unregisterReceiver(receiver);
    }

    @Override
    protected boolean updateVisibility() {
        // An app that is already exempt is hidden whatever the feature setting says; otherwise the
        // result is simply whether the feature URI reports enabled.
        return PermissionUtil.isBatteryOptimizaIgnored(mContext)
                ? false
                : (new FeaturesUri(this.mContext, getFeatureUri())).isEnable() ? true : false;
    }

    private class PowerSaveReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            onChanged(false, true);
        }
    }
}
