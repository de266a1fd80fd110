/*
 * Reads SIM, network and build details through the Android telephony and package services and
 * turns them into identifiers: an operator code, its MCC and MNC, a subscriber ID, a roaming flag
 * and a '+'-prefixed dialing code. Every member is static, and the two lookup tables are shared
 * static state that initMappings fills lazily before the first country-code lookup. getCountryCode
 * gets an MCC from getOperator through getMCC, falls back to the IMSI from getCurrentIMSI and then
 * to the default locale, and maps the result through the MCC table. getCurrentIMSI depends on
 * state kept by the config manager, so the order in which IMSIs of different lengths are seen
 * changes its output. Exceptions inside the try blocks of getOperator, getCurrentIMSI and
 * isDeviceRoaming are caught and logged, not propagated.
 */
package com.zenrivio.cloudscan.mc20;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.intel.android.log.Logger;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Locale;

public class DeviceUtils {

	private static final String TAG = "DeviceUtils";
    /**
     * Read and written only inside the synchronized initMappings, and set only after both tables
     * are filled; while it is false the tables may be empty.
     */
    private static boolean mccToCCMappingDone = false; 
    /**
     * Keys are three-digit MCC strings and values are dialing codes without '+'. One value can
     * belong to several keys, e.g. "302" and "310" through "316" all give "1".
     */
    private static HashMap<String, String> mmcToCCMap = new HashMap<String, String>();
    /**
     * Locale to three-digit MCC. It is read only by getMCCFromLocale, the last fallback in
     * getCountryCode.
     */
    private static HashMap<Locale, String> localeToMCCCodeMap = new HashMap<Locale, String>();
	
    /**
     * The result is never empty. The MCC comes from the operator, else from the first three IMSI
     * characters, else from the default locale, and it is looked up with "65" as the fallback.
     * Example: roaming makes getMCC return "", an IMSI beginning "505" gives MCC "505", the table
     * gives "61" and the result is "+61".
     */
    public static String getCountryCode(Context ctx) {
    	
    	// Must run before any lookup, including the locale fallback below, which reads
    	// localeToMCCCodeMap without filling it.
    	initMappings();
    	
    	String mcc = DeviceUtils.getMCC(ctx);
    	// getMCC returns "" both when no usable operator is found and when the device is roaming,
    	// so a roaming device always takes the IMSI path. "000" can still arrive here because
    	// getOperator returns the network operator without validating it.
    	if(mcc.equals("") || mcc.equals("000")) {
	    	Logger.debug(TAG, "CDMA phone and MCC returned was blank");
	    	String imsi = DeviceUtils.getCurrentIMSI(ctx);
	    	Logger.debug(TAG, "Trying to get MCC from IMSI");
	    	// getCurrentIMSI returns "0" when there is no SIM and "" when no IMSI can be read;
	    	// both fail this length test and go to the locale. The three characters taken are not
	    	// checked to be digits.
	    	if (imsi != null && imsi.length() > 3) {
	    		mcc = imsi.substring(0,3);
	    	} else {
				// No usable IMSI, so fall back to a best guess
				// based on the default locale.
	    		mcc = DeviceUtils.getMCCFromLocale(Locale.getDefault()) ;
	    	}
			
	    	if (Logger.isLoggable(TAG, Log.DEBUG)) {
				Logger.debug(TAG, "MCC from IMSI = " + mcc);
		    }
    	}
	
		
    	// An MCC absent from the table, including one from the locale, yields null here. "525"
    	// also maps to "65", so the returned string alone cannot tell a real match from the
    	// fallback.
    	String countryCode = DeviceUtils.mmcToCCMap.get(mcc);
		if (countryCode == null) {
			countryCode = "65"; // Just return a default value	
		}
		countryCode = "+" + countryCode;
		return countryCode;
    }
	
    /**
     * The dialing code (without "+") of a 3-digit mobile country code, or "" when the MCC is not
     * in the map.
     */
    public static String getCountryCodeFromMCC(String mcc) {
    	// Without this the table is empty, so every lookup misses and "" is returned.
    	initMappings();
    	String countryCode = mcc == null ? null : DeviceUtils.mmcToCCMap.get(mcc);
    	return countryCode == null ? "" : countryCode;
    }

