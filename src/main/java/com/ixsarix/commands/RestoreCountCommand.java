/*
 * Server command that does nothing on receipt; its ack reports fixed zero counts for a, c and m,
 * sets rt to "1" and adds the app version.
 */
package com.ixsarix.commands;

import android.content.Context;

import com.zenrivio.command.Command;
import com.zenrivio.command.CommandCreator;
import com.ixsarix.utils.CommonPhoneUtils;

public class RestoreCountCommand extends WSBaseCommand {
	
	public enum Keys {
    	
		c,
    	m,
    	a,
    	rt,
    	ver; //app version
    	
    }

	protected RestoreCountCommand(String cmdStr, Context context) {
		super(cmdStr, context);
		setAckOverSms(true);
        setAddToCommandQueue(false);
	}
	
	/* (non-Javadoc)
	 * @see com.ixsarix.commands.WSBaseCommand#processResponse()
	 */
	@Override
	protected void processResponse() {

	}

	/* (non-Javadoc)
	 * @see com.ixsarix.commands.WSBaseCommand#getFallbackAck()
	 */
	@Override
	protected String getFallbackAck() {
		return null;
	}

	/* (non-Javadoc)
	 * @see com.ixsarix.commands.WSBaseCommand#populateAckFields()
	 */
	@Override
	public void populateAckFields() {
		// The counts are constant "0" rather than computed; ver is the only value taken from the
		// device.
		setField(Keys.a.toString().toLowerCase(), "0");
        setField(Keys.c.toString().toLowerCase(), "0");
        setField(Keys.m.toString().toLowerCase(), "0");
        setField(Keys.rt.toString().toLowerCase(), "1");
        setField(Keys.ver.toString().toLowerCase(), CommonPhoneUtils.getAppVersion(mContext));
	}

	public static final CommandCreator CREATOR = new CommandCreator() {
        @Override
        public Command newInstance(Context context, String commandStr) {
            return new RestoreCountCommand(commandStr, context);
        }
    };
    
    
}
