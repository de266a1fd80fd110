/*
 * Static helpers that post and cancel status-bar notifications and drive the license lifecycle:
 * starting a subscription, forcing it into an expired state, and clearing activation on upgrade.
 * The notification helpers take their IDs from resources, and each cancel uses the same ID as the
 * matching show, so the cancel removes what the show posted. The license paths read and write
 * ConfigManager and RegPolicyManager. Their subscription writes happen only after StateManager
 * reports the EULA accepted. startSubscription calls handleUpgrade before that check, so a
 * carried-over activation flag is cleared either way.
 */
package com.zenrivio.vsm.ext;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.intel.android.log.Logger;
import com.zenrivio.csp.R;
import com.zenrivio.exceptions.UseConfigSpecificMethod;
import com.zenrivio.notificationtray.NotificationTray;
import com.zenrivio.registration.storage.RegPolicyManager;
import com.zenrivio.registration.utils.SilentRegUtils;
import com.zenrivio.vsm.config.VsmGlobal;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.StateManager;

import java.util.Calendar;

public class SBMGlobal {

    private static final int REQ_CODE_SHOW_PERMISSION_TIP = 123;
    private static final String TAG = "SBMGlobal";
    private static final String[] permissions = {"android.permission.READ_PHONE_STATE"};

    /**
     * Removes the memory-resident notification, using the same integer resource ID that
     * showMemoryResidentIcon posts under.
     */
    public static void cancelMemoryResidentIcon(Context ctx)
    {
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.d(TAG, "Cancelling Memory Resident icon");
        }
        Context ctxApp = ctx.getApplicationContext();
        NotificationManager ntfMan
            = (NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        Resources logoRes = ctxApp.getResources();
        int ntfId = logoRes.getInteger(R.integer.ws_ntf_memres_iconid);
        ntfMan.cancel(ntfId);
    }

