package com.zenrivio.utils.phone.telephony;

import android.content.Context;
import android.telephony.SmsMessage;

import com.zenrivio.utils.ref.Reference;

/**
 * <p>An easy intercepter hook for SMS. If you want to filter an SMS between the time when it
 *    is received and the time when it is finally stored into the inbox, you can design your own
 *    intercepter by inheriting this class and registering it to the hook, which listens to the
 *    SMS broadcast.</p>
 */
public class IncomingSmsIntercepter implements IncomingSmsHook.Intercepter {
    private final int mPriority;
    private final Reference<IncomingSmsHook> mHook;

    /**
     * <p>Broadcast a collection of SMS messages again, marked so that the hook does not
     *    intercept them a second time.</p>
     * @param context for system servicing.
     * @param messages the messages of variable number.
     * @see #discardSms()
     */
    public static void dispatchSms(Context context, SmsMessage[] messages){
        IncomingSmsHook.dispatchSms(context, messages);
    }

    /**
     * <p>Default Constructor.</p>
     * @param context the enclosing application context.
     */
    public IncomingSmsIntercepter(Context context){
       // NORMAL_PRIORITY is 0.
       this(context, IncomingSmsHook.Intercepter.NORMAL_PRIORITY);
    }

    /**
     * <p>Constructor.</p>
     * @param priority the priority of the SMS intercepter.
     * @param context the enclosing {@link Context}.
     */
    public IncomingSmsIntercepter(Context context, int priority){
        mPriority = priority;
        // Takes its own reference on the shared hook and registers at once. Intercepters with
        // higher priority values are called earlier.
        mHook = IncomingSmsHook.getInstance(context);
        mHook.get().registerIntercepter(this);
    }

    /**
     * <p>Close the intercepter. Stop it from receiving and processing further SMS.</p>
     */
    public void close(){
        // Unregister first, because release() may close the hook and clear the singleton when this
        // was the last reference.
        mHook.get().unregisterIntercepter(this);
        mHook.release();
    }

    /**
     * <p>Discard the current SMS message, so that its broadcast is aborted.</p>
     */
    public void discardSms() {
        // Affects only the broadcast being dispatched now, since the flag is reset before each new
        // broadcast.
        mHook.get().discardSms();
    }

    /**
     * <p>Get the priority value of the intercepter.</p>
     * @return int the priority of the intercepter, higher than which would handle the SMS message first.
     */
    @Override
    public int getPriority() {
        return mPriority;
    }

    /*
     * (non-Javadoc)
     * @see com.zenrivio.utils.phone.telephony.IncomingSmsHook.Intercepter#onReceive(android.telephony.SmsMessage[])
     */
    @Override
    public boolean onReceive(SmsMessage[] messages) {
        // By default the messages pass on down the chain with no action.
        return true;
    }

}
