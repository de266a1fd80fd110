/*
 * Package-manager helpers for app rows. They look up names and icons, test whether a package is
 * installed, and compare a package with this app's own.
 */
package com.zenrivio.ap.data;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.widget.ImageView;

import com.intel.android.log.Logger;
import com.zenrivio.utils.AppIconHelper;

import java.util.List;

public class Utils {

	private static final String TAG = "UIUtil";

	public static Drawable getAppIcon(Context context, PackageManager packageManager, String title) {
		return AppIconHelper.getAppIcon(context, title);
	}

	public static CharSequence getAppName(PackageManager packageManager, String packageName) {
		CharSequence packageName2 = null;
		try {
			ApplicationInfo appInfo = packageManager.getApplicationInfo(packageName, 0);
			packageName2 = appInfo.loadLabel(packageManager);
		} catch (NameNotFoundException e) {
			if (Logger.isLoggable(TAG, Log.WARN)) Logger.warn(TAG, "Cannot find the application info of "
					+ packageName, e);
			// On a missing package the name falls back to a single space rather than null, so
			// callers can show it directly.
			packageName2 = " ";
		}

		return packageName2;
	}

	public static boolean isAppExist(PackageManager pm, String packageName) {
		try {
			PackageInfo packageInfo = pm.getPackageInfo(packageName, 0);
			// Returns true only when lookup succeeds. A NameNotFoundException is logged and yields
			// false.
			if (packageInfo != null) return true;
		} catch (NameNotFoundException e) {
			if (Logger.isLoggable(TAG, Log.WARN)) Logger.warn(TAG, "isAppExist false package name is  + " + packageName);
		}

		return false;
	}

	/***
	 * Check whether the package is this app itself
	 */
	public static boolean isMMS(Context context, String packageName) {
		// True only when the name equals this app's own package name; a null packageName gives
		// false.
		if (context.getPackageName().equals(packageName)) return true;
		return false;
	}

	public static void setAppIcon(Context context, ImageView icon, String pkgName) {
		Drawable drawable = AppIconHelper.getAppIcon(context, pkgName);
		if (drawable != null)
			icon.setImageDrawable(drawable);
	}

	/** Update the app name from package manager. */
	public static void setAppName(PackageManager packageManager, List<AppData> list) {
		if (list != null && list.size() > 0) {
			// Walks from the end so that removing index i-1 does not shift entries still to be
			// visited. Example: in a list of 3 with a null at index 1, it visits 2, then removes
			// 1, then visits 0 correctly.
			for (int i = list.size(); i > 0; --i) {
				AppData appData = list.get(i - 1);
				// If one date in the list is null, remove it here
				if (appData == null) {
					list.remove(i - 1);
					// The logged index is i, which is one above the removed position.
					if (Logger.isLoggable(TAG, Log.ERROR)) Logger.error(TAG, "setAppName() index:" + i
							+ " data is null, remove this from list");
					continue;
				}

				try {
					ApplicationInfo appInfo = packageManager.getApplicationInfo(appData.pkgName, 0);
					CharSequence appName = appInfo.loadLabel(packageManager);
					if (appName != null) {
						appData.appName = appName.toString();
					}

				} catch (Exception e2) {
					Logger.debug(TAG, "*** AA Exception ***", e2);
					// Any lookup failure, not only an uninstalled package, removes the entry, so
					// the list ends up holding only apps whose names resolved.
					list.remove(i - 1);
					if (Logger.isLoggable(TAG, Log.ERROR)) Logger.error(TAG, "setAppName() index:" + i
							+ " app name is null, remove this from list");
					continue;
				}
			}
		}
	}
}
