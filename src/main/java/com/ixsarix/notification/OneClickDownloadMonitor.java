/*
 * Shows a one-click download reminder while three conditions hold: a configuration switch is on,
 * the send-link step reports result 2, and the subscription has not expired. The monitor listens
 * to two sources. License changes arrive through onLicenseChanged and OneClickDownActionState
 * changes arrive through update, and both call the inherited onChanged with the same arguments so
 * that updateVisibility is evaluated again. registerObserver and unregisterObserver attach and
 * detach it from both sources in matching pairs, alongside the base class's own registration.
 * showNotification posts an entry whose tap opens an internal activity.
 */
package com.ixsarix.notification;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.intel.android.log.Logger;
import com.zenrivio.activation.fragments.OneClickDownActionState;
import com.zenrivio.app.InternalIntent;
import com.zenrivio.license.LicenseManagerDelegate;
import com.zenrivio.license.LicenseObserver;
import com.zenrivio.notificationtray.Notification;
import com.zenrivio.notificationtray.NotificationDefaultContent;
import com.zenrivio.notificationtray.NotificationTray;
import com.zenrivio.notificationtray.toolkit.NotificationMonitor;
import com.zenrivio.resources.R;
import com.zenrivio.wsstorage.ConfigManager;

import java.util.Observable;
import java.util.Observer;

/**
 * It implements two listener interfaces so that the one object can be registered with both the
 * license delegate and the shared action state.
 */
public class OneClickDownloadMonitor extends NotificationMonitor implements LicenseObserver,
        Observer {

    private OneClickDownloadMonitor(Context context) {
        super(context, R.integer.ws_ntf_one_click_download_id);
    }

    public static void launch(Context context) {
        new OneClickDownloadMonitor(context).start();
    }

    @Override
    protected boolean cancelNotification() {
        Logger.d("OneClickDownloadReminder", "cancelNotification");
        NotificationTray.getInstance(mContext).cancel(
                mContext.getResources().getInteger(R.integer.ws_ntf_one_click_download_id), true);
        return true;
    }

    @Override
    public void onLicenseChanged() {
        Logger.d("OneClickDownloadReminder", "onLicenseChanged");
        onChanged(true, false);
    }

    @Override
    protected void registerObserver() {
        super.registerObserver();
        Logger.d("OneClickDownloadReminder", "registerObserver");
        LicenseManagerDelegate lmd = new LicenseManagerDelegate(mContext);
        lmd.registerLicenseObserver(this);
        OneClickDownActionState.getInstance(mContext).addObserver(this);
    }

    @Override
    protected boolean showNotification(boolean isLowPriority) {
        Logger.d("OneClickDownloadReminder", "showNotification");
        Notification notification = new Notification();

        CharSequence title =
                mContext.getText(R.string.one_click_banner_ntf_title);
        CharSequence content =
                mContext.getText(R.string.one_click_ntf_summary);


        notification.mId = mContext.getResources().getInteger(R.integer.ws_ntf_one_click_download_id);
        notification.mPriority = mContext.getResources().getInteger(
                R.integer.ws_ntf_one_click_download_prior);

        // Worked example: low priority gives 4 | 1 = 5, otherwise the flags are 1.
        notification.mFlags = (isLowPriority ? 4 : 0)
                | 1;

        notification.mTickerText = title;
        notification.mDrawerText = content;
        notification.mContent = new NotificationDefaultContent(R.drawable.ic_protectmore,
                title, content);

        // The extra with value 1 is delivered to the activity opened on tap. FLAG_UPDATE_CURRENT
        // makes an existing matching pending intent take this intent's extras.
        Intent intent = InternalIntent.get(mContext,
                "mcafee.intent.action.ixsarix.oneclickdownload");
        intent.putExtra("mcafee.intent.action.ixsarix.oneclickdownload_extra_trigger", 1);
        notification.mContentIntent = PendingIntent.getActivity(mContext, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationTray ntf = NotificationTray.getInstance(mContext);
        ntf.notify(notification, mUpdateListener);
        // This is called after notify with the same id, so the user-cancel state for this entry is
        // reset each time it is posted.
        ntf.resetUserCancel(notification.mId);

        return true;
    }

    @Override
    protected void unregisterObserver() {
        super.unregisterObserver();
        Logger.d("OneClickDownloadReminder","unregisterObserver");
        LicenseManagerDelegate lmd = new LicenseManagerDelegate(mContext);
        lmd.unregisterLicenseObserver(this);
        OneClickDownActionState.getInstance(mContext).deleteObserver(this);
    }

	@Override
	public void update(Observable o, Object arg) {
		onChanged(true, false);
	}

    @Override
    protected boolean updateVisibility() {

        Logger.d("OneClickDownloadReminder", "updateVisibility");
        LicenseManagerDelegate lmd = new LicenseManagerDelegate(mContext);
        long expiryTime = lmd.getSubscriptionExpiryTime();

        // Worked example: an expiry 60000 ms after now gives timeLeft 60000 and passes. An expiry
        // already past gives a negative value and hides the notification, and so does an expiry
        // exactly equal to now.
        long timeLeft = expiryTime - System.currentTimeMillis();
        int result = OneClickDownActionState.getInstance(mContext).getSendLinkResult();
        boolean visible = ConfigManager.getInstance(mContext).getBooleanConfig(
                ConfigManager.Configuration.ONECLICK_DOWNLOAD_ENABLED)
                && result == 2 && (timeLeft > 0);

        return visible;
    }
}
