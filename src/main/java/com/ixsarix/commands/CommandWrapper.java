/*
 * Static helpers that build device commands through CommandManager, fill in their fields and then
 * run them at once, send them directly or queue them for the command service. Most paths end in
 * queueCommand, which adds the command to CommandService2's pending list and then starts the
 * service with a new-request intent. Lock requests prefer a lock command string stored in
 * PolicyManager and build a fresh one only when none parses. AUTHSIM goes out either as SMS at
 * once or over HTTP through the single static AuthSimReceiver, which holds the server interface
 * and service until connectivity arrives.
 */
package com.ixsarix.commands;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.text.TextUtils;
import android.util.Log;

import com.intel.android.log.Logger;
import com.zenrivio.capability.CapabilityManagerDelegate;
import com.zenrivio.capability.telephony.TelephonyCapability;
import com.zenrivio.command.Command;
import com.zenrivio.command.CommandManager;
import com.zenrivio.command.CommandParser;
import com.zenrivio.command.CommandResponseListener;
import com.zenrivio.commandService.BaseWSService;
import com.zenrivio.commandService.MMSServerInterface;
import com.zenrivio.commands.Commands;
import com.zenrivio.exceptions.UseConfigSpecificMethod;
import com.zenrivio.registration.storage.RegPolicyManager;
import com.zenrivio.resources.R;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.StateManager;
import com.ixsarix.core.services.CommandService2;
import com.ixsarix.dataStorage.PolicyManager;
import com.ixsarix.dataStorage.WSConfigManager;
import com.ixsarix.dataStorage.WSFeatureConfig;
import com.ixsarix.sms.SmsSender;
import com.ixsarix.utils.CommonPhoneUtils;
import com.ixsarix.utils.ContactEmailUtils;
import com.ixsarix.utils.StringUtils2;
import com.ixsarix.utils.QuaveVexIntents;

public class CommandWrapper {

    /**
     * One receiver serves every HTTP AUTHSIM send. Each call replaces the server interface and
     * service it holds, so when connectivity arrives only the most recent pending request is sent.
     */
    public static AuthSimReceiver authSimReceiver = new AuthSimReceiver();

    /**
     * Runs the unlock command at once instead of queuing it. The unsafe-SIM time and latest
     * contact id are reset only when the command could be created; a null command leaves both
     * policies untouched.
     */
    public static void unlockPhone(Context c) {
        UnlockCommand command = (UnlockCommand) CommandManager.getInstance(c).createCommand(
                Commands.ULK.toString());
        if (null != command) {
            command.runCommand();
            Logger.debug("CommandWrapper","Phone unlock, setting unsafe sim inserted time to 0");
            PolicyManager.sharedInstance(c).setUnsafeSimInsertedTime(0L);
            PolicyManager.sharedInstance(c).setLatestContantID(-1);
        }
    }

    /**
     * The command is added before the service is started, so it is already pending when the
     * new-request intent arrives with its count extra of 1.
     */
    public static void queueCommand(Context c, Command cmd) {
        CommandService2.addCommandToExecute(cmd);
        c.startService(QuaveVexIntents.HANDLE_NEW_REQ
                .getIntent(c)
                .putExtra(QuaveVexIntents.HANDLE_NEW_REQ_EXTRA_NUM.toString(), 1));
    }

    /**
     * Queues a lock command with an explicit message. fromServer becomes "1" or "0", and
     * strongProtect is written as its decimal text, so 2 becomes "2". Unlike lockPhoneDefault,
     * this method does not check activation or consult the stored lock command.
     */
    public static void lockPhoneWithMessage(Context c, String message, boolean fromServer,
                                            int strongProtect) {
        LockCommand cmd = (LockCommand) CommandManager.getInstance(c).createCommand(
                Commands.LK.toString());
        Logger.debug("CommandWrapper","The phone is about to be locked");
        cmd.addField(LockCommand.Keys.m.toString(), message);
        cmd.addField(LockCommand.Keys.a.toString(), fromServer == true ? "1" : "0");
        cmd.addField(LockCommand.Keys.lr.toString(), strongProtect + "");

        queueCommand(c, cmd);
    }