    /**
     * Both tables are filled at most once. The flag is only read and set inside this synchronized
     * method, so concurrent first callers cannot fill them twice.
     */
    private static synchronized void initMappings() {
    	if(!mccToCCMappingDone) {
    		// Initialize MCC to CountryCode mapping
    		DeviceUtils.initMCCToCCMapping();
    		
    		// Initialize Locale to MCC mapping
    		DeviceUtils.initLocaleToMCC();
    		// Set last, so if filling throws, the flag stays false and the next call fills again,
    		// rewriting entries with the same values.
    		mccToCCMappingDone = true;
    	}
    }
	
    /**
     * Possible outcomes: "0" when the SIM is absent, except on a CDMA phone that still reports an
     * IMSI; "" when no IMSI can be read, the hardware check fails or a short IMSI cannot be
     * extended; otherwise the IMSI. An IMSI of 6 to 12 characters is extended and then capped at
     * 15.
     */
    private static String getCurrentIMSI(Context context) {

		String imsi = null;
		try {
			// If getSystemService or any telephony call throws, the catch below keeps whatever
			// imsi already held, and the hardware check still runs.
			TelephonyManager manager = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			imsi = manager.getSubscriberId();
			/** 
			 * When the SIM is absent, a CDMA phone may still report an IMSI;
			 * in that case it is used as usual.
			 */
			if (manager.getSimState() == TelephonyManager.SIM_STATE_ABSENT) {
				if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA) {
					if(imsi == null)
						return "0";
					if (Logger.isLoggable(TAG, Log.DEBUG)) {
						Logger.debug(TAG, "Special case Sim state is absent but IMSI is available IMSI - "+imsi);
					}
				} else {
					/**
					 * Non-CDMA phone with no SIM inserted: send "0"
					 */
					return "0";
				}
			}

			if (imsi != null) {	
				// The cast requires the factory to return a ConfigMgrImpl. Any other type throws
				// ClassCastException, which the catch logs, leaving the raw IMSI.
				ConfigMgrImpl configMgr = (ConfigMgrImpl) ConfigMgrFactory
						.getConfigMgr(context);
				// Only lengths 6 to 12 count as short. Every other length, including 1 to 5, takes
				// the else branch and marks a normal IMSI as seen.
				if (imsi.length() > 5 && imsi.length() < 13) {
					// Order matters: once setNormalIMSIUsed has been called, every later short
					// IMSI is discarded instead of being extended.
					if (configMgr.isNormalIMSIUsed()) {
						/** Short IMSI seen after Normal IMSI */
						Logger.debug(TAG,
								"Short IMSI found but WS has seen a normal IMSI earlier!. Return IMSI as null");
						imsi = null;
					} else {
						/*
						 * Short IMSI: append part of the SIM serial number
						 * and cap the result at 15 digits.
						 */

						String imsiSub = getSIMSerialNumberPart(context);
						if (imsiSub != null) {
							// Example: a 10-digit IMSI plus the 7 characters taken from a
							// 20-character serial is 17 long and is cut to its first 15.
							imsi += imsiSub;
							if (imsi.length() > 15) {
								imsi = imsi.substring(0, 15);
							}
							if (Logger.isLoggable(TAG, Log.DEBUG)) {
								Logger.debug(TAG, "Short IMSI found. IMSI with SIM Serial Number - "+imsi);
							}
						} else {
							Logger.debug(TAG,
									"Serial number cannot be obtained. Return IMSI as null");
							imsi = null;
						}
					}
				} else {
					/** Remember normal IMSI seen */
					configMgr.setNormalIMSIUsed();
				}
			}

		} catch (Exception e) {
			Logger.error(TAG, "Exception in trying to get current IMSI",e);
		}

		/** Check if device is mobile and has phone hardware */
		if (hasTelephonyHardware(context) == false) {
			Logger
					.debug(TAG,
							"Device says that telephony hardware is not present! Send blank IMSI");
			imsi = null;
		}

		// Callers therefore get "" instead of null.
		if (imsi == null)
			imsi = "";

