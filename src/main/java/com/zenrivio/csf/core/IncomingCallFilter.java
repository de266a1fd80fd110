/*
 * Screens incoming calls as they ring: onRinging passes each number to the installed
 * CallFilterStrategy, ends the call when the strategy says to block, and reports the number to the
 * Observer. Until setFilterStrategy supplies a strategy, every call is let through and ringer-mode
 * interception stays off.
 */
package com.zenrivio.csf.core;

import android.content.Context;
import android.util.Log;

import com.intel.android.log.Logger;
import com.zenrivio.debug.DebugHelper;
import com.zenrivio.utils.phone.telephony.IncomingCallIntercepter;

/**
 * @cond INTERNAL
 * @brief Intercept incoming call to perform incoming call filtering. 
 *  
 */
public class IncomingCallFilter extends IncomingCallIntercepter {
    public interface Observer{
        public void onBlocked(String phoneNo);
    }
    
    private String TAG = "IncomingCallFilter";
    private CallFilterStrategy mFilterStrategy = null;
    private final Observer mObserver;

    public IncomingCallFilter(Context context, Observer observer) {
        super(context);
        mObserver = observer;
    }
    
    /**
     * 
     * @see com.zenrivio.utils.phone.telephony.IncomingCallIntercepter#onRinging(java.lang.String)
     */
    @Override
    public boolean onRinging(String phoneNo) {
        // With no strategy or no number there is nothing to check, so the call goes on unchanged.
        if((mFilterStrategy == null) || (phoneNo == null))
            return true;
        
        if(Logger.isLoggable(TAG, Log.DEBUG))
            Logger.debug(TAG, "OnRinging " + DebugHelper.maskString(phoneNo));
        
        if(mFilterStrategy.shallBlock(phoneNo)) {
            if(Logger.isLoggable(TAG, Log.DEBUG))
                Logger.debug(TAG, "OnRinging " + DebugHelper.maskString(phoneNo) + " to be blocked");
            
            // The observer hears of the block only if endCall reports success; either way false is
            // returned below, because the strategy asked to block.
            if(this.endCall()) 
                mObserver.onBlocked(phoneNo);
            else
                Logger.debug(TAG, "EndCall Failed");
            
            return false;
        }
        else {
            if(Logger.isLoggable(TAG, Log.DEBUG))
                Logger.debug(TAG, "OnRinging " + DebugHelper.maskString(phoneNo) + " is allowed");
        }
        
        return true;
    }
    
    /**
     * @brief Set the strategy object for call filtering
     * @param filter CallFilterStrategy object. Please destroy
     *               the input object before calling this method again
     *               with another CallFilterStrategy object.
     */
    public void setFilterStrategy(CallFilterStrategy filter) {
        mFilterStrategy = filter;
        // Ringer-mode interception follows the strategy: it is on while one is set and off again
        // when null is passed.
        setInterceptingRingerMode((mFilterStrategy != null));
    }
}
/** @endcond */
