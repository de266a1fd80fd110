/*
 * Lets a component inflated into the manager declare receiver classes to register. The manager's
 * addItem registers each declaration under its port with its filter.
 */
package com.zenrivio.sequentialevent;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;

import java.util.List;

public interface SequentialReceiverRegistrationAgent
{
    List<ReceiverDeclaration> getReceiverDeclarations();

    final class ReceiverDeclaration
    {
        public Class<? extends BroadcastReceiver> receiver;

        public Class<? extends BroadcastReceiver> port;

        public IntentFilter filter;

        /**
         * The port comes first here, though the fields list the receiver first.
         */
        public ReceiverDeclaration(Class<? extends BroadcastReceiver> port, Class<? extends BroadcastReceiver> receiver, IntentFilter filter)
        {
            this.port = port;
            this.receiver = receiver;
            this.filter = filter;
        }
    }
}
