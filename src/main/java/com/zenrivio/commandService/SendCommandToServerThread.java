/*
 * Sends one batch of commands held by an MMSServerInterface on its own thread. run() takes a
 * partial wake lock and registers this thread with the interface. It then sends either the first
 * command as a multipart file upload or all commands joined into one request URL, and reports the
 * end of the operation to the OperationManager. Every path hands a response string and a
 * NetworkError to handleServerResponse. When a non-file send fails, the commands may go out by
 * SMS; if not, those flagged for queueing are put on the CommandQueue.
 */
package com.zenrivio.commandService;

import android.content.Context;
import android.os.PowerManager;
import android.util.Log;

import com.intel.android.debug.Tracer;
import com.zenrivio.command.Command;
import com.zenrivio.command.CommandParser;
import com.zenrivio.network.NetworkError;
import com.zenrivio.network.NetworkRestriction;
import com.zenrivio.wsstorage.ConfigManager;
import com.ixsarix.core.CommandQueue;
import com.ixsarix.core.OperationManager;

import java.util.Iterator;

public class SendCommandToServerThread extends Thread {

	Context mContext;
	MMSServerInterface mServerInterface=null; 
	NetworkMgr mNetManager=null;
	OperationManager mOpsManager;
	private static final String TAG = "SendCommandToServerThread";
	
	public SendCommandToServerThread(MMSServerInterface serverInterface, Context con, OperationManager opsManager) {
		mServerInterface = serverInterface;
		mContext = con.getApplicationContext();
		// NetworkMgr gets the interface's cancel object, so cancelling through the interface also
		// stops the byte-reading loops inside NetworkMgr.
		mNetManager = new NetworkMgr(mContext, mServerInterface.getCancelObj());
		mOpsManager = opsManager;
	} 

	/**
	 * Only the first command is sent: its string goes into the URL and its bytes become the upload
	 * body. With an empty command array, cmd stays null, nothing is sent, and an empty response
	 * with NO_ERROR is reported.
	 */
	private void sendFileCmds() {
		String strRespResult=null;
		String strCmds="";
		Command cmd = null;
		Iterator<Command> cmdItr = mServerInterface.mCommandArray.iterator();
		// only the first command is sent
		while (cmdItr.hasNext()) {
			cmd = cmdItr.next();
			strCmds = CommandParser.appendCommandToCommandString(strCmds, cmd.toString());
			break;
		}
		
		NetworkError netError = NetworkError.NO_ERROR;  
		
		Tracer.d(TAG, "Sending file(s) to server");
		
		if(Tracer.isLoggable(TAG, Log.DEBUG)){
			Tracer.d(TAG, "strCmds : " + strCmds);
		}
		
		if(cmd != null) {
			try{
				if(NetworkMgr.isConnected(mContext) == false){
					throw(new Exception("Network not detected"));
				}
				
				//see if the command may only be sent over wifi
				boolean bSendByWIFIOnly = mServerInterface.isSendByWIFIOnly();
				
				// When wifi is required but not available, the send is skipped rather than failed:
				// netError stays NO_ERROR and the response becomes "".
				if(bSendByWIFIOnly == false || NetworkRestriction.WiFi.isFulfilled(mContext)) {
					strRespResult = mNetManager.sendHttpFile(MMSServerInterface.getCommandURL(
							mContext,strCmds, mServerInterface.mbEncryptCommands), cmd.getBytesArrayBuffer());
				}
				else {
					Tracer.d(TAG, "can not send the file because WIFI is off");
				}
			}catch (Exception ex) {
				Tracer.e(TAG, "Exception", ex);
				netError = NetworkError.NOT_AVAILABLE;
			}
		}
		
		// strRespResult is still null on the error path and the skipped-wifi path, so it is
		// replaced by "" before being handed on.
		if(strRespResult == null){
			strRespResult = "";
		}

		mServerInterface.handleServerResponse(strRespResult, netError);
	}
	
	/**
	 * Runs only for a failed send. Each command whose addToCommandQueue() is true is stored as its
	 * string on the CommandQueue; an exception from one command ends the loop for the rest.
	 */
	protected void addCommandToACKQ(NetworkError nError) {
		if(nError != NetworkError.NO_ERROR){
			try{
				String strCmd;
				Iterator<Command> cmdItr = mServerInterface.mCommandArray.iterator();
				while (cmdItr.hasNext()) {
					Command cmd = cmdItr.next();
					//check if cmd should be sent to command queue
					if (cmd.addToCommandQueue()) {
						strCmd = cmd.toString();
						if(Tracer.isLoggable(TAG, Log.DEBUG)){
							Tracer.d(TAG, "Adding command to queue, cmd = " + strCmd);
						}
						CommandQueue sendCmdServiceHandler = CommandQueue.getInstance(mContext);
						sendCmdServiceHandler.enqueueCommand(strCmd);
					}
				}
			} catch (Exception e) {
				Tracer.e(TAG, "Exception e =  ", e);
			}
		}			
	}

