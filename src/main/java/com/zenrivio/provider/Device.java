/*
 * Answers named device properties, such as telephony identifiers, operator details, the Wi-Fi MAC
 * and a tablet flag, for callers that pass a property key. Each typed getter first checks the
 * provider.device storage, where a stored value overrides the live one. Otherwise it invokes the
 * private reader that the static table maps to the key. Readers are found by reflection at class
 * load, and each takes a Context. Failures are logged and the getter returns its default of false,
 * -1 or an empty string.
 */
package com.zenrivio.provider;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings.Secure;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.intel.android.log.Logger;
import com.intel.android.storage.Storage;
import com.intel.android.storage.StorageManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

public final class Device {
    private static final String TAG = "Device";
    
	/**
	 * Storage consulted before any live lookup; a key present there wins over the reader.
	 */
	public static final String PROVIDER_STORAGE = "provider.device";
	
	/**
	 * Property keys; callers and stored entries must use these exact value strings.
	 */
	public static final String PROPERTY_CSP_ID				= "csp_id";
	public static final String PROPERTY_DEVICE_ID			= "device_id";
	public static final String PROPERTY_IS_TABLET			= "is_tablet";
	public static final String PROPERTY_PHONE_TYPE			= "phone_type";
	public static final String PROPERTY_PHONE_NUMBER		= "phone_number";
	public static final String PROPERTY_PHONE_SUBSCRIBER	= "phone_subscriber";
	public static final String PROPERTY_SIM_SERIAL			= "sim_serial";
	public static final String PROPERTY_SIM_OP_ID			= "sim_op_id";
	public static final String PROPERTY_SIM_OP_NAME			= "sim_op_name";
	public static final String PROPERTY_SIM_OP_CONUNTRY		= "sim_op_conuntry";
	public static final String PROPERTY_NET_OP_ID			= "net_op_id";
	public static final String PROPERTY_NET_OP_NAME			= "net_op_name";
	public static final String PROPERTY_NET_OP_CONUNTRY		= "net_op_conuntry";
	public static final String PROPERTY_WIFI_MAC			= "wifi_mac";

	public static final String PROPERTY_DEVICE_STATUS = "device_status";
	
	/**
	 * Filled once in the static block. A key whose reader is not found is left out; it then fails
	 * at lookup, and the getter returns its default.
	 */
	private static final Map<String, Method> UNDERLINE_PROPERTY_METHODS = new HashMap<String, Method>();
	static {
		Map<String, String> map = new HashMap<String, String>();

		// csp_id and device_status have no live source here; they resolve to an empty string
		// unless storage holds them.
		map.put(PROPERTY_CSP_ID,				"getEmptyString");
		map.put(PROPERTY_DEVICE_ID,				"getDeviceId");
		map.put(PROPERTY_IS_TABLET,				"isTabletDevice");
		map.put(PROPERTY_PHONE_TYPE,			"getPhoneType");
		map.put(PROPERTY_PHONE_NUMBER,			"getPhoneNumber");
		map.put(PROPERTY_PHONE_SUBSCRIBER,		"getPhoneSubscriberId");
		map.put(PROPERTY_SIM_SERIAL,			"getSimSerial");
		map.put(PROPERTY_SIM_OP_ID,				"getSimOperatorId");
		map.put(PROPERTY_SIM_OP_NAME,			"getSimOperatorName");
		map.put(PROPERTY_SIM_OP_CONUNTRY,		"getSimOperatorCountry");
		map.put(PROPERTY_NET_OP_ID,				"getNetworkOperatorId");
		map.put(PROPERTY_NET_OP_NAME,			"getNetworkOperatorName");
		map.put(PROPERTY_NET_OP_CONUNTRY,		"getNetworkOperatorCountry");
		map.put(PROPERTY_WIFI_MAC,				"getWifiMacAddress");
		
		map.put(PROPERTY_DEVICE_STATUS,			"getEmptyString");
		
		for (Entry<String, String> entry : map.entrySet()) {
			String property = entry.getKey();
			String methodName = entry.getValue();
			try {
				// Looks up each reader by name with a single Context parameter; getDeclaredMethod
				// also finds the private readers below.
				Method method = Device.class.getDeclaredMethod(methodName, Context.class);
				UNDERLINE_PROPERTY_METHODS.put(property, method);
			} catch (NoSuchMethodException e) {
			}
		}
	}
	