    /**
     * Locks phone with default stored lock message.
     *
     * @param c
     * @param fromServer
     */

    public static void lockPhone(Context c, boolean fromServer) {
        // Delegates with a strong-protect flag of 0.
        lockPhoneDefault(c, fromServer, 0);
    }

    /**
     * Locks phone with default stored lock message.
     *
     * @param c
     * @param fromServer
     * @param strongProtectFlag
     */
    public static void lockPhoneDefault(Context c, boolean fromServer, int strongProtectFlag) {
        Command cmd = null;
        PolicyManager policyMngr = PolicyManager.sharedInstance(c);
        // Nothing is queued when the policy manager reports the device as not activated.
        if (policyMngr.isActivated()) {

            Logger.debug("CommandWrapper","The phone is about to be locked");

            String storedCommand = policyMngr.getStoredLockCommand();
            // A stored lock command wins. If it is empty or fails to parse, cmd stays null and a
            // new LK command is built below. A parsed stored command is queued as is, so
            // fromServer and strongProtectFlag are not applied to it.
            if (null != storedCommand && storedCommand.length() > 0) {
                try {
                    cmd = CommandParser.parseOneCommandString(
                                 c, policyMngr.getStoredLockCommand(), "");
                    Logger.debug("CommandWrapper","Stored command parsed successfully");
                } catch (Exception e) {
                    Logger.error("CommandWrapper","Cannot parse stored lock command");
                }
            }
            if (null == cmd) {
                String msg = policyMngr.getLockMessage();
                // Only a message containing the {0} placeholder is rewritten. With no buddy
                // numbers, the stored message is kept and the user email fills the placeholder,
                // falling back to the setup email when that is empty. With buddy numbers, the
                // message is replaced by the buddy lock resource string and the numbers fill it.
                if (msg.contains("{0}")) {
                    // Buddy numbers
                    String numbers = policyMngr.getBuddyNumersAsString(true, true);
                    if (numbers.equals("")) {
                        Logger.debug("CommandWrapper","Buddy numbers are null");

                        numbers = StateManager.getInstance(c).getUserEmail();

                        if (TextUtils.isEmpty(numbers)) {
                            numbers = ContactEmailUtils.getSetupEmailAddress(c);
                        }
                    } else {
                        msg = c.getResources().getString(R.string.ws_def_lock_msg_buddy);
                    }
                    // The chosen numbers or email text is passed as the single placeholder value.
                    msg = StringUtils2.formatPlaceholders(msg,
                            new String[]{numbers});
                }
                cmd = (LockCommand) CommandManager.getInstance(c).createCommand(
                        Commands.LK.toString());
                cmd.putField(LockCommand.Keys.m.toString(), msg);
                cmd.putField(LockCommand.Keys.lr.toString(), strongProtectFlag + "");
                // Direction is set only when the call is not from the server; otherwise the
                // direction given by createCommand is kept.
                if (!fromServer) {
                    cmd.setDirection(Command.Direction.INCOMING_FROM_SERVER);
                }
            }

            queueCommand(c, cmd);
        }
    }

