/*
 * Handles a restore request. If the restore feature is enabled, it holds a partial wake lock and
 * reads the c and m flags. It then starts an SMS restore and/or a contacts restore through
 * RestoreManager, with this command as the listener. For commands that came in from the server, it
 * also sends this same object back to the server as the ack before releasing the lock. Responses
 * and failures reported to this listener are handed on to new ContactsRestore and SmsRestore
 * instances.
 */
package com.ixsarix.commands;

import android.content.Context;
import android.os.PowerManager;

import com.intel.android.log.Logger;
import com.zenrivio.command.Command;
import com.zenrivio.command.CommandCreator;
import com.zenrivio.command.CommandResponseListener;
import com.zenrivio.commandService.MMSServerInterface;
import com.ixsarix.backup.DataTypes;
import com.ixsarix.dataStorage.WSFeatureConfig;
import com.ixsarix.restore.ContactsRestore;
import com.ixsarix.restore.RestoreManager;
import com.ixsarix.restore.SmsRestore;

public class RestoreCommand extends WSBaseCommand implements CommandResponseListener {
	
	/**
	 * Field names used to look up values in the command string; of these, only c and m are read in
	 * this class.
	 */
	public enum Keys {
    	
		t,
		sz,
		cc,
		mc,
		ac,
		pc,
		c,  //[0|1] - Request contacts data	0 indicates - not required
		a,
		m,  //[0|1] - Request Message data	0 indicates - not required
		p,
		v;
    }

    protected RestoreCommand(String cmdStr, Context context) {
        super(cmdStr,  context);
        
        setAckOverSms(true);
        setAddToCommandQueue(false);
        
    }
    
    /**
     * Factory that builds a RestoreCommand from the raw command string and context.
     */
    public static final CommandCreator CREATOR = new CommandCreator() {
        @Override
        public Command newInstance(Context context, String commandStr) {
            return new RestoreCommand(commandStr, context);
        }
    };

    @Override
    protected void processResponse() {
    	
    	// Returns before the wake lock is acquired, so this path has nothing to release.
    	if (!WSFeatureConfig.EMainMenu_Restore.isEnabled(mContext)) {
            Logger.d("RestoreCommand", "Restore feature not enabled");
            return;
        }
    	boolean contacts = false;
    	boolean message = false;
        
        PowerManager pm = (PowerManager)mContext.getSystemService(Context.POWER_SERVICE); 
		// The partial wake lock keeps the CPU running while restores are started and the ack is
		// sent; it is released at the end of this method.
		PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "BaseService"); 
		wl.acquire(); 
                
        String strValue = getTrimmedField(Keys.c.toString());

        // Only the exact value "1" requests a restore; an absent field, "0" or any other value
        // leaves the flag false.
        if (strValue != null && strValue.equals("1")) {
        	contacts = true;
        }
        
        strValue = getTrimmedField(Keys.m.toString());

        if (strValue != null && strValue.equals("1")) {
        	message = true;
        }

        RestoreManager restoreMgr = RestoreManager.getInstance(mContext, null);
        // SMS is started before contacts, and both calls pass this command, so their results
        // arrive in onResponded and onFailed below.
        if(message) {
        	restoreMgr.startRestore(DataTypes.SMS,this);
        }
        if(contacts) {
        	restoreMgr.startRestore(DataTypes.CONTACTS,this);
        }
		// Only server-originated commands are acknowledged; the direction is switched to
		// OUTGOING_SERVER_ACK before queuing, so this same object goes out as the ack. Other
		// directions send nothing.
		switch(mDirection) {
		case INCOMING_FROM_SERVER : 
			setAckFlags(true);
			mDirection = Command.Direction.OUTGOING_SERVER_ACK;

			MMSServerInterface mmsServer = new MMSServerInterface(mContext, true);    	    
    	    mmsServer.setServerResponseListener(this);
    	    mmsServer.addCommand(this);
    	    
    	    mmsServer.sendCommandsToServer();
			break;
		}
    	
    	if (wl != null && wl.isHeld()) { 
			wl.release();
        }
    }

    @Override
    protected String getFallbackAck() {
    	return null;
    }

    @Override
    public void populateAckFields() {
    }

	@Override
	public void onFailed(Command[] commands, int state) {
		// A failure is passed to both restore handlers, whatever the c and m flags were.
		ContactsRestore cRestore = new ContactsRestore(mContext,null);
		cRestore.onFailed(commands, state);
		SmsRestore sRestore = new SmsRestore(mContext,null);
		sRestore.onFailed(commands, state);
	}

	@Override
	public void onResponded(Command[] commands, String response) {
		boolean contacts = false;
		boolean message = false;
		// The flags are read again from this command's own fields, so a response reaches only the
		// restore types that were requested.
		String strValue = getTrimmedField(Keys.c.toString());

        if (strValue != null && strValue.equals("1")) {
        	contacts = true;
        }
        
        strValue = getTrimmedField(Keys.m.toString());

        if (strValue != null && strValue.equals("1")) {
        	message = true;
        }
		if(contacts) {
        	ContactsRestore cRestore = new ContactsRestore(mContext,null);
        	cRestore.onResponded(null, response);
        }
        if(message) {
	        SmsRestore sRestore = new SmsRestore(mContext,null);
	        sRestore.onResponded(null, response);
        }
		
	}
}
