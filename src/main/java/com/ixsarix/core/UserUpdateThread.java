/*
 * Builds one "UU" user-update command from registration, SIM and account state, sends it, and
 * reacts to the server's answer. run() fills the command's fields from the registration policy,
 * the config and phone utilities, then hands it to a CommandSender. The sender's response handler
 * either executes a returned "uu" command and cancels the pending retry alarm, or, on a null
 * answer, arms a retry through scheduleUserUpdate. The retry alarm and the cancel build the same
 * PendingIntent (request code 0, same intent), which is what lets the cancel match it. The send is
 * bracketed by operationStart/operationEnded on the tracker passed in by the caller.
 */
package com.ixsarix.core;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.intel.android.log.Logger;
import com.intel.android.debug.Tracer;
import com.zenrivio.activation.ActivationManager;
import com.zenrivio.command.Command;
import com.zenrivio.command.CommandManager;
import com.zenrivio.commandService.BaseWSService;
import com.zenrivio.commands.Commands;
import com.zenrivio.registration.storage.RegPolicyManager;
import com.zenrivio.utils.AlarmUtils;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.StateManager;
import com.ixsarix.managers.CommandResponseHandler;
import com.ixsarix.managers.CommandSender;
import com.ixsarix.utils.CommonPhoneUtils;
import com.ixsarix.utils.QuaveVexIntents;

public class UserUpdateThread extends Thread {
    
    private StateManager stateManager = null;
    private ConfigManager configManager = null;
    private Context context = null;
    /**
     * Tracker passed in by the creator of the thread; run() reports the start and the end of the
     * update to it.
     */
    private CommandExecutor operationTracker = null;
    private static final String TAG = "UserUpdateThread";

    /**
     * Keeps only the application context, both for the config lookup and for later use in run(),
     * so the thread does not hold the context it was given.
     */
    public UserUpdateThread(final StateManager stateManager, Context context,
            CommandExecutor operationTracker) {
        super();
        this.stateManager = stateManager;
        this.configManager = ConfigManager.getInstance(context.getApplicationContext());
        this.context = context.getApplicationContext();
        this.operationTracker = operationTracker;
    }
    
