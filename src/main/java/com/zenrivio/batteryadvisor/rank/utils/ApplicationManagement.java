/*
 * Static helpers over PackageManager, ActivityManager and DevicePolicyManager with no instance
 * state. They classify packages as system, meaning the system flag or an active device admin, and
 * list installed packages. They also check whether a package is running or in the background, and
 * fetch its icon and label. Other helpers open its settings detail page, match a fixed allow list
 * and hash a package's APK file with SHA-256. getPackageHash is the only synchronized method, so
 * concurrent hash requests run one at a time on the class lock.
 */
package com.zenrivio.batteryadvisor.rank.utils;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.intel.android.log.Logger;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

public class ApplicationManagement {
	private static final String TAG = "ApplicationManagement";
	public static final String APP_PKG_NAME_22 = "pkg";
	public static final String APP_PKG_NAME_21 = "com.android.settings.ApplicationPkgName";
	
	public static final String APP_DETAILS_PACKAGE_NAME = "com.android.settings";
	public static final String APP_DETAILS_CLASS_NAME = "com.android.settings.InstalledAppDetails";
	
	public final static String SCHEME = "package";
	
	public static boolean isSystemApp(Context context, int pid, String packageName) {
		boolean isSystem = false;
		// A pid of -1 or an empty name yields true without querying the package manager.
		if (pid != -1 && !TextUtils.isEmpty(packageName)) {
			PackageManager pm = context.getPackageManager();
			try {
				ApplicationInfo info = pm.getApplicationInfo(packageName, 0);

				if ((info.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
					isSystem = true;
				}
			} catch (NameNotFoundException e) {
				Logger.d(TAG, e.toString());
			}
			if (!isSystem) {
				if (isAdiminRightApps(context, packageName)) {
					isSystem = true;
					if (Logger.isLoggable(TAG, Log.DEBUG)) {
						Logger.d("adminActive", "packageName=" + packageName + " true");
					}
				}
			}
		} else {
			// Unknown process or package is treated as a system app
			isSystem = true;
		}
		return isSystem;
	}

	public static boolean isInstalledApp(Context context, String packageName) {
		return installedApp(context).contains(packageName);
	}

	public static List<String> installedApp(Context context) {
		List<String> installedPackageName = new ArrayList<String>();
		try {
			PackageManager pm = context.getApplicationContext()
					.getPackageManager();
			// Returns null when the manager or package list is null. Any other exception is
			// swallowed and returns whatever names were gathered before it.
			if (pm == null) {
				return null;
			}

			List<PackageInfo> pkgs = pm.getInstalledPackages(0);
			if (pkgs == null) {
				return null;
			}
			for (PackageInfo pkg : pkgs) {
				String pkgname = pkg.packageName;
				installedPackageName.add(pkgname);
			}
		} catch (Exception e) {
		}
		return installedPackageName;
	}

	public static boolean isRunning(Context context, String packageName) {
		boolean isRunning = false;
		ActivityManager manager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		if (manager != null) {
			List<RunningAppProcessInfo> list = manager.getRunningAppProcesses();

			if (list == null)
				return false;

			// Returns true on the first process whose pkgList holds the name. A null entry ends
			// the scan with false even if later processes would match.
			for (RunningAppProcessInfo info : list) {
				if (info != null) {
					for (String pkg : info.pkgList) {
						if (pkg.equals(packageName)) {
							return true;
						}
					}
				} else {
					return false;
				}

			}
		}
		return isRunning;
	}
	
	/**
	 * Return drawable object for app icon
	 * 
	 * @param context
	 *            current application context
	 * @param packageName
	 *            the package name of the app
	 * @return drawable object if succeed, otherwise return null
	 */
	public static Drawable getIconByPackagename(Context context,
			String packageName) {
		final PackageManager packageManager = context.getPackageManager();
		Drawable icon = null;
		try {
			icon = packageManager.getApplicationIcon(packageName);
		} catch (NameNotFoundException e) {
			Logger.d(TAG, e.toString());
		}
		return icon;
	}
	
	/**
	 * Get application name by package name.
	 * @param context
	 * @param packageName
	 * @return
	 */
	public static String getAppNameByPackagename(Context context,
			String packageName) {
		String name = null;
		final PackageManager packageManager = context.getPackageManager();
		try {
			ApplicationInfo info = packageManager.getApplicationInfo(packageName,
					PackageManager.GET_META_DATA);
			name = packageManager.getApplicationLabel(info).toString();
		} catch (NameNotFoundException e) {
			Logger.d(TAG, e.toString());
		}

		return name;

	}


	/**
	 * True only when an active-admin component belongs to this package and isAdminActive confirms
	 * it. This lets isSystemApp treat device admins as system apps.
	 */
	private static boolean isAdiminRightApps(Context context, String packageName) {
		DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context
				.getSystemService(Context.DEVICE_POLICY_SERVICE);
		List<ComponentName> devicePolicyComponents = devicePolicyManager
				.getActiveAdmins();
		if (devicePolicyComponents != null) {
			for (ComponentName name : devicePolicyComponents) {
				if (packageName.equals(name.getPackageName())
						&& devicePolicyManager.isAdminActive(name)) {
					if (Logger.isLoggable(TAG, Log.DEBUG)) {
						Logger.d("adminActive", "devicePolicyManager packageName=" + packageName + " true");
					}
					return true;
				}
			}
		}
		if (Logger.isLoggable(TAG, Log.DEBUG)) {
			Logger.d("adminActive", "devicePolicyManager packageName=" + packageName + " false");
		}
		return false;
	}
	
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public static void showInstalledAppDetails(Context context, String packageName) {
		Intent intent = new Intent();
		final int apiLevel = Build.VERSION.SDK_INT;
		// Below API 9 the intent gets no action or data; only the flags are added before starting
		// it.
		if (apiLevel >= 9) {
			intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
			Uri uri = Uri.fromParts("package", packageName, null);
			intent.setData(uri);
		}
		// NEW_TASK is required when the context is not an Activity, since Android refuses to start
		// an activity from such a context without it.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(intent);
	}

	public static boolean isBackgroudApp(Context context, String packageName) {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		if(manager != null){
			List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
			if(processes != null){
				// Processes with an empty name are skipped. A match is background when its
				// importance is neither foreground nor visible.
				for(ActivityManager.RunningAppProcessInfo process : processes){
					if(!TextUtils.isEmpty(process.processName)){
						for(String pkg : process.pkgList){
							if(pkg.equals(packageName)){
								int importance = process.importance;
								if(importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE){
									return true;
								}
							}
						}
					}
				}
			}
		}
		return false;
	}

	public static boolean isWhiteList(String packagename) {
		// indexOf matches the two fragments anywhere in the name, not only as a prefix. The other
		// two names must match exactly.
		if (packagename.indexOf("com.zenrivio.") != -1
				|| packagename.equals("com.quavevex.suite")
				||packagename.equals("com.truekey.android")
				|| packagename.indexOf("com.elmetor.") != -1
				) {
			return true;
		}
		return false;
	}

	
	///Binarydata verify/////
	
	private static final String HASH_ALGORITHM = "SHA-256";

	/**
	 * The APK is read in 8 KB chunks, so memory use does not grow with file size.
	 */
	private static final int BUFFER_SIZE = 8 * 1024;
	

	/**
	 * Synchronized so that only one thread at a time computes a package hash.
	 * 
	 * @param context
	 * @param pkg
	 * @return SHA-256 hash of the package's apk, or null on failure
	 */
	static synchronized String getPackageHash(Context context, String pkg) {
		// A null context or an empty package name returns null. Any later failure, including an
		// unknown package, also returns null.
		if (context == null || pkg == null || pkg.length() == 0) {
			return null;
		} 
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(pkg, 0);
			
			return ApplicationManagement.getFileHashCode(pi.applicationInfo.sourceDir);
		} catch (Exception e) {

		}
		return null;
	}
	
