/*
 * Shows or cancels one ongoing status-bar notification, with both methods using the same
 * resource-defined id so a cancel removes what a show posted. Showing is gated by several checks,
 * and cancelling is unconditional.
 */
package com.zenrivio.notificationtray;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.intel.android.log.Logger;
import com.zenrivio.resources.R;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.StateManager;

public class MemoryResidentUtils
{
	private static final String TAG = "MemoryResidentUtils";
	
	// Cancels the memory resident Icon notification.
	public static void cancelMemoryResidentIcon(Context c)
	{
		final NotificationManager notificationManager = (NotificationManager) c
		.getSystemService(Context.NOTIFICATION_SERVICE);
		final Integer iconId = c.getApplicationContext().getResources()
		.getInteger(R.integer.ws_ntf_memres_iconid);
		notificationManager.cancel(iconId);
	}
	
	/**
	 * Only an expiry value that parses to exactly 0 counts as expired, so "5" and "-1" both give
	 * false.
	 */
	private static boolean isExpired(Context context)
	{
		boolean isExpired = false;
		try
		{
			isExpired = (0 == Integer
				.valueOf(ConfigManager.getInstance(context).getConfig(
				ConfigManager.Configuration.SUBSCRIPTION_EXPIRY_HRS)
				.getValue()));
		}
		catch (Exception e)
		{
			// An unreadable expiry value is treated as not expired.
		}
		return isExpired;
	}
	
	public static void showMemoryResidentIcon(Context c)
	{
		// Posting needs all four checks at once: not expired, a critical-notification count of
		// zero or less, an accepted EULA, and this StateManager flag set. If any check fails,
		// nothing happens and an icon already posted stays.
		boolean mIsAllowedToHideIconFromNotificationDrawer = StateManager.getInstance(c).isManageMemoryRedidentNotificationON();
		// If subscription is not expired, makes the memory resident
		// icon visible.
		if (!isExpired(c) && NotificationTray.getInstance(c).getCriticalNotificationCount() <= 0
				&& StateManager.getInstance(c).hasEULABeenAccepted() && mIsAllowedToHideIconFromNotificationDrawer)
		{
			if (Logger.isLoggable(TAG, Log.DEBUG))
				Logger.debug(TAG, "showMemoryResidentIcon");
			android.app.Notification notification;
			notification = new android.app.Notification();
			notification.icon = R.drawable.shell;
			notification.tickerText = c
					.getString(R.string.memory_resident_notification);
			NotificationManager notificationManager = (NotificationManager) c
					.getSystemService(Context.NOTIFICATION_SERVICE);
			
			Intent intent = new Intent("mcafee.intent.action.partner");
			notification.setLatestEventInfo(c,
					c.getString(R.string.app_name),
					c.getString(R.string.memory_resident_notification),
					PendingIntent.getActivity(c, 0, intent,
							PendingIntent.FLAG_UPDATE_CURRENT));
			// Assigning rather than OR-ing replaces any flags, and FLAG_ONGOING_EVENT keeps the
			// entry from being swiped away until cancelMemoryResidentIcon runs.
			notification.flags = android.app.Notification.FLAG_ONGOING_EVENT;
			int iconId = c.getResources().getInteger(
					R.integer.ws_ntf_memres_iconid);
			notificationManager.notify(iconId, notification);
		}
	}
}
