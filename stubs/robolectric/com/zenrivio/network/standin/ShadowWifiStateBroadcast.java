// Stand-in for the device's Wi-Fi service turning Wi-Fi on or off (a Robolectric shadow of WifiManager, test sources only): a device tells the apps, Robolectric's WifiManager tells no one.
package com.zenrivio.network.standin;

import android.content.Intent;
import android.net.wifi.WifiManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiManager;

/**
 * Robolectric's WifiManager, where Wi-Fi turned on or off sends the sticky WIFI_STATE_CHANGED
 * broadcast (the new and the previous state) to the manifest's and the registered receivers.
 */
@Implements(WifiManager.class)
public class ShadowWifiStateBroadcast extends ShadowWifiManager {
    @Implementation
    protected boolean setWifiEnabled(boolean enabled) {
        final int previous = getWifiState();
        final boolean done = super.setWifiEnabled(enabled);
        if (done && previous != getWifiState()) {
            RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                    .putExtra(WifiManager.EXTRA_WIFI_STATE, getWifiState())
                    .putExtra(WifiManager.EXTRA_PREVIOUS_WIFI_STATE, previous));
        }
        return done;
    }
}
