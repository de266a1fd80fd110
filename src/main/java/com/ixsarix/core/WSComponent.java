/*
 * Acts as a component whose constructor registers it as a license observer and whose initialize()
 * brings up the app's runtime services. initialize() creates shared managers, optionally registers
 * a battery receiver, resends stored location, sets the MSISDN and branding IDs, starts a set of
 * reminders and monitors, adjusts the backup state, starts the monitoring service, may show a
 * register-now notification, applies the SIM-based lock logic and hooks up backup reminders. The
 * storage field is assigned in initialize() and read later in the same method. onLicenseChanged
 * refreshes a share threshold, and clearUserData wipes app data and the config store.
 */
package com.ixsarix.core;

import android.app.PendingIntent;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.intel.android.log.Logger;
import com.zenrivio.component.Component;
import com.zenrivio.dynamicbranding.DynamicBrandingManager;
import com.zenrivio.dynamicbranding.DynamicBrandingManagerDelegate;
import com.zenrivio.license.LicenseManagerDelegate;
import com.zenrivio.license.LicenseObserver;
import com.zenrivio.notificationtray.Notification;
import com.zenrivio.notificationtray.NotificationDefaultContent;
import com.zenrivio.notificationtray.NotificationTray;
import com.zenrivio.provider.User;
import com.zenrivio.registration.storage.RegPolicyManager;
import com.zenrivio.resources.R;
import com.zenrivio.share.manager.ShareManager;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.OEMBranding;
import com.zenrivio.wsstorage.StateManager;
import com.ixsarix.backup.BaseBackup;
import com.ixsarix.backup.reminder.BackupCheckHandler;
import com.ixsarix.backup.reminder.BackupRemindDecider;
import com.ixsarix.commands.CommandWrapper;
import com.ixsarix.dataStorage.PolicyManager;
import com.ixsarix.dataStorage.WSConfigManager;
import com.ixsarix.dataStorage.WSFeatureConfig;
import com.ixsarix.notification.ActivationReminder;
import com.ixsarix.notification.AppInstallReminderNotification;
import com.ixsarix.notification.AutoBackupNotification;
import com.ixsarix.notification.BuddyNotification;
import com.ixsarix.notification.CloudReminderNotification;
import com.ixsarix.notification.DeviceAdminNotification;
import com.ixsarix.notification.DisableDebuggingReminderNotification;
import com.ixsarix.notification.GpsNotification;
import com.ixsarix.notification.IgnoreOptimizationMonitor;
import com.ixsarix.notification.MissingPermissionMonitor;
import com.ixsarix.notification.OneClickDownloadMonitor;
import com.ixsarix.notification.ScreenLockMonitor;
import com.ixsarix.notification.SecurityQuestionNotification;
import com.ixsarix.notification.UpdateReminderNotification;
import com.ixsarix.notification.UpsellNotification;
import com.ixsarix.notification.upsellNotificationHelper.UpsellNotificationManager;
import com.ixsarix.utils.CommonPhoneUtils;
import com.ixsarix.utils.DeviceIdUtils;
import com.ixsarix.utils.PhoneUtils;
import com.ixsarix.utils.SmsOptionsManager;
import com.ixsarix.utils.StringUtils2;
import com.ixsarix.utils.QuaveVexIntents;

