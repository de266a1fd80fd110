/*
 * A service that, on SEND_CMDS_TO_SERVER, drains its queue of pending MMSServerInterface objects
 * in an AsyncExecutor task. It starts one SendCommandToServerThread per interface and records an
 * operation start for each; the thread later calls operationEnded on this service. Binding is not
 * supported.
 */
package com.zenrivio.commandService;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.intel.android.concurrent.AsyncExecutor;
import com.intel.android.debug.Tracer;
import com.ixsarix.core.OperationManager;
import com.ixsarix.utils.QuaveVexIntents;

import java.util.NoSuchElementException;

public class ServerCommandService extends BaseWSService implements OperationManager {
	final private static String TAG = "ServerCommandService";

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
	@Override
	protected void handleRequest(Intent intent) {
	
			switch (QuaveVexIntents.fromAction(intent.getAction())) {
			case SEND_CMDS_TO_SERVER:
			
	    		final Context appContext = getApplicationContext();
	    		final OperationManager opsManager = this; 

	    		AsyncExecutor.submit(new Runnable() {
					public void run() {
				    	while (!mSendCommandToServerSIQueue.isEmpty()) {
				    		MMSServerInterface sendCommandServerInterface = null;
				    		try {
				    			sendCommandServerInterface = mSendCommandToServerSIQueue.remove();
				    			SendCommandToServerThread sendThread = new SendCommandToServerThread(sendCommandServerInterface, appContext, opsManager);
				    			operationStart(TAG, "send cmds to server");
				    			sendThread.start();
							}
				    		catch (Exception e){
				    			Tracer.e(TAG, "Exception thrown in creating SendCommandToServerThread", e);
				    			// the queue was emptied by another worker
				    			if(e instanceof NoSuchElementException) {
				    				break;
				    			}
				    		}
				    	}
			    	}
				});
				
				break;
		}
	}
}
