/*
 * Receives the app's own broadcasts. handleBroadcast refreshes the stored configuration and then
 * does the rest on AsyncExecutor. If the device is activated it reschedules tasks, then it
 * dispatches on the action: SMS sending and retries, locking when device admin is disabled,
 * scheduling of heartbeat, services and subscription checks, licence refresh, upsell
 * notifications, debug logging and event notifications. Failed SMS take one of two paths:
 * resendSms rewrites the activation number and queues it at once, while sendSmsWithRetry stores
 * the message and waits for the radio to be in service. Any Throwable on the worker thread is
 * caught and logged at debug level.
 */
package com.ixsarix.core;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.intel.android.concurrent.AsyncExecutor;
import com.intel.android.log.Logger;
import com.zenrivio.android.framework.PostponableReceiver;
import com.zenrivio.license.LicenseManager;
import com.zenrivio.license.LicenseManagerDelegate;
import com.zenrivio.provider.User;
import com.zenrivio.wsstorage.ConfigManager;
import com.ixsarix.commands.CommandWrapper;
import com.ixsarix.core.services.SchedulerService;
import com.ixsarix.dataStorage.PolicyManager;
import com.ixsarix.dataStorage.WSFeatureConfig;
import com.ixsarix.notification.AppInstallReminderNotification;
import com.ixsarix.notification.EventBasedNotification;
import com.ixsarix.notification.upsellNotificationHelper.UpsellNotificationManager;
import com.ixsarix.sms.SmsSender;
import com.ixsarix.taskScheduler.AutoBackupTask;
import com.ixsarix.utils.CommonPhoneUtils;
import com.ixsarix.utils.DebugLoggingUtils;
import com.ixsarix.utils.QuaveVexIntents;
import com.ixsarix.utils.logging.DebugLogManager;

public class QuaveVexReceiver extends PostponableReceiver {
	
	/**
	 * Assigned again on the worker thread for each broadcast; it is shared by all runs of this
	 * receiver instance.
	 */
	PolicyManager storage;

	/**
	 * Static so other code can reschedule too. Auto backup is scheduled, and run at once if it is
	 * due, only when it is enabled and the backup frequency value is below 4.
	 */
	public  static void scheduleTasks(Context context) {
        PolicyManager storage = PolicyManager.sharedInstance(context);
        if (storage.isAutoBackupEnabled()) {
            int backupCount = CommonPhoneUtils.getBackupFrequency(context);
            if (backupCount < 4) { // 4 and above: no auto backup scheduling
                AutoBackupTask.scheduleIfEnabled(context);
                AutoBackupTask.runIfDue(context);
            }
        }
    }
	
	private void resendSms(Context context, Intent intent, int errorCode) {
		// The retry count comes from the intent and defaults to 0.
		int numTries = intent.getIntExtra(
				"com.ixsarix.sms.retries", 0);

		// Only tries 2 to 4 are handled; 0, 1 and anything above 4 return without doing anything.
		if (numTries <= 1 || numTries > 4) {
			return;
		}

		String address = intent
				.getStringExtra("com.ixsarix.sms.address");
		String SmsMsg = intent.getStringExtra("com.ixsarix.sms.body");

		PolicyManager storage = PolicyManager.sharedInstance(context);

		if (Logger.isLoggable("QuaveVexReceiver", Log.DEBUG)) {
			Logger.debug("QuaveVexReceiver", "resendCDMASMS numTries "
							+ numTries + " address " + address + " SMS body " + SmsMsg);
		}

		// The address is rebuilt from the activation number: try 2 uses it unchanged, try 3 adds
		// "0" in front and try 4 adds "00". For example, 5551234 on try 3 becomes 05551234.
		switch (numTries) {
		case 2:
			address = storage.getActivationPhoneNumber();
			break;
		case 3:
			address = "0" + storage.getActivationPhoneNumber();
			break;
		case 4:
			address = "00" + storage.getActivationPhoneNumber();
			break;
		}
		if (Logger.isLoggable("QuaveVexReceiver", Log.DEBUG)) {
			Logger.debug("QuaveVexReceiver", "SMS Address " + address + " SMS body " + SmsMsg);
		}

		// The message is stored with its try count and without a notification, and the resend
		// service is started at once instead of waiting for a change in service state.
		PolicyManager.sharedInstance(context).addSMSForResending(address,
				SmsMsg, numTries, false);
		Intent resendIntent = QuaveVexIntents.RESEND_STORED_SMS.getIntent(context);
		context.startService(resendIntent);
	}

