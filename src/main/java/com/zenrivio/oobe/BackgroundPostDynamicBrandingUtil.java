package com.zenrivio.oobe;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.intel.android.concurrent.AsyncExecutor;
import com.intel.android.log.Logger;
import com.zenrivio.activation.ActivationManager;
import com.zenrivio.license.LicenseManagerDelegate;
import com.zenrivio.messaging.MessagingManager;
import com.zenrivio.messaging.MessagingManagerDelegate;
import com.zenrivio.notificationtray.NotificationTray;
import com.zenrivio.registration.storage.RegPolicyManager;
import com.zenrivio.resources.R;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.StateManager;
import com.ixsarix.core.SubscriptionCheckThread;
import com.ixsarix.utils.CommonPhoneUtils;
import com.ixsarix.utils.QuaveVexIntents;

/**
 * Class Name: BackgroundPostDynamicBrandingUtil.java
 * Description:
 * Background OOBE work done after dynamic branding and after registration.
 */
final class BackgroundPostDynamicBrandingUtil {


    private static final String TAG = "BackgroundPostDynamicBrandingState";

    private static void handleActivation(Context context) {
        ActivationManager.getInstance(context).handleActivation();
    }

    /*
     * API - to get this launched after dynamic branding; reads the OOBE flags.
     */
    public static void launchBGPostBrandingState(Context context) {
        Logger.debug(TAG, "launchBGPostBrandingState start");

        //Determine if we are on a tablet
        if (CommonPhoneUtils.isTablet(context) == true) {
            StateManager.getInstance(context).setTablet();
        }

        // Notify registration policy manager whether the app is pre-installed or not.
        if (ConfigManager.getInstance(context).isPreLoadEnabled()) {
            RegPolicyManager.getInstance(context).setPreInstalled(true);
        } else {
            RegPolicyManager.getInstance(context).setPreInstalled(false);
        }

        // Initialize initial VSM/AP scan flags
        int flags = StateManager.getInstance(context).getOOBEFlags(3);
        StateManager.getInstance(context).setVSMInitialScanEnable(
                (flags & 1) != 0);
        StateManager.getInstance(context).setAPInitialScanEnable(
                (flags & 2) != 0);
    }

    /*
     * API - to be consumed by BackgroundRegistrationImpl after successful registration and branding
     */
    static void sendingBGActivationDone(Context context) {
        Logger.debug(TAG, "sendingBGActivationDone start");
        // save the email which was chosen during enter email screen.
        String userEmail = RegPolicyManager.getInstance(context).getUserEmail();
        if (!TextUtils.isEmpty(userEmail)) {
            RegPolicyManager.getInstance(context).setPhoneEmailForPIN(userEmail);
        }
        // Save the MCC, if available.
        String sMCC = CommonPhoneUtils.getMcc(context);
        Logger.debug(TAG, "setting MCC now for OOBE registration to: " + sMCC);
        if (!TextUtils.isEmpty(sMCC)) {
            RegPolicyManager.getInstance(context).setMCC(sMCC);
        }

        if (ConfigManager.getInstance(context).getBooleanConfig(
                ConfigManager.Configuration.PAYMENT_ENABLED)) {
            long currentTimeFromServer = RegPolicyManager.getInstance(context)
                    .getCurrentTimeFromServer();
            RegPolicyManager.getInstance(context).startSubscription(currentTimeFromServer);
        }

        handleActivation(context);
        startBGPostActivationProcesses(context);
        Logger.debug(TAG, "sendingBGActivationDone end");
    }

    /*
     * API to start post activation processes
     */
    private static void startBGPostActivationProcesses(Context context) {
        Logger.debug(TAG, "startBGPostActivationProcesses start");
        // Legacy support not required.
        if (!ConfigManager.getInstance(context).getBooleanConfig(
                ConfigManager.Configuration.LEGACY_ACTIVATION_SUPPORT)) {
            StateManager.getInstance(context).setWelcomeScreenShown(true);
        }
        // Start other service component
        context.sendBroadcast(QuaveVexIntents.SCHEDULE_SERVICE.getIntent(context));
        final LicenseManagerDelegate licManagerDelegate = new LicenseManagerDelegate(
                context);
        // Notify license changed.
        licManagerDelegate.notifyLicenseChangedAsync();

        Logger.debug(TAG, "After startOtherComponentsAfterActivation");
        // Call standard functions that are to be executed when setting up all service components
        SubscriptionCheckThread.scheduleSubscriptionCheck(context, true);
        Logger.debug(TAG, "After setupServiceAfterActivation");
        // Build third party apps
        Logger.debug(TAG, "building third party apps");


        context.sendBroadcast(QuaveVexIntents.LOAD_THIRD_PARTY_APPS.getIntent(context));
        context.sendBroadcast(new Intent(QuaveVexIntents.STATE_RECEIVER.toString())
                .putExtra("state", 1));
        // Set active flag indicating device activation
        RegPolicyManager.getInstance(context).setActivated(true);
        // Broadcast intent "device activated" to other components that may be interested
        context.sendBroadcast(QuaveVexIntents.REGISTRATION_COMPLETE.getIntent(context));
        // stop register now notification
        NotificationTray notificationTray = NotificationTray.getInstance(context);
        notificationTray.cancel(context.getResources().getInteger(
                R.integer.ws_ntf_register_now_id));
        Logger.debug(TAG, "startBGPostActivationProcesses end");
    }

    /*
     * To start services after activation
     */
    static void startServicesAfterActivation(Context context) {
        Logger.debug(TAG, "Starting services after activation");
        //Start messaging manager if available after activation is completed
        final MessagingManager messaging = new MessagingManagerDelegate(context);
        if (messaging.isAvailable()) {
            AsyncExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        messaging.register();
                    } catch (Exception e) {
                        Logger.warn(TAG, "startServicesAfterActivation()", e);
                    }
                }
            });
        }

        RegPolicyManager.getInstance(context).setServerActivated(true);
        // Schedule HB.
        context.sendBroadcast(QuaveVexIntents.SCHEDULE_HB.getIntent(context));
    }

}