public class WSComponent implements Component,
        LicenseObserver {
	private PolicyManager storage;
	private final Context appContext;

    public WSComponent(Context context, AttributeSet attrs) {
    	Logger.d("WSComponent", "WSComponent");
    	// The application context is kept because the component lives for the whole process.
    	appContext = context.getApplicationContext();
        new LicenseManagerDelegate(appContext).registerLicenseObserver(this);
    }

    private void runBackup()
    {
        BaseBackup.adjustBackupState(appContext);
    }
    
    /**
     * Posts the register-now notification at most once for each time the request flag is set:
     * after the notification is posted, SHOW_NOT_ACTIVATED_NOTIFICATION_REQUEST is written as
     * "false". Nothing is shown while silent activation is enabled.
     */
    private void checkActivationNotification(Context ct) {
    	
    	PolicyManager storage = PolicyManager.sharedInstance(ct);
        ConfigManager configManager = ConfigManager.getInstance(ct);
    	Logger.d("WSComponent","checkNotificationforRegNow");
		if(configManager.isSilentActivationEnabled())
		{
			Logger.d("WSComponent","checkNotificationforRegNow: Not showing notification on isSilentActivationEnabled");
		}
        else
        {	
	        boolean areSettingsCorrupted = storage.areSettingsCorrupted();

	        // Every condition must hold: not activated, EULA not accepted, a kit device, settings
	        // not corrupted, a positive notification count and the request flag set.
	        if (!storage.isActivated() && !storage.hasEULABeenAccepted() && CommonPhoneUtils.isKit(ct) && !areSettingsCorrupted &&
	            configManager.getIntegerConfig(ConfigManager.Configuration.SHOW_NOT_ACTIVATED_NOTIFICATION_COUNT) > 0 &&
	            configManager.getBooleanConfig(ConfigManager.Configuration.SHOW_NOT_ACTIVATED_NOTIFICATION_REQUEST)) {
	        	// Both strings fill their placeholders with the app name.
	        	String title = StringUtils2.formatPlaceholders(ct.getString(R.string.ws_protect_using_ws), new String[]{storage.getAppName()});
	            String summary = StringUtils2.formatPlaceholders(ct.getString(R.string.ws_register_now), new String[]{storage.getAppName()});
	            Notification regNowNotification = new Notification();
	            regNowNotification.mId = ct.getResources().getInteger(R.integer.ws_ntf_register_now_id);
	            regNowNotification.mPriority = ct.getResources().getInteger(R.integer.ws_ntf_register_now_prior);
	            regNowNotification.mFlags = 5;
	            regNowNotification.mTickerText = title;
	            regNowNotification.mContent = new NotificationDefaultContent(R.drawable.ws_trial_free,summary,title);
	            regNowNotification.mContentIntent = PendingIntent.getActivity(ct, 0, QuaveVexIntents.ACTIVATE_PHONE.getIntent(ct), PendingIntent.FLAG_UPDATE_CURRENT);
	            NotificationTray.getInstance(ct).notify(regNowNotification);
	            // Clears the "boot_received" policy when the notification is posted.
	            storage.setBooleanPolicy("boot_received", false);
	            Logger.d("WSComponent","Show notified for need activation");
	            // A failed write of the flag is only logged, and the notification has already been
	            // posted.
	            try {
					configManager.setConfig(ConfigManager.Configuration.SHOW_NOT_ACTIVATED_NOTIFICATION_REQUEST, "false");
				} catch (Exception e) {
					Logger.d("WSComponent","Exception thrown in setSubscriptionInformation");
				}
	        }
        }
    }

	/**
	 * Compares the model string, ignoring case, with the exact text "Kindle Fire".
	 */
	private boolean isKindleFire(){

		String model = DeviceIdUtils.getModel();
		Context context = appContext;
		ConfigManager.getInstance(context);
		if(model.equalsIgnoreCase("Kindle Fire"))
			return true;
		return false;
	}

    @Override
	public void clearUserData() {
		// Clears app data first and then the settings store held by WSConfigStore.
		Context context = appContext;
		
		// Clear out app data
		PhoneUtils.clearAppData(context);
		
		// Clear the settings store
		WSConfigStore.clearConfig(context);
	}
    
    @Override
	public void initialize() {
        Context context = appContext;
		Logger.d("WSComponent"," initialize WSComponent");
        storage = PolicyManager.sharedInstance(context);
        WSConfigManager.getInstance(context);
        SmsOptionsManager.getInstance(context);

        //Init the cache
        CommonPhoneUtils.initCache(appContext);
        
        // We check here whether current user has opt-in for getting location when the battery is low
        boolean lEnabled = storage.getLocationOnLowBatteryPolicy() &&
                WSFeatureConfig.ETrack_Location.isEnabled(context);
        // Registered only when the user policy and the ETrack_Location feature are both enabled.
        if(lEnabled){
        	PhoneUtils.registerBatteryReceiver(context);        	
        }

        //Check for stored location
        CommandWrapper.resendStoredLocation(context);
        
        Logger.d("WSComponent","initialize set bg flag false first when app is created");
        // Reset on every initialize(), so background registration never survives a restart.
        RegPolicyManager.getInstance(context).setBackgroundReg(false);

        // When forced language and branding is on, an empty MSISDN is replaced with a dummy one,
        // so the stored value is not empty after initialize().
        if(true == ConfigManager.getInstance(context).getBooleanConfig(ConfigManager.Configuration.FORCE_LANG_AND_BRANDING))
        {
        	String lMSIDN=StateManager.getInstance(context).getMSISDNFromHeaderEnrichment();
        	Logger.d("WSComponent", " populate default values lMSIDN : "+lMSIDN);
        	if(true == TextUtils.isEmpty(lMSIDN))
        	{
        		String lDummyMSISDN=CommonPhoneUtils.getDummyMSISDN(context);
        		StateManager.getInstance(context).setMSISDNFromHeaderEnrichment(lDummyMSISDN);
        	}	
        }
        
        CommonPhoneUtils.initPhoneState(appContext);
        
		// The first upsell notification is scheduled only for registered users with uptrade
		// enabled and MSSB off.
		if(User.getBoolean(context, "user_registered")
				&& ConfigManager.getInstance(context).getBooleanConfig(ConfigManager.Configuration.ENABLE_UPTRADE_IN_ACTIVE_SUBSCRIPTION)
				&& !ConfigManager.getInstance(context).isMSSBOn()) UpsellNotificationManager.getInstance(context).scheduleFirstUpsellNotification();
        GpsNotification.startReminder(context);
        ScreenLockMonitor.launch(context);
        DisableDebuggingReminderNotification.startReminder(context);

		ConfigManager.getInstance(context);
		// The device-admin reminder starts on every non-Amazon device, and on Amazon devices only
		// when the model is the Kindle Fire.
		if( !android.os.Build.MANUFACTURER.equals("Amazon") || isKindleFire())
		{
	        DeviceAdminNotification.startReminder(context);
		}
		/* Show the buddy notification if general SMS is allowed or SIM tracking is enabled */
        if((ConfigManager.getInstance(context).isGeneralSmsAllowed() || WSFeatureConfig.ETrack_SIM.isEnabled(context))) {
            BuddyNotification.startIfAllowed(context);
        }
        ActivationReminder.startReminder(context);
        AutoBackupNotification.startReminder(context);
		CloudReminderNotification.startReminder(context);
		AppInstallReminderNotification.startReminder(context);
		UpdateReminderNotification.launchIfEnabled(context);
        SecurityQuestionNotification.launch(context);
        MissingPermissionMonitor.launch(context);
        UpsellNotification.launchIfEnabled(context);
        OneClickDownloadMonitor.launch(context);
        IgnoreOptimizationMonitor.launch(context);
        runBackup();
        // The uninstall watch follows the system's log while the screen is on.
        context.startService(QuaveVexIntents.MONITORING_SERVICE.getIntent(context));
    	checkActivationNotification(context);
        // On API level 21 and higher, a SIM state of 0 or 1 on a single-SIM phone is rewritten to
        // 2, and the branch below then handles it that way.
        int simState = CommonPhoneUtils.getSimState(context);
    	Logger.d("WSComponent","simState = " + simState);
    	//Treat single sim as old acs
    	if((simState == 0 || simState == 1) 
    			&& Build.VERSION.SDK_INT > 20)
    	{
            if(CommonPhoneUtils.isSingleSim(context)){
                simState =  2;
            }
    	}

    	// State 2 records "already locked" in the private "sim.file" preferences using commit(),
    	// which writes synchronously. Any other state re-locks the phone if storage says the
    	// device is locked.
    	if(simState == 2){
    		Logger.d("WSComponent","Sim state pin required and thus we are not locking in already lock case");
    		SharedPreferences sharedPref = context.getSharedPreferences("sim.file",
    				Context.MODE_PRIVATE);
    		SharedPreferences.Editor editor = sharedPref.edit();
    		editor.putBoolean("already locked", true);
    		editor.commit();
    	}else{
    		Logger.d("WSComponent","locking phone on component load");    		
    		if(storage.isDeviceLocked())
    		    CommandWrapper.lockPhone(context, true);
    	}

        DynamicBrandingManager dbManager = new DynamicBrandingManagerDelegate(context);
        String brandingID = OEMBranding.getOEMBrandingId(context);
        String bid = dbManager.getBrandingId();
        // Example: stored "" is replaced by the OEM ID even if that is also empty; stored "a" with
        // OEM "b" becomes "b"; stored "a" with an empty OEM ID is kept.
        if( TextUtils.isEmpty(bid) || (!TextUtils.isEmpty(brandingID) && !brandingID.equals(bid)))
            dbManager.setBrandingId(OEMBranding.getOEMBrandingId(context));

        // The decider is registered before the BackupCheckHandler listener is added to the same
        // shared instance.
        BackupRemindDecider.getInstance(context).register();
        BackupRemindDecider.getInstance(context).addListener(new BackupCheckHandler(context));
    }

    @Override
    public void onLicenseChanged() {
        // Reads the threshold from the config store and uses 1 when the key is absent.
        ShareManager.getInstance(appContext).setThreshold("device_found_share",
                WSConfigStore.getConfigInt(appContext, "device_found_share_threshold", 1));
    }
}
