/*
 * Decides when to remind a device that is not activated to register, and posts that reminder in
 * the notification tray. shouldShowReminder reads a stored boot count. Once the count reaches a
 * configured number of reboots to skip, it either arms a time-based alarm through AlarmService or,
 * when no delay is configured, spends one of the configured repeat reminders.
 * onRegistrationPending spends a reminder, shows it and arms the next alarm. The remaining repeat
 * count lives in ConfigManager, and the trigger time and message index live in PolicyManager, so
 * both entry points share that state.
 */
package com.ixsarix.notification;

import android.app.PendingIntent;
import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import com.intel.android.log.Logger;
import com.zenrivio.notificationtray.Notification;
import com.zenrivio.notificationtray.NotificationDefaultContent;
import com.zenrivio.notificationtray.NotificationTray;
import com.zenrivio.resources.R;
import com.zenrivio.wsstorage.ConfigManager;
import com.ixsarix.core.services.AlarmService;
import com.ixsarix.dataStorage.PolicyManager;
import com.ixsarix.utils.CommonPhoneUtils;
import com.ixsarix.utils.StringUtils2;
import com.ixsarix.utils.QuaveVexIntents;

import java.util.Calendar;

public class RegisterReminderNotification {
	
	/**
	 * Stores the trigger time before arming the alarm, so a later showReminderForBootCount can
	 * compare it with a fresh target. The alarm intent is redirected to AlarmService.
	 */
	private static void scheduleAlarm(long time, Context context){
		PolicyManager.sharedInstance(context).setRegistrationReminderTriggerTime(time);
		AlarmService.scheduleAlarm(time, 
				QuaveVexIntents.REGISTRATION_REMINDER_ALARM.getIntent(context).setClass(context, AlarmService.class), 
				context);
	}
	
