/*
 * Sends commands to the server for the command service. Each call stamps the command with a footer
 * id and hands it, with the caller's listener, to a fresh server interface that sends it at once.
 * The initialize, low-memory and reset hooks do nothing, so the only state kept between calls is
 * the application context.
 */
package com.ixsarix.msslib;

import android.content.Context;
import android.util.AttributeSet;

import com.intel.android.log.Logger;
import com.zenrivio.command.Command;
import com.zenrivio.command.CommandResponseListener;
import com.zenrivio.command.CommandService;
import com.zenrivio.commandService.MMSServerInterface;
import com.ixsarix.utils.CommonPhoneUtils;

public class NetworkInterfaceImpl implements CommandService {

	private Context appContext;

	public NetworkInterfaceImpl(Context context, AttributeSet attrs){
		// Keeps the application context rather than the one passed in; the attribute set is not
		// used.
		this.appContext = context.getApplicationContext();;
	}

	@Override
	public void initialize() {
		//no init required
	}

	@Override
	public void onLowMemory() {
		// do nothing

	}

	@Override
	public void reset() {
		// do nothing

	}

	@Override
	/**
	 * Need to implement this method for sending commands to MSS Server.
	 */
	public void sendCommand(Command command,
			CommandResponseListener responseListener) {

		if (Logger.isLoggable("NetworkInterfaceImpl", android.util.Log.DEBUG)) {			
			Logger.d("NetworkInterfaceImpl", "Command = " + command.toString());
		}		
		// Every outgoing command gets the footer id added under a footer key before it is queued.
		command.putField(Command.FooterKeys.i.toString(), CommonPhoneUtils.getFooterId(appContext));
		// A new server interface is built on each call, so the listener set on it belongs only to
		// this command's send.
		MMSServerInterface serverInterface = new MMSServerInterface(appContext,false);
		serverInterface.setServerResponseListener(responseListener);
		serverInterface.addCommand(command);
		serverInterface.sendCommandsToServer();
	}

}
