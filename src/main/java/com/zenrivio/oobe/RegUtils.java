/*
 * Registration helpers: a whitespace-aware empty check, a scan of installed applications for a
 * process-name prefix, and EULA acceptance read from the policy store and written both there and
 * to a private preferences file.
 */
package com.zenrivio.oobe;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.intel.android.log.Logger;
import com.zenrivio.registration.storage.RegPolicyManager;

import java.util.List;

final class RegUtils {
	private static final String TAG = "RegUtils";

	public static boolean isEmpty(String str) {
		// null, "" and "   " all count as empty.
		return str == null || str.trim().length() == 0;
	}

	public static boolean isMMSPartnerInstalled(Context context) {
		final PackageManager pkgMgr = context.getPackageManager();
		final List<ApplicationInfo> installedApps = pkgMgr
				.getInstalledApplications(0);
		final String quaveVexPkgName = context.getPackageName();
		for (ApplicationInfo appInfo : installedApps) {
			// The app's own package is matched case-insensitively and skipped before the prefix
			// test.
			if (appInfo.processName.equalsIgnoreCase(quaveVexPkgName)) {
				Logger.debug(TAG, "Same pkg ignore");
			} else if (appInfo.processName
					.startsWith("com.quavevex.suite")) {
				return true;
			}
		}
		return false;
	}

	public static boolean isEulaAccepted(Context context) {
		return RegPolicyManager.getInstance(context).hasEULABeenAccepted();
	}

	public static void setEulaAccepted(Context context) {
		RegPolicyManager.getInstance(context).setEULAAcceptance(true);
		forceAcceptEula(context);
	}

	/**
	 * commit() writes synchronously, so the flag is stored before setEulaAccepted returns.
	 */
	private static void forceAcceptEula(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(
				"eula", Context.MODE_PRIVATE);
		prefs.edit().putBoolean("eula.accepted", true)
				.commit();
	}
}
