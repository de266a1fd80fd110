/*
 * Keeps the app-locking state as static fields: the current and temporary mode names, a cached set
 * of packages allowed in the current mode, and one-shot pass flags. isLockNeededforModeApp checks
 * a package against that cache, and the cache is built from DataManager's stored list for the
 * mode. The mode-name setters and the protected-list writer persist through SharedPreferences
 * "Credentials" or DataManager, then signal observers on a content URI. allowMMS opens a short
 * timed window in which this app's own package passes the check.
 */
package com.zenrivio.modes.managers;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;

import com.intel.android.log.Logger;
import com.zenrivio.license.LicenseManagerDelegate;
import com.zenrivio.modes.AppInfo;
import com.zenrivio.resources.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class CredentialManager {
	

	private static String currModeName;
	private static String tempModeName;
	private static ArrayList<String> protectedList = null;

	private static List<AppInfo> mListeLocGrid;
	private static final String TAG = "CredentialManager";
	/**
	 * Length in milliseconds of the allowMMS window.
	 */
	private static final long DELAY = 2000;
	/**
	 * Allowed packages for the mode that built it. It is null until first use, and only key
	 * presence matters because every value is true.
	 */
	private static Map<String, Boolean> allowedAppsMap;
	private static Uri sContentUri;

	public static String mCurrPkgName = null;
	/**
	 * Wall-clock time in milliseconds of the last updateLockDetails call.
	 */
	public static long mBgTime = 0L;
	/**
	 * One-shot pass: set by updateLockDetails for another app's package, and consumed by the next
	 * disallowed check in isLockNeededforModeApp.
	 */
	public static boolean lckStatus = false;
	
	/* Briefly set by allowMMS() so that the app's own package is not locked. */
	public static boolean allowMMS = false;
	private static Timer sAllowMMSTimer;
	private static TimerTask sAllowMMSTask;
	
	/**
	 * Each call opens a window of DELAY (2000 ms) in which getAppStatus() allows this app's own
	 * package. One shared daemon Timer is used, and a later call restarts the window.
	 */
	public static synchronized void allowMMS() {
		allowMMS = true;
		// Cancelling the earlier task keeps an older timer from clearing the flag partway through
		// the new window.
		if (sAllowMMSTask != null) {
			sAllowMMSTask.cancel();
		}
		TimerTask task = new TimerTask() {

			@Override
			public void run() {
				synchronized (CredentialManager.class) {
					// A task that was already running when a newer call replaced it finds it is no
					// longer current, and leaves the flag alone.
					if (sAllowMMSTask != this) {
						return;
					}
					System.out.println("RESETTING ALLOW MMS FLAG");
					allowMMS = false;
					sAllowMMSTask = null;
				}
			}
		};

		sAllowMMSTask = task;
		if (sAllowMMSTimer == null) {
			// Daemon timer, so a pending reset does not keep the process alive.
			sAllowMMSTimer = new Timer(true);
		}
		sAllowMMSTimer.schedule(task, DELAY);
		
	}

	public static synchronized void updateAppCache(String modeName, Context context) {
		Logger.debug(TAG, "Updating app profile cache");
		// Rebuilt from scratch each time, so packages removed from the mode stop being allowed.
		allowedAppsMap = new HashMap<String, Boolean>();
		ArrayList<String> list = getProtectedList(context, modeName);
		for (int i = 0; i < list.size(); i++) {
			allowedAppsMap.put(list.get(i), true);
		}
		Logger.debug(TAG, "App Profile Cache updated.");

	}

	/**
	 * A package passes when it is cached for the mode, when it is this app's own package during
	 * the allowMMS window, or when it is "android". modeName is used only if the cache is still
	 * null.
	 */
	private synchronized static boolean getAppStatus(String modeName, String pkgName, Context context) {
		if (allowedAppsMap == null) {
			updateAppCache(modeName, context);
		}
		return allowedAppsMap.get(pkgName) != null || (allowMMS && pkgName.equalsIgnoreCase(context.getPackageName()))
				|| "android".equals(pkgName);
	}
	
	/**
	 * Persists the name first, then rebuilds the cache, then notifies, so observers react after
	 * the new cache is in place.
	 */
	public static void setCurrModeName(String currModeName,Context context) {
		setCurrModeNameinSharedPreference(currModeName,context);
		updateAppCache(currModeName, context);
		notifyChanged(context);
	}
	
	private static void setCurrModeNameinSharedPreference(String currModeName,Context context) {
		CredentialManager.currModeName = currModeName;
		// Mode 0 is MODE_PRIVATE; commit writes synchronously before returning.
		SharedPreferences settings = context.getSharedPreferences("Credentials", 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("currModeName", CredentialManager.currModeName);
		editor.commit();
	}

	public static String getCurrModeName(Context context) {
		return getCurrModeNameFromSharedPreference(context);
	}
	
	private static String getCurrModeNameFromSharedPreference(Context context) {
		SharedPreferences settings = context.getSharedPreferences("Credentials", 0);
		// Returns "" when no mode was ever stored, and refreshes the static copy as a side effect.
		currModeName = settings.getString("currModeName", "");
		return currModeName;
	}
	
	public static String getTempModeName(Context context) {
		return getTempModeNameFromSharedPreference(context);
	}

	private static String getTempModeNameFromSharedPreference(Context context) {
		SharedPreferences settings = context.getSharedPreferences("Credentials", 0);
		tempModeName = settings.getString("tempModeName", "");
		return tempModeName;
	}

	public static void setTempModeName(String tempModeName, Context context) {
		setTempModeNameinSharedPreference(tempModeName, context);
	}

	private static void setTempModeNameinSharedPreference(String tempModeName, Context context) {
		CredentialManager.tempModeName = tempModeName;
		SharedPreferences settings = context.getSharedPreferences("Credentials", 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("tempModeName", CredentialManager.tempModeName);
		editor.commit();
	}

	public static ArrayList<String> getProtectedList(Context context, String modeName) {

		protectedList = DataManager.getProtectedList(context, modeName);

		return protectedList;

	}
	
	

	/**
	 * Persists the list and notifies observers, but leaves the allowed-app cache unchanged. Only
	 * updateAppCache or setCurrModeName rebuild that cache.
	 */
	public static void setProtectedListGrid(ArrayList<String> myArrayList, Context context, String modeName, String customModeName, int modeStatus) {

		
		DataManager.setProtectedListGrid(myArrayList, context, modeName, customModeName, modeStatus);
		
		notifyChanged(context);
	}

	public static boolean setNewModeNameInDB(Context context,String oldModeName, String newModeName) {
		boolean retval = DataManager.setModeNameInDB(context, oldModeName, newModeName);
		
		// Observers are notified only when the rename actually succeeded.
		if (retval) {
			notifyChanged(context);
		}
		return retval;
	}

	public static List<AppInfo> getListGrid() {
		return mListeLocGrid;
	}

	public static void setListGrid(List<AppInfo> list) {

		mListeLocGrid = list;

	}

	/**
	 * Returns true when the package is not allowed and no pass is pending. Example: after
	 * updateLockDetails("x"), the first check of a disallowed x returns false and clears
	 * lckStatus, and the next check returns true.
	 */
	public static boolean isLockNeededforModeApp(String pkgName, Context context) {
		boolean retVal = false;
		if (!getAppStatus(getCurrModeName(context), pkgName, context)) {
			if (lckStatus) {
				lckStatus = false;
			} else {
				retVal = true;
			}
		}
		return retVal;
	}

	/**
	 * Linear, case-insensitive scan of installed packages; returns null if none matches.
	 */
	private static PackageInfo getPackageInfo(String pkgName, Context context) {
		PackageInfo info = null;
		List<PackageInfo> packList = context.getPackageManager().getInstalledPackages(0);
		for (int i = 0; i < packList.size(); i++) {
			PackageInfo pack = packList.get(i);
			if (pack.packageName.equalsIgnoreCase(pkgName)) {
				info = pack;
				break;
			}
		}
		return info;
	}

	private static boolean isSystemPackage(PackageInfo pkgInfo) {
		return ((pkgInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0);
	}

	/**
	 * Opening this app's own package clears any pending pass, while any other package grants one;
	 * the time is recorded either way.
	 */
	public static void updateLockDetails(String packageName, Context context) {
		System.out.println("Updating lock details to TRUE");
		if(context.getPackageName().equals(packageName)){
			CredentialManager.lckStatus = false;
		}else{
			CredentialManager.lckStatus = true;
		}
		Date dt = new Date();
		mBgTime = dt.getTime();
	}
	
	private static void notifyChanged(Context context) {
		ensureContentUri(context);
		context.getContentResolver().notifyChange(sContentUri, null);
	}

	private static synchronized void ensureContentUri(Context context) {
		if (sContentUri == null) {
			sContentUri = Uri.parse(ContentResolver.SCHEME_CONTENT + "://" + context.getApplicationInfo().packageName
					+ "/am_cm");
		}
	}

	public static Uri getContentUri(Context context) {
		ensureContentUri(context);
		return sContentUri;
	}

	public static boolean isAppProfileActive(Context context) {
		// Modes are turned off on Amazon devices
		boolean result = false;
		// The profile counts as active only when the modes feature is licensed, the current mode
		// name is non-blank, and the manufacturer is not "Amazon".
		if(new LicenseManagerDelegate(context).isFeatureEnabled(context.getString(R.string.feature_modes))) {
			String currModeName = getCurrModeName(context);
			if (currModeName != null && currModeName.trim().length() > 0) {
				result = true;
			}
		
			if(Build.MANUFACTURER.equals("Amazon")) {
				result = false;
			}
		}
		return result;

	}
	
}
