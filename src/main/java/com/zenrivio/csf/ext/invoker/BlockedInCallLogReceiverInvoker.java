/*
 * Forwards blocked incoming-call reports to an extension registered as
 * "csf.ext.ifs.BlockedInCallLogReceiver", if one exists. The implementation is looked up once in
 * the constructor; when it is missing or of the wrong type, onBlocked does nothing.
 */
package com.zenrivio.csf.ext.invoker;

import android.content.Context;

import com.zenrivio.csf.ext.addon.BlockedInCallLogReceiver;

public class BlockedInCallLogReceiverInvoker extends InterfaceInvoker implements BlockedInCallLogReceiver {
	private static final String INTERFACE_NAME = "csf.ext.ifs.BlockedInCallLogReceiver";
	
    private BlockedInCallLogReceiver mExtensionImpl = null;
	
    public BlockedInCallLogReceiverInvoker(Context context) {
    	super(context, INTERFACE_NAME);
		
    	// getInterface yields null when the factory does not support this interface name.
    	Object obj = getInterface();
        if(obj == null) {
        	mExtensionImpl = null;
        }
        else if(obj instanceof BlockedInCallLogReceiver) {
        	mExtensionImpl = (BlockedInCallLogReceiver)obj;
        }
        else
        	mExtensionImpl = null;
    }

    /**
     * @see com.zenrivio.csf.ext.addon.BlockedInCallLogReceiver#onBlocked(java.lang.String)
     */
	@Override
	public void onBlocked(final String phoneNo) {
        if(mExtensionImpl != null)
        	mExtensionImpl.onBlocked(phoneNo);
	}
}
