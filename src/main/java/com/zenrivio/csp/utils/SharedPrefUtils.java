/*
 * Keeps the last recorded SDK version code in a private preferences file; the file name and the
 * key are both KEY_SDK_VERSION's string. isNewVersion compares the stored value with
 * CoreUtils.getVersionCode, so a caller can detect a higher code and then record it with
 * setSDKVersion.
 */
package com.zenrivio.csp.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenrivio.csp.common.PreferenceKeyType;

public class SharedPrefUtils {
	public static int getSDKVersion(Context c) {
		SharedPreferences pref = c.getSharedPreferences(
				PreferenceKeyType.KEY_SDK_VERSION.toString(),
				Context.MODE_PRIVATE);
		// Defaults to 0, so before the first setSDKVersion any positive version code counts as
		// new.
		return pref.getInt(PreferenceKeyType.KEY_SDK_VERSION.toString(),
				0);
	}

	public static boolean isNewVersion(Context c) {
		int sdkVersion = CoreUtils.getVersionCode(c);
		// Only a strictly higher current code counts; an equal or lower one returns false.
		return (getSDKVersion(c) < sdkVersion);
	}

	public static void setSDKVersion(Context c, int currentVC) {
		SharedPreferences pref = c.getSharedPreferences(
				PreferenceKeyType.KEY_SDK_VERSION.toString(),
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putInt(PreferenceKeyType.KEY_SDK_VERSION.toString(), currentVC);
		// commit writes synchronously before returning, so a following isNewVersion already sees
		// the new value.
		editor.commit();
	}
}
