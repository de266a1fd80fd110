package com.zenrivio.csf.core;

import android.content.Context;
import android.telephony.SmsMessage;
import android.util.Log;

import com.intel.android.log.Logger;
import com.zenrivio.debug.DebugHelper;
import com.zenrivio.utils.phone.telephony.IncomingSmsIntercepter;

/**
 * @cond INTERNAL
 * @brief Intercept incoming SMS to perform incoming SMS filtering. 
 *  
 */
public class IncomingSmsFilter extends IncomingSmsIntercepter {
    public static interface Observer {
        public void onBlocked(SmsMessage[] msgs);
    }
    
    private String TAG = "IncomingSmsFilter";
    private SmsFilterStrategy mFilterStrategy = null;
    private final Observer mObserver;
    
    public IncomingSmsFilter(Context context, Observer observer) {
        super(context);
        mObserver = observer;
    }
    
    
    /**
     * Method which is invoked when a SMS is received.
     * @return true if the event can be propagated further, else return false.
     */
    @Override
    public boolean onReceive(SmsMessage[] msgs) {
        // Any exception, including a null array, lets the SMS through instead of dropping it.
        try {
            if(mFilterStrategy == null)
                return true;

            // An empty array passes unfiltered, and null parts are skipped.
            for(SmsMessage msg : msgs) {
                if (msg == null)
                    continue;
                
                if(Logger.isLoggable(TAG, Log.DEBUG))
                    Logger.debug(TAG, "Receive SMS from " + DebugHelper.maskString(msg.getOriginatingAddress()));

                // One blocked part discards the whole broadcast, and the observer receives every
                // part, not only the matching one.
                if(mFilterStrategy.shallBlock(msg)) {
                    Logger.debug(TAG, "The received SMS will be deleted");
                    discardSms();
                    mObserver.onBlocked(msgs);
                    return false;
                }
            }
        }
        catch(Exception e) {
            Logger.debug(TAG, "Exception on Receive SMS", e);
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
/** @endcond */
