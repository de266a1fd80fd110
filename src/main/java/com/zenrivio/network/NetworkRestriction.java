/*
 * Names a condition the active network must meet and tests a NetworkInfo, or the context's current
 * network, against it.
 */
package com.zenrivio.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public enum NetworkRestriction {
    Any,
    WiFi,
    NonRoaming;

    public boolean isFulfilled(Context context) {
        // A fresh manager is built on each call to read the current active network.
        NetworkManager networkManager = new NetworkManagerDelegate(context);

        return isFulfilled(networkManager.getActiveNetworkInfo());
    }

    public boolean isFulfilled(NetworkInfo ni) {
        // Every restriction needs a connected network, so null fails; Any needs nothing more, WiFi
        // also needs TYPE_WIFI, and NonRoaming needs a connection that is not roaming.
        boolean fulfilled = (null != ni && ni.isConnected());
        if (fulfilled) {
            switch (this) {
            case WiFi:
                fulfilled = (ConnectivityManager.TYPE_WIFI == ni.getType());
                break;
            case NonRoaming:
                fulfilled = !ni.isRoaming();
                break;
            }
        }

        return fulfilled;
    }
}