		return imsi;

	}
    
    
    public static String getDeviceModel() {
        return TextUtils.isEmpty(Build.MODEL) ? "unknown" : Build.MODEL;
    }
    
    
    /**
     * Example: operator "31026" gives "310" when not roaming. An operator of three or fewer
     * characters, or a roaming device, gives "".
     */
    private static String getMCC(Context context) {
        String mcc = "";
        String operator = getOperator(context);
        if (operator != null && operator.length() > 3) {
            // Blanking here sends getCountryCode to the IMSI path whenever isDeviceRoaming reports
            // true.
            if (isDeviceRoaming(context)) {
                mcc = "";
            } else {
                mcc = operator.substring(0, 3);
            }
        }
        return mcc;
    }

    /**
     * Reads the locale table without calling initMappings; before the tables are filled, every
     * locale returns "310".
     */
    static String getMCCFromLocale(Locale locale) {
    	
    	String mccCode = localeToMCCCodeMap.get(locale);
    	if (mccCode == null) {
    		mccCode = "310";  // Just return the mcc code for USA
    	}
    	return mccCode;
    }
    
    
    /**
     * Everything after the first three operator characters, e.g. "31026" gives "26". Unlike
     * getMCC, it ignores roaming.
     */
    public static String getMNC(Context context) {
        String mnc = "";
        String operator = getOperator(context);
        if (operator != null && operator.length() > 3) {
            mnc = operator.substring(3);
        }
        return mnc;
    }

    
    public static String getManufacture() {
        return TextUtils.isEmpty(Build.MANUFACTURER) ? "unknown" : Build.MANUFACTURER;
    }
    
    /**
     * Tries three sources in turn, moving on while the value fails isValidOperator. First the SIM
     * operator, then for CDMA phones the ro.cdma.home.operator.numeric system property, then the
     * network operator, which is returned without validation.
     */
    public static String getOperator(Context context) {
        
    	String operator = "";
        TelephonyManager telephonyManager = null;
        
        try {
        	
        	telephonyManager = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            operator = telephonyManager.getSimOperator();
            
            if (!isValidOperator(operator)) {
            	// Cleared so that a CDMA lookup that fails, or a non-CDMA phone, leaves "" and the
            	// network operator is tried next.
            	operator = "";
            	if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA) {
                    try {
                        // Fall back to the CDMA home operator system property.
                        Class<?> systemProperties = Class.forName("android.os.SystemProperties");
                        // android.os.SystemProperties is not in the public SDK, so it is reached
                        // by reflection. invoke with a null receiver calls its static get(String).
                        Method getMethod = systemProperties.getMethod("get", new Class<?>[] { String.class });
                        operator = (String) getMethod
                                .invoke(null, new Object[] { "ro.cdma.home.operator.numeric" });
                    } catch (Exception e) {
                        Logger.error("DeviceUtils", "Exception thrown get operator of CDMA",e);
                        operator = "";
                    }
                }
            }
        	
            if (!isValidOperator(operator)) {
            	operator = telephonyManager.getNetworkOperator();
            }
            
        }
        catch (Exception e) {
        	// Returns the last value assigned before the exception. That is "" if the service
        	// lookup or SIM read failed, or the last value reached if a later step failed.
        	Logger.error( "DeviceUtils","Exception thrown getOperator ", e);
		}
        
        return operator;
    }
    
    /**
     * Use Build.MODEL to be phone identifier
     */
    static String getPhoneIdentifier() {
        return Build.MODEL;
    }
    
    
    /**
     * Reads the serial straight from TelephonyManager with no catch. Its only caller,
     * getSIMSerialNumberPart, is reached from inside getCurrentIMSI's try.
     */
    private static String getSIMSerial( Context context) {
		TelephonyManager manager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		String simSerialNumber = manager.getSimSerialNumber();
		
		/* Convert empty serial number to null */
		if (simSerialNumber != null && simSerialNumber.length() == 0)
			simSerialNumber = null;

		if (Logger.isLoggable(TAG, Log.DEBUG)) {
			Logger.debug(TAG,"SIM Serial - "+simSerialNumber);
		} 

		return simSerialNumber;
	}

    
    /**
     * Takes the serial from index 12 up to, but not including, its last character: a 19-character
     * serial yields 6 characters and a 20-character one yields 7. Shorter or missing serials yield
     * null, which makes getCurrentIMSI return "".
     */
    private static String getSIMSerialNumberPart(Context context) {
		String imsiSub = null;
		String simSerialNum = getSIMSerial( context);
		if (Logger.isLoggable(TAG, Log.DEBUG)) {
			Logger.debug(TAG,"Serial number found - "+simSerialNum);
		}
		
		if (simSerialNum != null && simSerialNum.length() >= 19) {
			// Serial number with at least 19 digits
			imsiSub = simSerialNum.substring(12, simSerialNum.length() - 1);
			if (Logger.isLoggable(TAG, Log.DEBUG)) {
				Logger.debug(TAG,"SIM Serial number part - "+imsiSub);
			}
		} else {
			imsiSub = null;
		}
		return imsiSub;
	}
    
    
    
    /**
	 * Returns whether the device has hardware that supports telephony.
	 * The detection is only done from SDK version 7 on; in all other
	 * cases, return true
	 * 
	 * @param context
	 * @return returns true or false
	 */

	static boolean hasTelephonyHardware(Context context) {

		/**
		 * Get the sdk int value; below 7 no detection is done
		 */
		int sdkint;
		try {
			// Parses the string form of the API level; parse failures take the catch below.
			sdkint = Integer.parseInt(Build.VERSION.SDK);
		} catch (Exception e) {
			// The error is logged only when debug logging is enabled for TAG.
			if (Logger.isLoggable(TAG, Log.DEBUG)) {
				Logger.error(TAG, "Error in parsing  " + Build.VERSION.SDK, e);
			}
			// If the SDK value cannot be parsed, treat it as an old SDK version.
			sdkint = 3;
		}

		if (sdkint < 7) {
			return true;
		}

		/**
		 * Emulators report these model names
		 */
		String identifier = getPhoneIdentifier();
		if (identifier.equalsIgnoreCase("sdk")
				|| identifier.equalsIgnoreCase("google_sdk")) {
			return true;
		}

		// On a device that is not an emulator and is at API level 7 or higher, the answer is the
		// package manager's android.hardware.telephony feature flag.
		return context.getPackageManager().hasSystemFeature(
				"android.hardware.telephony");

	}
	
	/**
     * Initialize values for locale mapping to MCC codes
     */
    private static void initLocaleToMCC() {
        // Keys match by Locale.equals, so only an exact language-and-country or language-only
        // locale hits. A default of en_IN matches neither ENGLISH nor US and gets "310" from the
        // fallback.
        localeToMCCCodeMap.put(Locale.CANADA, "302");
        localeToMCCCodeMap.put(Locale.CANADA_FRENCH, "302");
        localeToMCCCodeMap.put(Locale.CHINA, "460");
        localeToMCCCodeMap.put(Locale.CHINESE, "460");
        localeToMCCCodeMap.put(Locale.ENGLISH, "310");
        localeToMCCCodeMap.put(Locale.FRANCE, "208");
        localeToMCCCodeMap.put(Locale.FRENCH, "208");
        localeToMCCCodeMap.put(Locale.GERMAN, "262");
        localeToMCCCodeMap.put(Locale.GERMANY, "262");
        localeToMCCCodeMap.put(Locale.ITALIAN, "222");
        localeToMCCCodeMap.put(Locale.ITALY, "222");
        localeToMCCCodeMap.put(Locale.JAPAN, "441");
        localeToMCCCodeMap.put(Locale.JAPANESE, "441");
        localeToMCCCodeMap.put(Locale.KOREA, "450");
        localeToMCCCodeMap.put(Locale.KOREAN, "450");
        // In Java, Locale.CHINA, PRC and SIMPLIFIED_CHINESE are all zh_CN, so these puts write one
        // key. PRC stores "455", and SIMPLIFIED_CHINESE, coming later, restores "460"; reordering
        // them changes the zh_CN result. TAIWAN and TRADITIONAL_CHINESE likewise share zh_TW.
        localeToMCCCodeMap.put(Locale.PRC, "455");
        localeToMCCCodeMap.put(Locale.SIMPLIFIED_CHINESE, "460");
        localeToMCCCodeMap.put(Locale.TAIWAN, "466");
        localeToMCCCodeMap.put(Locale.TRADITIONAL_CHINESE, "466");
        localeToMCCCodeMap.put(Locale.UK, "235");
        localeToMCCCodeMap.put(Locale.US, "310");
    }
	
	
    /**
     * Several MCCs share one value, e.g. "424", "430" and "431" all give "971". Every key has
     * three characters, matching the substring length used by getMCC and getCountryCode, so a
     * longer or shorter MCC string never matches.
     */
    private static void initMCCToCCMapping() {
        DeviceUtils.mmcToCCMap.put("289", "995");
        DeviceUtils.mmcToCCMap.put("412", "93");
        DeviceUtils.mmcToCCMap.put("276", "355");
        DeviceUtils.mmcToCCMap.put("603", "213");
        DeviceUtils.mmcToCCMap.put("544", "1684");
        DeviceUtils.mmcToCCMap.put("213", "376");
        DeviceUtils.mmcToCCMap.put("631", "244");
        DeviceUtils.mmcToCCMap.put("365", "1264");
        DeviceUtils.mmcToCCMap.put("344", "1268");
        DeviceUtils.mmcToCCMap.put("722", "54");
        DeviceUtils.mmcToCCMap.put("283", "374");
        DeviceUtils.mmcToCCMap.put("363", "297");
        DeviceUtils.mmcToCCMap.put("505", "61");
        DeviceUtils.mmcToCCMap.put("232", "43");
        DeviceUtils.mmcToCCMap.put("400", "994");
        DeviceUtils.mmcToCCMap.put("364", "1242");
        DeviceUtils.mmcToCCMap.put("426", "973");
        DeviceUtils.mmcToCCMap.put("470", "880");
        DeviceUtils.mmcToCCMap.put("342", "1246");
        DeviceUtils.mmcToCCMap.put("257", "375");
        DeviceUtils.mmcToCCMap.put("206", "32");
        DeviceUtils.mmcToCCMap.put("702", "501");
        DeviceUtils.mmcToCCMap.put("616", "229");
        DeviceUtils.mmcToCCMap.put("350", "1441");
        DeviceUtils.mmcToCCMap.put("402", "975");
        DeviceUtils.mmcToCCMap.put("736", "591");
        DeviceUtils.mmcToCCMap.put("218", "387");
        DeviceUtils.mmcToCCMap.put("652", "267");
        DeviceUtils.mmcToCCMap.put("724", "55");
        DeviceUtils.mmcToCCMap.put("348", "1284");
        DeviceUtils.mmcToCCMap.put("528", "673");
        DeviceUtils.mmcToCCMap.put("284", "359");
        DeviceUtils.mmcToCCMap.put("613", "226");
        DeviceUtils.mmcToCCMap.put("642", "257");
        DeviceUtils.mmcToCCMap.put("456", "855");
        DeviceUtils.mmcToCCMap.put("624", "237");
        DeviceUtils.mmcToCCMap.put("302", "1");
        DeviceUtils.mmcToCCMap.put("625", "238");
        DeviceUtils.mmcToCCMap.put("346", "1345");
        DeviceUtils.mmcToCCMap.put("623", "236");
        DeviceUtils.mmcToCCMap.put("622", "235");
        DeviceUtils.mmcToCCMap.put("730", "56");
        DeviceUtils.mmcToCCMap.put("460", "86");
        DeviceUtils.mmcToCCMap.put("732", "57");
        DeviceUtils.mmcToCCMap.put("654", "269");
        DeviceUtils.mmcToCCMap.put("629", "242");
        DeviceUtils.mmcToCCMap.put("548", "682");
        DeviceUtils.mmcToCCMap.put("712", "506");
        DeviceUtils.mmcToCCMap.put("612", "225");
        DeviceUtils.mmcToCCMap.put("219", "385");
        DeviceUtils.mmcToCCMap.put("368", "53");
        DeviceUtils.mmcToCCMap.put("280", "357");
        DeviceUtils.mmcToCCMap.put("230", "420");
        DeviceUtils.mmcToCCMap.put("630", "243");
        DeviceUtils.mmcToCCMap.put("238", "45");
        DeviceUtils.mmcToCCMap.put("638", "253");
        DeviceUtils.mmcToCCMap.put("366", "1767");
        DeviceUtils.mmcToCCMap.put("370", "1809");
        DeviceUtils.mmcToCCMap.put("514", "670");
        DeviceUtils.mmcToCCMap.put("740", "593");
        DeviceUtils.mmcToCCMap.put("602", "20");
        DeviceUtils.mmcToCCMap.put("706", "503");
        DeviceUtils.mmcToCCMap.put("627", "240");
        DeviceUtils.mmcToCCMap.put("657", "291");
        DeviceUtils.mmcToCCMap.put("248", "372");
        DeviceUtils.mmcToCCMap.put("636", "251");
        DeviceUtils.mmcToCCMap.put("288", "298");
        DeviceUtils.mmcToCCMap.put("542", "679");
        DeviceUtils.mmcToCCMap.put("244", "358");
        DeviceUtils.mmcToCCMap.put("208", "33");
        DeviceUtils.mmcToCCMap.put("742", "594");
        DeviceUtils.mmcToCCMap.put("547", "689");
        DeviceUtils.mmcToCCMap.put("628", "241");
        DeviceUtils.mmcToCCMap.put("607", "220");
        DeviceUtils.mmcToCCMap.put("282", "995");
        DeviceUtils.mmcToCCMap.put("262", "49");
        DeviceUtils.mmcToCCMap.put("620", "233");
        DeviceUtils.mmcToCCMap.put("266", "350");
        DeviceUtils.mmcToCCMap.put("202", "30");
        DeviceUtils.mmcToCCMap.put("290", "299");
        DeviceUtils.mmcToCCMap.put("352", "1473");
        DeviceUtils.mmcToCCMap.put("340", "590");
        DeviceUtils.mmcToCCMap.put("535", "1671");
        DeviceUtils.mmcToCCMap.put("704", "502");
        DeviceUtils.mmcToCCMap.put("611", "224");
        DeviceUtils.mmcToCCMap.put("632", "245");
        DeviceUtils.mmcToCCMap.put("738", "592");
        DeviceUtils.mmcToCCMap.put("372", "509");
        DeviceUtils.mmcToCCMap.put("708", "504");
        DeviceUtils.mmcToCCMap.put("454", "852");
        DeviceUtils.mmcToCCMap.put("216", "36");
        DeviceUtils.mmcToCCMap.put("274", "354");
        DeviceUtils.mmcToCCMap.put("404", "91");
        DeviceUtils.mmcToCCMap.put("405", "91");
        DeviceUtils.mmcToCCMap.put("510", "62");
        DeviceUtils.mmcToCCMap.put("432", "98");
        DeviceUtils.mmcToCCMap.put("418", "964");
        DeviceUtils.mmcToCCMap.put("272", "353");
        DeviceUtils.mmcToCCMap.put("425", "972");
        DeviceUtils.mmcToCCMap.put("222", "39");
        DeviceUtils.mmcToCCMap.put("338", "1876");
        DeviceUtils.mmcToCCMap.put("441", "81");
        DeviceUtils.mmcToCCMap.put("440", "81");
        DeviceUtils.mmcToCCMap.put("416", "962");
        DeviceUtils.mmcToCCMap.put("401", "7");
        DeviceUtils.mmcToCCMap.put("639", "254");
        DeviceUtils.mmcToCCMap.put("545", "686");
        DeviceUtils.mmcToCCMap.put("467", "850");
        DeviceUtils.mmcToCCMap.put("450", "82");
        DeviceUtils.mmcToCCMap.put("419", "965");
        DeviceUtils.mmcToCCMap.put("437", "996");
        DeviceUtils.mmcToCCMap.put("457", "856");
        DeviceUtils.mmcToCCMap.put("247", "371");
        DeviceUtils.mmcToCCMap.put("415", "961");
        DeviceUtils.mmcToCCMap.put("651", "266");
        DeviceUtils.mmcToCCMap.put("618", "231");
        DeviceUtils.mmcToCCMap.put("606", "218");
        DeviceUtils.mmcToCCMap.put("295", "423");
        DeviceUtils.mmcToCCMap.put("246", "370");
        DeviceUtils.mmcToCCMap.put("270", "352");
        DeviceUtils.mmcToCCMap.put("455", "853");
        DeviceUtils.mmcToCCMap.put("294", "389");
        DeviceUtils.mmcToCCMap.put("646", "261");
        DeviceUtils.mmcToCCMap.put("650", "265");
        DeviceUtils.mmcToCCMap.put("502", "60");
        DeviceUtils.mmcToCCMap.put("472", "960");
        DeviceUtils.mmcToCCMap.put("610", "223");
        DeviceUtils.mmcToCCMap.put("278", "356");
        DeviceUtils.mmcToCCMap.put("551", "692");
        DeviceUtils.mmcToCCMap.put("534", "1670");
        DeviceUtils.mmcToCCMap.put("609", "222");
        DeviceUtils.mmcToCCMap.put("617", "230");
        DeviceUtils.mmcToCCMap.put("334", "52");
        DeviceUtils.mmcToCCMap.put("550", "691");
        DeviceUtils.mmcToCCMap.put("259", "373");
        DeviceUtils.mmcToCCMap.put("212", "377");
        DeviceUtils.mmcToCCMap.put("428", "976");
        DeviceUtils.mmcToCCMap.put("297", "382");
        DeviceUtils.mmcToCCMap.put("354", "1664");
        DeviceUtils.mmcToCCMap.put("604", "212");
        DeviceUtils.mmcToCCMap.put("643", "258");
        DeviceUtils.mmcToCCMap.put("414", "95");
        DeviceUtils.mmcToCCMap.put("649", "264");
        DeviceUtils.mmcToCCMap.put("536", "674");
        DeviceUtils.mmcToCCMap.put("429", "977");
        DeviceUtils.mmcToCCMap.put("204", "31");
        DeviceUtils.mmcToCCMap.put("362", "599");
        DeviceUtils.mmcToCCMap.put("546", "687");
        DeviceUtils.mmcToCCMap.put("530", "64");
        DeviceUtils.mmcToCCMap.put("710", "505");
        DeviceUtils.mmcToCCMap.put("614", "227");
        DeviceUtils.mmcToCCMap.put("621", "234");
        DeviceUtils.mmcToCCMap.put("242", "47");
        DeviceUtils.mmcToCCMap.put("422", "968");
        DeviceUtils.mmcToCCMap.put("410", "92");
        DeviceUtils.mmcToCCMap.put("552", "680");
        DeviceUtils.mmcToCCMap.put("423", "970");
        DeviceUtils.mmcToCCMap.put("714", "507");
        DeviceUtils.mmcToCCMap.put("537", "675");
        DeviceUtils.mmcToCCMap.put("744", "595");
        DeviceUtils.mmcToCCMap.put("716", "51");
        DeviceUtils.mmcToCCMap.put("515", "63");
        DeviceUtils.mmcToCCMap.put("260", "48");
        DeviceUtils.mmcToCCMap.put("268", "351");
        DeviceUtils.mmcToCCMap.put("330", "1787");
        DeviceUtils.mmcToCCMap.put("427", "974");
        DeviceUtils.mmcToCCMap.put("647", "262");
        DeviceUtils.mmcToCCMap.put("226", "40");
        DeviceUtils.mmcToCCMap.put("250", "7");
        DeviceUtils.mmcToCCMap.put("635", "250");
        DeviceUtils.mmcToCCMap.put("356", "1869");
        DeviceUtils.mmcToCCMap.put("358", "1758");
        DeviceUtils.mmcToCCMap.put("308", "508");
        DeviceUtils.mmcToCCMap.put("360", "1784");
        DeviceUtils.mmcToCCMap.put("549", "685");
        DeviceUtils.mmcToCCMap.put("292", "378");
        DeviceUtils.mmcToCCMap.put("626", "239");
        DeviceUtils.mmcToCCMap.put("420", "966");
        DeviceUtils.mmcToCCMap.put("608", "221");
        DeviceUtils.mmcToCCMap.put("220", "381");
        DeviceUtils.mmcToCCMap.put("633", "248");
        DeviceUtils.mmcToCCMap.put("619", "232");
        DeviceUtils.mmcToCCMap.put("525", "65");
        DeviceUtils.mmcToCCMap.put("231", "421");
        DeviceUtils.mmcToCCMap.put("293", "386");
        DeviceUtils.mmcToCCMap.put("540", "677");
        DeviceUtils.mmcToCCMap.put("637", "252");
        DeviceUtils.mmcToCCMap.put("655", "27");
        DeviceUtils.mmcToCCMap.put("214", "34");
        DeviceUtils.mmcToCCMap.put("413", "94");
        DeviceUtils.mmcToCCMap.put("634", "249");
        DeviceUtils.mmcToCCMap.put("746", "597");
        DeviceUtils.mmcToCCMap.put("653", "268");
        DeviceUtils.mmcToCCMap.put("240", "46");
        DeviceUtils.mmcToCCMap.put("228", "41");
        DeviceUtils.mmcToCCMap.put("417", "963");
        DeviceUtils.mmcToCCMap.put("466", "886");
        DeviceUtils.mmcToCCMap.put("436", "992");
        DeviceUtils.mmcToCCMap.put("640", "255");
        DeviceUtils.mmcToCCMap.put("520", "66");
        DeviceUtils.mmcToCCMap.put("615", "228");
        DeviceUtils.mmcToCCMap.put("539", "676");
        DeviceUtils.mmcToCCMap.put("374", "1868");
        DeviceUtils.mmcToCCMap.put("605", "216");
        DeviceUtils.mmcToCCMap.put("286", "90");
        DeviceUtils.mmcToCCMap.put("438", "993");
        DeviceUtils.mmcToCCMap.put("376", "1649");
        DeviceUtils.mmcToCCMap.put("641", "256");
        DeviceUtils.mmcToCCMap.put("255", "380");
        DeviceUtils.mmcToCCMap.put("424", "971");
        DeviceUtils.mmcToCCMap.put("430", "971");
        DeviceUtils.mmcToCCMap.put("431", "971");
        DeviceUtils.mmcToCCMap.put("235", "44");
        DeviceUtils.mmcToCCMap.put("234", "44");
        DeviceUtils.mmcToCCMap.put("310", "1");
        DeviceUtils.mmcToCCMap.put("311", "1");
        DeviceUtils.mmcToCCMap.put("312", "1");
        DeviceUtils.mmcToCCMap.put("313", "1");
        DeviceUtils.mmcToCCMap.put("314", "1");
        DeviceUtils.mmcToCCMap.put("315", "1");
        DeviceUtils.mmcToCCMap.put("316", "1");
        DeviceUtils.mmcToCCMap.put("332", "1340");
        DeviceUtils.mmcToCCMap.put("748", "598");
        DeviceUtils.mmcToCCMap.put("434", "998");
        DeviceUtils.mmcToCCMap.put("541", "678");
        DeviceUtils.mmcToCCMap.put("225", "39");
        DeviceUtils.mmcToCCMap.put("734", "58");
        DeviceUtils.mmcToCCMap.put("452", "84");
        DeviceUtils.mmcToCCMap.put("543", "681");
        DeviceUtils.mmcToCCMap.put("421", "967");
        DeviceUtils.mmcToCCMap.put("645", "260");
        DeviceUtils.mmcToCCMap.put("648", "263");
    }
	
		
    /**
     * Starts from true and keeps it when isNetworkRoaming reports roaming. Otherwise it compares
     * the IMSI's first three characters with the network operator's. Example: an IMSI starting
     * "310" with network "31026" gives false, and with network "23415" gives true. Only the MCC is
     * compared, so a different operator with the same MCC does not count as roaming.
     */
    static boolean isDeviceRoaming(Context context) {

		/*
		 * Two ways to determine roaming: isNetworkRoaming, or
		 * compare operator and IMSI
		 */
    	String imsi = "000";
    	String networkNumber = "000";
		
    	boolean isRoaming = true;
    	
		Logger.debug(TAG, "isDeviceRoaming");
		TelephonyManager manager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		if (manager.isNetworkRoaming()) {
			Logger.debug(TAG, "Device is Roaming");
			isRoaming = true;
		} else {
			try {
				networkNumber = manager.getNetworkOperator();
				imsi = manager.getSubscriberId();
			} catch (Exception e) {
				Logger.warn(TAG, "operator or imsi exception: ", e);
				// Nulling both makes the check below report not roaming when either read fails.
				networkNumber = null;
				imsi = null;
			}
			// A missing or short IMSI (6 to 12 digits) cannot be compared
			// with the network operator, so assume not roaming.
			if (imsi == null || (imsi.length() > 5 && imsi.length() < 13) || networkNumber ==null ||  (networkNumber.length() < 3 )) {
				isRoaming = false;
				Logger.debug(TAG, "Can't determin roaming state");

			} else {
				// Fall back in case isNetworkRoaming is false.
				if (Logger.isLoggable(TAG, Log.DEBUG)) {
					Logger.debug(TAG, "imsi " + imsi + "networkOperator "
							+ networkNumber);
				}

				if (imsi.startsWith(networkNumber.substring(0, 3))) {
					isRoaming = false;
				} else {
					isRoaming = true;
				}
			}

		}
		
		return isRoaming;
	}
    
    /**
     * Requires more than three characters and an MCC other than "000". For example, "00012" and
     * "310" are rejected, and "31026" is accepted.
     */
    private static boolean isValidOperator(String operator) {
        boolean isValid = false;
        if (operator != null && operator.length() > 3) {
            String mcc = operator.substring(0, 3);
            if (!mcc.equals("") && !mcc.equals("000")) {
                isValid = true;
            }
        }
        return isValid;
    }
}
