/*
 * Wraps whichever NetworkManager the ServiceManager holds under NetworkManager.NAME, looks it up
 * once at construction, and forwards every call to it. When no service was found, each call logs
 * and falls back instead: queries return null or false, and the other calls do nothing, so callers
 * need no null check of their own.
 */
package com.zenrivio.network;

import android.content.Context;
import android.net.NetworkInfo;

import com.intel.android.log.Logger;
import com.intel.android.service.ServiceManager;

/**
 * A simple delegate for {@code NetworkManager} which falls back to default
 * results when no implementation is registered in {@code ServiceManager}.
 */
public final class NetworkManagerDelegate implements NetworkManager {
    private static final String TAG = "NetworkManagerDelegate";
    /**
     * Null when no service was registered at construction; every method checks it before
     * forwarding.
     */
    private final NetworkManager mImpl;

    public NetworkManagerDelegate(Context context) {
        // The lookup happens only here, so a service registered after construction is never seen,
        // and the cast throws ClassCastException if the registered service does not implement
        // NetworkManager.
        mImpl = (NetworkManager)ServiceManager.getInstance(context).getService(NetworkManager.NAME);
        if (mImpl == null) {
            Logger.d(TAG, "Implementation not found.");
        }
    }

    @Override
    public NetworkInfo getActiveNetworkInfo() {
        if (mImpl != null) {
            return mImpl.getActiveNetworkInfo();
        }
        // Callers must handle a null result when no implementation is registered.
        Logger.d(TAG, "getActiveNetworkInfo() returing null.");
        return null;
    }

    @Override
    public boolean isMobileDataEnabled() {
        if (mImpl != null) {
            return mImpl.isMobileDataEnabled();
        }
        Logger.d(TAG, "isMobileDataEnabled() returing false.");
        return false;
    }

    @Override
    public boolean isWifiEnabled() {
        if (mImpl != null) {
            return mImpl.isWifiEnabled();
        }
        Logger.d(TAG, "isWifiEnabled() returing false.");
        return false;
    }

    @Override
    public void registerNetworkChangedObserver(NetworkChangedObserver observer) {
        if (mImpl != null) {
            mImpl.registerNetworkChangedObserver(observer);
        } else {
            Logger.d(TAG, "registerNetworkChangedObserver() do nothing.");
        }
    }

    @Override
    public void setMobileDataEnabled(boolean enable) {
        if (mImpl != null) {
            mImpl.setMobileDataEnabled(enable);
        } else {
            Logger.d(TAG, "setMobileDataEnabled() do nothing.");
        }
    }

    @Override
    public boolean setWifiEnabled(boolean enabled) {
        if (mImpl != null) {
            return mImpl.setWifiEnabled(enabled);
        }
        // This false cannot be told apart from a failed toggle reported by the real
        // implementation.
        Logger.d(TAG, "setWifiEnabled() returing false.");
        return false;
    }

    @Override
    public void unregisterNetworkChangedObserver(NetworkChangedObserver observer) {
        if (mImpl != null) {
            mImpl.unregisterNetworkChangedObserver(observer);
        } else {
            Logger.d(TAG, "unregisterNetworkChangedObserver() do nothing.");
        }
    }
}
