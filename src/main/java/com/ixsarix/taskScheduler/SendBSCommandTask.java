/*
 * Sends a buy-subscription command to the server when its subscription type fits the configured
 * license type, and judges the reply by the er field of the returned BuySubscriptionCommand.
 * execute arms a retry alarm five minutes out and then sends. onServerResponse runs every returned
 * WSBaseCommand, records in PolicyManager whether a response is still pending, and ends the
 * service operation only on success. The subscription type lives in a static field shared by every
 * instance.
 */
package com.ixsarix.taskScheduler;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.intel.android.log.Logger;
import com.zenrivio.command.Command;
import com.zenrivio.commandService.BaseWSService;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.ConfigManager.Configuration;
import com.ixsarix.commands.BuySubscriptionCommand;
import com.ixsarix.commands.WSBaseCommand;
import com.ixsarix.dataStorage.PolicyManager;
import com.ixsarix.utils.QuaveVexIntents;

public class SendBSCommandTask extends ServerTask {

    private BaseWSService service;
    private Command command;
    /**
     * Static, so constructing another task overwrites the type seen by every instance.
     */
    public static int subscriptionType = 0;
    private PolicyManager dataStore;
    private ConfigManager configManager;
    /**
     * 300000 ms is the five-minute delay used for the retry alarm.
     */
    private long retryDelayMillis = 300000;

    public SendBSCommandTask(Context context, BaseWSService service, Command command) {
        super(context);
        this.service = service;
        this.command = command;
        // Integer.parseInt throws NumberFormatException when the type field is missing or not
        // numeric, so the task cannot be built from such a command.
        subscriptionType = Integer.parseInt(command.getField(BuySubscriptionCommand.Keys.type
                .toString()));
        dataStore = PolicyManager.sharedInstance(context);
        configManager = ConfigManager.getInstance(context);
    }

    @Override
    public void execute() {
        Logger.debug("SendBSCommandTask", "SendBSCommandTask is starting .... ");
        service.operationStart("SendBSCommandTask", "SendBSCommandTask is starting .... "
                + command);
        if (Logger.isLoggable("SendBSCommandTask", Log.DEBUG)) {
            Logger.debug("SendBSCommandTask", "Command = " + command);
        }
        long bLicenseType = (long) configManager
                .getIntegerConfig(Configuration.LICENSE_TYPE);
        // Only types 0 and 1 are handled: type 0 is sent unless the license type is 4, and type 1
        // only when it is 4. The opposite pairs just clear the pending flag, and any other type
        // does nothing. In none of these cases is operationEnded called here.
        if ((subscriptionType == 0 && bLicenseType != 4)
                || (subscriptionType == 1 && bLicenseType == 4)) {
            // The retry alarm is armed before sending, so it is already set by the time a reply is
            // handled.
            scheduleNextTask();
            Logger.debug("SendBSCommandTask", "Sending command via Alarm Manager");
            commandSender.sendCommand(command, false);
        } else if ((subscriptionType == 0 && bLicenseType == 4)
                || (subscriptionType == 1 && bLicenseType != 4)) {
            dataStore.setResponsePendingFromMmsServer(false);
        }
    }

    @Override
    public boolean onServerResponse(Context context, String serverResponse, Command[] responses) {
        boolean bDone = true;
        if (Logger.isLoggable("SendBSCommandTask", Log.DEBUG)) {
            Logger.debug("SendBSCommandTask", "Reply from server = " + serverResponse);
        }
        // An empty or null reply returns false without touching the pending flag or the service
        // operation.
        if (TextUtils.isEmpty(serverResponse)) {
            bDone = false;
        } else {
            boolean isSuccess = false;
            if (responses != null) {
                boolean bFound = false;
                for (Command command : responses) {
                    if (command != null) {
                        if (command instanceof WSBaseCommand) {
                            WSBaseCommand wsCommand = (WSBaseCommand) command;
                            wsCommand.runCommand();
                        }
                        // bFound limits the success check to the first BuySubscriptionCommand;
                        // later ones are still run above but not judged.
                        if (!bFound && command instanceof BuySubscriptionCommand) {
                            final String er = command
                                    .getField(BuySubscriptionCommand.Keys.er.toString());
                            if (er != null) {
                                try {
                                    final int value = Integer.valueOf(er);
                                    if (Logger.isLoggable("SendBSCommandTask", Log.DEBUG)) {
                                        Logger.debug("SendBSCommandTask",
                                                "BuySubscriptionCommand response in  -  value of reply string "
                                                        + value);
                                    }
                                    // er values 0 and 4 count as success and any other number as
                                    // failure; for example, er 12 fails and er 4 succeeds. A
                                    // missing er, or one that fails to parse, leaves isSuccess
                                    // false.
                                    if (value != 0 && 4 != value) {
                                        isSuccess = false;
                                    } else {
                                        isSuccess = true;
                                    }
                                    if (Logger.isLoggable("SendBSCommandTask", Log.DEBUG)) {
                                        Logger.debug("SendBSCommandTask", " success code - er = "
                                                + er);
                                    }
                                } catch (Exception ex) {
                                    if (Logger.isLoggable("SendBSCommandTask", Log.ERROR)) {
                                        Logger.error("SendBSCommandTask", "er = " + er, ex);
                                    }
                                }
                            }
                            bFound = true;
                        }
                    }
                }
            }
            if (!isSuccess) {
                Logger.debug("SendBSCommandTask", "Schedule after 5 minutes is starting .... ");
                // Only type 0 marks a response as still pending; a failed type 1 purchase just
                // returns false.
                if (subscriptionType == 0) {
                    dataStore.setResponsePendingFromMmsServer(true);
                }
                bDone = false;
            } else {
                dataStore.setResponsePendingFromMmsServer(false);
                service.operationEnded("SendBSCommandTask", "SendBSCommandTask ended");
                Logger.debug("SendBSCommandTask",
                        "server responded with success for purchase -- -  returning ");

            }
        }
        return bDone;
    }

    public void scheduleNextTask() {
        Logger.debug("SendBSCommandTask", "start scheduleNextTask .... ");
        Intent intent = QuaveVexIntents.SEND_BS_COMMAND.getIntent(context);
        scheduleAfterDelay(intent, retryDelayMillis);
    }
}
