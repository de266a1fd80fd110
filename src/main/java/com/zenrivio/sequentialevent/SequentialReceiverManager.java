/*
 * Contract for dispatching broadcasts that arrive on a port receiver and for registering
 * receivers, as instances or by class, against a filter and a port class.
 */
package com.zenrivio.sequentialevent;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;

public interface SequentialReceiverManager {
    /**
     * Key under which the implementation is looked up in ServiceManager.
     */
    String NAME = "mfe.sequential-receiver";
    
    void dispatchBroadcast(BroadcastReceiver port, Intent intent);
    void registerReceiver(BroadcastReceiver receiver, IntentFilter filter, Class<? extends BroadcastReceiver> port);
    void registerReceiver(Class<? extends BroadcastReceiver> receiver, IntentFilter filter, Class<? extends BroadcastReceiver> port);
    void unregisterReceiver(BroadcastReceiver receiver);
}
