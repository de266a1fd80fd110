/*
 * Loads an app's icon or logo by package name. It falls back to the system default activity icon
 * when the lookup throws or runs out of memory, and returns null when reaching the PackageManager
 * fails or there is none.
 */
package com.zenrivio.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

public class AppIconHelper {
	public static Drawable getAppIcon(final Context context, final String pkgName) {
		Drawable icon = null;

		try {

			PackageManager packageManager = context.getPackageManager();
			if (null != packageManager) {
				try {
					packageManager = context.getPackageManager();
					icon = packageManager.getApplicationIcon(pkgName);
				} catch (final Exception e) {
					// Also covers an unknown package, so a missing app still gets the default
					// icon.
					icon = packageManager.getDefaultActivityIcon();
				} catch (OutOfMemoryError oom) {
					icon = packageManager.getDefaultActivityIcon();
				}
			}
		} catch (final Exception e) {
			// For example, a null context throws here and the method returns null.
			icon = null;
		}

		return icon;
	}

	public static Drawable getAppLogo(final Context context, final String pkgName) {
		Drawable logo = null;

		try {
			PackageManager packageManager = context.getPackageManager();
			if (null != packageManager) {
				try {
					packageManager = context.getPackageManager();
					// getApplicationLogo returns null for an app with no logo, and that null is
					// returned as is, with no fallback.
					logo = packageManager.getApplicationLogo(pkgName);
				} catch (final Exception e) {
					logo = packageManager.getDefaultActivityIcon();
				} catch (OutOfMemoryError oom) {
					logo = packageManager.getDefaultActivityIcon();
				}
			}
		} catch (final Exception e) {
			logo = null;
		}

		return logo;
	}
}
