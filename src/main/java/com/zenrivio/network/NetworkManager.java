package com.zenrivio.network;

import android.net.NetworkInfo;

/**
 * Provides network status and control of mobile data and wifi.
 */

public interface NetworkManager {
    /**
     * The key under which the implementation is registered in ServiceManager.
     * NetworkManagerDelegate and NetworkChangedReceiver both look the service up by it, and the
     * receiver expects it to be a NetworkManagerImpl.
     */
    String NAME = "mfe.network";

    /**
     * Request network status change observer notifications from other services.
     * @param observer observer change network status.
     */
    void registerNetworkChangedObserver(NetworkChangedObserver observer);

    /**
     * Cancels request receiving network status change observer notifications.
     * @param observer observer to stop notify network status change.
     */
    void unregisterNetworkChangedObserver(NetworkChangedObserver observer);

    /**
     * Set mobile data.
     *
     * @param enable
     *            Mobile data status flag.
     */
    void setMobileDataEnabled(boolean enable);

    /**
     * Enable or disable wifi.
     *
     * @param enabled
     *            Wifi status flag  needed to set if wifi should be enabled (true) or disabled (false).
     * @return true is operation successful. False on any error.
     */
    boolean setWifiEnabled(boolean enabled);

    /**
     * Gets active Network information
     *
     * @return Returns {@link NetworkInfo} for acitve network.
     */
    NetworkInfo getActiveNetworkInfo();

    /**
     * Determines whether wifi is enabled.
     *
     * @return {@code true} if wifi enabled, else {@code false}.
     */
    boolean isWifiEnabled();

    /**
     * Determines whether mobile data is enabled.
     *
     * @return {@code true} if mobile data is enabled, else {@code false}.
     */
    boolean isMobileDataEnabled();
}
