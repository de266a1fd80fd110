/*
 * Warns while USB debugging is switched on, and a tap leads to developer settings after a toast.
 * startReminder starts the monitor only when the app does not hold WRITE_SECURE_SETTINGS. On API
 * 17 and later, an observer on Settings.Global.ADB_ENABLED calls onChanged, and updateVisibility
 * reads that setting. On older releases both the URI and the setting read are skipped, so the
 * reminder is never shown there.
 */
package com.ixsarix.notification;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.intel.android.concurrent.AsyncExecutor;
import com.intel.android.log.Logger;
import com.zenrivio.notificationtray.Notification;
import com.zenrivio.notificationtray.NotificationDefaultContent;
import com.zenrivio.notificationtray.NotificationHelperService;
import com.zenrivio.notificationtray.NotificationTray;
import com.zenrivio.notificationtray.toolkit.NotificationMonitor;
import com.zenrivio.resources.R;

public class DisableDebuggingReminderNotification extends NotificationMonitor {

    /**
     * Settings.Global exists only from API 17, so older releases get null here, and both
     * registerObserver and unregisterObserver check for it.
     */
    @SuppressLint("InlinedApi")
    private static final Uri adbEnabledUri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ?
                                                Settings.Global.getUriFor(Settings.Global.ADB_ENABLED) : null;

    private DisableDebuggingReminderNotification(final Context context) {
        super(context, R.integer.ws_ntf_disable_debugging_reminder_id);
    }

    public static void startReminder(final Context context) {
        // The logged value is true when the permission is missing, which is the case that starts
        // the monitor.
        Logger.debug("DisableDebuggingReminder", "Permission = "+(context.checkPermission("android.permission.WRITE_SECURE_SETTINGS", android.os.Process.myPid(), android.os.Process.myUid()) != PackageManager.PERMISSION_GRANTED));
        if (context.checkPermission("android.permission.WRITE_SECURE_SETTINGS",
                android.os.Process.myPid(), android.os.Process.myUid()) != PackageManager.PERMISSION_GRANTED) {

            new DisableDebuggingReminderNotification(context).start();  //  show only if permission is not granted
        }
    }

    @Override
    protected boolean cancelNotification() {
        NotificationTray.getInstance(mContext).cancel(mContext.getResources().getInteger(R.integer.ws_ntf_disable_debugging_reminder_id));
        return true;
    }

    @Override
    protected void registerObserver() {
        super.registerObserver();
        // Without the URI nothing is registered, so no setting changes are observed.
        if (null != adbEnabledUri) {
            mContext.getContentResolver().registerContentObserver(adbEnabledUri, true, adbObserver);
        }
    }

    @Override
    protected boolean showNotification(final boolean force) {

        final Notification n = new Notification();

        n.mId = mContext.getResources()
                .getInteger(R.integer.ws_ntf_disable_debugging_reminder_id);
        n.mPriority = mContext.getResources().getInteger(
                R.integer.ws_ntf_disable_debugging_priority);
        n.mFlags = 1
                | (force ? 4 : 0);
        n.mTickerText = mContext.getText(R.string.ws_acenter_warning_disable_debugging_main);

        n.mContent = new NotificationDefaultContent(R.drawable.ws_usb_debugging,
                mContext.getText(R.string.ws_acenter_warning_disable_debugging_main),
                mContext.getText(R.string.ws_acenter_warning_disable_debugging_sub));

        // This developer-settings intent becomes the redirect target of the toast wrapper that
        // replaces it below.
        n.mContentIntent = PendingIntent.getActivity(mContext, 0, new Intent(android.provider.Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS), PendingIntent.FLAG_UPDATE_CURRENT);

        n.mContentIntent = new NotificationHelperService.PendingIntentBuilder(
                mContext, 3, n.mId)
                        .setToast(mContext.getText(R.string.ws_acenter_toast_disable_adb))
                        .setRedirectIntent(n.mContentIntent).getPendingIntent();

        NotificationTray.getInstance(mContext).notify(n, mUpdateListener);

        return true;
    }

    @Override
    protected void unregisterObserver() {
        super.unregisterObserver();
        if (null != adbEnabledUri) {
            mContext.getContentResolver().unregisterContentObserver(adbObserver);
        }
    }

    @SuppressLint("InlinedApi")
    @Override
    protected boolean updateVisibility() {
        // Starts at 0 so releases before API 17 report hidden. A missing setting also reads as 0.
        int setting = 0;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            setting = Settings.Global.getInt(mContext.getContentResolver(), Settings.Global.ADB_ENABLED, 0);
            Logger.debug("DisableDebuggingReminder", "Setting changed to "+setting);
        }
        // Any non-zero value counts as debugging enabled, for example 1 shows the reminder and 0
        // hides it.
        return setting != 0;
    }

    /**
     * Each change only triggers an evaluation through onChanged, and updateVisibility decides
     * whether the reminder shows.
     */
    private final ContentObserver adbObserver = new ContentObserver(AsyncExecutor.getHandler()) {

        @Override
        public void onChange(final boolean selfChange) {
            onChanged(false, false);
        }
    };
}
