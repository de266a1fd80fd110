/*
 * Routes system broadcasts (shutdown, SIM, SMS, boot, connectivity, battery and power, airplane
 * mode, Wi‑Fi, media, package and time events) to the app's services, notifications and license
 * checks. handleBroadcast maps each action through QuaveVexIntents and handles it in two stages.
 * The first switch deals with shutdown, SIM-during-shutdown, incoming SMS and boot, and returns.
 * Every other recognised action falls through to a background runnable. That runnable first
 * refreshes activation-dependent scheduling, then runs a second switch on the same action. The
 * static shutdown flag is shared across instances, and appStorage must be assigned by that
 * runnable before any package handler that reads it.
 */
package com.ixsarix.core;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.intel.android.concurrent.AsyncExecutor;
import com.intel.android.log.Logger;
import com.zenrivio.activation.fragments.OneClickDownActionState;
import com.zenrivio.android.framework.PostponableReceiver;
import com.zenrivio.license.LicenseManager;
import com.zenrivio.license.LicenseManagerDelegate;
import com.zenrivio.notificationtray.NotificationTray;
import com.zenrivio.provider.User;
import com.zenrivio.resources.R;
import com.zenrivio.utils.AlarmUtils;
import com.zenrivio.wifiprotection.OpenWiFiIdentifier;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.MSSComponentConfig;
import com.zenrivio.wsstorage.StateManager;
import com.ixsarix.commands.CommandWrapper;
import com.ixsarix.commands.WSCommandParser;
import com.ixsarix.core.services.BootService;
import com.ixsarix.core.services.SchedulerService;
import com.ixsarix.core.services.SmsAndConnectionService;
import com.ixsarix.dataStorage.PolicyManager;
import com.ixsarix.dataStorage.WSFeatureConfig;
import com.ixsarix.managers.LocationCallback;
import com.ixsarix.notification.AppInstallReminderNotification;
import com.ixsarix.notification.EventBasedNotification;
import com.ixsarix.notification.RegisterReminderNotification;
import com.ixsarix.notification.upsellNotificationHelper.UpsellNotificationManager;
import com.ixsarix.sms.PduDecoder;
import com.ixsarix.taskScheduler.AutoBackupTask;
import com.ixsarix.utils.CommonPhoneUtils;
import com.ixsarix.utils.DebugLoggingUtils;
import com.ixsarix.utils.SettingsBroadcaster;
import com.ixsarix.utils.StringUtils2;
import com.ixsarix.utils.QuaveVexIntents;

/**
 * Broadcast receiver whose single entry point is the overridden handleBroadcast; the other public
 * methods are helpers it calls, some also usable statically from elsewhere.
 */
public class QuaveVexSystemIntentReceiver extends PostponableReceiver {

    /**
     * Assigned only inside the background runnable of handleBroadcast, just before its action
     * switch. handlePackageChange reads it in the uninstall-listener branch, so a call made before
     * that assignment would see it unset.
     */
    PolicyManager appStorage;
    /**
     * Static, so it is shared by every instance in the process. It is private and only ever set to
     * true here, so once a shutdown broadcast is seen, later SIM state changes are dropped for the
     * rest of the process lifetime.
     */
    private static boolean shutdownInProgress = false;

    /**
     * Runs the auto-backup path on each generic broadcast, but only for older platform levels;
     * newer levels run the backup when charging instead (see the power-connected case).
     */
    public static void startScheduledTasks(Context context) {
        // Both conditions must hold: auto-backup enabled in policy and SDK level below 4. For
        // example, level 3 with backup on schedules the task and runs it if due, while level 4
        // skips it here.
        if (PolicyManager.sharedInstance(context).isAutoBackupEnabled()
                && CommonPhoneUtils.getSdkVersion(context) < 4) {
            AutoBackupTask.scheduleIfEnabled(context);
            AutoBackupTask.runIfDue(context);
        }
    }

