/*
 * A single listener instance is built from the application context and registers itself for
 * preference changes the first time it is requested. When the SMS approval key changes, it either
 * uploads a user-update command carrying the current approval flag or, if the server caused the
 * change, just consumes the server-change marker. If the device is offline, or the upload fails, a
 * pending flag is set in PolicyManager instead, and a successful response clears it. Every
 * approval change then tries to send any pending auth SIM request, gated by ConfigManager SMS
 * options and a forced-send counter.
 */
package com.ixsarix.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.intel.android.log.Logger;
import com.zenrivio.command.Command;
import com.zenrivio.command.CommandManager;
import com.zenrivio.command.CommandResponseListener;
import com.zenrivio.commandService.MMSServerInterface;
import com.zenrivio.commandService.NetworkMgr;
import com.zenrivio.commands.Commands;
import com.zenrivio.network.NetworkError;
import com.zenrivio.wsstorage.ConfigManager;
import com.ixsarix.commands.CommandWrapper;
import com.ixsarix.commands.UserUpdateCommand;
import com.ixsarix.commands.WSBaseCommand;
import com.ixsarix.dataStorage.PolicyManager;
import com.ixsarix.dataStorage.WSFeatureConfig;

/**
 * Reacts to changes in the "QuaveVexAppConfig" preferences. When "sms_approved_by_user" changes,
 * it reports the user's SMS approval to the server and flushes any pending auth SIM request.
 */
public class SmsOptionsManager implements SharedPreferences.OnSharedPreferenceChangeListener {

    private static final String LOG_TAG = "UserSmsOptionsMgr";
    private Context context;
    /**
     * Volatile lets the double-checked locking in getInstance hand out only a fully constructed
     * instance to other threads.
     */
    private volatile static SmsOptionsManager instance = null;

    private SmsOptionsManager(Context context) {
        this.context = context;
    }

    /**
     * Only the first caller's context matters; later contexts are ignored. The application context
     * is kept so a short-lived context is not held by the static field, and registration happens
     * once inside the lock.
     */
    public static SmsOptionsManager getInstance(Context context) {
        if (instance == null) {
            synchronized (SmsOptionsManager.class) {
                if (instance == null) {
                    instance = new SmsOptionsManager(context
                            .getApplicationContext());
                    instance.registerPrefListener();
                }
            }
        }
        return instance;
    }

    /**
     * Android keeps preference listeners only weakly, so the static instance field is what keeps
     * this listener registered.
     */
    private void registerPrefListener() {
        SharedPreferences sharedPrefs = context.getSharedPreferences(
                "QuaveVexAppConfig", Context.MODE_PRIVATE);

        sharedPrefs.registerOnSharedPreferenceChangeListener(this);
    }

    /**
     * Offline, the upload is not attempted; the pending flag is set so the update can be resent
     * later.
     */
    private void sendPendingUserUpdate() {
        if (!NetworkMgr.isConnected(context)) {
            if (Logger.isLoggable(LOG_TAG, Log.DEBUG)) {
                Logger.debug(
                        LOG_TAG,
                        "Pending update track sim state to server as net work is unavailable");
            }
            PolicyManager.sharedInstance(context).setHasPendingTrackSimState(
                    true);
        } else {
            sendUserUpdateCommand(context);
        }
    }

    /**
     * Static so it can be called without the singleton. The approval value is read from
     * PolicyManager when the command is built, not taken from the preference change.
     */
    public static void sendUserUpdateCommand(Context context) {
        if (Logger.isLoggable(LOG_TAG, Log.DEBUG)) {
            Logger.debug(LOG_TAG, "send UUCommand to server");
        }
        final Context appContext = context.getApplicationContext();

        final boolean approved = PolicyManager.sharedInstance(appContext)
                .isSMSAprovedByUser();
        MMSServerInterface mmsServerInterface = new MMSServerInterface(
                appContext, false);
        WSBaseCommand command = (WSBaseCommand) CommandManager.getInstance(appContext).createCommand(
                Commands.UU.toString());

        // The server receives the approval as "1" for approved and "0" otherwise.
        command.setField(UserUpdateCommand.Keys.smsc.toString(),
                approved ? "1" : "0");

        mmsServerInterface.addCommand(command);
        // Success clears the pending flag; failure sets it again so the update is retried later.
        mmsServerInterface.setServerResponseListener(new CommandResponseListener() {

            @Override
            public void onResponded(Command[] commands, String status) {
                PolicyManager.sharedInstance(appContext)
                        .setHasPendingTrackSimState(false);
            }

            @Override
            public void onFailed(Command[] commands, int errorCode) {
                // A failure whose code equals the NO_ERROR ordinal leaves the pending flag
                // unchanged.
                if (NetworkError.NO_ERROR.ordinal() != errorCode) {
                    PolicyManager.sharedInstance(appContext)
                            .setHasPendingTrackSimState(true);
                }
            }

        });
        mmsServerInterface.sendCommandsToServer();
    }
    
