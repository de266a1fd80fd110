/*
 * Subscriber that stores a receiver class rather than an instance and builds a fresh receiver on
 * each getReceiver call, so no receiver state carries over between deliveries. Equality and
 * hashing use only the class, so two subscribers for the same class are equal even when their
 * filters differ.
 */
package com.zenrivio.sequentialevent;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;

import com.intel.android.log.Logger;

final class StaticBroadcastSubscriber extends SequentialBroadcastSubscriber
{
    private static final String TAG = "StaticBroadcastSubscriber";

    private Class<? extends BroadcastReceiver> mReceiverClass;

    public StaticBroadcastSubscriber(Class<? extends BroadcastReceiver> receiver, IntentFilter filter)
    {
        super(filter);

        mReceiverClass = receiver;
    }

    @Override
    public boolean equals(Object o)
    {
        if(this == o)
        {
            return true;
        }

        if(o == null || !(o instanceof StaticBroadcastSubscriber))
        {
            return false;
        }

        return mReceiverClass == ((StaticBroadcastSubscriber) o).mReceiverClass;
    }

    @Override
    public BroadcastReceiver getReceiver()
    {
        try
        {
            // Needs an accessible no-argument constructor; if instantiation fails, the failure is
            // logged and null is returned, and dispatch then skips this subscriber.
            return mReceiverClass.newInstance();
        }
        catch(Exception e)
        {
            Logger.warn(TAG, "getReceiver()", e);
        }

        return null;
    }

    @Override
    public int hashCode()
    {
        return mReceiverClass.hashCode();
    }
}
