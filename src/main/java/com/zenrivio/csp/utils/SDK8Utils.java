/*
 * Answers hardware questions through PackageManager.hasSystemFeature, with one exception for
 * telephony on builds identified as "sdk" or "google_sdk".
 */
package com.zenrivio.csp.utils;

import android.content.Context;
import android.content.pm.PackageManager;

public class SDK8Utils {
	public static boolean hasGPSChipset(Context context) {
		return hasSystemFeature(context, "android.hardware.location.gps");
	}
	
	/**
	 * context must be non-null, because it is dereferenced without a check.
	 */
	private static boolean hasSystemFeature(Context context, final String feature) {
		PackageManager packageManager = context.getPackageManager();
		boolean result = packageManager.hasSystemFeature(feature);
		return result;
	}
	
	public static boolean hasTelephonyHardware(Context context) {
		boolean bResult = false;
		// When DeviceUtils.getPhoneIdentifier matches "sdk" or "google_sdk" ignoring case,
		// telephony is reported as present without asking the package manager.
		if (!(DeviceUtils.getPhoneIdentifier().equalsIgnoreCase("sdk") || DeviceUtils
				.getPhoneIdentifier().equalsIgnoreCase("google_sdk"))) {
			bResult = hasSystemFeature(context, "android.hardware.telephony");
		} else {
			bResult = true;
		}
		return bResult;
	}
}
