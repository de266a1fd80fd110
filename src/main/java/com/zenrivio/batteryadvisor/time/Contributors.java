/*
 * Holds a process-wide table of power-draw weights and the current contribution of each setting,
 * built once when the singleton is first created. init() scales a fixed weight table by battery
 * capacity, then multiplies each weight by the current state of its setting, read mostly through
 * DeviceManager. Both maps are handed out by reference, so callers such as the time calculator
 * update them in place. The state readers swallow failures and return 0 or false, so an unreadable
 * setting contributes nothing.
 */
package com.zenrivio.batteryadvisor.time;

import android.content.ContentResolver;
import android.content.Context;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import com.intel.android.log.Logger;
import com.zenrivio.batteryadvisor.newdevice.DeviceManager;

import java.util.HashMap;
import java.util.Map;

public class Contributors {
  public final static int MAX_TIMEOUT_MS = 30 * 60 * 1000; // 30 minutes

	/**
	 * These strings serve both as map keys and as the device names passed to
	 * DeviceManager.getDevice.
	 */
	public final static String WIFI = "wifi";
	public final static String BLUETOOTH = "bt";
	public final static String VOLUME = "volume";
	public final static String TIMEOUT = "timeout";
	public final static String BRIGHTNESS = "brightness";
  public final static String SYNC = "sync";
  public final static String DATA = "data";
  public final static String CPU = "cpu";
	public final static String VIBRATION = "vibrate";

	private HashMap<String, Double> mContributorsWeightsMap;
	private HashMap<String, Double> mContributorsMap;
	
  private Context mContext;
  private static Contributors instance;
	
  private Contributors(Context context) {
  	mContext = context;
  	init();
  }
  
  /**
   * Synchronized lazy creation. The context from the first call is kept for the life of the
   * instance, and contexts passed later are ignored.
   */
  public static synchronized Contributors getInstance(Context context) {
  	if (instance == null) {
  		instance = new Contributors(context);
  	}
  	
  	return instance;
  }
  
	public HashMap<String, Double> getContributorsWeightsMap () {
		return mContributorsWeightsMap;
	}
	
	public HashMap<String, Double> getContributorsMap () {
		return mContributorsMap;
	}
	
	/**
	 * Builds a snapshot of raw states keyed like the contribution map; unlike init(), wifi and
	 * data here come from system services rather than DeviceManager.
	 */
	private Map<String, Integer> getDeviceStatesMap() {
		Map <String, Integer> testValMap = new HashMap<String, Integer>();
		 
		// Note: status could return 1:"Enabled", or 0:"NotEnabled", 
		testValMap.put(WIFI, isWifiEnabled() ? 1 : 0);
		
    testValMap.put(BLUETOOTH, isBluetoothEnabled() ? 1 : 0);
    
		testValMap.put(BRIGHTNESS, getScreenBrightness());
		
		testValMap.put(TIMEOUT, getScreenTimeout());
		
		testValMap.put(DATA, getMobileNetworkState() == NetworkInfo.State.CONNECTED ? 1 : 0);
		
		testValMap.put(VOLUME, getSysVolume());
		
		return testValMap;
	}
  
	public int getScreenBrightness() {
		return getDeviceStateValue(BRIGHTNESS);
	}
	
	public int getScreenTimeout () {
		int timeout = getDeviceStateValue(TIMEOUT);
		// Example: a 3,600,000 ms setting is reported as 1,800,000.
		return Math.min(timeout, MAX_TIMEOUT_MS);
	}
	
  private NetworkInfo.State getMobileNetworkState() {
    ConnectivityManager connectivityMgr = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    return connectivityMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState();
  }
  
