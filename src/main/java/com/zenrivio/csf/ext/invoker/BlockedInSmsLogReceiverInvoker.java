/*
 * Forwards blocked incoming SMS and MMS reports to an extension registered as
 * "csf.ext.ifs.BlockedInSmsLogReceiver". The extension is resolved once in the constructor. Each
 * onBlocked overload (InboxSms, SmsMessage array, MMSMessage) passes its argument straight
 * through, and all of them do nothing when no matching implementation was found.
 */
package com.zenrivio.csf.ext.invoker;

import android.content.Context;
import android.telephony.SmsMessage;

import com.zenrivio.csf.app.InboxSms;
import com.zenrivio.csf.ext.addon.BlockedInSmsLogReceiver;
import com.zenrivio.utils.message.MMSMessage;

public class BlockedInSmsLogReceiverInvoker extends InterfaceInvoker implements BlockedInSmsLogReceiver {
	private static final String INTERFACE_NAME = "csf.ext.ifs.BlockedInSmsLogReceiver";
	
    private BlockedInSmsLogReceiver mExtensionImpl = null;
	
    public BlockedInSmsLogReceiverInvoker(Context context) {
    	super(context, INTERFACE_NAME);
		
    	// A result that is not a BlockedInSmsLogReceiver is treated the same as none, so later
    	// calls never hit a failed cast.
    	Object obj = getInterface();
        if(obj == null) {
        	mExtensionImpl = null;
        }
        else if(obj instanceof BlockedInSmsLogReceiver) {
        	mExtensionImpl = (BlockedInSmsLogReceiver)obj;
        }
        else
        	mExtensionImpl = null;
    }

	/**
	 * @see com.zenrivio.csf.ext.addon.BlockedInSmsLogReceiver#onBlocked(com.zenrivio.csf.app.InboxSms)
	 */
	@Override
	public void onBlocked(InboxSms sms) {
        if(mExtensionImpl != null)
        	mExtensionImpl.onBlocked(sms);
	}

	/**
	 * @see com.zenrivio.csf.ext.addon.BlockedInSmsLogReceiver#onBlocked(android.telephony.SmsMessage[])
	 */
	@Override
	public void onBlocked(SmsMessage[] msgs) {
        if(mExtensionImpl != null)
        	mExtensionImpl.onBlocked(msgs);
	}

	/**
	 * @see com.zenrivio.csf.ext.addon.BlockedInSmsLogReceiver#onBlocked(com.zenrivio.utils.message.MMSMessage)
	 */
	@Override
	public void onBlocked(MMSMessage msg) {
        if(mExtensionImpl != null)
        	mExtensionImpl.onBlocked(msg);
	}
}
