/*
 * Keeps the device's Wi-Fi up for one owner: the constructor takes a Wi-Fi lock and listens for
 * network state broadcasts, enable turns the radio on if it is off, scan starts a one-shot scan
 * while not connected, and close undoes these steps. The shared fields record whether this object
 * switched Wi-Fi on itself, whether a scan is pending, and when Wi-Fi last came up. That timestamp
 * gives callers a reference point for connection timeouts. Methods that change these fields
 * synchronize on the instance, as broadcast callbacks update the same fields.
 */
package com.zenrivio.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;

import com.intel.android.log.Logger;

import java.util.List;

final class WifiConnectivity {
    private final static String TAG = "WifiConnectivity";

    /**
     * Elapsed-realtime milliseconds of the last time Wi-Fi was seen or made to come on; starts at
     * construction time.
     */
    private long mEnablingTimestamp;
    /**
     * Last observed on/off state, which onWifiStateChanged uses to catch the off-to-on edge.
     */
    private boolean mIsWifiEnabled;
    /**
     * True only after enable() switched Wi-Fi on itself; cleared if Wi-Fi later goes off, so close
     * does not turn off a radio that was switched on again elsewhere.
     */
    private boolean mNeedShutdown;
    /**
     * Set while a scan started by scan() is waiting for its results broadcast.
     */
    private boolean mScanning;

    private final BroadcastReceiver mReceiver;
    private final Context mContext;
    private final WifiManager.WifiLock mWifiLock;

    public WifiConnectivity(Context context) {
        // Receivers are registered on the application context rather than on the caller's context.
        mContext = context.getApplicationContext();
        mEnablingTimestamp = SystemClock.elapsedRealtime();

        WifiManager wifi = (WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);
        // Without a Wi-Fi service no lock or receiver is created, and close skips both.
        if (null != wifi) {
            mWifiLock = wifi.createWifiLock(TAG);
            mWifiLock.acquire();

            mReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    onWifiStateChanged();
                }
            };

            // Every network state change rechecks the on/off state through onWifiStateChanged.
            mContext.registerReceiver(mReceiver, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
            mIsWifiEnabled = isWifiOn(wifi);
        } else {
            mWifiLock = null;
            mReceiver = null;
        }
    }

    /**
     * ENABLING counts as on, so a radio that is still starting is not switched on a second time.
     */
    private final static boolean isWifiOn(WifiManager wifi) {
        int state = wifi.getWifiState();

        return (WifiManager.WIFI_STATE_ENABLING == state || WifiManager.WIFI_STATE_ENABLED == state);
    }

    public synchronized void close() {
        if (null != mWifiLock) {
            mWifiLock.release();
        }

        if (null != mReceiver)
            mContext.unregisterReceiver(mReceiver);

        // Wi-Fi is turned off only if this object turned it on and it has stayed on since.
        if (mNeedShutdown) {
            WifiManager wifi = (WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);
            if (null != wifi)
                wifi.setWifiEnabled(false);
        }

        if (Logger.isLoggable(TAG, Log.DEBUG))
            Logger.debug(TAG, "close() { mNeedShutdown = " + mNeedShutdown + " }");
    }

    public synchronized void enable() {
        // In airplane mode enable does nothing, and mNeedShutdown keeps its value.
        if (0 != Settings.System.getInt(mContext.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0)) {
            Logger.debug(TAG, "In airplane mode");
            return;
        }

        WifiManager wifi = (WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);
        // Only a successful switch from off records a new timestamp and the duty to turn Wi-Fi off
        // on close; if Wi-Fi is already on, neither field changes.
        if (null != wifi && !isWifiOn(wifi) && wifi.setWifiEnabled(true)) {
            mEnablingTimestamp = SystemClock.elapsedRealtime();
            mNeedShutdown = true;
        }

        if (Logger.isLoggable(TAG, Log.DEBUG))
            Logger.debug(TAG, "enable() { mNeedShutdown = " + mNeedShutdown + ", mEnablingTimestamp = " + mEnablingTimestamp + " }");
    }

    public synchronized long getEnablingTimestamp() { return mEnablingTimestamp; }

    /**
     * True when any saved network that is not disabled has its SSID in the latest scan results; a
     * missing service, empty or failing results, or no saved list all give false.
     */
    public boolean hasKnownWiFi() {
        WifiManager wifi = (WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);
        if (null == wifi)
            return false;

        List<ScanResult> scanResults;
        try {
            scanResults = wifi.getScanResults();
            if (null == scanResults || scanResults.isEmpty())
                return false;
        } catch (Exception e) {
            return false;
        }

        List<WifiConfiguration> savedConfigs = wifi.getConfiguredNetworks();
        if (null == savedConfigs)
            return false;

        for (WifiConfiguration config : savedConfigs) {
            if (WifiConfiguration.Status.DISABLED == config.status)
                continue;

            String ssid = config.SSID;
            // Saved SSIDs may be wrapped in double quotes while scan results are not, so a stored
            // "Home" in quotes is compared as Home.
            if (ssid.startsWith("\"") && ssid.endsWith("\""))
                ssid = ssid.substring(1, ssid.length() - 1);

            for (ScanResult result : scanResults) {
                if (ssid.equals(result.SSID))
                    return true;
            }
        }

        return false;
    }

    public synchronized boolean isConnected() { return NetworkRestriction.WiFi.isFulfilled(mContext); }

    public boolean isEnabled() {
        WifiManager wifi = (WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);

        return null != wifi && isWifiOn(wifi);
    }

    public synchronized boolean isScanning() { return mScanning; }

    /**
     * Runs on the scan-results broadcast. A failure to unregister the one-shot receiver is only
     * logged, and notifyAll wakes threads waiting on this object's monitor.
     */
    protected synchronized void onWifiScanFinished(BroadcastReceiver receiver) {
        try {
            mContext.unregisterReceiver(receiver);
        } catch (Exception e) {
            Logger.warn(TAG, "onWifiScanFinished()", e);
        }

        mScanning = false;

        notifyAll();
    }

    protected synchronized void onWifiStateChanged() {
        WifiManager wifi =(WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);
        if (null != wifi) {
            // Wi-Fi going off cancels the pending shutdown, since there is nothing left to turn
            // off.
            if (!isWifiOn(wifi)) {
                mNeedShutdown = false;
                mIsWifiEnabled = false;

                Logger.debug(TAG, "onWifiStateChanged(off)");
            } else if (!mIsWifiEnabled) {
                mEnablingTimestamp = SystemClock.elapsedRealtime();
                mIsWifiEnabled = true;

                Logger.debug(TAG, "onWifiStateChanged(on)");
            }
        }
    }

    public synchronized void scan() {
        WifiManager wifi = (WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);
        // A scan starts only while Wi-Fi is on, not connected and with no earlier scan pending, so
        // repeated calls do not stack receivers.
        if (null != wifi && isWifiOn(wifi) && !NetworkRestriction.WiFi.isFulfilled(mContext) && !mScanning) {
            BroadcastReceiver receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    onWifiScanFinished(this);
                }
            };

            // The receiver is registered before startScan so that a quick results broadcast is not
            // missed; if startScan fails, the receiver is removed again and mScanning stays false.
            mContext.registerReceiver(receiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));

            mScanning = wifi.startScan();
            if (!mScanning)
                mContext.unregisterReceiver(receiver);
        }
    }
}
