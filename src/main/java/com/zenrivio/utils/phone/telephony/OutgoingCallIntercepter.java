package com.zenrivio.utils.phone.telephony;

import android.content.Context;

import com.zenrivio.utils.ref.Reference;

public class OutgoingCallIntercepter implements OutgoingCallHook.Intercepter {

    protected final int mPriority;
    protected final Reference<OutgoingCallHook> mHook;

    public OutgoingCallIntercepter(Context context){
        this(context, OutgoingCallHook.Intercepter.NORMAL_PRIORITY);
    }

    public OutgoingCallIntercepter(Context context, int priority){
        mPriority = priority;
        mHook = OutgoingCallHook.getInstance(context);
        // Registers at construction. Call close() to unregister and give up the hook reference.
        mHook.get().registerIntercepter(this);
    }

    public void close(){
        mHook.get().unregisterIntercepter(this);
        mHook.release();
    }

    public void endCall() {
        // Takes effect only while the hook is handling a dialing broadcast.
        mHook.get().endCall();
    }

    @Override
    public int getPriority() {
        return mPriority;
    }

    @Override
    public boolean onDialing(String phoneNumber) {
        return true;
    }

}
