package com.zenrivio.batteryadvisor.networkschedule;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * This class is used for getting the type of net-connection with the device.
 * 
 *
 */
public class NetworkState {

    /**
     * Can not get the state of the current network.
     */
    public static final int UNKNOWED_NETWORK = 3;
    /**
     * Disconnect the net work.
     */
    public static final int NETWORK_DISCONNECT = 0;
    /**
     * The network is wifi net work.
     */
    public static final int WIFI_CONNECT = 1;
    /**
     * The network is mobile net work.
     */
    public static final int MOBILE_CONNECT = 2;

    /**
     * According the current environment state, get the state of the mobile
     * network..
     * 
     * @param context
     *            Current environment handle.
     * @return The current net state, such as : #WIFI_CONNECT #MOBILE_CONNECT
     *         #NETWORK_DISCONNECT #UNKNOWED_NETWORK State.
     */
    public static int getState(Context context) {

        // Order matters. DISCONNECT needs both infos present and both unconnected. Mobile is
        // checked before wifi, so mobile wins when both are connected. A null info with the other
        // unconnected falls through to UNKNOWED_NETWORK.
        ConnectivityManager netManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobileInfo = netManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo wifiInfo = netManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (mobileInfo != null && mobileInfo.isConnected() == false && 
                wifiInfo != null && wifiInfo.isConnected() == false) {
            // disconnect state
            return NETWORK_DISCONNECT;
        }
        if (mobileInfo != null && mobileInfo.isConnected()) {
            // mobile connect state
            return MOBILE_CONNECT;
        }
        if (wifiInfo != null && wifiInfo.isConnected()) {
            // wifi connect state
            return WIFI_CONNECT;
        }
        return UNKNOWED_NETWORK;
    }
}