	/**
	 * Can be called from another thread while run() is blocked inside a NetworkMgr request; it
	 * aborts that request.
	 */
	public void cancel() {
		if(mNetManager != null){
			mNetManager.cancel();
		}
	}
	
	@Override
	public void run() {
		long nTotalTimeForPerformance = Tracer.start(TAG);
		
		// To get the WAKE_LOCK, creating a partial wake lock
		PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
		PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "BaseService");
		Tracer.d(TAG, "Acquire SendCommandToServerThread wakelock");
		wl.acquire();
		
		// Gives the interface a reference to this thread before any network work starts.
		mServerInterface.setConnectionThread(this);
		
		if(!mServerInterface.isFileBeingSent()){
			sendNonFileCmds();
		}
		else {
			 sendFileCmds();
		}
		
		// Pairs with the operationStart made by ServerCommandService before start(). It is reached
		// even after a failed send, because both send methods catch the exceptions that sending
		// raises.
		mOpsManager.operationEnded(TAG, "sending cmd to server");
		
		if (wl != null && wl.isHeld()) {
			wl.release();
			Tracer.d(TAG, "Release SendCommandToServerThread wakelock");
		}
		
		Tracer.stop(TAG, nTotalTimeForPerformance);
	}

	/**
	 * Joins every command into one command string; a command whose conversion throws is left out
	 * and the others are still sent.
	 */
	protected void sendNonFileCmds() {
		String cmds="";
		for (Command cmd : mServerInterface.mCommandArray){
			try {
				cmds = CommandParser.appendCommandToCommandString(cmds, cmd.toString());
			} catch (Exception e) {
				Tracer.d(TAG, "Exception", e);
			} 
		}	
		String strRespResult=null;
		NetworkError netError = NetworkError.NO_ERROR;  
		
		Tracer.d(TAG, "Sending non-file command to server");
		if(Tracer.isLoggable(TAG, Log.DEBUG)){
			Tracer.d(TAG, "commands : " + cmds);
		}
		
		try{
			if(NetworkMgr.isConnected(mContext) == false)
			{
				throw(new Exception("Network not detected"));
			}
			String strUrl = MMSServerInterface.getCommandURL(mContext, cmds, mServerInterface.mbEncryptCommands);
			// The flag picks the result form: a base64 string of the response body, or the name of
			// a private file holding the raw body.
			if (!mServerInterface.mbSaveResponseInFile) {
				strRespResult = mNetManager.sendHttpPost(strUrl);
			} else {
				strRespResult = mNetManager.sendHttpPostAndSaveResponseInFile(strUrl);
			}
		}catch (Exception ex) {
			Tracer.e(TAG, "Exception", ex);
			netError = NetworkError.NOT_AVAILABLE;

			//Sending over the network failed
			//See if the command is to be sent over SMS
			try {
				if(mServerInterface.mCanSendOverSMS 
						&& ConfigManager.getInstance(mContext).canSendSMS() 
						&& ConfigManager.getInstance(mContext).canSendSMSByUserOptions()) {
					// When SMS is used, the result is reported as NO_ERROR, so addCommandToACKQ
					// queues nothing, unless sending by SMS throws. One command may produce
					// several SMS messages.
					netError = NetworkError.NO_ERROR;
					
					Iterator<Command> cmdItr = mServerInterface.mCommandArray.iterator();
					while (cmdItr.hasNext()) {
						Command cmd = cmdItr.next();
						for (String strCmdForSMS : cmd.toStringOverSMS()) {
							String strCmdsFormatted = MMSServerInterface.formatCmdsForServer(mContext, strCmdForSMS, mServerInterface.mbEncryptCommands); 
							mServerInterface.sendCommandToServerOverSMS(strCmdsFormatted);
						}
					}
				}
			}catch (Exception e) {
				Tracer.e(TAG, "Exception in sending SMS", e);
				netError = NetworkError.NOT_AVAILABLE;
			}
		}

		if(Tracer.isLoggable(TAG, Log.DEBUG)){
			Tracer.d(TAG, "the result is " + strRespResult);
		}
		
		addCommandToACKQ(netError);
		// On the error path strRespResult is still null when it is passed to decryptCommandString.
		mServerInterface.handleServerResponse(mServerInterface.decryptCommandString(strRespResult),netError);
	}
}
