package com.ixsarix.utils;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.intel.android.log.Logger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/***
 * Class to provide utility methods to obtain device information
 * such as the device id.
 */
public class DeviceIdUtils {

    static final String TAG = "DeviceIdUtils";

    /**
     * Together with the 500 ms sleep, this allows up to 10 reads and about 4.5 s of blocking.
     */
    static final int MAX_DEVICE_ID_RETRY_COUNT = 10;
    private static final String TEST_MAC_ID = "9774d56d682e549c";

    /**
     * Map the hex value to a hex digit 0-9->0-9 0x0a-0x0f->A-F, anything
     * else maps to 0
     * 
     * @param c
     *            the hex value
     * @return a char representing the hex digit
     */
    public static char hexDigit(int c) {
        // Values 0, negative or above 15 all map to '0'.
        char d;

        switch (c) {
            case 10:
                d = 'A';
                break;
            case 11:
                d = 'B';
                break;
            case 12:
                d = 'C';
                break;
            case 13:
                d = 'D';
                break;
            case 14:
                d = 'E';
                break;
            case 15:
                d = 'F';
                break;
            default:
                d = (c > 0 && c < 10) ? (char) ('0' + c) : '0';
        }
        return d;
    }

    /**
     * Get the model
     * 
     * @return The model as a string
     */
    public static String getModel() {
        return android.os.Build.MODEL;
    }

    /**
     * Get the device ID: the Android ID, the IMEI or a fallback id.
     * 
     * @return String - The device ID
     */
    static String getDeviceId(Context context) {
        String deviceid = null;
        // When true, the Android ID is skipped and the telephony device id is read. When false,
        // only the Android ID is tried before the fallback.
        boolean useTelephony = shouldUseAndroidId(context);

        // Breaking out of this labelled block with a non-null id skips the fallback below. The
        // plain break inside the loop leaves only the loop.
        retry_loop: {
            if (!useTelephony)
            {
                deviceid = getAndroidId(context);
                if(Logger.isLoggable(TAG, Log.DEBUG))
                	Logger.d(TAG, "USE_ANDROID_ID_AS_DEVICE_ID is false . Android ID found is " + deviceid);
                // A null Android ID means it was absent or matched the test value, and the code falls through to
                // the fallback id.
                if(null != deviceid) return deviceid;
            }
            if (useTelephony && !isEmulator()) {
                try {
                    TelephonyManager tmgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                    // If we're not an emulator...
                    if (!isEmulator()) {
                    	// Blocks the calling thread between attempts. A non-null id on attempt i
                    	// ends the search at once.
                    	for (int i = 1; ; i++) {
                    		deviceid = tmgr.getDeviceId();
                    		if (deviceid != null) {
                    			if (Logger.isLoggable(TAG, Log.DEBUG)) {
                    				Logger.d(TAG, "Got device ID: " + deviceid + " on retry count =" + i);
                    			}
                    			break retry_loop;
                    		}
                    		if (i == MAX_DEVICE_ID_RETRY_COUNT) {
                    			break;
                    		}
                    		// sleep for a while before we read deviceId
                    		if (Logger.isLoggable(TAG, Log.DEBUG)) {
                    			Logger.d(TAG, "Sleep for a while before we read deviceId, retry count ="+i);
                    		}
                    		Thread.sleep(500);
                    	}
                    	if (Logger.isLoggable(TAG, Log.DEBUG)) {
                			Logger.d(TAG, "Could not find DeviceID with retry count MAX_DEVICE_ID_RETRY_COUNT = " +MAX_DEVICE_ID_RETRY_COUNT);
            			}
                    } else {
                        // It's an emulator
                        Logger.d(TAG,
                                "Emulator detected. Setting device Id to null so that a dummy device id will get created.");
                        deviceid = null;
                    }
                } catch (Exception e) {
                }
            }
        }

        // If the imei doesn't exist (e.g. wifi-only device) then use the fallback id
        if (deviceid == null) {
        	deviceid = getFallbackDeviceId(context);
            if (!TextUtils.isEmpty(deviceid)) {
                if (Logger.isLoggable(TAG, Log.DEBUG)) {
                    Logger.d(TAG,
                            "No telephony hardware. " +
                                    "Using device Id - " + deviceid);
                }
            }           
            // The following logging is added to catch those devices where telephony hardware is present but
            // the call to getDeviceId() returns a NULL.
            if (useTelephony) {
                Logger.d(TAG,
                        "Telephony hardware present but NULL imei returned." +
                                " Try to get the non telephony device id");
            }
        }

        // Never null, since the fallback always produces an id.
        return deviceid;

    }

