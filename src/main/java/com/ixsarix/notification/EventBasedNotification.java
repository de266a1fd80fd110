/*
 * Posts buy-now notifications in response to device events for activated users on trial or free
 * plans. Each canNotify method first checks the feature tied to its event and then calls
 * tryNotify. tryNotify requires both a shared master interval and the event's own interval to have
 * elapsed, stamps the stored times, and chooses trial or regular wording. Intervals are configured
 * in seconds, and a negative value turns a check off. Contact additions arrive through a content
 * observer that is registered once and calls back into canNotifyContactAdded.
 */
package com.ixsarix.notification;

import android.app.PendingIntent;
import android.content.Context;
import android.provider.ContactsContract;

import com.intel.android.log.Logger;
import com.zenrivio.notificationtray.Notification;
import com.zenrivio.notificationtray.NotificationDefaultContent;
import com.zenrivio.notificationtray.NotificationTray;
import com.zenrivio.resources.R;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.MSSComponentConfig;
import com.ixsarix.dataStorage.PolicyManager;
import com.ixsarix.dataStorage.WSFeatureConfig;
import com.ixsarix.utils.StringUtils2;
import com.ixsarix.utils.QuaveVexIntents;

/**
 * Class used to show event based notifications
 */

public class EventBasedNotification implements ContactChangeListener {
	
	/**
	 * Event kinds, each with its own interval setting and its own stored last-shown time.
	 */
	public enum EventTypes {
		SMS_RECEIVED("sms_received"),
		SD_CARD_INSERTED("sdcard_inserted"),
		PACKAGE_ADDED("package_added"),
		CONTACT_ADDED("contact_added"),
		BROWSER_LAUNCHED("browser_launched");
		
		String eventName;
		
		EventTypes(String name) {
			this.eventName = name;
		}
		public String getEventName() {
			return eventName;
		}
	}
	
    public static String TAG = "EventBasedNotification";

    /**
     * Static, so watchContactAdditions registers at most one contacts observer while the class is
     * loaded; it is set only after a registration succeeds.
     */
    private static boolean contactObserverRegistered =  false;
    