    /**
     * Sends the AUTHSIM command over SMS, or over HTTP once connectivity is available.
     * The service may be null.
     *
     * @param c
     * @param overSms
     * @param presenseOfIL
     * @param service
     */
    public static void sendAuthSim(Context c, boolean overSms, boolean presenseOfIL,
                                   boolean noSimFlag, BaseWSService service) {
        // When the SIM tracking feature is disabled, the method only logs, and the service is not
        // notified.
        if (!WSFeatureConfig.ETrack_SIM.isEnabled(c)) {
            Logger.debug("CommandWrapper","Not sending AuthSIM when feature is not enabled");
        } else {
            if (Logger.isLoggable("CommandWrapper", Log.DEBUG)) {
                Logger.debug("CommandWrapper","Sending auth SIM. Over SMS is :" + overSms);
            }
            AuthSimCommand authSim = (AuthSimCommand) CommandManager.getInstance(c).createCommand(
                    Commands.AUTHSIM.toString());
            // il is "1" or "0", taken from presenseOfIL.
            authSim.addField(AuthSimCommand.Keys.il.toString(), presenseOfIL ? "1" : "0");

            if (Logger.isLoggable("CommandWrapper", Log.DEBUG)) {
                Logger.debug("CommandWrapper","Phone Number = "
                        + PolicyManager.sharedInstance(c).getActivationPhoneNumber());
            }

            // The fa flag is added when required or when the activation number is blank
            if (CommonPhoneUtils.isFaRequired(c)
                    || TextUtils.isEmpty(PolicyManager.sharedInstance(c).getActivationPhoneNumber())) {
                Logger.debug("CommandWrapper","Adding FA flag");
                // Even when required, fa is added only while a safe SIM is inserted and the
                // FA_SEND policy still reads false. The read and the write are synchronized on the
                // class, so two concurrent calls cannot both add it. Once FA_SEND reads true, this
                // method does not add fa again.
                if (isSafeSimInserted(c)) {
                    synchronized (CommandWrapper.class) {
                        if (!StateManager.getInstance(c).getBooleanPolicy(
                                    "FA_SEND", false)) {
                            authSim.addField(AuthSimCommand.Keys.fa.toString(), "1");
                            StateManager.getInstance(c).setStringPolicy("FA_SEND",
                                    Boolean.TRUE.toString());
                        }
                    }
                }
            }

            if (noSimFlag) {
                authSim.addField(AuthSimCommand.Keys.s.toString(), "nosim");
            }

            // The server interface is built on the SMS path too, where it is used only for the
            // debug log.
            MMSServerInterface serverInterface = new MMSServerInterface(c, false);
            serverInterface.addCommand(authSim);

            if (Logger.isLoggable("CommandWrapper", Log.DEBUG)) {
                Logger.debug("CommandWrapper","auth SIM command = " + serverInterface.toString());
            }

            if (overSms) {
                // On the SMS path the service is notified whether or not SMS sending is allowed,
                // and also after a failure.
                try {
                    if (CommonPhoneUtils.canSendSms(c)
                            && ConfigManager.getInstance(c).canSendSMSByUserOptions()) {
                        // IS_AN_AUTHSIM is "true" only while the SMS parts are being sent and is
                        // set back to "false" afterwards. The catch resets it as well, so an
                        // exception in the loop does not leave it set.
                        ConfigManager.getInstance(c).setConfig(ConfigManager.Configuration.IS_AN_AUTHSIM,
                                "true");
                        // The command may yield several SMS bodies. Each one is formatted for the
                        // server and sent to the MSISDN from WSConfigManager.
                        String[] authSims = authSim.toStringOverSMS();
                        for (String smsAuthSim : authSims) {
                            SmsSender.sendSms(MMSServerInterface.formatCmdsForServer(c, smsAuthSim, true),
                                                       WSConfigManager.getInstance(c).getMsisdn(),
                                                       c, true);
                        }
                        ConfigManager.getInstance(c).setConfig(ConfigManager.Configuration.IS_AN_AUTHSIM,
                                "false");
                    }
                    if (null != service) {
                        service.operationEnded("CommandWrapper", " Send AUTH SIM - by sms");
                    }
                } catch (Exception e) {
                    Logger.error("CommandWrapper", "", e);
                    try {
                        ConfigManager.getInstance(c).setConfig(ConfigManager.Configuration.IS_AN_AUTHSIM,
                                "false");
                    } catch (UseConfigSpecificMethod e1) {
                        Logger.error("CommandWrapper", "", e1);
                    }
                    if (null != service) {
                        service.operationEnded("CommandWrapper", " Send AUTH SIM - by sms");
                    }
                }
            } else if (!overSms) {
                Logger.debug("CommandWrapper"," Send AUTH SIM - by http");
                // Nothing is sent here. The receiver is given the interface and service and then
                // registered for connectivity changes; on the first connected broadcast it sends,
                // unregisters and ends the operation.
                authSimReceiver.setServerInterface(serverInterface);
                authSimReceiver.setService(service);
                c.registerReceiver(authSimReceiver, new IntentFilter(
                            ConnectivityManager.CONNECTIVITY_ACTION));
            }
        }
    }

