/*
 * Handles the boot-completed request: unknown actions are dropped, and boot work runs on a
 * background executor. That work resets the app and posts a notification when stored settings are
 * corrupted, then checks for a SIM change. For an activated device it then runs setUpOnBoot and
 * core initialisation under a wake lock, before the steps that run on every boot. setUpOnBoot can
 * also be called on its own: it rechecks activation, schedules recurring tasks, removes leftover
 * files, and registers for push messaging and other optional features. Operation start/end calls
 * bracket both the whole boot task and the activated-device part.
 */
package com.ixsarix.core.services;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.intel.android.concurrent.AsyncExecutor;
import com.intel.android.log.Logger;
import com.zenrivio.commandService.BaseWSService;
import com.zenrivio.license.LicenseManagerDelegate;
import com.zenrivio.messaging.MessagingManager;
import com.zenrivio.messaging.MessagingManagerDelegate;
import com.zenrivio.notificationtray.Notification;
import com.zenrivio.notificationtray.NotificationDefaultContent;
import com.zenrivio.notificationtray.NotificationTray;
import com.zenrivio.resources.R;
import com.zenrivio.wsstorage.ConfigManager;
import com.ixsarix.core.CoreInitializer;
import com.ixsarix.core.SubscriptionCheckThread;
import com.ixsarix.dataStorage.PolicyManager;
import com.ixsarix.dataStorage.WSFeatureConfig;
import com.ixsarix.managers.DeviceManager2;
import com.ixsarix.managers.LocReminderMgr;
import com.ixsarix.managers.SIMManager;
import com.ixsarix.notification.EventBasedNotification;
import com.ixsarix.notification.RegisterReminderNotification;
import com.ixsarix.taskScheduler.AutoBackupTask;
import com.ixsarix.taskScheduler.SecurityQuestionUserTipSchedulerTask;
import com.ixsarix.utils.CommonPhoneUtils;
import com.ixsarix.utils.PhoneUtils;
import com.ixsarix.utils.SettingsBroadcaster;
import com.ixsarix.utils.QuaveVexIntents;

public class BootService extends BaseWSService {

    private static String logTag = "BootService";
    
