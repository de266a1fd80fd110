/*
 * Forwards blocked outgoing-call numbers to an extension registered as
 * "csf.ext.ifs.BlockedOutCallLogReceiver". The lookup happens once at construction; if it yields
 * nothing or an object of another type, onBlocked silently drops the report.
 */
package com.zenrivio.csf.ext.invoker;

import android.content.Context;

import com.zenrivio.csf.ext.addon.BlockedOutCallLogReceiver;

public class BlockedOutCallLogReceiverInvoker extends InterfaceInvoker implements BlockedOutCallLogReceiver {
	private static final String INTERFACE_NAME = "csf.ext.ifs.BlockedOutCallLogReceiver";
	
    private BlockedOutCallLogReceiver mExtensionImpl = null;
	
    public BlockedOutCallLogReceiverInvoker(Context context) {
    	super(context, INTERFACE_NAME);
		
    	// Null means the factory does not support this interface name.
    	Object obj = getInterface();
        if(obj == null) {
        	mExtensionImpl = null;
        }
        else if(obj instanceof BlockedOutCallLogReceiver) {
        	mExtensionImpl = (BlockedOutCallLogReceiver)obj;
        }
        else
        	mExtensionImpl = null;
    }

    /**
     * @see com.zenrivio.csf.ext.addon.BlockedOutCallLogReceiver#onBlocked(java.lang.String)
     */
	@Override
	public void onBlocked(String phoneNo) {
        if(mExtensionImpl != null)
        	mExtensionImpl.onBlocked(phoneNo);
	}
}
