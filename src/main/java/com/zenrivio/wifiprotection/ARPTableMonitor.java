/*
 * Watches the ARP table for one IP appearing with a second MAC. CheckARPTable reads the table file
 * and caches the first MAC seen for each IP in a static, bounded map. When the gateway's IP shows
 * a different MAC and StateManager has ignored neither the session nor either MAC, it sends a
 * local collision broadcast. The cache, the context and the counter are static, so all instances
 * share them, and each new instance empties the cache.
 */
package com.zenrivio.wifiprotection;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.intel.android.debug.Tracer;
import com.intel.android.storage.StorageManager;
import com.zenrivio.wsstorage.StateManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

public class ARPTableMonitor {
	private final static String TAG = ARPTableMonitor.class.getSimpleName();
	/**
	 * The map keeps insertion order, and removeEldestEntry drops the oldest stored IP once a put
	 * brings the size to 101, so at most 100 IPs are tracked.
	 */
	private final static int MAX_CACHE_ENTRY = 100;
	/**
	 * Starts at 0 and is post-incremented into each broadcast as "counter"; being static, it
	 * counts across instances.
	 */
	private static int mArpIssueCounter = 0;
	//internal cache of IP to MAC mappings of ARP table entries, limited to MAX_CACHE_ENTRY entries
	private static LinkedHashMap<String, String> checkARPMap = new LinkedHashMap<String, String>(){
		private static final long serialVersionUID = -1631147581567215494L;

		@Override
		protected boolean removeEldestEntry(Map.Entry<String, String> eldest) {
			return size() > MAX_CACHE_ENTRY;
		}
	};
	private static Context context = null;
	private WifiManager wifimgr = null;
	private String gateway = null;

	public ARPTableMonitor()
	{		
		ClearCache();
		Tracer.debug( TAG, "created Map and ARP table");
	}
	
	private String IntegerToIPString(int addr)
	{
		// DhcpInfo holds the first octet in the lowest byte, so 0x0101A8C0 becomes 192.168.1.1.
		return  (addr & 0xFF) + "." +
                ((addr >>>= 8) & 0xFF) + "." +
                ((addr >>>= 8) & 0xFF) + "." +
                ((addr >>>= 8) & 0xFF);
	}
	
	public void CheckARPTable(Context appContext) throws IOException
	{
		context = appContext;
		
		wifimgr = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        if (null == wifimgr) {
        	return;
        }
        
        // The gateway as a dotted string, compared with the first column of each entry.
        gateway = IntegerToIPString(wifimgr.getDhcpInfo().gateway);

		String line = null;
		String[] splitResult = null;
		BufferedReader reader;
		boolean emptyFile = true;
		
		// The device's ARP table, unless the Wi-Fi settings name a file that holds one.
		reader = new BufferedReader (new FileReader(new File(new StorageManager(context)
				.getStorage(WiFiStorage.STORAGE_NAME).getString("arp_table", "/proc/net/arp"))));
		try {

		while ( (line = reader.readLine()) != null ) {
			// Lines before the header only mark the file as non-empty; once the header is found,
			// every remaining line is processed and the method returns.
			if ( line.startsWith("IP")) {     // title line, entries follow
				while ((line = reader.readLine()) != null ) {
					// Columns are split on runs of spaces; index 0 is the IP and index 3 the
					// hardware address.
					splitResult = line.split("[ ]+");
					
					String IP = splitResult[0];
					String MAC = splitResult[3];
										
					// Entries with an all-zero or all-FF MAC are skipped and never cached.
					if (MAC.equalsIgnoreCase("00:00:00:00:00:00") ||
							MAC.equalsIgnoreCase("FF:FF:FF:FF:FF:FF")) {
						continue;
					}
					
					// The first MAC seen for an IP stays cached; a differing one is reported but
					// never replaces it, so each later scan that still sees the new MAC reports
					// again.
					if (!checkARPMap.containsKey(IP)) {
						checkARPMap.put(IP,MAC);
					} else {
						String originalMac = checkARPMap.get(IP);
						if (!MAC.equalsIgnoreCase(originalMac)) {
	       					if (Tracer.isLoggable(TAG, Log.DEBUG))
	       					{
	       						Tracer.debug(TAG, "Found collision! IP:" + IP + " has MAC: "+ MAC +" and " + originalMac);
	       					}
	       					// Only collisions on the gateway IP can trigger a broadcast; others
	       					// are only logged.
	       					if( IP.equalsIgnoreCase(gateway))
	       					{
	       						StateManager stateManager = StateManager.getInstance(context.getApplicationContext());                        
	       						if( !stateManager.isARPIgnoredInCurrentSession() &&
	       								!stateManager.isIgnoredARPIssueList(MAC) &&
	       								!stateManager.isIgnoredARPIssueList(originalMac))
	       						{
	       							if(Tracer.isLoggable(TAG, Log.ERROR))
	       							{
	       								Tracer.error(TAG, "ARP spoofing detected in connected network, Notify User");
	       							} 
	       							LocalBroadcastManager.getInstance(context).sendBroadcast(
	       									new Intent("WIFI_PROTECTION_ARP_ISSUE_DETECTED")
	       									.putExtra("connect_AP",MAC)
	       									.putExtra("clashed_AP",originalMac)
                                            .putExtra("counter", mArpIssueCounter++));
	       						}                        	
	       					}
	       				}			
					}
				}
				reader.close();
				return;
			}
			emptyFile = false;
		}
		
		// Reached only when no header line was found; "blank" is logged only if the file had no
		// lines at all.
		if(emptyFile) {
			Tracer.error(TAG, "ARP table is blank");
		}
		} finally {
			reader.close();
		}
		
		reader.close();
	}

	
	/**
	 * Empties the cache shared by all instances, so the next scan treats the MACs it sees as the
	 * originals.
	 */
	public void ClearCache() {
		checkARPMap.clear();
	}
}