  /** Initializes the contributors map */
	private void init () {
		mContributorsWeightsMap = new HashMap<String, Double>();
		
		/* Get the weight table for each contributor here */
		String type[] = {CPU, BRIGHTNESS, WIFI, DATA, BLUETOOTH, TIMEOUT, SYNC, VOLUME, VIBRATION};
		// Weights pair with type by index, so both arrays must keep the same length and order.
		double weight[] = {0.500, 0.000588235294117647, 0.1, 0.1, 0.06, 2.777777777777778e-08, 0.02, 0.01, 0.01};
		
		MockPowerProfile powerProfile = new MockPowerProfile(mContext);
		
		// Example: a capacity of 3000 gives a factor of 150, so the wifi weight becomes 0.1 × 150
		// = 15.
		double batteryCapacity = powerProfile.getBatteryCapacity()/20;
		
		for (int index = 0; index < type.length; index++) {
			mContributorsWeightsMap.put(type[index], weight[index] * batteryCapacity);
		}
		
		// Generate the initial number by current setting
		mContributorsMap = new HashMap<String, Double>();
		// CPU has no on/off setting, so it always contributes its full weight.
		mContributorsMap.put(CPU, mContributorsWeightsMap.get(CPU));
		mContributorsMap.put(WIFI, mContributorsWeightsMap.get(WIFI) * (isDeviceStateOn(WIFI) ? 1 : 0));
		mContributorsMap.put(BLUETOOTH, mContributorsWeightsMap.get(BLUETOOTH) * (isDeviceStateOn(BLUETOOTH) ? 1 : 0));
		mContributorsMap.put(BRIGHTNESS, mContributorsWeightsMap.get(BRIGHTNESS) * getDeviceStateValue(BRIGHTNESS));
		mContributorsMap.put(TIMEOUT, mContributorsWeightsMap.get(TIMEOUT) * getScreenTimeout());
		mContributorsMap.put(DATA, mContributorsWeightsMap.get(DATA) * (isDeviceStateOn(DATA) ? 1 : 0));
		mContributorsMap.put(VOLUME, mContributorsWeightsMap.get(VOLUME) * getSysVolume());
		mContributorsMap.put(VIBRATION, mContributorsWeightsMap.get(VIBRATION) * (isDeviceStateOn(VIBRATION) ? 1 : 0));
    mContributorsMap.put(SYNC, mContributorsWeightsMap.get(SYNC) * (isSyncStatusOn() ? 1 : 0));
	}
	
	public int getDeviceStateValue (String device) {
		int value = 0;
		try {
			// Any failure, including a non-Integer state, returns 0.
			value = (Integer) DeviceManager.getInstance(mContext).getDevice(device).getState();
		} catch (Exception e) {
		}
		
		return value;
	}
	
  public boolean isDeviceStateOn (String deviceName) {
  	boolean isOn = false;
		try {
			// Only a state of exactly 1 counts as on; a failed read counts as off.
			isOn = ((Integer) DeviceManager.getInstance(mContext).getDevice(deviceName).getState() == 1);
		} catch (Exception e) {
		}
		
		return isOn;
  }

  private boolean isBluetoothEnabled() {
    int status = 0;
    try {
    	status = (Integer) DeviceManager.getInstance(mContext).getDevice(BLUETOOTH).getState();
    } catch (Exception e) {
    }
    
    return status == 1;
  }

  private boolean isMobileNetworkConnected () {
    ConnectivityManager connectivityMgr = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo network = connectivityMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
    return network != null && network.getState() == NetworkInfo.State.CONNECTED;
  }
  
  private boolean isWifiEnabled() {
    WifiManager wifiMgr = (WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);
    return wifiMgr != null && wifiMgr.isWifiEnabled();
  }
  
	public static int readScreenBrightness(Context context) {
		ContentResolver cr = context.getContentResolver();
		
		int val = 0;
		try {
			// A missing setting is logged and read as 0.
			val = Settings.System.getInt(cr, Settings.System.SCREEN_BRIGHTNESS);
		} catch (Settings.SettingNotFoundException ex) {
		  Logger.warn("Contributors", "readScreenBrightness: ", ex);
		}
		
		return val;
	}
  
  public int getSysVolume() {
    AudioManager am = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
    // The DTMF stream's level is the value that both init() and the calculator's volume handler
    // weight.
    int volume = am.getStreamVolume(AudioManager.STREAM_DTMF);
  	
    return volume;
  }
  
  public boolean isSyncStatusOn () {
  	return isDeviceStateOn(SYNC);
  }
  
  private void setSyncStatus (boolean on) {
  	ContentResolver.setMasterSyncAutomatically(on);
  }

}