    /**
     * The title is the buy_button string with the app name filled in, the body is the caller's
     * text, and tapping opens the buy payment screen.
     */
    private static void postNotification(Context context, String trialText) {
    	PolicyManager policyManager = PolicyManager.sharedInstance(context);
        ConfigManager mCMS = ConfigManager.getInstance(context);

        String text = context.getString(R.string.buy_button);
        String buyNowText = StringUtils2.formatPlaceholders(text, new String[]{policyManager.getAppName()});

        Notification notificationObj = new Notification();
        notificationObj.mPriority = context.getResources().getInteger(R.integer.ws_ntf_buy_prior);
        notificationObj.mTickerText = buyNowText;
        notificationObj.mContent = new NotificationDefaultContent(R.drawable.shell, buyNowText, trialText);
        notificationObj.mContentIntent = PendingIntent.getActivity(context, 0, QuaveVexIntents.SHOW_PAYMENT_ACTIVITY_BUY.getIntent(context), PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationTray.getInstance(context).notify(notificationObj);
    }

	/*
	 * combined check used for sms events
	 */
	private static boolean isBackupAllowed(Context context, int subscription) {
	    // SMS backup is read only when the backup main menu is enabled for the slot; otherwise the
	    // result is false.
	    boolean isAllowed = false;
	    if (WSFeatureConfig.EMainMenu_BackupData.isEnabledForSlot(context, subscription))
	    {
	    	isAllowed = WSFeatureConfig.EBackup_Sms.isEnabledForSlot(context, subscription);
	    }

	    return isAllowed;
	}

	// tries to show a notification if possible
	public static boolean tryNotify(Context context, EventTypes eventType) {
		boolean showed = false;

		Logger.d(TAG, "show notification");

		PolicyManager policyMgr = PolicyManager.sharedInstance(context);
        ConfigManager mCMS = ConfigManager.getInstance(context);

		// Users who are not activated, or are on neither trial nor free, get false without any
		// stored time being touched.
		if (policyMgr.isActivated() && (mCMS.isTrial() || mCMS.isFree())) {

			// The master interval is shared by all event kinds and is checked before the per-event
			// one.
			if (!isMasterIntervalElapsed(context)) return false;
			Logger.d(TAG, "Cleared the master event check");

			if (isEventIntervalElapsed(context, eventType)) {

				Logger.d(TAG, "About to show event based notification");

				// update the times first
				policyMgr.updateEventNotificationInterval();

				policyMgr.setEventNotificationTime(eventType);
				// showed
				showed = true;
				// Trial users with trial-mode notifications enabled get the trial wording; free
				// users, and trial users with that setting off, get the regular wording.
				if (mCMS.isTrial() && mCMS.isTrialModeNotificationEnabled()) {
					showTrialEventNotification(context, eventType);
				}else {
					showEventNotification(context, eventType);
				}
			}// Event based interval elapsed
		} else {
			Logger.d(TAG, "retruning false for is trial or is free");
		}

		// True whenever both intervals had elapsed and a post was made, regardless of how the tray
		// handled it.
		return showed;
	}

	public static boolean canNotifySdCard(Context mCtx) {
		boolean showed = false;

		// When the EVSM component check fails, the call returns false without looking at any
		// interval.
		if (MSSComponentConfig.EVSM.isEnabled(mCtx, 3)) {
			showed = tryNotify(mCtx, EventTypes.SD_CARD_INSERTED);
		}
		return showed;
	}

	private static boolean isContactBackupAllowed(Context context, int subscription) {
	    boolean isAllowed = false;
	    // Same two-step rule as isBackupAllowed, but with contact backup as the second setting.
	    if (WSFeatureConfig.EMainMenu_BackupData.isEnabledForSlot(context, subscription))
	    {
	    	isAllowed = WSFeatureConfig.EBackup_Contacts.isEnabledForSlot(context, subscription);
	    }

	    return isAllowed;
	}

	// check the elapsed time for the specific event based
	private static boolean isEventIntervalElapsed(Context context, EventTypes eventType) {
		boolean isElapsed = false;
	    ConfigManager mCMS = ConfigManager.getInstance(context);
	    PolicyManager policyMgr = PolicyManager.sharedInstance(context);

		ConfigManager.Configuration mCmsKey = null;
		// Picks the event's interval setting, in seconds.
		switch (eventType) {
		case SMS_RECEIVED:
			mCmsKey = ConfigManager.Configuration.SMS_RECEIVED_EVENT_NOTI_INTERVAL_SECS;
			break;

		case SD_CARD_INSERTED:
			mCmsKey = ConfigManager.Configuration.SD_INSERTION_EVENT_NOTI_INTERVAL_SECS;

			break;

		case PACKAGE_ADDED:
			mCmsKey = ConfigManager.Configuration.APP_DOWNLOAD_EVENT_NOTI_INTERVAL_SECS;

			break;

		case CONTACT_ADDED:
			mCmsKey = ConfigManager.Configuration.CONTACT_SAVED_EVENT_NOTI_INTERVAL_SECS;

			break;

		case BROWSER_LAUNCHED:
			mCmsKey = ConfigManager.Configuration.BROWSING_EVENT_NOTI_INTERVAL_SECS;

			break;
		}

		if (mCmsKey != null) {
			long now = System.currentTimeMillis();
			long interval = mCMS.getLongConfig(mCmsKey);
			// A negative interval blocks this event. Example: last time 1,000,000 ms and interval
			// 60 s give true only when now exceeds 1,060,000 ms.
			if (interval >= 0) {
				long lastUpdate = policyMgr.getEventNotificationTime(eventType);
				if (now > (lastUpdate + interval * 1000L)) {
					isElapsed = true;
					Logger.d(TAG, "Returning true for specific event");
				}
			}
		}

		return isElapsed;
	}

    /**
     * Chooses the regular body text for the event. The package text fills in the company and app
     * names, the browser text fills in the app name, and the other events use fixed strings.
     */
    private static void showEventNotification(Context mCtx, EventTypes eventType) {
    	String trialText = "";

    	PolicyManager policyMgr = PolicyManager.sharedInstance(mCtx.getApplicationContext());
    	String appName = policyMgr.getAppName();

    	switch (eventType) {
		case SMS_RECEIVED:
			trialText = mCtx.getResources().getString(R.string.ws_sms_event_notification);
			break;

		case SD_CARD_INSERTED:
			trialText = mCtx.getResources().getString(R.string.ws_sdcard_event_notification);
			break;

		case PACKAGE_ADDED:

	        String company =  mCtx.getResources().getString(R.string.company_name);
	        String name = appName;

	        String text = mCtx.getResources().getString(R.string.ws_package_added_event_notification);
	        trialText = StringUtils2.formatPlaceholders(text, new String[]{company, name});
			break;

		case CONTACT_ADDED:
			trialText = mCtx.getResources().getString(R.string.ws_contact_event_notification);
			break;

		case BROWSER_LAUNCHED:
			{
	        String nameBrowser = appName;
	        String msg =  mCtx.getResources().getString(R.string.ws_browser_event_notification);
	        trialText = StringUtils2.formatPlaceholders(msg, new String[]{nameBrowser});
			}
			break;
		}


		postNotification(mCtx, trialText);
    }

	public static boolean canNotifyPackageAdded(Context mCtx) {
		Logger.d(TAG, "package added");
		boolean showed = false;

		// Gated on the app alert component; when it is off, the call returns false before
		// tryNotify.
		if (MSSComponentConfig.EAppAlert.isEnabled(mCtx, 3)) {
			showed = tryNotify(mCtx, EventTypes.PACKAGE_ADDED);
		}
		return showed;
	}

	/**
	 * Trial counterpart of showEventNotification; here the package text fills in only the app
	 * name.
	 */
	private static void showTrialEventNotification(Context mCtx, EventTypes eventType) {
    	String trialText = "";

    	PolicyManager policyMgr = PolicyManager.sharedInstance(mCtx.getApplicationContext());
    	String appName = policyMgr.getAppName();

    	switch (eventType) {
		case SMS_RECEIVED:
			trialText = mCtx.getResources().getString(R.string.ws_sms_event_trial_notification);
			break;

		case SD_CARD_INSERTED:
			trialText = mCtx.getResources().getString(R.string.ws_sdcard_event_trial_notification);
			break;

		case PACKAGE_ADDED:
	        String name = appName;

	        String text = mCtx.getResources().getString(R.string.ws_package_added_event_trial_notification);
	        trialText = StringUtils2.formatPlaceholders(text, new String[]{name});
			break;

		case CONTACT_ADDED:
			trialText = mCtx.getResources().getString(R.string.ws_contact_event_trial_notification);
			break;

		case BROWSER_LAUNCHED:
			{
		        String nameBrowser = appName;
		        String msg =  mCtx.getResources().getString(R.string.ws_browser_event_trial_notification);
		        trialText = StringUtils2.formatPlaceholders(msg, new String[]{nameBrowser});
			}
			break;
		}

		postNotification(mCtx, trialText);
	}

	public static boolean canNotifySms(Context mCtx) {
		boolean showed = false;

		// SMS events need both backup settings enabled before any interval is checked.
		if (isBackupAllowed(mCtx, 3)) {
			showed = tryNotify(mCtx, EventTypes.SMS_RECEIVED);
		}
		return showed;
	}

	public static boolean canNotifyBrowser(Context mCtx) {
		boolean showed = false;

		// Gated on the site advisor component before any interval is checked.
		if (MSSComponentConfig.ESiteAdvisor.isEnabled(mCtx, 3)) {
			showed = tryNotify(mCtx, EventTypes.BROWSER_LAUNCHED);
		}
		return showed;
	}

	public static void watchContactAdditions(Context mCtx) {
		// The observer is registered only for activated trial or free users with contact backup
		// enabled and a non-negative contact interval. If any of these fails, nothing is
		// registered and a later call checks again.
		if (!contactObserverRegistered) {
	        PolicyManager policyMgr = null;
	        ConfigManager mCMS = null;

	        policyMgr = PolicyManager.sharedInstance(mCtx);
	        mCMS = ConfigManager.getInstance(mCtx);

			if (policyMgr.isActivated() && (mCMS.isTrial() || mCMS.isFree())
					&& WSFeatureConfig.EBackup_Contacts.isEnabled(mCtx)) {
				long interval = mCMS.getLongConfig(ConfigManager.Configuration.CONTACT_SAVED_EVENT_NOTI_INTERVAL_SECS);
				if (interval >= 0) {
					Logger.d(TAG, "watchContactAddition - registerContentObserver added ");
					// Also watches URIs below the contacts URI. The observer gets a new instance
					// of this class as its listener, so changes return through onContactsChanged.
					mCtx.getContentResolver().registerContentObserver(
						ContactsContract.Contacts.CONTENT_URI, true,
						new ContactObserver(mCtx, new EventBasedNotification()));
					contactObserverRegistered = true;
				}
			}
		}
	}

	public static boolean canNotifyContactAdded(Context mCtx) {
		Logger.d(TAG, "contact added");
		boolean showed = false;

		// Contact events need both the backup menu and contact backup enabled for the slot.
		if (isContactBackupAllowed(mCtx, 3)) {
			showed = tryNotify(mCtx, EventTypes.CONTACT_ADDED);
		}
		return showed;
	}

    /**
     * True when the master interval is non-negative and at least one event has a non-negative
     * interval with its feature on. Checks stop at the first match, in the order SMS, SD card,
     * app, browser and contact.
     */
    public static boolean isAnyEventNotificationEnabled(Context mCtx) {
    	boolean isEnabled = false;

        ConfigManager mCMS = ConfigManager.getInstance(mCtx);
        long interval = mCMS.getLongConfig(ConfigManager.Configuration.EVENT_BASED_NOTI_INTERVAL_SECS);
		if (interval >= 0) {
            	 isEnabled = mCMS.getLongConfig(ConfigManager.Configuration.SMS_RECEIVED_EVENT_NOTI_INTERVAL_SECS) >= 0
	            		  && (isBackupAllowed(mCtx, 3)) ? true : false;

            	if (!isEnabled) {
            		isEnabled = mCMS.getLongConfig(ConfigManager.Configuration.SD_INSERTION_EVENT_NOTI_INTERVAL_SECS) >= 0
            	  		  && MSSComponentConfig.EVSM.isEnabled(mCtx, 3) ? true : false;
            	}
            	if (!isEnabled) {
            		isEnabled = mCMS.getLongConfig(ConfigManager.Configuration.APP_DOWNLOAD_EVENT_NOTI_INTERVAL_SECS) >= 0
                		  && MSSComponentConfig.EAppAlert.isEnabled(mCtx, 3) ? true : false;
            	}

            	if (!isEnabled) {
            		isEnabled = mCMS.getLongConfig(ConfigManager.Configuration.BROWSING_EVENT_NOTI_INTERVAL_SECS) >= 0
                		  && MSSComponentConfig.ESiteAdvisor.isEnabled(mCtx, 3) ? true : false;
            	}

            	if (!isEnabled) {
            		isEnabled = mCMS.getLongConfig(ConfigManager.Configuration.CONTACT_SAVED_EVENT_NOTI_INTERVAL_SECS) >= 0
                		  && isContactBackupAllowed(mCtx, 3) ? true : false;
            	}
		}

    	return isEnabled;
    }

	/**
	 * False when the interval is negative. If the stored master time lies ahead of now, for
	 * example after the clock moved back, all times are re-stamped and false is returned.
	 * Otherwise it is true only strictly after last time plus interval seconds.
	 */
	private static boolean isMasterIntervalElapsed(Context context) {
		boolean isElapsed = false;

		PolicyManager policyMgr = PolicyManager.sharedInstance(context);

    	long now = System.currentTimeMillis();
        ConfigManager mCMS = ConfigManager.getInstance(context);
		long interval = mCMS.getLongConfig(ConfigManager.Configuration.EVENT_BASED_NOTI_INTERVAL_SECS);
		if (interval >= 0) {
			long lastUpdate = policyMgr.getEventNotificationInterval();
			if (now < lastUpdate) {
				decrementEventDates(context);
			} else if (now > (lastUpdate + interval * 1000L)) {
				isElapsed = true;
			}
		}
		return isElapsed;
	}

	/**
	 * Re-stamps the master time and every event's time with the same calls tryNotify uses after a
	 * post, so later checks measure from these values instead of the future ones.
	 */
	private static void decrementEventDates(Context context) {
		PolicyManager policyMgr = PolicyManager.sharedInstance(context);
		Logger.d(TAG, "Decrementing the date as it is before date");

		// update the times first
		policyMgr.updateEventNotificationInterval();

		for ( EventTypes eventType: EventTypes.values()) {
			if (Logger.isLoggable(TAG, android.util.Log.DEBUG)) {
				Logger.d(TAG, "Decrementing the specific date as it is before date: " + eventType.toString());
			}
			policyMgr.setEventNotificationTime(eventType);
		}

	}

	@Override
	public void onContactsChanged(Context context) {
		canNotifyContactAdded(context);
	}
}
