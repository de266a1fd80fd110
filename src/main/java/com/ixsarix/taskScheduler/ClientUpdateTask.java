/*
 * Sends a CLU command carrying the app version to the server, and once a reply arrives runs the
 * returned command and re-arms its own alarm. execute opens the service operation and hands the
 * command to the inherited commandSender. onServerResponse closes that operation, so the two calls
 * bracket one exchange. The next run is armed only from the response path, through
 * scheduleNextTask and the CLIENT_UPDATE_TASK intent.
 */
package com.ixsarix.taskScheduler;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.intel.android.log.Logger;
import com.zenrivio.command.Command;
import com.zenrivio.command.CommandManager;
import com.zenrivio.commandService.BaseWSService;
import com.zenrivio.commands.Commands;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.ConfigManager.Configuration;
import com.ixsarix.commands.CluCommand;
import com.ixsarix.utils.CommonPhoneUtils;
import com.ixsarix.utils.QuaveVexIntents;

public class ClientUpdateTask extends ServerTask {

    private BaseWSService service;

    public ClientUpdateTask(Context context, BaseWSService service) {
        super(context);
        this.service = service;
    }

    @Override
    public void execute() {
        Logger.debug("ClientUpdateTask", "ClientUpdateTask is starting .... ");
        // With no service the task does nothing: no command is sent and no next alarm is armed.
        if (service != null) {
            service.operationStart("ClientUpdateTask", "ClientUpdateTask is starting .... ");
            CluCommand command = (CluCommand) CommandManager.getInstance(context)
                    .createCommand(Commands.CLU.toString());
            final String app_ver = CommonPhoneUtils.getAppVersion(context);

            command.setField(CluCommand.Keys.ver.toString(), app_ver);
            ConfigManager configManager = ConfigManager.getInstance(context);
            // The device type ID goes under the lowercased m key only when either configuration
            // flag is true; otherwise the command carries the version alone.
            if (configManager.isIntelBuild() || configManager.isSilentActivationEnabled()) {
                command.setField(CluCommand.Keys.m.toString().toLowerCase(),
                        configManager.getDeviceTypeID());
            }
            Logger.debug("ClientUpdateTask", "Sending command to server.....");
            if (Logger.isLoggable("ClientUpdateTask", Log.DEBUG)) {
                Logger.debug("ClientUpdateTask", "Command = " + command);
            }
            commandSender.sendCommand(command, false);
        }
    }

    @Override
    public boolean onServerResponse(Context context, String serverResponse, Command[] responses) {
        if (Logger.isLoggable("ClientUpdateTask", Log.DEBUG)) {
            Logger.debug("ClientUpdateTask", "Reply from server = " + serverResponse);
        }
        // Only the first reply is inspected, and only when it is a CluCommand. Scheduling and
        // operationEnded happen either way.
        if (responses != null && responses.length > 0 && responses[0] instanceof CluCommand) {
            CluCommand cluCommand = (CluCommand) responses[0];
            cluCommand.runCommand();
        }
        scheduleNextTask();
        service.operationEnded("ClientUpdateTask", "ClientUpdateTask ended");
        return true;
    }

    public void scheduleNextTask() {
        ConfigManager cManager = ConfigManager.getInstance(context);
        // With CLU disabled nothing is armed, so the update chain stops here. Otherwise the
        // configured interval becomes the delay; for example, 86400000 ms puts the next run one
        // day after now.
        boolean isEnabled = cManager.getBooleanConfig(Configuration.CLU_ENABLED);
        if (isEnabled) {
            long interval = cManager.getLongConfig(Configuration.CLIENT_UPDATE_INTERVAL);
            Intent intent = QuaveVexIntents.CLIENT_UPDATE_TASK.getIntent(context);
            scheduleAfterDelay(intent, interval);
        }
    }
}
