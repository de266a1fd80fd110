/*
 * Builds a user update command from stored registration, SIM and policy data, sends it, and
 * handles the server's reply. execute marks the operation as started on the web service, adds
 * fields only when their data is present, then hands the command to commandSender.
 * onServerResponse processes the reply's first command if it is a UserUpdateCommand, schedules a
 * retry if the reply has no commands, and marks the operation as ended in either case.
 */
package com.ixsarix.taskScheduler;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.intel.android.log.Logger;
import com.alvavo.policy.CSPPolicyManager;
import com.zenrivio.activation.ActivationManager;
import com.zenrivio.command.Command;
import com.zenrivio.command.CommandManager;
import com.zenrivio.commandService.BaseWSService;
import com.zenrivio.commands.Commands;
import com.zenrivio.registration.storage.RegPolicyManager;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.StateManager;
import com.ixsarix.commands.UserUpdateCommand;
import com.ixsarix.utils.CommonPhoneUtils;
import com.ixsarix.utils.QuaveVexIntents;

public class UserUpdateTask extends ServerTask {

    /**
     * Injected by the constructor and may be null; if so, execute only logs and sends nothing.
     */
    private BaseWSService wsService;
    private ConfigManager configManager;
    private RegPolicyManager regPolicyManager;

    public UserUpdateTask(Context context, BaseWSService wsService) {
        super(context);
        this.wsService = wsService;
        configManager = ConfigManager.getInstance(this.context);
        regPolicyManager = RegPolicyManager.getInstance(this.context);

    }

    @Override
    public void execute() {

        String oid = "UserUpdateCommandTask";
        String message = "UserUpdateCommandTask is starting .... ";

        Logger.debug(oid, message);
        if (wsService != null) {
            wsService.operationStart(oid, message);

            UserUpdateCommand cmd = null;
            // Created through CommandManager from the UU command name; the cast assumes that name
            // yields a UserUpdateCommand.
            cmd = (UserUpdateCommand) CommandManager.getInstance(context).createCommand(
                    Commands.UU.toString());


            // CSP data is set again only until the state manager records that the token went out
            // in a UU command.
            if (!StateManager.getInstance(context).hasC2DMTokenBeenSentInUU()) {
                ActivationManager.setCSPData(context);
            }

            // Buddy and phone fields go only to non-tablets; an empty buddy value sends "sb"="1"
            // in place of "b".
            if (!regPolicyManager.isTablet()) {
                String buddyInfo = regPolicyManager.getBuddyInfoForUU();

                Logger.debug("UserUpdateCommandTask", "sendActivationToServer, sending UU");
                if (TextUtils.isEmpty(buddyInfo)) {
                    cmd.putField("sb", "1");
                } else {
                    cmd.putField("b", buddyInfo);
                }

                // The activation number is added only when it is known and the configuration
                // allows SMS.
                if (!TextUtils.isEmpty(regPolicyManager.getActivationPhoneNumber())
                        && configManager.canSendSMS()) {

                    Logger.debug("UserUpdateCommandTask", "Client sending phone number via UU command");
                    cmd.putField("vm", regPolicyManager.getActivationPhoneNumber());

                }
            }
            String deviceID = CommonPhoneUtils.getSimNumber(context);
            // A SIM number needs more than two characters; with "12", the "s" field falls to the
            // branch below.
            if (!TextUtils.isEmpty(deviceID) && deviceID.length() > 2) {
                cmd.putField("s", deviceID);
            } else {
                // The condition reduces to tablet or absent SIM, so a phone with a SIM but a short
                // number sends no "s" field.
                if ((regPolicyManager.isTablet())
                                || (!regPolicyManager.isTablet() && CommonPhoneUtils
                                                .isSimAbsent(context))) {
                    cmd.putField("s", "nosim");
                }
            }
            // Send a six-digit user PIN that is already set.
            if (!TextUtils.isEmpty(regPolicyManager.getUserPIN())
                            && (regPolicyManager.getUserPIN().length() == 6)) {

                cmd.putField("p", regPolicyManager.getUserPIN());
                // After being put in the command, the PIN is stored again with the flag set to
                // true.
                regPolicyManager.setUserPIN(regPolicyManager.getUserPIN(), true);
            }

            if (Logger.isLoggable(oid, Log.DEBUG)) {
                Logger.debug(oid, "User email: " + regPolicyManager.getUserEmail());
            }
            /*
             * Send the email only if it is set and belongs to a dummy account.
             */
            if (!TextUtils.isEmpty(regPolicyManager.getUserEmail())
                            && regPolicyManager.isDummyMcAfeeAccount()) {

                cmd.putField("e", regPolicyManager.getUserEmail());
                cmd.putField("fa", "1");
            }

            // The CSP client ID is read fresh from the policy manager and added only when
            // non-empty.
            String cspClientId = CSPPolicyManager.getPolicyManager(context).getClientId();
            if (!TextUtils.isEmpty(cspClientId)) {
                Logger.info(oid, "Sending CSP client ID in UU command: " + cspClientId);
                cmd.putField("csp_id", cspClientId);
            }

            Logger.debug(oid, "Sending command to server.....");
            if (Logger.isLoggable(oid, Log.DEBUG)) {
                Logger.debug(oid, "Command = " + cmd);
            }
            // The reply comes back through onServerResponse.
            commandSender.send(cmd, false);
        }

    }

    @Override
    public boolean onServerResponse(Context context, String raw, Command[] commands) {

        String oid = "UserUpdateCommandTask";

        if (Logger.isLoggable(oid, Log.DEBUG)) {
            Logger.debug(oid, "Reply from server = " + raw);
        }

        // Only the first command in the reply is examined; any others are ignored.
        if (commands != null && commands.length > 0) {
            if (commands[0] instanceof UserUpdateCommand) {
                UserUpdateCommand cmd = (UserUpdateCommand) commands[0];
                cmd.processResponse();
            }
        } else {
            // Since there are no commands in response, retry again.
            scheduleRetry();
        }
        // Runs whether the reply was processed or a retry was scheduled, and the method always
        // returns true.
        wsService.operationEnded(oid, "UserUpdateCommandTask has ended.");
        return true;
    }

    public void scheduleRetry() {
        // Reschedules this task through its intent after a fixed delay of 60006 milliseconds.
        scheduleAfterDelay(QuaveVexIntents.USER_UPDATE_TASK.getIntent(context), 60006L);

    }

}
