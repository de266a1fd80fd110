/*
 * Clears the lock state, starts the unlock service, and then acts on where the command came from.
 * A server command is acknowledged back to the server. A plain-text SMS gets an SMS reply and is
 * then reported to the server. A local command is only reported to the server.
 */
package com.ixsarix.commands;

import android.content.Context;
import android.content.Intent;

import com.intel.android.log.Logger;
import com.zenrivio.command.Command;
import com.zenrivio.command.CommandCreator;
import com.zenrivio.commandService.MMSServerInterface;
import com.zenrivio.resources.R;
import com.ixsarix.dataStorage.PolicyManager;
import com.ixsarix.sms.SmsSender;
import com.ixsarix.utils.QuaveVexIntents;

public class UnlockCommand extends WSBaseCommand{
	public static final CommandCreator CREATOR = new CommandCreator() {
		@Override
		public Command newInstance(Context context, String commandData) {
			return new UnlockCommand(commandData, context);
		}
		
	};
	protected UnlockCommand(String commandData, Context context) {
		super(commandData, context);
	}
	@Override
	protected void processResponse() {
		PolicyManager policy = PolicyManager.sharedInstance(mContext);
		// bLocal only decides the second argument of the MMSServerInterface constructors below;
		// the two branches are otherwise identical.
		boolean bLocal = policy.isLocalLock();
		policy.setDeviceLocked(false, false);
		Logger.debug("unlockcommand", "tracing setting devicelocked(false,false)");
		// Storing an empty string replaces any saved lock command, so no lock command remains
		// stored.
		policy.setStoredLockCommand("");
		Intent intent = QuaveVexIntents.UNLOCK.getIntent(mContext);
		mContext.startService(intent);
		// Other directions get only the local unlock and the service start above.
		switch (mDirection) 
		{
			case INCOMING_FROM_SERVER:
				// The same object is sent back as the server acknowledgement: its ack flags are
				// set, its direction changes, and it registers itself to receive the server's
				// response.
				this.setAckFlags(true);
				mDirection = Command.Direction.OUTGOING_SERVER_ACK;
				MMSServerInterface mmssi = new MMSServerInterface(mContext, true);
				mmssi.setServerResponseListener(this);
				mmssi.addCommand(this);
				mmssi.sendCommandsToServer();
				break;

			case INCOMING_PLAIN_TEXT:
				// The reply goes to smsSource and uses the resource text from getFallbackAck.
				SmsSender.sendSms(getFallbackAck(), smsSource, mContext,
						false);
				if (bLocal == false) {
					mDirection = Command.Direction.OUTGOING_SERVER_CMD;
					MMSServerInterface mmssiplain = new MMSServerInterface(mContext,true);
					mmssiplain.addCommand(this);
					mmssiplain.sendCommandsToServer();
				} else {
					mDirection = Command.Direction.OUTGOING_SERVER_CMD;
					MMSServerInterface mmssiplain = new MMSServerInterface(mContext,false);
					mmssiplain.addCommand(this);
					mmssiplain.sendCommandsToServer();
				}
				break;

			// A local unlock sends no SMS; it only reports the command to the server.
			case LOCAL:
				if (bLocal == false) {
					mDirection = Command.Direction.OUTGOING_SERVER_CMD;
					MMSServerInterface mmssiLocal = new MMSServerInterface(mContext,true);
					mmssiLocal.addCommand(this);
					mmssiLocal.sendCommandsToServer();
				} 
				else 
				{
					mDirection = Command.Direction.OUTGOING_SERVER_CMD;
					MMSServerInterface mmssiLocal = new MMSServerInterface(mContext,false);
					mmssiLocal.addCommand(this);
					mmssiLocal.sendCommandsToServer();
				}
				break;
		}
	}
	@Override
	public void populateAckFields() 
	{
	}
	@Override
	protected String getFallbackAck() {
		// The fallback acknowledgement is the localized unlock string, used here for the SMS
		// reply.
		return mContext.getString(R.string.ws_unlock_ack);	
	}
}