	/**
	 * Invokes the reader statically with a null receiver. A SecurityException thrown inside the
	 * reader is logged and becomes a null result, and other reader failures are rethrown. An
	 * unknown key throws a NullPointerException from the map lookup, which the getters catch.
	 */
	private static Object invokeUnderlineMethod(Context context, String key)
			throws IllegalAccessException, InvocationTargetException {
		Object ret = null;
		try {
			ret = UNDERLINE_PROPERTY_METHODS.get(key).invoke(null, context);
		} catch (InvocationTargetException ex) {
			if (ex.getCause() instanceof SecurityException)
				Logger.error(TAG, "Insufficient permission to read property '" + key + "'.");
			else
				throw ex;
		}
		return ret;
	}

	/**
	 * When a reader returns null, as in the permission case, the cast to Boolean fails on
	 * unboxing; the exception is caught and false is returned.
	 */
	public static final boolean getBoolean(Context context, String key) {
		boolean ret = false;
		try {
			StorageManager storage = new StorageManager(context);
			Storage settings = storage.getStorage(Device.PROVIDER_STORAGE);
			if (settings.contains(key)) {
				ret = settings.getBoolean(key, false);
			} else {
				ret = (Boolean) invokeUnderlineMethod(context, key);
			}
		} catch (Exception e) {
			if (Logger.isLoggable(TAG, Log.WARN)) {
				Logger.error(TAG, "getBoolean(" + key + ")", e);
			}
		}
		return ret;
	}

	/**
	 * The -1 default also covers a key whose reader returns another type. For example,
	 * getInt(context, "device_id") casts a String to Integer, throws ClassCastException and
	 * returns -1.
	 */
	public static final int getInt(Context context, String key) {
		int ret = -1;
		try {
			StorageManager storage = new StorageManager(context);
			Storage settings = storage.getStorage(Device.PROVIDER_STORAGE);
			if (settings.contains(key)) {
				ret = settings.getInt(key, -1);
			} else {
				ret = (Integer) invokeUnderlineMethod(context, key);
			}
		} catch (Exception e) {
			if (Logger.isLoggable(TAG, Log.WARN)) {
				Logger.error(TAG, "getInt(" + key + ")", e);
			}
		}
		return ret;
	}
	
	/**
	 * No reader in the table returns a Long, so a value here comes from storage; otherwise the
	 * cast fails and -1 is returned.
	 */
	public static final long getLong(Context context, String key) {
		long ret = -1;
		try {
			StorageManager storage = new StorageManager(context);
			Storage settings = storage.getStorage(Device.PROVIDER_STORAGE);
			if (settings.contains(key)) {
				ret = settings.getLong(key, -1L);
			} else {
				ret = (Long) invokeUnderlineMethod(context, key);
			}
		} catch (Exception e) {
			if (Logger.isLoggable(TAG, Log.WARN)) {
				Logger.error(TAG, "getLong(" + key + ")", e);
			}
		}
		return ret;
	}
	
	/**
	 * Unlike the other getters, a null from a reader, including the permission case, is returned
	 * as null. The empty string is only the default when an exception is caught.
	 */
	public static final String getString(Context context, String key) {
		String ret = "";
		try {
			StorageManager settings = new StorageManager(context);
			Storage storage = settings.getStorage(Device.PROVIDER_STORAGE);
			if (storage.contains(key)) {
				ret = storage.getString(key, null);
			} else {
				ret = (String) invokeUnderlineMethod(context, key);
			}
		} catch (Exception e) {
			if (Logger.isLoggable(TAG, Log.WARN)) {
				Logger.error(TAG, "getString(" + key + ")", e);
			}
		}
		return ret;
	}
	