    /**
     * Handles an incoming SMS once the EULA check in handleBroadcast has passed: inspects the
     * message for a command, and always hands the intent to SmsAndConnectionService.
     */
    private void handleSmsReceived(Context context, Intent intent) {
        Logger.debug("QuaveVexSystemIntentReceiver", "invokeServerToHandleSMSReceived called");
        // PDU parsing happens only above level 3; on level 3 and below the intent goes straight to
        // the service without the command check.
        if (CommonPhoneUtils.getSdkVersion(context) > 3) {
            // A missing "pdus" extra returns early, so in that case the service is not started
            // either.
            Object[] pdus = (Object[]) intent.getSerializableExtra("pdus");
            if (pdus == null) {
                return;
            }
            // Only the first PDU is decoded, so for a multi-part message only the first part's
            // body is checked for a command.
            PduDecoder decoder = PduDecoder.createFromPdu((byte[]) pdus[0]);
            {
                String msgBody = decoder.getMessageBody();
                // The abort is attempted only for an ordered broadcast, since abortBroadcast
                // applies to those alone; a command in an unordered broadcast takes the else
                // branch and is treated like a normal SMS for notification.
                if (msgBody != null && WSCommandParser.isWsCommand(context, msgBody) && isOrderedBroadcast()) {
                    // Stops lower-priority receivers from getting this command message; this
                    // receiver still forwards it to the service below.
                    abortBroadcast();
                } else {
                    EventBasedNotification.canNotifySms(context);
                }
            }
        }
        // setClass retargets the original intent, so the service receives the same action and
        // extras, including the pdus.
        context.startService(intent.setClass(context, SmsAndConnectionService.class));
    }

    /**
     * Starts core initialisation with the application context and logs any exception rather than
     * letting it reach the caller; called on Wi‑Fi connect when activated.
     */
    public static void initialize(final Context context) {
        try {
            CoreInitializer.start(context.getApplicationContext());
        } catch (Exception e) {
            Logger.error("QuaveVexSystemIntentReceiver", "Exception ", e);
        }
    }

    /**
     * Cached per receiver instance by getLicenseManager; the package and boot handlers create
     * fresh LicenseManagerDelegate objects instead of using this.
     */
    LicenseManager licenseManager;

    /**
     * Lazy creation: the first call builds a LicenseManagerDelegate from the given context, and
     * later calls return that same object regardless of the context passed.
     */
    private LicenseManager getLicenseManager(Context c) {
        if (licenseManager == null) {
            licenseManager = new LicenseManagerDelegate(c);
        }

        return licenseManager;
    }

    /**
     * Package-added handling is the full package-change path with the self-update check turned on.
     */
    public void handleAppEvent(Intent intent, final Context c) {
        handlePackageChange(intent, c, true);
    }

