/*
 * Receiver that hands every incoming broadcast to the registered SequentialReceiverManager and
 * names itself as the port it arrived on.
 */
package com.zenrivio.sequentialevent;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SequentialBroadcastPort extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        SequentialReceiverManagerDelegate delegate;
        // A new delegate is created per broadcast, so the implementation is looked up each time.
        delegate = new SequentialReceiverManagerDelegate(context);
        delegate.dispatchBroadcast(this, intent);
    }
}
