/*
 * Posts and cancels one tray notification that reports how many risky apps were found, using a
 * notification id read from an integer resource. A single instance, created lazily by getInstance,
 * keeps the application context and serves all callers. resendNotification asks AppPrivacyManager
 * for the risky app count and calls sendAllAppScanNotification only when that count is above zero.
 * That method checks the licensed feature, builds the plural text, the flags and a pending intent
 * that opens the untrusted app screen, then hands the result to NotificationTray. cancelAll
 * cancels whatever is posted under the same id resource.
 */
package com.zenrivio.ap.managers;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;

import com.intel.android.log.Logger;
import com.zenrivio.activitystack.ActivityLauncherService;
import com.zenrivio.app.InternalIntent;
import com.zenrivio.license.LicenseManagerDelegate;
import com.zenrivio.notificationtray.Notification;
import com.zenrivio.notificationtray.NotificationDefaultContent;
import com.zenrivio.notificationtray.NotificationTray;
import com.zenrivio.resources.R;

public class NotificationMgr {
	private static final String TAG = "NotificationMgr";
	private static NotificationMgr sInstance;
	private Context mContext;

	private NotificationMgr(Context context) {
		// Keeping only the application context lets this long-lived singleton avoid holding on to
		// an activity.
		mContext = context.getApplicationContext();
	}

	private void cancelNotifications() {
		int nId = mContext.getResources().getInteger(
				R.integer.ap_ntf_new_app_id);
		NotificationTray.getInstance(mContext).cancel(nId);
	}

	/**
	 * Synchronized so that two threads calling at once cannot both see null and create two
	 * instances.
	 */
	public synchronized static NotificationMgr getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new NotificationMgr(context.getApplicationContext());
		}

		return sInstance;
	}

	@SuppressLint("InlinedApi")
	private void sendSimpleNotification(boolean silent) {
		Resources resources = mContext.getResources();

		String title = resources.getString(R.string.ap_notification_ticker);
		String header = resources.getString(R.string.ap_notification_title);
		String message = resources.getString(R.string.ap_notification_summary);

		Notification aNotification = new Notification();
		aNotification.mId = resources.getInteger(R.integer.ap_ntf_new_app_id);
		aNotification.mPriority = resources.getInteger(R.integer.ap_ntf_new_app_prior);
		aNotification.mFlags = (silent ? 0 : 4) | 1;
		aNotification.mTickerText = title;
		aNotification.mContent =
				new NotificationDefaultContent(R.drawable.ic_reminder_mark, header, message);
		Intent intent = InternalIntent.get(mContext, "mcafee.intent.action.aa.untrustedapp");
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		aNotification.mContentIntent = ActivityLauncherService.getPendingActivityIntent(
						mContext, intent, true, PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationTray.getInstance(mContext).notify(aNotification);
	}

	/**
	 * Synchronized like sendAllAppScanNotification, so a cancel cannot interleave with a post
	 * already in progress.
	 */
	public synchronized void cancelAll() {
		cancelNotifications();
	}

	public void resendNotification() {
		int riskapp_count = AppPrivacyManager.getInstance(mContext)
				.getRiskyAppCount();
		// A count of zero or less posts nothing and leaves any earlier notification untouched.
		if (riskapp_count > 0) {
			sendAllAppScanNotification(riskapp_count, false);
		}
	}

	@SuppressLint("InlinedApi")
	public synchronized void sendAllAppScanNotification(int riskapp_count,
			boolean silent) {
		// The body runs exactly once. The break below skips everything when the feature is not
		// enabled by the license, so nothing is logged or posted.
		do {
			if (!new LicenseManagerDelegate(mContext)
					.isFeatureEnabled(mContext
							.getString(R.string.feature_aa))) {
				break;
			}
			Logger.debug(TAG, "notification of manual scan is sent.");

			Resources resources = mContext.getResources();

			String title = resources
					.getString(R.string.ap_notification_ticker);
			// The count both picks the plural form and fills the format argument. A count of 3
			// gives the plural wording with 3 in it.
			String header = resources.getQuantityString(
					R.plurals.ap_module_message_post, riskapp_count,
					riskapp_count);
			String message = resources.getQuantityString(
					R.plurals.ap_module_message_post_reminder, riskapp_count,
					riskapp_count);

			Notification aNotification = new Notification();
			aNotification.mId = resources
					.getInteger(R.integer.ap_ntf_new_app_id);
			aNotification.mPriority = resources
					.getInteger(R.integer.ap_ntf_new_app_prior);
			// Bit 4 is added only when not silent, so silent gives 1 and non-silent gives 5.
			aNotification.mFlags = (silent ? 0 : 4) | 1;
			aNotification.mTickerText = title;
			aNotification.mContent = new NotificationDefaultContent(
					R.drawable.ic_reminder_mark, header, message);
			Intent intent = InternalIntent.get(mContext,
					"mcafee.intent.action.aa.untrustedapp");
			// setFlags replaces any flags already on the intent. If the target activity is already
			// in the task, it is moved to the front instead of being started again.
			intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			// FLAG_UPDATE_CURRENT keeps an existing matching pending intent and refreshes its
			// extras from this intent.
			aNotification.mContentIntent = ActivityLauncherService
					.getPendingActivityIntent(mContext, intent, true,
							PendingIntent.FLAG_UPDATE_CURRENT);

			NotificationTray.getInstance(mContext).notify(aNotification);
		} while (false);
	}

	public synchronized void sendRealtimeScanNotification(
			String packageName, boolean silent) {
	}

}
