/*
 * Adapts the Wi-Fi radio to the BaseNetwork contract. It reports the radio state in its own
 * numbering and whether Wi-Fi is connected or connecting. It toggles the radio through WifiManager
 * and names the Wi-Fi state broadcast. Support requires the Wi-Fi system feature, a WifiManager
 * and a Wi-Fi NetworkInfo.
 */
package com.zenrivio.batteryadvisor.newdevice;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.intel.android.log.Logger;

public class Wifi extends BaseNetwork {
	private static final String TAG = "Wifi";

	public Wifi(Context context, String name) {
		super(context, name);
	}

	@Override
	protected int getNetworkState() {
		WifiManager manager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
		// Stays -1 when the WifiManager is unavailable, as well as for an unrecognized state.
		int state = -1;
		if (manager != null) {
			int s = manager.getWifiState();
			if(Logger.isLoggable(TAG, Log.DEBUG)){
				Logger.d(TAG, "the state is "+s);
			}
			
			// 0 disabled, 1 enabled, 2 enabling, 3 disabling, -1 unknown
			switch (s) {
			// The platform's WIFI_STATE_* values differ from this numbering, so each one is
			// matched by name. WIFI_STATE_UNKNOWN and any other value fall to -1.
			case WifiManager.WIFI_STATE_ENABLED:
				state = 1;
				break;
			case WifiManager.WIFI_STATE_DISABLED:
				state = 0;
				break;
			case WifiManager.WIFI_STATE_ENABLING:
				state = 2;
				break;
			case WifiManager.WIFI_STATE_DISABLING:
				state = 3;
				break;
			default:
				state = -1;
			}
		}
		return state;
	}
	
	@Override
	protected boolean isInUsing() {
		boolean isWifiActive = false;
		ConnectivityManager manager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (manager != null) {
			NetworkInfo info = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			if(info != null) {
				// A connection still in progress counts as in use, not only an established one.
				isWifiActive = info.isConnectedOrConnecting();
			}
		}
		return isWifiActive;
	}

	@Override
	protected void setEnable(boolean enable) {
		WifiManager manager = (WifiManager) mContext.getSystemService(
				Context.WIFI_SERVICE);
		if (manager != null) {
			if(Logger.isLoggable(TAG, Log.DEBUG)){
				Logger.d(TAG, "set wifi enabled: "+enable);
			}
			// The boolean result of setWifiEnabled is ignored, so a refused toggle is not reported
			// to the caller.
			manager.setWifiEnabled(enable);
		}
	}

	@Override
	protected String getAction() {
		return WifiManager.WIFI_STATE_CHANGED_ACTION;
	}
	
	@Override
	public boolean isSupported() {
		PackageManager pm = mContext.getPackageManager();
		WifiManager manager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
		ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = (cm != null) ? cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI) : null;
		return pm.hasSystemFeature(PackageManager.FEATURE_WIFI) && (manager != null) && (info != null);
	}
}