    /**
     * Cancels by a caller-supplied ID; if the system returns no NotificationManager the call does
     * nothing.
     */
    public static void cancelNotifyOnStatusBar(Context context, int ntfId) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.cancel(ntfId);
        }
    }

    /**
     * Expires the product
     * 
     * @param ctx.
     */
    public static void expireProduct(Context ctx) {
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.d(TAG, "Expire SBM MMS License process started");
        }
        // prepare for use of secure storage
        ConfigManager configManager = ConfigManager.getInstance(ctx);
    	StateManager stMgr = StateManager.getInstance(ctx);
    	// Without an accepted EULA nothing is written, and only the start and finish messages are
    	// logged.
    	if (!stMgr.hasEULABeenAccepted()) {
    		if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.d(TAG, "Cannot expire SBM MMS product. EULA is not accepted");
            }
    	} else {
        	final long curTime = System.currentTimeMillis();
        	final long startTime = curTime;
        	// Zero is written below as the subscription expiry hours, and insertEula also gets a
        	// period of 0, so the stored subscription carries no time.
        	long expiryTime = 0;
        	final String eulaDeclined = configManager.getStringConfig(ConfigManager.Configuration.EULA_DECLINED);
        	// insert EULA
    	  	SilentRegUtils.insertEula(eulaDeclined, 0, configManager, curTime);
        	 try {
                 // UseConfigSpecificMethod is caught and ignored, so the remaining steps still run
                 // if this setter refuses the key.
                 configManager.setConfig(ConfigManager.Configuration.SUBSCRIPTION_EXPIRY_HRS, Long.toString(expiryTime));
             } catch (UseConfigSpecificMethod useConfigSpecificMethod) {
             }
             // Set some dummy date in the policy to make status as expired
             Calendar cal = Calendar.getInstance();
             // Moves the calendar to the same clock time on the previous day; a call at 10:00
             // passes 10:00 of the day before, in milliseconds, as the subscription start.
             cal.add(Calendar.DAY_OF_MONTH, -1);
    		 // Registration state 2 here against 4 in startSubscription; both calls use the SKU
    		 // period in days and the current time for both timestamps.
    		 configManager.setSubscriptionInformation(2, configManager.getIntegerConfig(ConfigManager.Configuration.SKU_TIMEPERIOD_DAYS), curTime, startTime, false);
    		 RegPolicyManager.getInstance(ctx).startSubscription(cal.getTimeInMillis());
        	
    	}
    	
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.d(TAG, "Expire SBM MMS License process finished");
        }
    }
    
    /**
     * Handles product upgrade
     * 
     * @param ctx
     * @param configMgr
     */
    protected static void handleUpgrade(Context ctx, ConfigManager configMgr) {
    	
    	// The activated flag is cleared only when the policy is already activated and silent
    	// activation is enabled, so activation can run again; otherwise nothing changes.
    	RegPolicyManager regPoMgr = RegPolicyManager.getInstance(ctx);
    	if(regPoMgr.isActivated() && configMgr.isSilentActivationEnabled()) {
    		Logger.d(TAG, "Detected product upgrade scenario.. Setting activated=false");
    		regPoMgr.setActivated(false);
    	}
    }

    public static void hidePermissionNotification(final Context ctx) {
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.d(TAG, "Hiding Permission notification");
        }
        NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancels by the resource ID constant itself, the same value showPermissionNotification
        // posts with, so the two always match.
        notificationManager.cancel(com.zenrivio.vsm_android_sbm.R.integer.phone_permission_required_notification_id);
    }

    public static boolean isPhonePermissionCheckComplete() {
        // Process-wide flag that starts false; setPhonePermissionCheckComplete only ever sets it
        // to true, and no reset is shown.
        return isPhonePermissionCheckComplete;
    }

    public static void setPhonePermissionCheckComplete() {
        SBMGlobal.isPhonePermissionCheckComplete = true;
    }

    public static void showMemoryResidentIcon(Context ctx)
    {
        boolean bManageMemoryResidentIconON = StateManager.getInstance(ctx).isManageMemoryRedidentNotificationON();
        int criticalNotificationCount = NotificationTray.getInstance(ctx).getCriticalNotificationCount();

        // Skipped while the tray counts any critical notification or the memory-resident setting
        // is off; either condition alone is enough.
        if (criticalNotificationCount > 0 || bManageMemoryResidentIconON == false)
        {
            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.d(TAG, "Not showing Memory Resident icon");
            }

            return;
        }

        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.d(TAG, "Showing Memory Resident icon");
        }
        NotificationManager ntfMan = (NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent ntfIntent = new Intent("mcafee.intent.action.partner");
        // Request code 0 with FLAG_UPDATE_CURRENT reuses the same pending intent on each call
        // instead of creating a new one.
        PendingIntent ntfPendIntent = PendingIntent.getActivity(ctx,0,ntfIntent,PendingIntent.FLAG_UPDATE_CURRENT);
        Notification ntf = new NotificationCompat.Builder(ctx).setContentIntent(ntfPendIntent).setSmallIcon(R.drawable.shell).setTicker(ctx.getString(R.string.memory_resident_notification)).setContentTitle(ctx.getString(R.string.app_name)).setContentText(ctx.getString(R.string.memory_resident_notification)).setAutoCancel(true).build();
        // Posting under the fixed resource ID replaces an earlier memory-resident notification
        // rather than adding a second one.
        ntfMan.notify(ctx.getResources().getInteger(R.integer.ws_ntf_memres_iconid),ntf);

    }

    public static void showNotifyOnStatusBar(Context ctx, int ntfId,
            PendingIntent ntfPendIntent, String ntfTxt, boolean isOngoingEvent) {
        // Uses the default shell icon with auto-cancel off.
        showNotifyOnStatusBar(ctx, ntfId, ntfPendIntent, ntfTxt, R.drawable.shell, isOngoingEvent, false);
    }

    public static void showNotifyOnStatusBar(Context ctx, int ntfId, PendingIntent ntfPendIntent, String ntfTxt, int draw_id, boolean isOngoingEvent, boolean autoCancel) {

        // Posts only when the context, intent and text are all non-null and, unless the ID is 202,
        // the app is not forbidden. ID 202 is shown even for a forbidden app, while ID 5 on a
        // forbidden app is dropped silently.
        if (ctx != null && ntfPendIntent != null && ntfTxt != null
                && !(ntfId != 202 && VsmGlobal.isAppForbidden(ctx))) {
            NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);

            if (notificationManager != null) {
                // The timestamp is the moment of posting; ongoing keeps the notification from
                // being swiped away, and autoCancel removes it when tapped.
                Notification notification = new NotificationCompat.Builder(ctx).setContentIntent(ntfPendIntent).setSmallIcon(draw_id).setTicker(ntfTxt)
                        .setWhen(java.lang.System.currentTimeMillis()).setContentTitle(ctx.getString(com.zenrivio.vsm_android_sbm.R.string.app_short_name)).setOngoing(isOngoingEvent).setAutoCancel(autoCancel).setContentText(ntfTxt).build();

                notificationManager.notify(ntfId, notification);
            }
        }
    }

    public static boolean showPermissionNotification(final Context ctx) {
        boolean rc = false;
        // Clearing first means a stale notification disappears once the permission is granted, and
        // a fresh one replaces it otherwise.
        hidePermissionNotification(ctx);
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.d(TAG, "Checking PHONE permission to see if notification should be displayed");
        }
        // checkCallingOrSelfPermission checks this app's own grant when it is not handling an IPC
        // call.
        if(ctx.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE) !=
        	PackageManager.PERMISSION_GRANTED) {
        	if (Logger.isLoggable(TAG, Log.DEBUG)) {
        		Logger.d(TAG, "PHONE permission not granted");
        	}
            Intent launchIntent = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
            NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx);
            NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            builder.setSmallIcon(R.drawable.shell)
                    .setContentTitle(ctx.getString(com.zenrivio.vsm_android_sbm.R.string.app_short_name))
                    .setContentText(ctx.getString(com.zenrivio.vsm_android_sbm.R.string.phone_permission_notification_text))
                    .setOngoing(true);

            // Tapping opens the app's launch activity; FLAG_CANCEL_CURRENT cancels any earlier
            // matching pending intent before creating this one.
            builder.setContentIntent(PendingIntent.getActivity(ctx, 0, launchIntent, PendingIntent.FLAG_CANCEL_CURRENT));
            notificationManager.notify(com.zenrivio.vsm_android_sbm.R.integer.phone_permission_required_notification_id,
                    builder.build());
            // True only when the notification was posted, which tells callers the permission is
            // still missing.
            rc = true;
        } else {
            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.d(TAG, "PHONE permission already granted");
            }
        }
        return rc;
    }

    /**
     * Starts the product subscription
     * 
     * @param ctx
     */
    public static void startSubscription(Context ctx) {
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.d(TAG, "Enable SBM MMS License process started");
        }
        try {
            ConfigManager configManager = ConfigManager.getInstance(ctx);
            // Runs before the EULA check, so an activated install with silent activation enabled
            // is reset even when the EULA has not been accepted.
            handleUpgrade(ctx, configManager);
            final StateManager stMgr = StateManager.getInstance(ctx);
            if (!stMgr.hasEULABeenAccepted()) {
                if (Logger.isLoggable(TAG, Log.DEBUG)) {
                    Logger.d(TAG, "Cannot enable SBM MMS product. EULA is not accepted");
                }
            } else {
                final long curTime = System.currentTimeMillis();
                final long startTime = curTime;
                final String eulaAccepted = configManager.getStringConfig(ConfigManager.Configuration.EULA_ACCEPTED);
                // SKU period in days, narrowed to int for insertEula; the EULA version that call
                // returns is passed on to SilentRegUtils.startSubscription.
                long expiryTime = configManager.getIntegerConfig(ConfigManager.Configuration.SKU_TIMEPERIOD_DAYS);
                // insert EULA and get its version
                long eulaVersion = SilentRegUtils.insertEula(eulaAccepted, (int) expiryTime,
                        configManager, curTime);
                // Update registration state and set subscription information
                configManager.setSubscriptionInformation(4,
                        configManager.getIntegerConfig(ConfigManager.Configuration.SKU_TIMEPERIOD_DAYS), curTime,
                        startTime, false);
                // start product
                SilentRegUtils.startSubscription(ctx, configManager, startTime, eulaVersion);

            }

            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.d(TAG, "Enable SBM MMS License process finished");
            }

        } catch (Exception e) {

            // Any exception from the config, EULA or subscription calls ends here and is only
            // logged at debug level, and the finish message is then skipped.
            Logger.d(TAG, "Exception when trying to enable SBM MMS product:", e);

        }

    }

    private static boolean isPhonePermissionCheckComplete = false;

}
