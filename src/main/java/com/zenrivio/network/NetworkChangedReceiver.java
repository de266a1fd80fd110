/*
 * Passes each network-change broadcast it handles to the registered network manager service, but
 * only when that service is a NetworkManagerImpl.
 */
package com.zenrivio.network;

import android.content.Context;
import android.content.Intent;

import com.intel.android.service.ManagedService;
import com.intel.android.service.ServiceManager;
import com.zenrivio.android.framework.PostponableReceiver;

/**
 * Receives system's network changed actions.
 */
public class NetworkChangedReceiver extends PostponableReceiver {

    @Override
    protected void handleBroadcast(Context context, Intent intent) {
        ManagedService service = ServiceManager.getInstance(context).getService(NetworkManager.NAME);
        // The instanceof test also rejects null, so a missing service or another NetworkManager
        // type leaves the broadcast unhandled.
        if (service != null && service instanceof NetworkManagerImpl) {
            NetworkManagerImpl impl = (NetworkManagerImpl) service;
            impl.onNetworkChangedChanged(intent);
        }
    }
}
