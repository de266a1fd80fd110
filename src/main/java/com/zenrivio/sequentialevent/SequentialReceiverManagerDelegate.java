/*
 * Forwarding front for SequentialReceiverManager that resolves the real implementation from
 * ServiceManager under NAME once, at construction. Each of the four methods passes its arguments
 * straight through when an implementation was found; otherwise it logs a warning and returns
 * without effect, so callers never need to check for a missing implementation. Because the lookup
 * happens only in the constructor, an implementation registered after a delegate is created is not
 * seen by that delegate.
 */
package com.zenrivio.sequentialevent;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.intel.android.log.Logger;
import com.intel.android.service.ServiceManager;

public class SequentialReceiverManagerDelegate implements SequentialReceiverManager {
    private static final String TAG = "SequentialReceiverManagerDelegate";
    /**
     * Null when no service was registered under NAME; every method checks it before forwarding.
     */
    private final SequentialReceiverManager mImpl;

    public SequentialReceiverManagerDelegate(Context context) {
        mImpl = (SequentialReceiverManager)ServiceManager.getInstance(context).getService(NAME);
        
        if(mImpl == null) {
            Logger.warn(TAG, "Implementation not found.");
        }
    }

    @Override
    public void dispatchBroadcast(BroadcastReceiver port, Intent intent) {
        if(mImpl != null) {
            mImpl.dispatchBroadcast(port, intent);
        } else {
            Logger.warn(TAG, "dispatchBroadcast() do nothing.");
        }
    }

    @Override
    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter,
            Class<? extends BroadcastReceiver> port) {
        if(mImpl != null) {
            mImpl.registerReceiver(receiver, filter, port);
        } else {
            Logger.warn(TAG, "registerReceiver() do nothing.");
        }
    }

    @Override
    public void registerReceiver(Class<? extends BroadcastReceiver> receiver, IntentFilter filter,
            Class<? extends BroadcastReceiver> port) {
        if(mImpl != null) {
            mImpl.registerReceiver(receiver, filter, port);
        } else {
            Logger.warn(TAG, "registerReceiver() do nothing.");
        }
    }

    @Override
    public void unregisterReceiver(BroadcastReceiver receiver) {
        if(mImpl != null) {
            mImpl.unregisterReceiver(receiver);
        } else {
            Logger.warn(TAG, "unregisterReceiver() do nothing.");
        }
    }
}