	/**
	 * The title is the register-now string with the app name filled in, the body and ticker are
	 * the passed text, and a tap opens the splash intent. A failure to set the request config
	 * afterwards is only logged, and the posted notification stays.
	 */
	private static void showRegisterNowNotification(Context context, String text) {
        PolicyManager policyManager = PolicyManager.sharedInstance(context);
        ConfigManager configManager = ConfigManager.getInstance(context);
		String textVal = context.getString(R.string.ws_register_now);
		String title = StringUtils2.formatPlaceholders(textVal, new String[]{
				policyManager.getAppName()});
		Notification notification = new Notification();
        notification.mId = context.getResources().getInteger(
        		R.integer.ws_ntf_register_now_id);
        notification.mPriority = context.getResources().getInteger(
                R.integer.ws_ntf_register_now_prior);
        notification.mTickerText = text;
        notification.mContent = new NotificationDefaultContent(
        		R.drawable.ws_trial_free, title, text);
        notification.mContentIntent = PendingIntent.getActivity(
                context,
                0,
                QuaveVexIntents.SHOW_SPLASH.getIntent(context),
                PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationTray.getInstance(context).notify(notification);
       	try {
			configManager
					.setConfig(
							ConfigManager.Configuration.SHOW_NOT_ACTIVATED_NOTIFICATION_REQUEST,
							"true");
		} catch (Exception e) {
			Logger.d("RegisterReminderNotification",
					"Exception thrown in setSubscriptionInformation");
		}
    }

	/**
	 * Advances the boot count that showReminderForBootCount compares against the number of reboots
	 * to skip.
	 */
	public static void clearReminderState(PolicyManager policy) {
		policy.incrementRegReminderBootCount();
	}

	/**
	 * Returns true only when a reminder was spent on this call, even if showReminderIfAllowed then
	 * declined to post.
	 */
	public static boolean shouldShowReminder(Context context) {

		PolicyManager policy = PolicyManager.sharedInstance(context);
		long count = policy.getRegReminderBootCount();

		return showReminderForBootCount(context, count);
	}
	
	/**
	 * Negative config values are clamped to zero, so a skipReboots value of 0 allows a reminder on
	 * the first call. A stored trigger time of 0 means no alarm is pending, so a reminder is spent
	 * and shown now. Without time-based delays, each call spends one repeat until the count
	 * reaches zero.
	 */
	private static boolean showReminderForBootCount(Context context, long count) {
		boolean showNotification = false;		
		ConfigManager configManager = ConfigManager.getInstance(context);
		PolicyManager policy = PolicyManager.sharedInstance(context);
		if (Logger.isLoggable("RegisterReminderNotification", Log.DEBUG)) {
			Logger.d("RegisterReminderNotification", "Boot Count: " + count);
		}
		int repeatCount = configManager
				.getIntegerConfig(ConfigManager.Configuration.SHOW_NOT_ACTIVATED_NOTIFICATION_COUNT);
		int skipReboots = configManager
				.getIntegerConfig(ConfigManager.Configuration.SHOW_NOT_ACTIVATED_NOTIFICATION_FIRST_AFTER_N_REBOOTS);

		if (repeatCount < 0) {
			repeatCount = 0;
		}

		if (skipReboots < 0) {
			skipReboots = 0;
		}

		// Example: with skipReboots 2, a count of 1 does nothing and returns false, while a count
		// of 2 proceeds.
		if (count >= skipReboots) {

			if (hasTimeBasedReminder(context)) {

				Logger.d("RegisterReminderNotification",
						"About to schedule next notification for time based notification ");
				
				long timeTarget = policy.getRegistrationReminderTriggerTime();
				if(timeTarget == 0){
					decrementReminderCount(context);
					showNotification = true;
				}
				
				// getReminderDelaySecs reads the count after the decrement above, so spending the
				// last repeat switches this target to the THEN_AFTER_Z_SECS delay.
				long targetTime = getReminderTime(context);

				// Example: with a 3600 s delay, a stored target two hours ahead is pulled in to
				// one hour from now, while a target 30 minutes ahead is kept and re-armed
				// unchanged.
				if (timeTarget == 0 || timeTarget > targetTime) {
					
					int secsFromNow = getReminderDelaySecs(context);
					if (Logger.isLoggable("RegisterReminderNotification", Log.DEBUG)) {
						Logger.d("RegisterReminderNotification",
								"Setting alarm for the duration: " + secsFromNow);
					}
					Calendar calendar = Calendar.getInstance();
					calendar.setTimeInMillis(System.currentTimeMillis());
					calendar.add(Calendar.SECOND, secsFromNow);
					timeTarget = calendar.getTimeInMillis();
				}
				scheduleAlarm(timeTarget, context);
			} else if (repeatCount > 0) {
				decrementReminderCount(context);
				showNotification = true;
			}
		}
		if (Logger.isLoggable("RegisterReminderNotification", Log.DEBUG)) {
			Logger.d("RegisterReminderNotification", "Show Register Reminder: "
					+ showNotification);
		}
		if(showNotification){
			showReminderIfAllowed(context);
		}
		
		return showNotification;
	}
	
	/**
	 * Nothing is spent, shown or scheduled once the device is activated. The decrement comes
	 * before scheduling so the next delay is chosen from the updated count.
	 */
	public static void onRegistrationPending(Context context){
		PolicyManager pm = PolicyManager.sharedInstance(context);		
		if(!pm.isActivated()){
			decrementReminderCount(context);
			showReminderIfAllowed(context);
			scheduleNextReminder(context);
		}
	}
	
	private static void scheduleNextReminder(Context context){
		int secsFromNow = getReminderDelaySecs(context);
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		calendar.add(Calendar.SECOND, secsFromNow);
		
		scheduleAlarm(calendar.getTimeInMillis(), context);
	}
	
	/**
	 * The 1000L factor keeps the multiplication in long arithmetic, so a large delay in seconds
	 * cannot overflow int.
	 */
	private static long getReminderTime(Context context){
		
		return System.currentTimeMillis() + 
				(getReminderDelaySecs(context) * 1000L);
	}
	
	/**
	 * While repeats remain (count above 0), this returns the IN_Y_SECS delay, and otherwise the
	 * THEN_AFTER_Z_SECS delay. The variable repeatCount ends up holding seconds, and a delay of
	 * zero or less is returned as is.
	 */
	private static int getReminderDelaySecs(Context context) {
		
		ConfigManager configManager = ConfigManager.getInstance(context);
		int repeatCount = configManager
				.getIntegerConfig(ConfigManager.Configuration.SHOW_NOT_ACTIVATED_NOTIFICATION_COUNT);
		if (Logger.isLoggable("RegisterReminderNotification", Log.DEBUG)) {
			Logger.d("RegisterReminderNotification",
					"Count of aggressive notification to be shown: "
							+ repeatCount);
		}
		if (repeatCount <= 0) {
			repeatCount = configManager
					.getIntegerConfig(ConfigManager.Configuration.SHOW_NOT_ACTIVATED_NOTIFICATION_THEN_AFTER_Z_SECS);
		} else {
			repeatCount = configManager
					.getIntegerConfig(ConfigManager.Configuration.SHOW_NOT_ACTIVATED_NOTIFICATION_IN_Y_SECS);
		}
		return repeatCount;
	}
	
	/**
	 * If both delays are zero or below, showReminderForBootCount counts repeats without setting
	 * alarms.
	 */
	private static boolean hasTimeBasedReminder(Context context){
		ConfigManager configManager = ConfigManager.getInstance(context);
		int repeatSecs = configManager.getIntegerConfig(ConfigManager.Configuration.SHOW_NOT_ACTIVATED_NOTIFICATION_IN_Y_SECS);
		int thenAfterSecs = configManager.getIntegerConfig(ConfigManager.Configuration.SHOW_NOT_ACTIVATED_NOTIFICATION_THEN_AFTER_Z_SECS);
		
		return repeatSecs > 0 || thenAfterSecs > 0;
	}
	
	/**
	 * Posts only when silent activation is off and forced registration is on. With time-based
	 * reminders, the body rotates through the reminder string array by a stored index. The index
	 * advances only after a successful pick.
	 */
	private static void showReminderIfAllowed(Context context){
		ConfigManager configManager = ConfigManager.getInstance(context);
		boolean forceRegistration = configManager.getBooleanConfig(ConfigManager.Configuration.FORCE_REGISTRATION);
        		
        if (!configManager.isSilentActivationEnabled() && forceRegistration) {
        	PolicyManager policy = PolicyManager.sharedInstance(context);
        	String text;
        	if(hasTimeBasedReminder(context)){
        		long count = policy.getRegistrationReminderCount();

				try {
					String[] arr = context.getResources().getStringArray(
							R.array.mms_registration_reminders);
					// Example: index 5 over 3 entries selects entry 2. An empty array makes the
					// long modulo throw ArithmeticException, which falls back to the generic text
					// below.
					int i = (int) (count % arr.length);

					text = StringUtils2.formatPlaceholders(arr[i], new String[] {
							policy.getAppName() });
					policy.incrementRegistrationReminderCount();
				} catch (Resources.NotFoundException e) {
					text = StringUtils2.formatPlaceholders(context.getString(R.string.ws_protect_using_ws), new String[] { policy
							.getAppName() });
				} catch(ArithmeticException e){
					text = StringUtils2.formatPlaceholders(context.getString(R.string.ws_protect_using_ws), new String[] { policy
							.getAppName() });
				}
				
        	} else {
        		text = StringUtils2.formatPlaceholders(context.getString(R.string.ws_protect_using_ws), new String[] { policy
    					.getAppName() });
        	}

			// The text is built and the index advanced even when notifications are blocked, so a
			// blocked reminder still moves on to the next message. The boot_received policy is
			// cleared only after a post.
			if (CommonPhoneUtils.isNotificationAllowed(context)) {
				showRegisterNowNotification(context, text);
				policy.setBooleanPolicy("boot_received",
						false);
			}
		} else {
			Logger.d("RegisterReminderNotification",
					"showNotification: Not showing notification on isSilentActivationEnabled and force registration is false");
		}
	}
	
	/**
	 * The stored count never goes below zero: at 0 nothing is written, and a count of 3 becomes 2.
	 */
	private static void decrementReminderCount(Context context){
		ConfigManager configManager = ConfigManager.getInstance(context);
		int repeatCount = configManager
				.getIntegerConfig(ConfigManager.Configuration.SHOW_NOT_ACTIVATED_NOTIFICATION_COUNT);
		if (repeatCount > 0) {
			repeatCount--;
			configManager
					.setIntegerConfig(
							ConfigManager.Configuration.SHOW_NOT_ACTIVATED_NOTIFICATION_COUNT,
							repeatCount);
		}

	}
}
