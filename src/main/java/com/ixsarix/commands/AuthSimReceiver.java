/*
 * Sends a pending AUTHSIM request to the server once the device reports a usable network
 * connection. A caller first hands it a server interface holding the command and, optionally, a
 * service to notify, then registers it for connectivity changes. On the first broadcast that does
 * not report lost connectivity, it sends the commands, unregisters itself, ends the service
 * operation and drops both references.
 */
package com.ixsarix.commands;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.util.Log;

import com.intel.android.log.Logger;
import com.zenrivio.commandService.BaseWSService;
import com.zenrivio.commandService.MMSServerInterface;

class AuthSimReceiver extends BroadcastReceiver {
    /**
     * Static, so every instance of this receiver handles its broadcasts under one shared lock.
     */
    private static Object sLock = new Object();
    MMSServerInterface  serverInterface;
    BaseWSService       service;

    public void setService(BaseWSService service) {
        this.service = service;
    }

    public void setServerInterface(MMSServerInterface serverInterface) {
        this.serverInterface = serverInterface;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        synchronized (sLock) {
            // A missing extra reads as false, so a broadcast without it is treated as connected.
            boolean noConnectivity = intent.getBooleanExtra(
                ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);

            // The interface is cleared after a send, so later broadcasts do nothing until
            // setServerInterface is called again.
            if (null != serverInterface) {
                if (Logger.isLoggable("AuthSIMBroadcastReceiver", Log.DEBUG)) {
                    Logger.debug("AuthSIMBroadcastReceiver", "Connectivity change. Connection available - "
                             + !noConnectivity);
                }
                if (!noConnectivity) {// Connected
                    Logger.debug("AuthSIMBroadcastReceiver", "Connectivity established. Try to send auth sim now");
                    if (null != serverInterface) {
                        serverInterface.sendCommandsToServer();
                    }
                    try {
                        // Unregisters the shared static instance held by CommandWrapper, which is
                        // the object CommandWrapper registers.
                        context.unregisterReceiver(CommandWrapper.authSimReceiver);
                    } catch (Exception e) {
                        Logger.error("AuthSIMBroadcastReceiver",
                                "Exception in unregistering auth sim", e);
                    }

                    if (null != service) {
                        service.operationEnded("AuthSIMBroadcastReceiver", "Send AUTH SIM");
                        service = null;
                    }
                    serverInterface = null;
                }
            }
        }
    }
}
