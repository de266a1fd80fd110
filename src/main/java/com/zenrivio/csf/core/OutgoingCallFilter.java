package com.zenrivio.csf.core;

import android.content.Context;
import android.os.Build;
import android.telephony.PhoneNumberUtils;

import com.zenrivio.utils.phone.telephony.OutgoingCallIntercepter;

import java.lang.reflect.Method;

/**
 * @cond INTERNAL 
 * @brief Intercept outgoing call to perform outgoing call filtering. 
 *  
 */
public class OutgoingCallFilter extends OutgoingCallIntercepter {
    public interface Observer {
        public void onBlocked(String phoneNo);
    }

    private static Method PHONENUMBERUTILS_ISLOCALEMERGENCYNUMBER = null;
    
    static {
        try {
            if (Build.VERSION.SDK_INT >= 21) {
                PHONENUMBERUTILS_ISLOCALEMERGENCYNUMBER = PhoneNumberUtils.class.getMethod("isLocalEmergencyNumber", new Class[]{Context.class, String.class});
            }else if (Build.VERSION.SDK_INT >= 11) {
                PHONENUMBERUTILS_ISLOCALEMERGENCYNUMBER = PhoneNumberUtils.class.getMethod("isLocalEmergencyNumber", new Class[]{String.class, Context.class});
            }
        }catch(Exception e) {
        }
    }   
    
    private CallFilterStrategy mFilterStrategy = null;
    private final Context mContext;
    private final Observer mObserver;

    public OutgoingCallFilter(Context context, Observer observer) {
        super(context);
        mContext = context.getApplicationContext();
        mObserver = observer;
    }
    
    /**
     * Uses the hidden isLocalEmergencyNumber where available, else falls back
     * to PhoneNumberUtils.isEmergencyNumber.
     */
    private final boolean isEmergencyNumber(String phoneNo) {
        // A null method or a failed invoke throws and lands in the catch, which falls back to the
        // public check. Below SDK 11 only that check exists.
        boolean ret = false;
        
        try {
            if (Build.VERSION.SDK_INT >= 21) {
                ret = (Boolean) PHONENUMBERUTILS_ISLOCALEMERGENCYNUMBER.invoke(null, mContext, phoneNo);
            }else if (Build.VERSION.SDK_INT >= 11) {
                ret = (Boolean) PHONENUMBERUTILS_ISLOCALEMERGENCYNUMBER.invoke(null, phoneNo, mContext);
            } else {
                ret = PhoneNumberUtils.isEmergencyNumber(phoneNo);
            }
        } catch (Exception eException) {
            ret = PhoneNumberUtils.isEmergencyNumber(phoneNo);
        }
        
        return ret;
    }

    /**
     * start to intercept an outgoing call
     * @return true if the event can be propagated further, else return 
     * false.
     */
    @Override
    public boolean onDialing(String phoneNo) {
        //always allowed emergency calls
        if(isEmergencyNumber(phoneNo))
            return true;
        //otherwise, check black/white list
        if((mFilterStrategy != null) && mFilterStrategy.shallBlock(phoneNo)) {
            // Emergency numbers were already let through above, so they are never blocked.
            // endCall's result is ignored here, and the observer is told even if ending failed.
            endCall();
            mObserver.onBlocked(phoneNo);
            return false;
        }
        return true;
    }

    /**
     * @brief Set the strategy object for the OutgoingCallFilter
     * @param filter CallFilterStrategy object. Please destroy
     *               the input object before calling this method again
     *               with another CallFilterStrategy object.
     */
    public void setFilterStrategy(CallFilterStrategy filter) {
        mFilterStrategy = filter;
    }
}
/** @endcond */