    /**
     * Either SMS gate returning false exits before the pending flag is cleared, so the request
     * survives until a later change passes both gates.
     */
    private void sendPendingAuthSim() {
        if (!ConfigManager.getInstance(context).canSendSMS()) {
            if (Logger.isLoggable(LOG_TAG, Log.DEBUG)) {
                Logger.debug(LOG_TAG,
                        "Disable send pending auth sim as canSendSMS is false");
            }
            return;
        }
        if (!ConfigManager.getInstance(context).canSendSMSByUserOptions()) {
            if (Logger.isLoggable(LOG_TAG, Log.DEBUG)) {
                Logger.debug(LOG_TAG,
                        "Disable send pending auth sim as canSendSMSByUserOptions is false");
            }
            return;
        }
        final PolicyManager policyMgr = PolicyManager.sharedInstance(context);
        if (policyMgr.hasPendingAuthSim()) {
            // Requests with the FA parameter are capped by a counter: with limit 3 and count 2 the
            // request is sent and count becomes 3; the next one fails 3 < 3 and is not sent.
            final boolean withFA = policyMgr.isPendingAuthSimWithFaParam();
            if (withFA) {
                final int maxCount = ConfigManager
                        .getInstance(context)
                        .getIntegerConfig(
                                ConfigManager.Configuration.FORCED_AUTHSIM_LIMIT);
                final int count = ConfigManager
                        .getInstance(context)
                        .getIntegerConfig(
                                ConfigManager.Configuration.FORCED_AUTHSIM_COUNT);
                if (WSFeatureConfig.ETrack_SIM.isEnabled(context) && count < maxCount) {
                    if (Logger.isLoggable(LOG_TAG, Log.DEBUG)) {
                        Logger.debug(LOG_TAG,
                                "start sending pending auth sim with fa param by sms");
                    }
                    CommandWrapper.sendAuthSim(context, true,
                            policyMgr.isDeviceLocked(), false, null);
                    // The FA marker and counter are updated only when the message is actually
                    // sent.
                    policyMgr.setPendingAuthSimWithFaParam(false);
                    ConfigManager
                            .getInstance(context)
                            .setIntegerConfig(
                                    ConfigManager.Configuration.FORCED_AUTHSIM_COUNT,
                                    count + 1);
                } else {
                    if (Logger.isLoggable(LOG_TAG, Log.DEBUG)) {
                        Logger.debug(LOG_TAG,
                                "Disable sending pending auth sim as forcedAuthSIMCount >= forcedAuthSIMLimit");
                    }
                }
            } else {
                if (Logger.isLoggable(LOG_TAG, Log.DEBUG)) {
                    Logger.debug(LOG_TAG,
                            "start sending pending auth sim without fa param by sms");
                }
                CommandWrapper.sendAuthSimChecked(context, true,
                        policyMgr.isDeviceLocked(), false, null);
            }
            // Cleared in both branches, including when the limit or the disabled feature stopped
            // the send, so a blocked request is dropped, not retried.
            policyMgr.setHasPendingAuthSim(false);
        } else {
            if (Logger.isLoggable(LOG_TAG, Log.DEBUG)) {
                Logger.debug(LOG_TAG, "Has NOT pending auth sim");
            }
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
            String key) {
        // The literal is the receiver of equals, so a null key is handled and every other key is
        // ignored.
        if ("sms_approved_by_user".equals(key)) {
            if (Logger.isLoggable(LOG_TAG, Log.DEBUG)) {
                Logger.debug(LOG_TAG, "SMS_APPROVED_BY_USER changed");
            }
            final PolicyManager policyMgr = PolicyManager
                    .sharedInstance(context);

            // The server-change marker is one-shot: it suppresses exactly one upload and is reset
            // here.
            if (policyMgr.isTrackActivatedChangedFromServer()) {
                if (Logger.isLoggable(LOG_TAG, Log.DEBUG)) {
                    Logger.debug(LOG_TAG,
                            "Changing made by server, do NOT send UUCommand");
                }
                policyMgr.setTrackActivatedChangedFromServer(false);
            } else {
                sendPendingUserUpdate();
            }
            
            // Runs after either branch, so a pending auth SIM is attempted even when the upload
            // was suppressed.
            sendPendingAuthSim();
        }
    }

}