    /**
     * Queues a locate command for all buddies.
     *
     * @param c
     */
    public static void sendLocateAllBuddies(Context c) {
        // Builds an L command with the SMS source "allbuddies" and plain-text direction, then
        // queues it.
        LocationCommand locationCommand = (LocationCommand) CommandManager.getInstance(c)
                .createCommand(
                        Commands.L.toString());
        locationCommand.setSmsSource("allbuddies");
        locationCommand.setDirection(Command.Direction.INCOMING_PLAIN_TEXT);
        queueCommand(c, locationCommand);
    }

    public static void sendLocationCommand(Context c, boolean sos) {
        LocationCommand cmd = (LocationCommand) CommandManager.getInstance(c).createCommand(
                Commands.L.toString());
        // With sos set, bl is "1" and the command carries the extra info "SOS". The remaining
        // fields are set in every case, with cnt at "-1".
        if (sos) {
            cmd.addField(LocationCommand.Keys.bl.toString(), "1");
            cmd.setCommandExtraInfo("SOS");
        }
        cmd.addField(LocationCommand.Keys.ts.toString(), "1");
        cmd.addField(LocationCommand.Keys.rts.toString(), "1");
        cmd.addField(LocationCommand.Keys.sf.toString(), "1");
        cmd.addField(LocationCommand.Keys.lf.toString(), "1");
        cmd.addField(LocationCommand.Keys.cnt.toString(), "-1");
        cmd.setDirection(Command.Direction.INCOMING_FROM_SERVER);
        queueCommand(c, cmd);
    }




    /**
     * Sends the AUTHSIM command if it could be created. The service may be null.
     *
     * @param presenseOrAbsenseOfIL
     */
    public static void sendAuthSimChecked(Context c, boolean overSms,
                                          boolean presenseOrAbsenseOfIL, boolean noSimFlag, BaseWSService service) {
        if (!WSFeatureConfig.ETrack_SIM.isEnabled(c)) {
            Logger.debug("CommandWrapper","Not sending AuthSIM when feature is not enabled");
        } else {
            if (Logger.isLoggable("CommandWrapper", Log.DEBUG)) {
                Logger.debug("CommandWrapper","Sending auth SIM. Over SMS is :" + overSms);
            }

            AuthSimCommand authSim = (AuthSimCommand) CommandManager.getInstance(c).createCommand(
                    Commands.AUTHSIM.toString());

            // Same flow as sendAuthSim, with three differences. A null AUTHSIM command is logged
            // and nothing is sent. The fa field is never added. An exception on the SMS path is
            // only logged, so IS_AN_AUTHSIM is not reset and the service is not notified in that
            // case.
            if (authSim == null) {
                Logger.debug("CommandWrapper","Authsim is null");
            } else {

                authSim.addField(AuthSimCommand.Keys.il.toString(), presenseOrAbsenseOfIL ? "1" : "0");

                if (noSimFlag) {
                    authSim.addField(AuthSimCommand.Keys.s.toString(), "nosim");
                }

                MMSServerInterface serverInterface = new MMSServerInterface(c, false);
                serverInterface.addCommand(authSim);

                if (Logger.isLoggable("CommandWrapper", Log.DEBUG)) {
                    Logger.debug("CommandWrapper","auth SIM command = " + serverInterface.toString());
                }

                if (overSms) {
                    try {
                        if (CommonPhoneUtils.canSendSms(c)
                                && ConfigManager.getInstance(c).canSendSMSByUserOptions()) {
                            ConfigManager.getInstance(c).setConfig(
                                    ConfigManager.Configuration.IS_AN_AUTHSIM, "true");

                            String[] authSims = authSim.toStringOverSMS();
                            for (String smsAuthSim : authSims) {
                                SmsSender.sendSms(MMSServerInterface.formatCmdsForServer(c, smsAuthSim, true),
                                                           WSConfigManager.getInstance(c).getMsisdn(),
                                                           c, true);
                            }
                            ConfigManager.getInstance(c).setConfig(
                                    ConfigManager.Configuration.IS_AN_AUTHSIM, "false");
                        }
                        if (null != service) {
                            service.operationEnded("CommandWrapper", "Send AUTH SIM - by sms");
                        }
                    } catch (Exception e) {
                        Logger.error("CommandWrapper", "", e);
                    }
                } else if (!overSms) {
                    Logger.debug("CommandWrapper"," Send AUTH SIM - by http");
                    authSimReceiver.setServerInterface(serverInterface);
                    authSimReceiver.setService(service);
                    c.registerReceiver(authSimReceiver, new IntentFilter(
                                ConnectivityManager.CONNECTIVITY_ACTION));
                }
            }
        }
    }