	/**
	 * Computes the hex SHA-256 hash of a file.
	 * @param apkPath
	 * @return the hash, or null on failure
	 */
	private static String getFileHashCode(String apkPath) {
		String sHashCode = null;
		InputStream data = null;
		byte[] buffer = new byte[BUFFER_SIZE];

		try {
			MessageDigest digest = MessageDigest.getInstance(HASH_ALGORITHM);

			data = new FileInputStream(apkPath);
			int nRead = 0;
			// Reading stops when read returns 0 or -1, and each chunk is fed to the digest as it
			// arrives.
			while ((nRead = data.read(buffer)) > 0) {
				digest.update(buffer, 0, nRead);
			}
			byte[] ha = digest.digest();
			StringBuffer hh = new StringBuffer();
			for (int i = 0; i < ha.length; ++i) {
				// Adding 0x100 forces three hex digits, and substring(1) drops the leading one so
				// every byte gives exactly two digits. Example: 0x0A becomes 0x10A, "10a", then
				// "0a". A 32-byte digest gives 64 characters.
				hh.append(Integer.toHexString(0x100 + (ha[i] & 0x00FF))
						.substring(1));
			}

			sHashCode = hh.toString();

		} catch (Exception e) {

		} finally {
			// The stream is closed on every path, including after a failed read; close errors are
			// ignored.
			if (data != null) {
				try {
					data.close();
				} catch (Exception e) {
				}
			}
		}
		return sHashCode;
	}

	

}
