/*
 * Implements the network manager service on top of Android system services: Wi-Fi and mobile data
 * switches, the active network query, and a list of connectivity observers. Observers arrive
 * either directly through register/unregister or through addItem when inflated as child items. The
 * observer list decides whether the NetworkChangedReceiver component is enabled in the package
 * manager, and onNetworkChangedChanged passes each change on to the observers. initialize starts a
 * GlobalProxy and tries to switch the receiver off before the base initialization runs.
 */
package com.zenrivio.network;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.util.AttributeSet;
import android.util.Log;

import com.intel.android.util.SnapshotList;
import com.intel.android.log.Logger;
import com.intel.android.service.GenericDelegable;
import com.intel.android.inflater.Inflater;

/**
 * Provides wireless networks management, such as setting on/off mobile Radio,
 * wireless LANs, etc.
 */
public class NetworkManagerImpl extends GenericDelegable implements Inflater.ItemContainer<Object>, NetworkManager {
    private final static String TAG = "NetworkManagerImpl";
    /**
     * The counts returned by add and remove decide when the receiver component is toggled.
     */
    private final SnapshotList<NetworkChangedObserver> mObservers = new SnapshotList<NetworkChangedObserver>();
    private GlobalProxy mGlobalProxy;

    public NetworkManagerImpl(Context context) {
        super(context);
    }

    public NetworkManagerImpl(Context context, AttributeSet attributeset) {
        this(context);
    }

    /**
     * Acts only when the request matches the list state: enabling proceeds only with observers
     * present, disabling only with none. For example, a call with false while one observer remains
     * returns without touching the component. Flags 2 and 1 are the package manager's disabled and
     * enabled states, and the trailing 1 asks it not to kill the app. Package manager failures are
     * swallowed, so the component may keep its previous state.
     */
    private void setCooperativeReceiverEnabledSetting(boolean enable) {
        synchronized (this) {
            if (enable != (mObservers.size() != 0)) {
                return;
            }
            try {
                getContext().getPackageManager().setComponentEnabledSetting(new ComponentName(getContext(), com.zenrivio.network.NetworkChangedReceiver.class),
                        !enable ? 2 : 1, 1);
            } catch (Exception ex) {
                ;
            }
        }

        if (Logger.isLoggable(TAG, Log.DEBUG))
            Logger.debug(TAG, "setCooperativeReceiverEnabledSetting(" + enable + ")");
    }


    @Override
    public void addItem(Object item) {
       // Inflated children that are not observers are dropped without notice.
       if (item instanceof NetworkChangedObserver)
            registerNetworkChangedObserver((NetworkChangedObserver)item);
    }

    @Override
    public NetworkInfo getActiveNetworkInfo() {
        ConnectivityManager conn = (ConnectivityManager)getContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        return conn.getActiveNetworkInfo();
    }

    @Override
    public String getName() {
        return "mfe.network";
    }

    @Override
    public void initialize() {
        // A new proxy is created and started on every initialize call.
        mGlobalProxy = new GlobalProxy(getContext());
        mGlobalProxy.start();

        // When no observer is registered yet, this passes the guard and leaves the receiver
        // disabled until the first registration.
        setCooperativeReceiverEnabledSetting(false);

        super.initialize();
    }

    @Override
    public boolean isMobileDataEnabled() {
        return ConnectivityManagerProxy.getMobileDataEnabled(getContext());
    }

    @Override
    public boolean isWifiEnabled() {
        WifiManager wifi = (WifiManager)getContext().getSystemService(Context.WIFI_SERVICE);

        // A missing Wi-Fi service reads as Wi-Fi off rather than failing.
        return null != wifi && wifi.isWifiEnabled();
    }

    @Override
    public void onFinishInflate() {
        return;
    }

    /**
     * The intent is not inspected; every observer from getObservers() gets the same
     * onConnectivityChanged call.
     */
    void onNetworkChangedChanged(Intent intent) {
        for (NetworkChangedObserver iter : mObservers.getObservers())
            iter.onConnectivityChanged();
    }

    @Override
    public void registerNetworkChangedObserver(NetworkChangedObserver observer) {
        // Only the registration for which add returns 1 enables the receiver; later ones leave it
        // as it is.
        if (1 == mObservers.add(observer))
            setCooperativeReceiverEnabledSetting(true);
    }

    @Override
    public void setMobileDataEnabled(boolean enable) {
        // Turning mobile data on is refused in airplane mode with only a warning; turning it off
        // is never blocked by this check.
        if (enable && 0 != Settings.System.getInt(getContext().getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0)) {
            Logger.warn(TAG, "setMobileDataEnabled(true) in airplane mode");
            return;
        }

        ConnectivityManagerProxy.setMobileDataEnabled(getContext(), enable);
    }

    @Override
    public boolean setWifiEnabled(boolean enable) {
        // Same airplane-mode rule as for mobile data, but the refusal is reported to the caller as
        // false.
        if (enable && 0 != Settings.System.getInt(getContext().getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0)) {
            Logger.warn(TAG, "setWifiEnabled(true) in airplane mode");
            return false;
        }


        WifiManager wifi = (WifiManager)getContext().getSystemService(Context.WIFI_SERVICE);

        // False when the Wi-Fi service is unavailable, otherwise whatever WifiManager reports for
        // the request.
        return null != wifi && wifi.setWifiEnabled(enable);
    }

    @Override
    public void unregisterNetworkChangedObserver(NetworkChangedObserver observer) {
        // The receiver is disabled when remove returns 0, and the setter's own check then requires
        // the list to be empty.
        if (0 == mObservers.remove(observer))
            setCooperativeReceiverEnabledSetting(false);
    }
}
