/*
 * Posts a notification while the monitored feature is enabled and the app lacks certain runtime
 * permissions, and leads the user to the app's system settings page. PermissionUtil notifies the
 * private PermissionObserver, which calls onChanged so that updateVisibility runs again.
 * updateVisibility combines the FeaturesUri check with hasRequiredPermissions. showNotification
 * builds the entry, and cancelNotification removes it by the id resolved from the same integer
 * resource the constructor passes to the base class. Instances come only from launch, since the
 * constructor is private.
 */
package com.ixsarix.notification;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.intel.android.log.Logger;
import com.zenrivio.activitystack.ActivityLauncherService;
import com.zenrivio.license.FeaturesUri;
import com.zenrivio.notificationtray.Notification;
import com.zenrivio.notificationtray.NotificationDefaultContent;
import com.zenrivio.notificationtray.NotificationHelperService;
import com.zenrivio.notificationtray.NotificationTray;
import com.zenrivio.notificationtray.toolkit.FeatureNotificationMonitor;
import com.zenrivio.resources.R;
import com.zenrivio.utils.PermissionUtil;

import java.util.Observable;
import java.util.Observer;

public class MissingPermissionMonitor extends FeatureNotificationMonitor {

	private PermissionObserver permissionObserver = new PermissionObserver();

	private MissingPermissionMonitor(Context context) {
		super(context, R.integer.ws_ntf_missing_permission_id);
	}

	public static void launch(Context context) {
		new MissingPermissionMonitor(context).start();
	}

	@SuppressLint("InlinedApi")
	private boolean hasRequiredPermissions() {
		// These are checked as one set through PermissionUtil, so any change to this list changes
		// when updateVisibility reports the notification as needed.
		String[] permissions =
				new String[] {Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_SMS,
						Manifest.permission.READ_EXTERNAL_STORAGE};
		return PermissionUtil.hasSelfPermission(mContext, permissions);
	}

	@Override
	protected boolean cancelNotification() {
		Logger.d("DEVUSR", "cancelNotification MissingPermissionNotification");
		NotificationTray.getInstance(mContext).cancel(
				mContext.getResources().getInteger(R.integer.ws_ntf_missing_permission_id));
		return true;
	}


	@Override
	protected String getFeatureUri() {
		return "mm|la|vsm|aa|mc|sa";
	}

	@Override
	protected void registerObserver() {
		PermissionUtil.addObserver(permissionObserver);
	}

	@Override
	protected boolean showNotification(boolean isOnlyUpdate) {
		Notification notification = new Notification();
		Resources resources = mContext.getResources();

		final String title = resources.getString(R.string.ws_ntf_missing_per_title);
		final String summary = resources.getString(R.string.ws_ntf_missing_per_summary);

		notification.mId = resources.getInteger(R.integer.ws_ntf_missing_permission_id);

		notification.mPriority = resources.getInteger(R.integer.ws_ntf_missing_per_prior);
		// The flags are fixed at 5 whatever the argument, which is the value the sibling monitors
		// compute only for a true argument (4 | 1).
		notification.mFlags = 5;

		notification.mTickerText = summary;
		notification.mContent =
				new NotificationDefaultContent(R.drawable.ic_as_ntf, title, summary);

		Intent intent;
		// Gingerbread and later have a public action for the app details screen. Older releases
		// are reached by naming the settings component directly and passing the package under two
		// extra keys.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
			intent.setData(Uri.fromParts("package", mContext.getPackageName(), null));
		} else {
			intent = new Intent();
			intent.setClassName("com.android.settings",
					"com.android.settings.InstalledAppDetails");
			intent.putExtra("pkg", mContext.getPackageName());
			intent.putExtra("com.android.settings.ApplicationPkgName", mContext.getPackageName());
		}

		notification.mContentIntent = ActivityLauncherService.getPendingActivityIntent(mContext,
				intent, true, PendingIntent.FLAG_UPDATE_CURRENT);
		// The first pending intent is not posted directly. It becomes the redirect target of a
		// helper-service pending intent that also shows a toast pointing the user to where to tap,
		// and this wrapper replaces it as the content intent.
		notification.mContentIntent =
				new NotificationHelperService.PendingIntentBuilder(mContext,
						3, notification.mId).setToast(
						mContext.getText(R.string.toast_tap_on_permission_in)).setRedirectIntent(
						notification.mContentIntent).getPendingIntent();

		NotificationTray.getInstance(mContext).notify(notification, mUpdateListener);
		return true;
	}

	@Override
	protected void unregisterObserver() {
		PermissionUtil.deleteObserver(permissionObserver);
	}

	@Override
	protected boolean updateVisibility() {
		return (new FeaturesUri(this.mContext, getFeatureUri())).isEnable() && !hasRequiredPermissions();
	}

	private class PermissionObserver implements Observer {
		@Override
		public void update(Observable observable, Object data) {
			onChanged(false, false);
		}
	}
}