	// Devices without telephony are treated as tablets
	@SuppressLint("NewApi")
	private static final boolean isTabletDevice(Context context){
		// A device with telephony is judged by screen size. From API 13 its smallest width must be
		// at least 600 dp: 360 gives false and 600 gives true. Earlier releases need a screen size
		// class of large or above.
		boolean result = true;
		if (context.getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_TELEPHONY)) {
			
			Configuration config = context.getResources().getConfiguration();
			int screenSize = 0;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
				screenSize = config.smallestScreenWidthDp;
				result = (screenSize >= 600);
			} else {
				screenSize = config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
				result = (screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE);
			}
		}
		return result;
	}
	
	private static final String getEmptyString(Context context){
		return "";
	}
	
	private static final String getDeviceId(Context context){
		String deviceId = null;
		
		TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
    	if (null != tm) {
    		try
    		{
    			deviceId = tm.getDeviceId();
    		}
    		catch (SecurityException e)
    		{
    			Logger.error(TAG, "", e);
    		}
    	}
		// When the telephony id is missing, unreadable for lack of permission, or equal to the
		// literal below, the secure ANDROID_ID is returned instead.
		if (TextUtils.isEmpty(deviceId)
				|| deviceId.equals("000000000000000")) {
			deviceId = Secure.getString(context.getContentResolver(),
					Secure.ANDROID_ID);
		}
		
		return deviceId;
	}
	
	private static final int getPhoneType(Context context){
		// PHONE_TYPE_NONE is returned when no telephony service is available.
		int phoneType = TelephonyManager.PHONE_TYPE_NONE;
    	TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
    	if (null != tm) {
    		phoneType = tm.getPhoneType();
    	}
    	return phoneType;
	}
	
	/**
	 * Like the other telephony readers below, this returns null when the service is unavailable.
	 * It does not catch SecurityException, so invokeUnderlineMethod can log a missing permission.
	 */
	private static final String getPhoneNumber(Context context){
		String phoneNumber = null;
    	TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
    	if (null != tm) {
    		phoneNumber = tm.getLine1Number();
    	}
    	return phoneNumber;
	}
	
	private static final String getPhoneSubscriberId(Context context){
		String phoneSubscriberId = null;
    	TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
    	if (null != tm) {
    		phoneSubscriberId = tm.getSubscriberId();
    	}
    	return phoneSubscriberId;
	}
	
	private static final String getSimSerial(Context context) {
		String simSerial = null;
    	TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
    	if (null != tm) {
    		simSerial = tm.getSimSerialNumber();
    	}
    	return simSerial;
	}
	
	private static final String getSimOperatorId(Context context){
		String simOperatorId = null;
    	TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
    	if (null != tm) {
    		simOperatorId = tm.getSimOperator();
    	}
    	return simOperatorId;
	}
	
	private static final String getSimOperatorName(Context context){
		String simOperatorName = null;
    	TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
    	if (null != tm) {
    		simOperatorName = tm.getSimOperatorName();
    	}
    	return simOperatorName;
	}
	
	private static final String getSimOperatorCountry(Context context){
		String simOperatorCountry = null;
    	TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
    	if (null != tm) {
    		simOperatorCountry = tm.getSimCountryIso();
    	}
    	return simOperatorCountry;
	}
	
	private static final String getNetworkOperatorId(Context context){
		String networkOperatorId = null;
    	TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
    	if (null != tm) {
    		networkOperatorId = tm.getNetworkOperator();
    	}
    	return networkOperatorId;
	}
	
	private static final String getNetworkOperatorName(Context context){
		String networkOperatorName = null;
    	TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
    	if (null != tm) {
    		networkOperatorName = tm.getNetworkOperatorName();
    	}
    	return networkOperatorName;
	}
	
	private static final String getNetworkOperatorCountry(Context context){
		String networkOperatorCountry = null;
    	TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
    	if (null != tm) {
    		networkOperatorCountry = tm.getNetworkCountryIso();
    	}
    	return networkOperatorCountry;
	}
	
	private static final String getWifiMacAddress(Context context){
		String mac = null;
		// Returns null when there is no Wi-Fi service; otherwise it returns the MAC address from
		// the current connection info.
		WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
    	if (wifiManager != null) {
    		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
    		mac = wifiInfo.getMacAddress();
    	}
    	return mac;
	}
}
