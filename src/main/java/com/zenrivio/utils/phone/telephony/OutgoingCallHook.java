package com.zenrivio.utils.phone.telephony;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.util.Log;

import com.intel.android.log.Logger;
import com.zenrivio.utils.ref.Referencable;
import com.zenrivio.utils.ref.Reference;

import java.util.LinkedList;
import java.util.ListIterator;

/**
 * A reference-counted singleton like the SMS hook, but it registers no receiver itself.
 * OutgoingCallReceiver feeds it each broadcast through onCallDialing().
 */
class OutgoingCallHook implements Referencable {
    private static final String TAG = "OutgoingCallHook";

    public static interface Intercepter {
        static final int NORMAL_PRIORITY = 0;

        public boolean onDialing(String phoneNumber);

        public int getPriority();
    }

    private static OutgoingCallHook sInstance = null;

    private BroadcastReceiver mCallReceiver = null;
    /**
     * True only while OutgoingCallReceiver is dispatching a broadcast. endCall() does nothing
     * otherwise.
     */
    private boolean mHandlingBroadcast = false;
    private final LinkedList<Intercepter> mIntercepterChain = new LinkedList<Intercepter>();
    private int mReference = 0;
    /**
     * <p>Provide an instance of hooker for outgoing calls.</p>
     * @param context the {@link Context}.
     */
    protected OutgoingCallHook(Context context) {}

    public static Reference<OutgoingCallHook> getInstance(Context context) {
        synchronized(OutgoingCallHook.class) {
            if (null == sInstance)
                sInstance = new OutgoingCallHook(context);

            return new Reference<OutgoingCallHook>(sInstance);
        }
    }

    @Override
    public void addRef() {
        synchronized(this) {
            mReference++;
        }
    }

    protected void close() {
        if (!mIntercepterChain.isEmpty()) {
            mIntercepterChain.clear();
        }
    }

    /**
     * Clears the result data of the receiver handling the current broadcast. Setting mCallReceiver
     * to null makes later calls in the same dispatch do nothing.
     */
    public void endCall() {
        if (mHandlingBroadcast) {
            try {
                if (null != mCallReceiver) {
                    mCallReceiver.setResultData(null);
                    mCallReceiver = null;
                }
            }
            catch (Exception e) {
                if (Logger.isLoggable(TAG, Log.WARN)) {
                    Logger.w(TAG, "endCall", e);
                }
            }
        }
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#finalize()
     */
    @Override
        public void finalize() throws Throwable {
            close();
            super.finalize();
        }

    /**
     * <p>Get all the intercepters at present.</p>
     * @return Intercepter[] an array of intercepters.
     */
    protected Intercepter[] getAllIntercepter() {
        Intercepter[] ret = null;

        synchronized(this) {
            // Just return an array of copy of the chain
            if (!mIntercepterChain.isEmpty())
                ret = mIntercepterChain.toArray(new Intercepter[mIntercepterChain.size()]);

        }

        return ret;
    }

    protected void onCallDialing(BroadcastReceiver receiver, String phoneNumber) {
        Intercepter[] intercepters;

        intercepters = getAllIntercepter();
        // The receiver is stored before dispatch so an intercepter's endCall() can reach it.
        mCallReceiver = receiver;
        if (null != intercepters) {
            // Stops at the first intercepter that returns false.
            for (int i = 0, length = intercepters.length; length > i; ++i)
                if (!intercepters[i].onDialing(phoneNumber))
                    break;
        }
    }

    public void registerIntercepter(Intercepter intercepter) {
        synchronized(this) {
            if (!mIntercepterChain.contains(intercepter)){

                // insert before the first intercepter with lower or equal priority
                ListIterator<Intercepter> iterI = mIntercepterChain.listIterator();

                while (iterI.hasNext()){

                    if ( intercepter.getPriority() >= iterI.next().getPriority())
                    {
                        // Same rule as the SMS hook: among equal priorities, the latest registered
                        // runs first.
                        iterI.previous();
                        break;
                    }
                }

                iterI.add(intercepter);
            }
        }
    }

    @Override
    public void release() {
        synchronized(OutgoingCallHook.class) {
            synchronized(this) {
                // Reaching zero clears the chain and the singleton, so the next getInstance()
                // starts fresh.
                if (0 == --mReference) {
                    close();
                    if (this == sInstance)
                        sInstance = null;
                }
            }
        }
    }

    public void setHandlingBroadcast(boolean on) {
        mHandlingBroadcast = on;
    }

    /**
     * <p>Unregister intercepter.</p>
     * @param intercepter the intercepter to be unregistered.
     * @see #registerIntercepter(Intercepter)
     */
    public void unregisterIntercepter(Intercepter intercepter) {
        synchronized(this) {
            mIntercepterChain.remove(intercepter);
        }
    }
}