    /**
     * Shared handler for added, replaced and data-cleared packages. It refreshes the installed-app
     * list, notifies license listeners asynchronously and may post an uninstall-listener
     * notification. When packageChanged is true it also checks whether the package is this app
     * itself.
     */
    public void handlePackageChange(Intent intent, final Context c, boolean packageChanged) {

        String strPkgRemovedData = intent.getDataString();
        if (Logger.isLoggable("QuaveVexSystemIntentReceiver", Log.DEBUG)) {
            Logger.debug("QuaveVexSystemIntentReceiver", "Package data string = " + strPkgRemovedData);
        }
        // The false argument differs from the PACKAGE_REMOVED path, which passes true.
        AppInstallReminderNotification.refreshAppList(c, false);
        // The license change notice runs on AsyncExecutor, so it may complete after this method
        // returns.
        AsyncExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Logger.debug("QuaveVexSystemIntentReceiver", "Informing notification tray component about the change");
                new LicenseManagerDelegate(c).notifyLicenseChanged();
            }
        });

        // The same data-string check is used by the removal handler to decide on locking the
        // phone.
        if (SettingsBroadcaster.isUninstallListenerIntent(strPkgRemovedData)) {
            // The notification ID comes from a resource integer, so re-posting replaces the
            // earlier notification rather than stacking.
            int Id = c.getResources().getInteger(R.integer.ws_ntf_upa_enabled_prior);

            // Depends on appStorage having been assigned; see the field comment.
            String strAppName = appStorage.getAppName();
            String Msg = c.getString(R.string.ws_upa_notifcation);
            // The app name is substituted into the placeholder of the localized message template.
            Msg = StringUtils2.formatPlaceholders(Msg, new String[] {
                strAppName
            });

            NotificationTray nTray = NotificationTray.getInstance(c);
            nTray.notify(Id, Msg);
            SettingsBroadcaster.broadcastSettingsChanged(c);
        }

        // False only for PACKAGE_DATA_CLEARED, so clearing this app's data never marks it as
        // updated.
        if (packageChanged) {
            // Compares against the intent's data URI form. For package "com.example.app" the data
            // string "package:com.example.app" matches, so the event concerns this app itself.
            if (strPkgRemovedData.equals("package:" + c.getPackageName())) {
                Logger.debug("QuaveVexSystemIntentReceiver", "Setting updated app state to TRUE");
                // The updated-app flag is set whether or not the product is activated; the extra
                // license notice below is sent only when activated.
                PolicyManager.sharedInstance(c).setUpdatedAppState(true);

                // This is a second asynchronous license notice, in addition to the one always sent
                // above.
                if (PolicyManager.sharedInstance(c).isActivated()) {
                    AsyncExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            Logger.debug("QuaveVexSystemIntentReceiver", "Informing other components about App Update Need not Happen: ");
                            new LicenseManagerDelegate(c).notifyLicenseChanged();
                        }
                    });
                }
            }
        }
    }

    /**
     * Null context, null intent, null action or an unrecognised action all leave this method
     * without doing anything.
     */
    @Override
    public void handleBroadcast(final Context appContext, final Intent intent) {
        if (appContext != null) {
            // The application context is used throughout, so the runnables that outlive this call
            // capture it rather than the context passed in.
            final Context c = appContext.getApplicationContext();
            if (intent != null && intent.getAction() != null) {

                QuaveVexIntents currentAction = QuaveVexIntents
                        .fromAction(intent.getAction());

                // Actions that QuaveVexIntents does not recognise are ignored entirely.
                if (currentAction != null) {
                    // Cases here either return (shutdown, SMS, boot, SIM during shutdown) or break
                    // to the common background path; actions not listed reach the default and also
                    // continue.
                    switch (currentAction) {
                        case HTC_SHUTDOWN_DEVICE:
                        case SHUTDOWN_DEVICE:
                            Logger.debug("QuaveVexSystemIntentReceiver", "Shut down device");
                            NotificationTray nTray = NotificationTray.getInstance(c);
                            nTray.clearCancelMap();
                            // Set after the cancel map is cleared; SIM changes arriving from now
                            // on are ignored.
                            shutdownInProgress = true;
                            return;

                        case ACTION_SIM_STATE_CHANGED:
                            // SIM state changes reported while shutting down are dropped so they
                            // do not start the connection service.
                            if (shutdownInProgress)
                            {
                                return;
                            }
                            // Outside shutdown, the SIM change continues to the common path, which
                            // starts SmsAndConnectionService.
                            break;

                        // SMS handling is synchronous and returns in both branches, so the
                        // activation and scheduling work below never runs for an SMS.
                        case SYS_SMS_RECEIVED:
                            // Until the EULA is accepted, incoming SMS are ignored entirely,
                            // including command detection.
                            if (StateManager.getInstance(c.getApplicationContext()).hasEULABeenAccepted()) {
                                handleSmsReceived(c, intent);
                                return;
                            } else {
                                Logger.debug("QuaveVexSystemIntentReceiver", "Eula not accepted, hence not processing sms");
                                return;
                            }

                        // Three boot actions share one handler, and all the boot work runs on
                        // AsyncExecutor.
                        case HTC_QUICK_BOOT_COMPLETE:
                        case SYS_QUICK_BOOT_COMPLETE:
                        case SYS_BOOT_COMPLETED:
                            // The case returns right after queuing this work, so boot broadcasts
                            // skip the common runnable and its scheduling checks.
                            AsyncExecutor.execute(new Runnable() {
                                @Override
                                public void run() {
                                    if (Logger.isLoggable("QuaveVexSystemIntentReceiver", Log.DEBUG)) {
                                        Logger.debug("QuaveVexSystemIntentReceiver", "SYS_BOOT_COMPLETED"
                                                + System.currentTimeMillis());
                                    }
                                    // Recorded so later connectivity changes know a boot has
                                    // happened; it gates the register reminder in the
                                    // CONNECTIVITY_CHANGE case.
                                    PolicyManager.sharedInstance(c).setBooleanPolicy("boot_received", true);

                                    try {
                                        // A failure in this configuration write is only logged at
                                        // debug level, and the rest of the boot handling still
                                        // runs.
                                        ConfigManager cm = ConfigManager.getInstance(c
                                                .getApplicationContext());
                                        cm.setConfig(
                                                ConfigManager.Configuration.SHOW_NOT_ACTIVATED_NOTIFICATION_REQUEST,
                                                "false");
                                    } catch (Exception e) {
                                        Logger.debug("QuaveVexSystemIntentReceiver",
                                                "Exception thrown in setSubscriptionInformation");
                                    }
                                    // Builds the BootService intent once; it is used either to
                                    // start the service now or inside the delayed PendingIntent.
                                    Intent bootIntent = QuaveVexIntents.BOOT_COMPLETED
                                            .toIntent(c).setClass(c, BootService.class);
                                    // Is true only when the EULA is accepted and the device is
                                    // locked. With the EULA not accepted it is false whatever the
                                    // lock state.
                                    boolean allowSIM = StateManager.getInstance(c.getApplicationContext()).hasEULABeenAccepted() ?
                                            PolicyManager.sharedInstance(c).isDeviceLocked() : false;
                                    TelephonyManager telManager = (TelephonyManager) c
                                            .getSystemService(Context.TELEPHONY_SERVICE);

                                    // A missing SIM delays startup unless allowSIM is true. For
                                    // example, with an unaccepted EULA and no SIM the service
                                    // starts about 10000 ms later through an alarm. With an
                                    // accepted EULA and a locked device it starts right away even
                                    // without a SIM.
                                    if (!allowSIM && telManager.getSimState() == TelephonyManager.SIM_STATE_ABSENT) {
                                        // Request code 0 and flags 0 mean repeated boots resolve
                                        // to the same PendingIntent for an equal intent.
                                        PendingIntent pendingIntent = PendingIntent.getService(c, 0, bootIntent, 0);
                                        AlarmManager am = (AlarmManager) c.getSystemService(
                                                Context.ALARM_SERVICE);
                                        // The RTC alarm type uses wall-clock time and does not
                                        // wake the device, so the start may come later than 10
                                        // seconds if the device sleeps.
                                        AlarmUtils.set(am, AlarmManager.RTC,
                                                System.currentTimeMillis() + 10000, pendingIntent);
                                        if (Logger.isLoggable("QuaveVexSystemIntentReceiver", Log.DEBUG)) {
                                            Logger.debug("QuaveVexSystemIntentReceiver", " Start Alarm wait for "
                                                    + System.currentTimeMillis() + "10000");
                                        }
                                    } else {
                                        // Reached when a SIM is present or allowSIM is true,
                                        // starting the boot service without delay.
                                        Logger.debug("QuaveVexSystemIntentReceiver",
                                                "Receieved android.intent.action.BOOT_COMPLETED");
                                        c.startService(bootIntent);
                                    }
                                    // Task scheduling runs on every boot, whichever way the boot
                                    // service was started.
                                    SchedulerService.scheduleTasks(c);

                                    // The upsell reschedule needs all three conditions: the config
                                    // flag, a registered user, and subscription type 2 from the
                                    // cached license manager.
                                    if ((ConfigManager.getInstance(c)
                                            .getBooleanConfig(ConfigManager.Configuration.SHOW_UPSELL_NOTIFICATION))
                                            && (User.getBoolean(c, "user_registered")))
                                    {
                                        if (2 == getLicenseManager(c)
                                                .getSubscriptionType())
                                        {
                                            UpsellNotificationManager.getInstance(c)
                                                    .rescheduleUpsellNotificationAfterBoot();
                                        }
                                    }

                                    // Logging restore and clearing the one-click state run last,
                                    // after the boot service has been started or scheduled.
                                    DebugLoggingUtils.restoreLoggingOnBoot(c);
                                    OneClickDownActionState.getInstance(c).clearstate();
                                }
                            });
                            // Boot is fully handled by the queued runnable, so the common path
                            // below is skipped.
                            return;

                        default:
                            break;
                    }

                    // Common path for every recognised action that broke out of the first switch;
                    // all of it runs on AsyncExecutor inside one catch-all.
                    AsyncExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Assigns the shared field read by handlePackageChange and by the
                                // Wi‑Fi case below.
                                appStorage = PolicyManager
                                        .sharedInstance(c.getApplicationContext());
                                boolean isEulaAccepted = StateManager.getInstance(c.getApplicationContext()).hasEULABeenAccepted();

                                // An activated product runs the scheduled-task check and a
                                // subscription check on every such broadcast.
                                if (appStorage.isActivated()) {
                                    QuaveVexSystemIntentReceiver
                                            .startScheduledTasks(c);
                                    SubscriptionCheckThread.scheduleSubscriptionCheck(
                                            c,
                                            false);
                                }
                                // A subscription check is also scheduled when not activated but
                                // silent activation is on. Together with the block above, the
                                // check runs unless the product is unactivated with silent
                                // activation off.
                                if (!(appStorage.isActivated())
                                        && ConfigManager.getInstance(c)
                                                .isSilentActivationEnabled()) {
                                    Logger.debug(
                                            "QuaveVexSystemIntentReceiver",
                                            "Activated through SilentActivation & Product Not Activated-Check subscription");
                                    SubscriptionCheckThread.scheduleSubscriptionCheck(
                                            c,
                                            false);

                                }

                                if (Logger.isLoggable("QuaveVexSystemIntentReceiver", Log.DEBUG)) {
                                    Logger.debug("QuaveVexSystemIntentReceiver",
                                            "Received " + intent.getAction());
                                    Logger.debug("QuaveVexSystemIntentReceiver",
                                            "Intent gets action = " + intent.getAction());
                                    Logger.debug("QuaveVexSystemIntentReceiver", "Eula Accepted: " + isEulaAccepted);
                                }

                                // Looks up the action again; it cannot be null here because the
                                // outer check already rejected unrecognised actions.
                                switch (QuaveVexIntents.fromAction(intent
                                        .getAction())) {
                                    case ACTION_SIM_STATE_CHANGED:
                                        Logger.debug("QuaveVexSystemIntentReceiver", "Phone State Changed, send intent");
                                        c.startService(QuaveVexIntents.ACTION_SIM_STATE_CHANGED
                                                .toIntent(c)
                                                .setClass(c,
                                                        SmsAndConnectionService.class));
                                        break;

                                    // Braces scope the local variables to this case.
                                    case CONNECTIVITY_CHANGE:
                                        {
                                            // The extra defaults to false, so an intent without it
                                            // is treated as connected.
                                            boolean noConnection = intent.getBooleanExtra("noConnectivity", false);
                                            // The Open Wi‑Fi identifier is involved only when the
                                            // component is enabled and the user has Wi‑Fi
                                            // protection switched on.
                                            if (MSSComponentConfig.EWiFiProtection
                                                    .isEnabled(c)
                                                    && StateManager.getInstance(c)
                                                            .getWiFiProtectionOn()) {
                                                ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
                                                NetworkInfo ni = cm.getActiveNetworkInfo();
                                                // With an active Wi‑Fi network the identifier
                                                // service is started and passed the noConnectivity
                                                // flag. If there is no Wi‑Fi and the connection was
                                                // lost, it is started too. Other cases, such as
                                                // mobile data only, skip it.
                                                if (ni != null && ni.getType() == ConnectivityManager.TYPE_WIFI) {
                                                    if (Logger.isLoggable("QuaveVexSystemIntentReceiver", Log.DEBUG)) {
                                                        Logger.debug("QuaveVexSystemIntentReceiver", "Wifi is connected::" + ni.toString());
                                                    }
                                                    c.startService(QuaveVexIntents.CONNECTIVITY_CHANGE
                                                            .toIntent(c)
                                                            .setClass(c,
                                                                    OpenWiFiIdentifier.class)
                                                            .putExtra("noConnectivity",
                                                                    noConnection));
                                                } else if (noConnection) {
                                                    Logger.debug("QuaveVexSystemIntentReceiver",
                                                            "network Disconnected");
                                                    c.startService(QuaveVexIntents.CONNECTIVITY_CHANGE
                                                            .toIntent(c)
                                                            .setClass(c,
                                                                    OpenWiFiIdentifier.class)
                                                            .putExtra("noConnectivity",
                                                                    noConnection));
                                                }
                                            }

                                            //Upload Pending snapshot if any
                                            noConnection = intent.getBooleanExtra("noConnectivity", false);
                                            // The snapshot upload needs a connection, an activated
                                            // product and the feature enabled.
                                            if (!noConnection) {
                                                if (PolicyManager.sharedInstance(c).isActivated()) {
                                                    if (WSFeatureConfig.EMugshot.isEnabled(c)) {
                                                        Logger.debug("QuaveVexSystemIntentReceiver", "Upload pending snapshot if any");
                                                        LocationCallback.uploadPendingSnapshot(c);
                                                    }
                                                }
                                            }

                                            // Only a connected state starts
                                            // SmsAndConnectionService; a disconnect never reaches
                                            // it.
                                            if (!noConnection) {
                                                c.startService(QuaveVexIntents.CONNECTIVITY_CHANGE
                                                        .toIntent(c).setClass(
                                                                c,
                                                                SmsAndConnectionService.class));
                                                // The register reminder is considered only for an
                                                // unactivated product after a boot has been recorded
                                                // by the boot handler.
                                                if (!PolicyManager.sharedInstance(c)
                                                        .isActivated()
                                                        && PolicyManager.sharedInstance(c)
                                                                .getBooleanPolicy(
                                                                        "boot_received", false)) {
                                                    RegisterReminderNotification
                                                            .shouldShowReminder(c
                                                                    .getApplicationContext());
                                                    // Ends the runnable; nothing follows the switch, so
                                                    // it has the same effect as the break.
                                                    return;
                                                }
                                            }
                                            break;
                                        }

                                    case ACTION_BATTERY_CHANGED:
                                        {
                                            // The battery "status" extra defaults to -1 when
                                            // absent.
                                            int plugged = intent.getIntExtra("status", -1);
                                            // discharging, not charging or unknown: nothing to do
                                            if ((plugged == BatteryManager.BATTERY_STATUS_DISCHARGING)
                                                    || (plugged == BatteryManager.BATTERY_STATUS_NOT_CHARGING)
                                                    || (plugged == BatteryManager.BATTERY_STATUS_UNKNOWN))
                                            {
                                                // Leaves the switch for discharging, not charging or
                                                // unknown. Any other status, including the -1
                                                // default, falls through to the power-connected
                                                // handling.
                                                break;
                                            }
                                        }
                                        // otherwise handled like a connected charger
                                    case ACTION_POWER_CONNECTED:
                                        {
                                            // Runs only at level 4 and above, the complement of
                                            // the level check in startScheduledTasks, so each
                                            // platform level has exactly one auto-backup trigger.
                                            if (CommonPhoneUtils
                                                    .getSdkVersion(c) >= 4)
                                            {
                                                // Runs the backup immediately if it is due, without
                                                // checking the auto-backup policy here.
                                                AutoBackupTask.runIfDue(c);

                                                ConfigManager configMgr = ConfigManager.getInstance(c);
                                                // The dispatch result only decides whether a debug
                                                // message is logged.
                                                if (configMgr.performGAAutoDispatch())
                                                {
                                                    Logger.debug("QuaveVexSystemIntentReceiver", "Device is charging. Let us dispatch GA data.");
                                                }
                                            }
                                            break;
                                        }
                                    case ACTION_AIRPLANE_MODE_CHANGED:
                                        Logger.debug("QuaveVexSystemIntentReceiver", "Airplane mode changed");
                                        // Forwards a fresh intent for the AIRPLANE_MODE_CHANGE
                                        // constant, not the received intent, so extras of the
                                        // original broadcast are not passed on.
                                        c.startService(QuaveVexIntents.AIRPLANE_MODE_CHANGE
                                                .toIntent(c)
                                                .setClass(c,
                                                        SmsAndConnectionService.class));
                                        break;

                                    // Handles Wi‑Fi network state: it may start silent activation,
                                    // and it reinitialises the core when connected and activated.
                                    case SYS_WIFI_NETWORK_CHANGE:
                                        ConfigManager cm = ConfigManager.getInstance(c);
                                        // The networkInfo extra is read as is and used below
                                        // without a null check.
                                        NetworkInfo ntwInfo = (NetworkInfo) intent.getParcelableExtra("networkInfo");
                                        // Silent activation is attempted if either the build check
                                        // on ConfigManager passes, or silent activation is enabled
                                        // while the product is unactivated.
                                        if ((cm.isIntelBuild())
                                                || ((cm.isSilentActivationEnabled()) && !(appStorage
                                                        .isActivated())))
                                        {
                                            if (Logger.isLoggable("QuaveVexSystemIntentReceiver", Log.DEBUG)) {
                                                Logger.debug("QuaveVexSystemIntentReceiver",
                                                        "networkInfo.isConnected::"
                                                                + ntwInfo.isConnected());
                                            }
                                            // Starts the silent activation task only when
                                            // connected, the stored EULA-accepted value equals the
                                            // EULA event code, and the EULA is not yet valid.
                                            if (ntwInfo.isConnected()
                                                    && cm
                                                            .getEulaEventCode()
                                                            .equals(
                                                                    cm.getStringConfig(ConfigManager.Configuration.EULA_ACCEPTED))
                                                    && !cm.isEulaValid())
                                            {
                                                c.startService(QuaveVexIntents.SILENT_ACTIVATION_TASK
                                                        .toIntent(c));
                                            }
                                        }

                                        // This is independent of the block above, so an activated
                                        // device reinitialises on every Wi‑Fi connect event.
                                        if (ntwInfo.isConnected()
                                                && appStorage.isActivated())
                                        {
                                            initialize(c);
                                        }
                                        break;

                                    case MEDIA_MOUNTED:
                                        Logger.debug("QuaveVexSystemIntentReceiver", "Media mounted");
                                        EventBasedNotification
                                                .canNotifySdCard(c);
                                        break;

                                    // All four package cases are skipped when the EULA has not
                                    // been accepted.
                                    case PACKAGE_ADDED:
                                        if (isEulaAccepted) {
                                            Logger.debug("QuaveVexSystemIntentReceiver", "calling packafe added");
                                            EventBasedNotification
                                                    .canNotifyPackageAdded(c);
                                            handleAppEvent(intent, c);
                                        }
                                        break;
                                    // Passes false so that clearing data is never recorded as an
                                    // app update.
                                    case PACKAGE_DATA_CLEARED:
                                        if (isEulaAccepted) {
                                            handlePackageChange(intent, c, false);
                                        }
                                        break;
                                    // A replaced package goes through the same handling as an
                                    // added one.
                                    case PACKAGE_REPLACED:
                                        if (isEulaAccepted) {
                                            handlePackageChange(intent, c, true);
                                        }
                                        break;
                                    // Removal has its own path: it uses true for the app-list
                                    // refresh and does not set the updated-app flag.
                                    case PACKAGE_REMOVED:
                                        if (isEulaAccepted) {
                                            String strPkgRemovedData = intent.getDataString();
                                            // The lock runs only for the uninstall-listener
                                            // package, and only when the removal is not part of a
                                            // replace (the replacing extra defaults to false).
                                            if (SettingsBroadcaster
                                                    .isUninstallListenerIntent(strPkgRemovedData)
                                                    &&
                                                    !intent
                                                            .getBooleanExtra(
                                                                    QuaveVexIntents.PACKAGE_EXTRA_REPLACING.toString(),
                                                                    false))
                                            {
                                                // The lock call is made only for an activated
                                                // product; otherwise the removal just refreshes the
                                                // list and notifies listeners.
                                                if (PolicyManager.sharedInstance(c).isActivated())
                                                {
                                                    CommandWrapper.lockPhoneDefault(c, true, 6);
                                                }
                                            }
                                            if (Logger.isLoggable("QuaveVexSystemIntentReceiver", Log.DEBUG)) {
                                                Logger.debug("QuaveVexSystemIntentReceiver", "strPkgRemovedData = "
                                                        + strPkgRemovedData);
                                            }
                                            // Runs for every removal once the EULA check passes,
                                            // whether or not the lock condition matched.
                                            AppInstallReminderNotification.refreshAppList(c, true);
                                            AsyncExecutor.execute(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Logger.debug("QuaveVexSystemIntentReceiver",
                                                            "Informing notification tray component about the change");
                                                    new LicenseManagerDelegate(c).notifyLicenseChanged();
                                                }
                                            });
                                        }
                                        break;

                                    // Both time events reschedule the upsell under the same
                                    // conditions as boot, differing only in the argument: 1 here,
                                    // 0 for a time change.
                                    case ACTION_TIMEZONE_CHANGED:
                                        Logger.debug("QuaveVexSystemIntentReceiver", "TimeZone changed");
                                        if ((ConfigManager.getInstance(c)
                                                .getBooleanConfig(ConfigManager.Configuration.SHOW_UPSELL_NOTIFICATION))
                                                && (User.getBoolean(c, "user_registered")))
                                        {
                                            if (2 == getLicenseManager(c).getSubscriptionType())
                                            {
                                                UpsellNotificationManager.getInstance(c)
                                                        .rescheduleUpsellNotification(1);
                                            }
                                        }
                                        break;

                                    // The three debug lines log unconditionally through Logger
                                    // before the same upsell gate used for the time zone case.
                                    case ACTION_TIME_CHANGED:
                                        Logger.debug("QuaveVexSystemIntentReceiver", "Time changed");
                                        Logger.debug("QuaveVexSystemIntentReceiver", "PROPERTY_USER_REGISTERED = " +
                                                (User.getBoolean(c, "user_registered")));
                                        Logger.debug(
                                                "QuaveVexSystemIntentReceiver",
                                                "ENABLE_UPSELL_IN_ACTIVE_SUBSCRIPTION = " + ConfigManager
                                                        .getInstance(c)
                                                        .getBooleanConfig(
                                                                ConfigManager.Configuration.ENABLE_UPTRADE_IN_ACTIVE_SUBSCRIPTION));
                                        if ((ConfigManager.getInstance(c)
                                                .getBooleanConfig(ConfigManager.Configuration.SHOW_UPSELL_NOTIFICATION))
                                                && (User.getBoolean(c, "user_registered")))
                                        {
                                            if (2 == getLicenseManager(c)
                                                    .getSubscriptionType())
                                            {
                                                UpsellNotificationManager.getInstance(c)
                                                        .rescheduleUpsellNotification(0);
                                            }
                                        }
                                        break;

                                    default:
                                        break;
                                }
                            } catch (Throwable e) {
                                // Any Throwable from the runnable is swallowed. It is logged only
                                // when debug logging is on, so failures are silent otherwise.
                                if (Logger.isLoggable("QuaveVexSystemIntentReceiver", Log.DEBUG)) {
                                    Logger.debug("QuaveVexSystemIntentReceiver",
                                            "Exception:"
                                                    + e + "\nStack Trace: "
                                                    + e.getStackTrace());
                                }
                            }
                        }
                    });
                }
            }
        }
    }
}