    @Override
    protected void handleRequest(Intent intent) {
        final PolicyManager policyManager = PolicyManager.sharedInstance(this);
        
        if (Logger.isLoggable(logTag,Log.DEBUG)) {
            Logger.debug(logTag, "Got intent - " + intent.getAction());
        }

        // Actions that map to no known intent return at once, before any operation is started.
        QuaveVexIntents wsIntent = QuaveVexIntents.fromAction(intent.getAction());
        if (wsIntent == null) {
            return;
        }

        switch (wsIntent) {
            case BOOT_COMPLETED:
                // Opened on the calling thread and closed at the end of the async task, so this
                // start/end pair spans two threads.
                operationStart(logTag, "boot completed");
                final Context context = this;

                // The boot work runs off the request-handling thread.
                AsyncExecutor.runAsync(new Runnable() {
                    @Override
                    public void run() {
                        boolean corruptedSettings = false;
                        // On corrupted settings, app data is cleared and a settings-changed
                        // broadcast is sent before the user sees a notification whose tap opens
                        // the splash screen.
                        if (policyManager.areSettingsCorrupted()) {
                            Logger.debug(logTag, "Corrupted Settings detected. Resetting WS");
                            corruptedSettings = true;
                            PhoneUtils.clearAppData(getApplicationContext());

                            SettingsBroadcaster.broadcastSettingsChanged(getApplicationContext());

                            Notification notif = new Notification();
                            notif.mId = getResources().getInteger(R.integer.ws_ntf_corrupt_settings_id);
                            notif.mPriority = getResources().getInteger(R.integer.ws_ntf_corrupt_settings_prior);
                            notif.mFlags = 1;
                            notif.mTickerText = getString(R.string.ws_corrupt_settings);
                            notif.mContent = new NotificationDefaultContent(R.drawable.ws_trial_free, getString(R.string.ws_corrupt_settings_title),
                                notif.mTickerText);
                            Intent splashIntent = QuaveVexIntents.SHOW_SPLASH.getIntent(getApplicationContext());
                            notif.mContentIntent = PendingIntent.getActivity(getApplicationContext(), 0, splashIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                            NotificationTray notificationTray = NotificationTray.getInstance(getApplicationContext());
                            notificationTray.notify(notif);
                        }

                        //Check if there is a SIM state change
                        SIMManager simManager = new SIMManager();
                        // The corruption result is passed on, so the SIM check is told whether
                        // data was just wiped.
                        simManager.checkSimStateChanged(BootService.this, true, corruptedSettings, false, SIMManager.SIM_CHANGE_CALL_REASON.BOOT_START);
                        
                        if (policyManager.isActivated()) {
                            try {
                                Logger.debug(logTag, "Device is activated....");
                                operationStart(logTag, "boot heartbeat after sim state change");
                                // The finally block releases this wake lock and closes the inner
                                // operation even if setup, initialisation or the admin update
                                // throws.
                                acquireWakeLock(getApplicationContext());

                                // Setting alarm
                                setUpOnBoot(getApplicationContext());
                                
                                // The next poll time is set to the current elapsed realtime.
                                policyManager.setPollingNextTime(SystemClock.elapsedRealtime());
                                
                                CoreInitializer.initialize(getApplicationContext());
                                
                                // No admin-state update is made when device admin is inactive.
                                if (DeviceManager2.getInstance(getApplicationContext()).isAdminActive()) {
                                    CommonPhoneUtils.updateDeviceAdminState(getApplicationContext(), true);
                                }
                            } finally {
                                releaseWakeLock();
                                operationEnded(logTag, "boot heartbeat after sim state change");
                            }
                        } else {
                            Logger.debug(logTag, "Device is not activated....");
                            // An unactivated device gets its registration reminder state cleared
                            // instead.
                            RegisterReminderNotification.clearReminderState(policyManager);
                        }

                        // These last steps run on every boot, activated or not.
                        CommonPhoneUtils.handleBootCompleted(getApplicationContext());

                        EventBasedNotification.watchContactAdditions(getApplicationContext());
                        
                        operationEnded(logTag,"End Boot Service.");
                    }
                });
                break;
            default:
                break;
        }
    }
    
    /**
     * Does nothing for an unactivated device, so callers other than the boot task need not check
     * activation first.
     */
    public static void setUpOnBoot(Context c) {
        PolicyManager policyManager = PolicyManager.sharedInstance(c);
        ConfigManager configManager = ConfigManager.getInstance(c);
        if (policyManager.isActivated()) {
            Logger.debug(logTag, "Set up on boot");
            
            // reset stored SMS
            policyManager.resetStoredSMS();
            
            SubscriptionCheckThread.scheduleSubscriptionCheck(c, true);
            AutoBackupTask.scheduleIfEnabled(c);
            // Remove leftover temporary and APK files
            for (String file : c.fileList()) {
                // Names are lowercased first, so "TempLog.txt" and "update.APK.part" are both
                // deleted; only names listed in the app's private files directory are examined.
                if (file.toLowerCase().startsWith("temp")
                        || file.toLowerCase().contains(".apk")) {
                    c.deleteFile(file);
                }
            }
            
            com.ixsarix.commands.CommandWrapper.resendStoredLocation(c);
            MessagingManager mgr = new MessagingManagerDelegate(c);
            if (mgr.isAvailable()) {
                // Registers only when messaging is available and no registration id is held; a
                // failure is logged, so the rest of the setup still runs.
                if (mgr.getRegistrationId() == null) {
                    try {
                        mgr.register();
                    } catch (Exception e) {
                        Logger.warn(logTag,"Push-messaging register", e);
                    }
                }
            }

            // isActivated is already true inside this block, so only the free-config check decides
            // here.
            if (configManager.isFree() && policyManager.isActivated()) {
                LicenseManagerDelegate licManagerDel = new LicenseManagerDelegate(c);
                licManagerDel.notifyLicenseChangedAsync();
            }
            // Location reminder message
            String message = configManager.getStringConfig(ConfigManager.Configuration.LOCATION_NOTIFICATION);
            if (Logger.isLoggable(logTag, Log.DEBUG)) {
                Logger.debug(logTag, "location reminder :" + message);
            }
            // A blank message such as "  " schedules no reminders.
            if (message != null && !message.trim().equals("")) {
                LocReminderMgr.scheduleNotifications(c);
            }

            // The battery receiver needs both the low-battery location policy and the location
            // feature to be on.
            boolean isLocationOnLowBatteryEnabled = policyManager.getLocationOnLowBatteryPolicy() && WSFeatureConfig.ETrack_Location.isEnabled(c);
               
            if (isLocationOnLowBatteryEnabled) {
               PhoneUtils.registerBatteryReceiver(c);
            }

            if(configManager.getBooleanConfig(ConfigManager.Configuration.SECURITY_QUESTION_ENABLED))
            {
                String sq = policyManager.getSecurityQuestions();
                // The tip service starts only when the feature is configured, no questions are
                // stored and the tip is allowed; the extra records that boot launched it.
                if (TextUtils.isEmpty(sq) && SecurityQuestionUserTipSchedulerTask.isUserTipAllowed(c)) {
                    Intent securityQuestionSchedulerIntent = QuaveVexIntents.SECURITY_QUESTION_USER_TIP_SCHEDULER.getIntent(c);
                    securityQuestionSchedulerIntent.putExtra("sq.user.tip.scheduler.launch", "on.boot.completed");
                    c.startService(securityQuestionSchedulerIntent);
                }
            }
            
        }
    }

    /**
     * Returns null, so clients cannot bind to this service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