    public static void sendAlarmOff(Context c) {
        // Sends an AL command with a set to "0" straight through CommandManager rather than the
        // service queue. The listener ignores both the response and the failure, so the caller
        // never learns the outcome.
        Command cmd = CommandManager.getInstance(c).createCommand(Commands.AL.toString());
        cmd.putField(AlarmCommand.Keys.a.toString(), "0");
        cmd.setDirection(Command.Direction.OUTGOING_SERVER_CMD);
        CommandManager.getInstance(c).sendCommand(cmd, new CommandResponseListener() {

            @Override
            public void onFailed(Command[] cmd, int errorcode) {
            }

            @Override
            public void onResponded(Command[] cmd, String arg1) {
            }

        });
    }

    /**
     * Runs the stored lock command again, as after a reboot, so a locked device stays locked.
     */
    public static void enforceDeviceLock(Context c) {
        String storedCommand = PolicyManager.sharedInstance(c).getStoredLockCommand();
        if (!TextUtils.isEmpty(storedCommand)) {
            try {
                // The stored command is queued with direction UNKNOWN. A parse failure is logged
                // and nothing is queued; a null or empty stored string skips the whole step.
                Command lockCommand = CommandParser.parseOneCommandString(c, storedCommand, "");
                lockCommand.setDirection(Command.Direction.UNKNOWN);
                queueCommand(c, lockCommand);
            } catch (Exception e) {
                Logger.error("CommandWrapper", "Cannot parse stored lock command", e);
            }
        }
    }

    public static void resendStoredLocation(Context c) {
        String location = PolicyManager.sharedInstance(c).getStoredLocationCommand();
        // Re-queues the stored location command string. A null parse result is skipped, and parse
        // errors are logged at debug level only.
        if (null != location && location.length() > 0) {
            try {
                Command locationCommand = CommandParser.parseOneCommandString(c, location, "");
                if (null != locationCommand) {
                    CommandWrapper.queueCommand(c, locationCommand);
                }
            } catch (Exception e) {
                Logger.debug("CommandWrapper","Error in fetching location command", e);
            }
        }
    }

    private static boolean isSafeSimInserted(Context context) {
        boolean safeSimInserted = false;
        // Returns false when no telephony capability is available; otherwise asks RegPolicyManager
        // whether the default SMS subscriber id is a safe SIM IMSI. A new
        // CapabilityManagerDelegate is created on each call.
        CapabilityManagerDelegate capabilityManagerDelegate = new CapabilityManagerDelegate(context);
        TelephonyCapability capability = (TelephonyCapability) capabilityManagerDelegate
                .getCapability("mfe:TelephonyCapability");

        if (capability != null) {
            String imsi = capability.getDefaultSmsSubscriberId();
            safeSimInserted = RegPolicyManager.getInstance(context).isSafeSimIMSI(imsi);
        }
        return safeSimInserted;

    }
}
