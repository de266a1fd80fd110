/*
 * Sends a heartbeat to the server and passes the result to a CoreInitializer callback.
 * processResponse sends this command itself as an outgoing, unencrypted command, with the command
 * as its own response listener. The ack fields carry the ENC_KEY config value as k. setCallback
 * must be called before the server answers, because both onFailed and onResponded call the
 * callback directly.
 */
package com.ixsarix.commands;

import android.content.Context;
import android.util.Log;

import com.intel.android.log.Logger;
import com.zenrivio.command.Command;
import com.zenrivio.command.CommandCreator;
import com.zenrivio.command.CommandResponseListener;
import com.zenrivio.commandService.MMSServerInterface;
import com.zenrivio.exceptions.UseConfigSpecificMethod;
import com.zenrivio.network.NetworkError;
import com.zenrivio.wsstorage.ConfigManager;
import com.ixsarix.core.CoreInitializer;

public class HeartBeatCommand extends WSBaseCommand implements CommandResponseListener {
    private static String TAG = "HeartBeat";

    public static final CommandCreator creator = new CommandCreator() {
        @Override
        public Command newInstance(Context ctx, String tokens) {
            return new HeartBeatCommand(tokens, ctx);
        }
    };

    public enum Keys {
        k
    }

    public HeartBeatCommand(String cmdStr, Context ctx) {
        super(cmdStr, ctx);
        // Kept out of the command queue; the heartbeat is sent directly in processResponse.
        setAddToCommandQueue(false);
    }

    @Override
    protected void processResponse() {
        MMSServerInterface server_intf = new MMSServerInterface(mContext, false);
        // Encryption is turned off for this send only, on this interface instance.
        server_intf.mbEncryptCommands = false;
        mDirection = Direction.OUTGOING_SERVER_CMD;
        server_intf.addCommand(this);
        server_intf.setServerResponseListener(this);
        server_intf.sendCommandsToServer(false, true, false);
    }

    private CoreInitializer callback;

    public void setCallback(CoreInitializer callback) {
        this.callback = callback;
    }

    @Override
    protected String getFallbackAck() {
        return null;
    }

    @Override
    public void populateAckFields() {
        // If getConfig throws UseConfigSpecificMethod, k is left unset and the exception is only
        // logged.
        try {
            setField(
                    Keys.k.toString(),
                    ConfigManager.getInstance(mContext)
                            .getConfig(ConfigManager.Configuration.ENC_KEY).toString());
        } catch (UseConfigSpecificMethod e) {
            Logger.debug(TAG, "populateKeysWithDefaultValues()", e);
        }
    }

    @Override
    public void onFailed(Command[] cmds, int errCode) {
        // The error code is not passed on: every failure reaches the callback as NOT_AVAILABLE
        // with empty data.
        this.callback.handleHeartBeatResponse(mContext, cmds, "", NetworkError.NOT_AVAILABLE);
    }

    @Override
    public void onResponded(Command[] cmds, String data) {
        if (Logger.isLoggable(TAG, Log.DEBUG))
            Logger.debug(TAG, "Direction = " + mDirection);
        this.callback.handleHeartBeatResponse(mContext, cmds, data, NetworkError.NO_ERROR);
    }
}