    /**
     * Arms a one-shot alarm that fires the user-update service intent 15 seconds of elapsed
     * realtime later; for example, an elapsed time of 100000 ms gives a trigger at 115000 ms.
     * Request code 0 with FLAG_UPDATE_CURRENT yields the matching PendingIntent, so a repeat call
     * replaces the earlier alarm rather than adding a second one.
     */
    public static void scheduleUserUpdate(final Context context, boolean isRegisteringPhone) {
        PendingIntent userUpdatePI = PendingIntent.getService(context, 0,
                QuaveVexIntents.ACTION_USER_UPDATE.getIntent(context),
                PendingIntent.FLAG_UPDATE_CURRENT);
        final AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Elapsed realtime rather than wall-clock time, to match the ELAPSED_REALTIME alarm type,
        // which does not wake a sleeping device.
        long time = SystemClock.elapsedRealtime();
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.debug(TAG, "Current elapsed time is " + time);
        }
        // Retry the user update 15 seconds from now
        AlarmUtils.set(alarm, AlarmManager.ELAPSED_REALTIME, time + 15000L, userUpdatePI);
    }

    @Override
    public void run() {
        long startTime = Tracer.start(TAG);
        // Runs when the server answers; every path releases the service wake lock and reports the
        // response as handled.
        CommandSender cmdSender = new CommandSender(context, null, new CommandResponseHandler() {
            @Override
            public boolean handleResponse(Context context, String fileName, Command[] cmdArray) {
                // Only the first command of a non-null answer is examined; a non-null but empty
                // array neither executes anything nor touches the alarm.
                if (cmdArray != null) {
                    if (cmdArray.length > 0 && cmdArray[0] != null) {
                        Command cmd = cmdArray[0];
                        String cmdName = cmd.getToken();
                        // The token is compared case-insensitively, so "UU" and "uu" both execute.
                        cmdName = cmdName.toLowerCase();
                        if (cmdName.equals("uu")) {
                            cmd.execute();
                        }
                        // Any non-empty answer cancels the pending retry, whether or not its first
                        // command was "uu".
                        PendingIntent userUpdatePI = PendingIntent.getService(context, 0,
                                QuaveVexIntents.ACTION_USER_UPDATE.getIntent(context),
                                PendingIntent.FLAG_UPDATE_CURRENT);
                        AlarmManager alarm = (AlarmManager) context.
                                getSystemService(Context.ALARM_SERVICE);
                        alarm.cancel(userUpdatePI);
                    }
                }
                else {
                    // A null answer schedules a retry 15 seconds out.
                    scheduleUserUpdate(UserUpdateThread.this.context, true);
                }
                BaseWSService.releaseWakeLock();
                return true;
            }
        });
        operationTracker.operationStart(TAG, "UserUpdateCommandTask is starting .... ");
        Command cmd = CommandManager.getInstance(context).
                createCommand(Commands.UU.toString());
        RegPolicyManager regManager = RegPolicyManager.getInstance(context);

        // Push data for activation is set only while the push token has not yet gone out in a UU.
        if(! StateManager.getInstance(context).hasC2DMTokenBeenSentInUU())
        {
            ActivationManager.setCSPData(context);
        }

        // Buddy and phone-number fields are sent only from non-tablet devices; "sb"=1 marks that
        // no buddy is stored.
        if (regManager.isTablet() == false) {
            String buddy = regManager.getBuddyInfoForUU();
            Logger.debug(TAG, "sendActivationToServer, sending UU");
            if (TextUtils.isEmpty(buddy)) {
                cmd.putField("sb", "1");
            }
            else {
                cmd.putField("b", buddy);
            }
            // The phone number goes in "vm" only when one is stored and the config allows SMS.
            if ((TextUtils.isEmpty(regManager.getActivationPhoneNumber()) == false)
                    && (configManager.canSendSMS() == true)) {
                Logger.debug(TAG, "Client sending phone number via UU command");
                cmd.putField("vm", regManager.getActivationPhoneNumber());
            }
        }
        String subscriberId = CommonPhoneUtils.getSubscriberId(context);
        // A subscriber id must be longer than two characters, so "12" is skipped. After that,
        // tablets report "nosim", phones report "nosim" only when the SIM is absent, and otherwise
        // "s" is left out.
        if ((TextUtils.isEmpty(subscriberId) == false) && (subscriberId.length() > 2)) { 
            cmd.putField("s", subscriberId);
        } else if (regManager.isTablet()) {
            cmd.putField("s", "nosim");
        } else if (regManager.isTablet() == false) { 
            if (CommonPhoneUtils.isSimAbsent(context)) {
                cmd.putField("s", "nosim");
            }
        }

        // Only a PIN of exactly six characters is sent; after it is added, it is stored again with
        // the second argument true.
        if ((TextUtils.isEmpty(regManager.getUserPIN()) == false)
                && regManager.getUserPIN().length() == 6) {
            cmd.putField("p", regManager.getUserPIN());
            regManager.setUserPIN(regManager.getUserPIN(), true);
        }
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.debug(TAG, "User email: " + regManager.getUserEmail());
        }
        // The email and "fa"=1 are added only when an email is stored and the registration policy
        // reports a dummy account.
        if (TextUtils.isEmpty(regManager.getUserEmail()) == false) {
            if (regManager.isDummyMcAfeeAccount()) {
                cmd.putField("e", regManager.getUserEmail());
                cmd.putField("fa", "1");
            }
        }

        // Set before sending, whatever the outcome of the send.
        stateManager.setSendForcedAuthSIMFlag(true);

        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.debug(TAG, "Sending UU command to server..." + cmd.toString());
        }
        // The answer arrives through the handler above; operationEnded is called as soon as
        // sendCommand returns.
        cmdSender.sendCommand(cmd, false);
        operationTracker.operationEnded(TAG, "UU Command ended.");
        Tracer.end(TAG, startTime);        
    }

}