    /**
     * Get the device property
     * 
     * @param field_name
     *            The property to retrieve
     * @return The property value
     */
    public static String getSystemProperty(String field_name) {
        String value;

        // Any lookup failure, such as a missing class or method, yields null from invokeMethod and
        // then "". A throw inside the invoked method still propagates.
        value = (String) (invokeMethod(
                findMethod(classForName("android.os.SystemProperties"), "get",
                        String.class), null, field_name));

        if (value == null) {
            value = "";
        }
        return value;
    }

    /**
     * Used to create imei/device id
     * 
     * @param str
     * @param keystr
     * @return device id
     */
    public static String keyedHex(String str, String keystr, Context context) {

        // Each output digit is (str char + key char) mod 16, with the key reused cyclically. For
        // example, '1' (49) with 'A' (65) gives 114 % 16 = 2, which is '2'. The output length
        // equals the input length, and the key must not be empty.
        StringBuffer r = new StringBuffer(str.length());

        int off = 0; // initial offset into key string
        char[] strc = str.toCharArray();

        for (char c : strc) {
            char k = keystr.charAt(off++ % keystr.length());
            // Char addition wraps at 65536, which is a multiple of 16, so the mod-16 result is
            // unaffected.
            c += k;

            c %= 16;

            r.append(hexDigit(c));
        }
        return r.toString();
    }

    /**
     * Used to create imei/device id
     * 
     * @param str
     * @param keystr
     * @return device id
     */
    public static String keyedHexDigits(String str, String keystr,
            Context context) {

        StringBuffer r = new StringBuffer(str.length());

        int off = 0; // initial offset into key string
        char[] strc = str.toCharArray();

        // Same per-character computation as keyedHex.
        for (char c : strc) {
            char k = keystr.charAt(off++ % keystr.length());
            c += k;

            c %= 16;
            r.append(hexDigit(c));
        }
        return r.toString();
    }

    /**
     * Find method for given class
     * 
     * @param class_name
     *            The class to find the method for
     * @param method_name
     *            The name of the method
     * @param classes
     *            The class of the method
     * @return The method instance
     */
    private static Method findMethod(Class<?> class_name, String method_name,
            Class<?>... classes) {
        Method m = null;
        try {
            // Any failure, including a null class, returns null instead of throwing.
            m = class_name.getDeclaredMethod(method_name, classes);
        } catch (Exception e) {
        }
        return m;
    }

    /**
     * 
     * @return String - A device ID based on multiple sources as a fallback
     * 
     */
    static String getFallbackDeviceId(Context ctx) {

    	String deviceid = null;
        int SDK_VERSION = getSdkVersion(ctx);

        // The serial number is read only on API 9 and above. Otherwise the MAC address is tried
        // next.
        if (SDK_VERSION >= 9) {
            deviceid = SerialNumberReader.getSerialNumber();
        }
        // Null, "unknown" and all-zero serials are discarded so the MAC address is tried.
        if (isInvalidId(deviceid)) {
            Logger.d(TAG, "Test device or emulator detected");
            deviceid = null;
        }

        if (deviceid == null || deviceid.length() == 0) {
        	if(null == deviceid){
        		deviceid = getMacAddressId(ctx);
        	}
        }

        if (deviceid == null)
            deviceid = "DMY" + android.os.Build.ID + System.currentTimeMillis();

        return deviceid;
    }

