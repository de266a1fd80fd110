/*
 * Disconnects the current Wi-Fi network and deletes its saved configuration. After the disconnect,
 * it reads the network ID from the connection info, disables and removes that network, then saves
 * the configuration. The results are only logged.
 */
package com.zenrivio.wifiprotection;

import android.net.wifi.WifiManager;

import com.intel.android.debug.Tracer;

public class ARPUtils {
	private ARPUtils(){
	}
	public static void disconnectWiFi(WifiManager wifimgr){
		
		wifimgr.disconnect();
		
        final int netId = wifimgr.getConnectionInfo().getNetworkId();
        if(Tracer.isLoggable(TAG, android.util.Log.INFO)){
        	Tracer.info(TAG, wifimgr.getConnectionInfo().toString());
        }
        
        boolean result = wifimgr.disableNetwork(netId);
        if(Tracer.isLoggable(TAG, android.util.Log.DEBUG)){
        	Tracer.debug(TAG, "disableNetwork return = " + result);
        }

		result = wifimgr.removeNetwork(netId);
		if(Tracer.isLoggable(TAG, android.util.Log.DEBUG)){
			Tracer.debug(TAG, "removeNetwork return = " + result); 
		}
		wifimgr.saveConfiguration();
	}
	private static final String TAG = "ARPUtils";
}
