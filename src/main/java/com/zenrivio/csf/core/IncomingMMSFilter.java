/*
 * Watches MMS changes through an MMSObserver, deletes messages that the installed
 * SmsFilterStrategy says to block, and tells the Observer about them. The constructor registers
 * this object as listener 0 and close unregisters the same id. setFilterStrategy switches
 * filtering on, and with a null strategy every message passes.
 */
package com.zenrivio.csf.core;

import android.content.Context;
import android.util.Log;

import com.intel.android.log.Logger;
import com.zenrivio.debug.DebugHelper;
import com.zenrivio.utils.message.MMSMessage;
import com.zenrivio.utils.message.MMSObserver;

public class IncomingMMSFilter implements MMSObserver.OnMMSChanged {
    public static interface Observer {
        public void onBlocked(MMSMessage msg);
    }
    
    private String TAG = "IncomingMMSFilter";
    private MMSObserver mMMSObserver = null;
    private SmsFilterStrategy mFilterStrategy = null;
    private Context mContext = null;
    private final Observer mObserver;
    
    public IncomingMMSFilter(Context context, Observer observer) {
        mContext = context.getApplicationContext();
        mObserver = observer;
        // createInstance may give null; then nothing is registered and close has nothing to undo.
        mMMSObserver = MMSObserver.createInstance(context);
        if(mMMSObserver != null)
            mMMSObserver.registerListener(0, this);
    }
    
    public void close() {
        if(mMMSObserver != null)
            mMMSObserver.unregisterListener(0, this);
        // Clearing the field makes a second close a no-op.
        mMMSObserver = null;
    }

    /**
     * When a MMS is received/changed, it shall be triggered.
     */
    @Override
    public boolean onChanged(MMSObserver observer, MMSMessage msg) {
        if(mFilterStrategy == null)
            return true;
        
        String addr = msg.getOriginatingAddress();
        // A message with no sender, null or empty, is let through without asking the strategy.
        if((addr == null) || (addr.length() == 0)) //no originating address ?
            return true;

        if(Logger.isLoggable(TAG, Log.DEBUG))
            Logger.debug(TAG, "Receive MMS from " + DebugHelper.maskString(msg.getOriginatingAddress()));
        
        if(mFilterStrategy.shallBlock(msg)) {
            Logger.debug(TAG, "The received MMS will be deleted");
            // Deletion goes through the MMSObserver that fired this event, not the stored field,
            // and a blocked message returns false.
            observer.delete(msg);
            mObserver.onBlocked(msg);
            return false;
        }
        return true;
    }

    /**
     * @brief Set the strategy object for SMS filtering
     * @param filter SmsFilterStrategy object. Please destroy
     *               the input object before calling this method again
     *               with another SmsFilterStrategy object.
     */
    public void setFilterStrategy(SmsFilterStrategy filter) {
        mFilterStrategy = filter;
    }
}