	private void sendSmsWithRetry(Context context, Intent intent, int errorCode) {
		int numTries = intent.getIntExtra(
				"com.ixsarix.sms.retries", 0);

		// Tries 0 or 1 are sent again directly through SmsSender, tries above 3 are dropped, and
		// tries 2 and 3 are stored and wait for service.
		if (numTries <= 1 || numTries > 3) {
			if (numTries > 3) {
				return;
			}
			SmsSender.sendSmsFromIntent(context, intent, true);
			return;
		}

		String address = intent
				.getStringExtra("com.ixsarix.sms.address");
		String SmsMsg = intent.getStringExtra("com.ixsarix.sms.body");
		// The "delete" extra is passed on as the display-notification flag for the stored message.
		boolean bDisplayNotification = intent.getBooleanExtra(
				"com.ixsarix.sms.delete", false);

		PolicyManager.sharedInstance(context).addSMSForResending(address,
				SmsMsg, numTries, bDisplayNotification);
		final TelephonyManager manager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		// The listener is created and registered on the main thread, whose Looper delivers its
		// callbacks; the AsyncExecutor worker thread that calls this method may have no Looper.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				manager.listen(new PhoneStateListener() {
					@Override
					public void onServiceStateChanged(ServiceState serviceState) {
						final String LOG_TAG = "QuaveVexReceiver";
						if (Logger.isLoggable(LOG_TAG, Log.DEBUG)) {
							Logger.debug(LOG_TAG, "onServiceStateChanged called with state as "	+ serviceState.getState());
						}

						// Only the in-service state triggers the resend. Other states keep the
						// listener registered. Each call adds its own listener, and each one
						// removes itself after its first in-service callback.
						if (serviceState.getState() == ServiceState.STATE_IN_SERVICE) {
							Logger.debug(LOG_TAG, "Resending stored SMS ");
							Intent resendIntent = QuaveVexIntents.RESEND_STORED_SMS.getIntent(context);
							context.startService(resendIntent);

							// Stop listening once the stored SMS are resent.
							manager.listen(this, PhoneStateListener.LISTEN_NONE);
						}
					}
				}, PhoneStateListener.LISTEN_SERVICE_STATE);
			}
		});
	}
	
	@Override
	public void handleBroadcast(final Context context, final Intent intent) {
		final Context appContext = context.getApplicationContext();
		final Configuration config = context.getResources().getConfiguration();

		// The configuration is refreshed for every broadcast, before the null-action check below.
		PolicyManager.sharedInstance(appContext.getApplicationContext())
				.updateConfiguration(config);

        // The EULA state is read on the receiver thread and is only logged.
        final boolean eulaAccepted = PolicyManager.sharedInstance(appContext).hasEULABeenAccepted();

		if (intent == null || intent.getAction() == null) {
			return;
		}
        
		// Everything from here on runs off the broadcast thread, so handleBroadcast returns before
		// this work finishes.
		AsyncExecutor.execute(new Runnable() {
			public void run() {
				try {
					storage = PolicyManager.sharedInstance(appContext.getApplicationContext());


					// Every broadcast on an activated device reschedules the backup tasks and the
					// subscription check, not just the scheduling actions.
					if (storage.isActivated()) {
						// Reschedule any tasks that may have been missed
                            QuaveVexReceiver.scheduleTasks(appContext);

                            SubscriptionCheckThread.scheduleSubscriptionCheck(appContext, false);
                    }

                if (Logger.isLoggable("QuaveVexReceiver", Log.DEBUG)) {
						Logger.debug("QuaveVexReceiver",
								"Received " + intent.getAction());
				        Logger.debug("QuaveVexReceiver",
		                   "Intent gets action = "
				        					+ intent.getAction());
                    	Logger.debug("QuaveVexReceiver",
                    			"Eula Accepted: " + eulaAccepted);
					}
					switch (QuaveVexIntents.fromAction(intent.getAction())) {
					
					case SEND_SMS: {
						Logger.debug("QuaveVexReceiver",
								"Received com.ixsarix.send_sms");
						QuaveVexReceiver.this.sendSmsWithRetry(appContext, intent, -1);
						break;
					}
					case RESEND_SMS:
						if (Logger.isLoggable("QuaveVexReceiver", Log.DEBUG)) {
							Logger.debug("QuaveVexReceiver",
									"Received com.ixsarix.resend_sms For "
											+ intent.getStringExtra("com.ixsarix.sms.address")
											+ " : "
											+ intent.getStringExtra("com.ixsarix.sms.body"));
						}
						// This is the result code delivered with this broadcast for the SMS send.
						// Codes not listed below, including success, fall to default and are only
						// logged.
						int resultCode = getResultCode();
						if (Logger.isLoggable("QuaveVexReceiver", Log.DEBUG)) {
							Logger.debug("QuaveVexReceiver",
									"Result code - "
											+ resultCode
											+ "Client version "
											+ CommonPhoneUtils
													.getClientVersion(appContext));
						}
						switch (resultCode) {
						case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
							// A generic failure sent to the activation number takes the prefixed
							// resend path. The check uses contains, so "0" and "00" prefixed
							// addresses also match. Any other address falls through to the retry
							// path.
							if (intent
									.getStringExtra("com.ixsarix.sms.address")
									.contains(PolicyManager
											.sharedInstance(appContext)
											.getActivationPhoneNumber())) {
								resendSms(appContext, intent, resultCode);
								break;
							}
							// otherwise falls through to the retry below
						case SmsManager.RESULT_ERROR_NO_SERVICE:
						// No service, a null PDU and radio off all use the store-and-wait retry.
						case SmsManager.RESULT_ERROR_NULL_PDU:
						case SmsManager.RESULT_ERROR_RADIO_OFF:
							QuaveVexReceiver.this.sendSmsWithRetry(appContext, intent,
									resultCode);
							break;
						default:
							Logger.debug("QuaveVexReceiver",
									"Sent msg successfully");
							break;
						}
						break;
					case DEVICEADMIN_EXECUTE_LOCK:
						final boolean bLockOnDADisable = ConfigManager.getInstance(appContext).getBooleanConfig(
								ConfigManager.Configuration.LOCK_ON_DA_DISABLE);
						Logger.debug("QuaveVexReceiver", "bLockOnDADisable :" + bLockOnDADisable);
						// The lock happens only when the lock feature is enabled and the
						// lock-on-device-admin-disable config is true.
						if (WSFeatureConfig.ELock_Device.isEnabled(appContext) && bLockOnDADisable) {
							// The "isadb" extra is 7 when it is missing and is passed straight to
							// lockPhoneDefault.
							int adb = intent.getIntExtra("isadb", 7);
							CommandWrapper.lockPhoneDefault(appContext, true, adb);
						}
						break;
					case SCHEDULE_HB:
					{
                        CoreInitializer.scheduleHeartbeat(appContext);
					}
						break;
					case SCHEDULE_SERVICE:
                    {
                        SchedulerService.scheduleTasks(appContext);
					}
						break;
					case CHECK_SUB_SCHEDULE_CHECK:
					{
						SubscriptionCheckThread.scheduleSubscriptionCheck(appContext, true);
					}
					break;
					case LOAD_THIRD_PARTY_APPS:
					{
						Logger.debug("QuaveVexReceiver",
								"pulled third party data, building the app list");
						// The app list is refreshed first, and then licence listeners are notified
						// through the delegate.
						AppInstallReminderNotification.refreshAppList(appContext, true);
						LicenseManager manager = new LicenseManagerDelegate(appContext);
						manager.notifyLicenseChanged();
					}
					break;
					case SHOW_UPSELL_NOTIFICATION:
					{
						Logger.debug("QuaveVexReceiver", "received SHOW_UPSELL_NOTIFICATION event");
						LicenseManager manager = new LicenseManagerDelegate(appContext);
						// The notification is shown only for a registered user with the upsell
						// config on, and only when the subscription type is 2 or uptrade during an
						// active subscription is enabled.
						if(User.getBoolean(appContext, "user_registered") && ConfigManager.getInstance(appContext).getBooleanConfig(ConfigManager.Configuration.SHOW_UPSELL_NOTIFICATION)
								&& ((manager.getSubscriptionType() == 2) || ConfigManager.getInstance(appContext).getBooleanConfig(ConfigManager.Configuration.ENABLE_UPTRADE_IN_ACTIVE_SUBSCRIPTION)))
						{
							UpsellNotificationManager.getInstance(appContext).showUpsellNotification();
							// Scheduling the next one straight after showing keeps the upsell
							// cycle going.
							UpsellNotificationManager.getInstance(appContext).scheduleNextUpsellNotification();
						}
					}
					break;
					case HIDE_UPSELL_NOTIFICATION:
					{
						// Hiding checks only the upsell config flag; registration and subscription
						// type are not considered.
						if(ConfigManager.getInstance(appContext).getBooleanConfig(ConfigManager.Configuration.SHOW_UPSELL_NOTIFICATION) )
						{
							UpsellNotificationManager.getInstance(appContext).hideUpsellNotification();
							
						}
				
					}
					break;
					
					case DEBUG_LOGGING_CLICK_TIMER_OVER:
					{
						Logger.debug("QuaveVexReceiver", "DL, click timer over...");
						DebugLoggingUtils.checkClickCount(appContext);
					}
					break;
					case DEBUG_LOGGING_START:
					{
						Logger.debug("QuaveVexReceiver", "DL, start logging, register stop alarm");
						// Logging is started before DebugLoggingUtils.enableLogging is called.
						DebugLogManager.getInstance(appContext).startLogging();
						DebugLoggingUtils.enableLogging(appContext);
					}
					break;
					
					case DEBUG_LOGGING_STOP:
					// A manual stop and the timer running out are handled the same way: logging
					// stops and the click count is reset.
					case DEBUG_LOGGING_TIME_OVER:
					{
						Logger.debug("QuaveVexReceiver", "DL, logging done, send to server");
						DebugLogManager.getInstance(appContext).stopLogging();
						DebugLoggingUtils.resetClickCount(appContext);
					}
					break;
					
					case BROWSING_SESSION_TRIGGER:
					{
						Logger.debug("QuaveVexReceiver", "Browsing Session Triggered");
						EventBasedNotification.canNotifyBrowser(appContext);
					}
					break;
					
					case REGISTRATION_COMPLETE:
					{
						Logger.debug("QuaveVexReceiver", "Registration completed");
						EventBasedNotification.watchContactAdditions(appContext);
					}
					break;
					
					}
				} catch (Throwable t) {
					// Any failure in the worker, including one in the rescheduling above, ends
					// this broadcast's work and is logged only when debug logging is on.
					if (Logger.isLoggable("QuaveVexReceiver", Log.DEBUG)) {
						Logger.debug("QuaveVexReceiver", "Exception:"+t+"\nStack Trace: "+t.getStackTrace());
					}
				}
			}
		});
	}
}