    /**
     * Checks if the device model indicates an emulator.
     * 
     * @return boolean
     */
    public static boolean isEmulator() {
        // Detection relies only on the model name.
        return getModel().equalsIgnoreCase("sdk")
                || getModel().equalsIgnoreCase("google_sdk");
    }

    /**
     * Checks whether the id is missing, "unknown" or all zeros.
     * 
     * @return boolean
     */
    private static boolean isInvalidId(String deviceid) {
        boolean isInvalid = false;

        if (deviceid == null)
            return true;
        if (deviceid.equalsIgnoreCase("unknown"))
            return true;

        // remove leading zeros
        while (deviceid.length() > 0 && deviceid.charAt(0) == '0') {
            deviceid = deviceid.substring(1);
        }
        if (deviceid.length() == 0)
            return true;

        return isInvalid;
    }

    public static int getSdkVersion(Context ctx) {
        return android.os.Build.VERSION.SDK_INT;
    }

    /**
     * Find a named system property
     * 
     * @param name
     *            The name of the system property
     * @return The system property
     */
    private static String readSystemProperty(String name) {
        // Unlike getSystemProperty, this returns null rather than "" when the property cannot be
        // read.
        return (String) (invokeMethod(
                findMethod(classForName("android.os.SystemProperties"), "get",
                        String.class), null, name));
    }

    /**
     * Find the class for a particular class name
     * 
     * @param name
     *            The name of the class
     * @return The Class instance
     */
    private static Class<?> classForName(String name) {

        Class<?> c = null;

        try {
            c = Class.forName(name);
        } catch (ClassNotFoundException e) {
        }

        return c;
    }

    /**
     * Invoke a specified method
     * 
     * @param m
     *            The method to invoke
     * @param target
     *            The target that method T will be invoked on
     * @param args
     *            The arguments to pass to method M
     * @return
     */
    @SuppressWarnings("unchecked")
    private static <T> T invokeMethod(Method m, Object target, Object... args) {

        T r = null;
        try {
            r = (T) m.invoke(target, args);
        } catch (InvocationTargetException e) {
            // Exceptions thrown by the invoked method reach the caller wrapped. All other
            // reflection failures give null.
            throw new RuntimeException(e);
        } catch (Exception e) {
        }
        return r;
    }

    public static boolean shouldUseAndroidId(Context context) {
        return (getSdkVersion(context) < 7
                || CommonPhoneUtils.hasTelephony(context));
    }

    private static String getAndroidId(Context context) {
        String androidID = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        // An Android ID containing the test value is treated as absent.
        if (androidID != null && androidID.contains(TEST_MAC_ID))
            androidID = null;

        return androidID;
    }

    private static String getMacAddressId(Context context) {
        String macStr = getMacAddress2(context);
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.d(TAG,
                    "Got MAC address - " + macStr);
        }

        if (macStr != null) {
            StringBuffer buf = new StringBuffer(10);
            // Keeps only hex digits, dropping separators, so "00:1A:2b" becomes "001A2b" with case
            // preserved.
            for (int i = 0; i < macStr.length(); i++) {
                char c = macStr.charAt(i);
                if (Character.isDigit(c) || c >= 'A' && c <= 'F'
                        || c >= 'a' && c <= 'f') {
                    buf.append(c);
                }
            }
            macStr = buf.toString();
        }
        return macStr;
    }

    private static String getMacAddress2(Context context) {
        String macAddress = null;
        WifiManager wifiMgr = null;
        try {
            wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
            macAddress = wifiInfo.getMacAddress();
        } catch (Exception e) {
            Logger.e(TAG, "Exception in finding IMEI", e);
        }
        return macAddress;
    }

}
