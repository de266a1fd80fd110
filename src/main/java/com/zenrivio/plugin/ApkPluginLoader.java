/*
 * Builds a plug-in loader from either an APK file path or an installed package name. Both
 * constructors first check the package signatures and then create a DexClassLoader over the APK.
 * They then check version compatibility through a class the plug-in provides, and map host
 * resource ids to plug-in ids by reflecting over the plug-in's R class. The static factories turn
 * every failure into a null result plus a log entry. A finished loader hands out the class loader,
 * a URI made of source, package and version code, and overlay Resources built from the APK path
 * and the id map.
 */
package com.zenrivio.plugin;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.util.Log;
import android.util.SparseIntArray;

import com.intel.android.defaults.SignatureChecker;
import com.intel.android.log.Logger;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;

final class ApkPluginLoader implements PluginLoader {
	private static final String TAG = "ApkPluginLoader";
	
	/**
	 * Uses the same weights as getVersionInt, so with all parts zero this is zero.
	 */
	private static final int MIN_SUPPORTED_PLUGIN_VERSION = 0x0 * 100 * 100 * 1000
															  + 0x0 * 100 * 1000
															  + 0x0 * 1000
															  + 0x0;
	/**
	 * Host version encoded by getVersionInt and shared by all loaders. Zero means it has not been
	 * read yet, so a version name that parses to zero is read again on every check.
	 */
	private static volatile int APPLICATION_VERSION = 0;
	
	private final String mUri;
	private final String mPath;
	private final ClassLoader mClassLoader;
	/**
	 * Maps host resource ids to the plug-in's ids for the same type and name.
	 */
	private final SparseIntArray mResourceIdMap;
	
	private ApkPluginLoader(Context context, PackageInfo info, ClassLoader parent) throws ClassNotFoundException, IllegalAccessException, InstantiationException, InvocationTargetException {
		// The signatures come from the installed package info and are checked before any plug-in
		// code is loaded.
		if (!SignatureChecker.verify(context, info.signatures)) {
			throw new SecurityException("Signatures not match!");
		}

		String path = info.applicationInfo.sourceDir;
		ClassLoader classLoader = loadDex(context, path, parent);

		// Null when the plug-in has no compatibility class
		mClassLoader = verifyClassLoader(context, classLoader);
		
		mPath = path;
		mUri = buildUri("APP", info.packageName, info.versionCode);
		// Uses the local class loader rather than mClassLoader, so the id map is built even when
		// the plug-in has no compatibility class.
		mResourceIdMap = buildResouceIdMap(context, info.packageName, classLoader);
	}
	
	private ApkPluginLoader(Context context, String path, ClassLoader parent) throws ClassNotFoundException, IllegalAccessException, InstantiationException, InvocationTargetException {
	PackageParserProxy packageParser = new PackageParserProxy(context, path);
		
		if (!SignatureChecker.verify(context, packageParser.getSignatures())) {
			throw new SecurityException("Signatures not match!");
		}
		
		ClassLoader classLoader = loadDex(context, path, parent);
		String packageName = packageParser.getPackageName();
		
		// Null when the plug-in has no compatibility class
		mClassLoader = verifyClassLoader(context, classLoader);

		mPath = path;
		mUri = buildUri("APK", packageName, packageParser.getVersionCode());
		mResourceIdMap = buildResouceIdMap(context, packageName, classLoader);
	}
	
	/**
	 * Returns null when the file is missing or when construction throws an Exception, including a
	 * signature mismatch, or the plug-in is incompatible.
	 */
	public static final PluginLoader getApkPluginLoader(Context context, String path, ClassLoader parent) {
		PluginLoader pluginLoader = null;
		
		// A missing file is logged at debug level only, while construction failures are logged as
		// warnings.
		if (new File(path).exists()) {
			try {
				pluginLoader = new ApkPluginLoader(context, path, parent);
			} catch (Exception | UnsupportedClassVersionError e) {
				if (Logger.isLoggable(TAG, Log.WARN))
					Logger.warn(TAG, "Load APK plug-in: " + path, e);
			}
		} else {
			if (Logger.isLoggable(TAG, Log.DEBUG))
				Logger.debug(TAG, "APK plug-in '" + path + "' doesn't exist");
		}
		
		return pluginLoader;
	}
	
	public static final PluginLoader getAppPluginLoader(Context context, String packageName, ClassLoader parent) {
		PluginLoader pluginLoader = null;
		
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
			pluginLoader = new ApkPluginLoader(context, packageInfo, parent);
		} catch (PackageManager.NameNotFoundException e) {
			if (Logger.isLoggable(TAG, Log.DEBUG))
				Logger.debug(TAG, "APP plug-in '" + packageName + "' doesn't exist");
		} catch (Exception | UnsupportedClassVersionError e) {
			if (Logger.isLoggable(TAG, Log.WARN))
				Logger.warn(TAG, "Load APP plug-in: " + packageName, e);
		}
		
		return pluginLoader;
	}
	
	@Override
	public ClassLoader getClassLoader() {
		return mClassLoader;
	}

	@Override
	public String getUri() {
		return mUri;
	}

	@Override
	public OverlayResources getOverlayResources(Resources resources) {
		// Each call opens a new AssetManager on the APK, and ApkResources is built to own it and
		// close it.
		return new ApkResources(AssetManagerProxy.newInstance(mPath), resources, mResourceIdMap);
	}
	
	protected static String buildUri(String prefix, String packageName, int versionCode) {
		return new StringBuilder(32).append(prefix).append('_').append(packageName).append('_').append(versionCode).toString();
	}
	
	protected static ClassLoader loadDex(Context context, String path, ClassLoader parent) {
		// Optimized dex output goes to the app's private extdex directory, and no native library
		// path is given.
		return new DexClassLoader(path, context.getDir("extdex", Context.MODE_PRIVATE).getAbsolutePath(), null, parent);
	}
	
	private static final void ensureAppVersion(Context context) {
		// Concurrent first calls may each read the version name, which only repeats the same
		// assignment.
		if (APPLICATION_VERSION == 0) {
			try {
				APPLICATION_VERSION = getVersionInt(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
			} catch (Exception e) {
				Logger.warn(TAG, "ensureAppVersion()", e);
			}
		}
	}
	
	// Encodes "a.b.c.d" as one integer; parts parsed before a failure are kept
	private static final int getVersionInt(String version) {
		String versions[];
		int value = 0;
		
		try {
			versions = version.split("\\.");
			value = Integer.parseInt(versions[0]) * 100 * 100 * 1000;
			value += Integer.parseInt(versions[1]) * 100 * 1000;
			value += Integer.parseInt(versions[2]) * 1000;
			value += Integer.parseInt(versions[3]);
		} catch (Exception e) {
			// A missing or non-numeric part stops parsing. For example, 2.5 gives 20,500,000 when
			// the third part throws, and a null version gives 0.
			if (Logger.isLoggable(TAG, Log.WARN))
				Logger.warn(TAG, "getVersionInt(" + version + ") = " + value);
		}
		
		return value;
	}
	
	private static ClassLoader verifyClassLoader(Context context, ClassLoader classLoader) throws IllegalAccessException, InstantiationException {
		try {
			ensureAppVersion(context);

			// A plug-in without this class still loads, but the catch below makes its class loader
			// null.
			Class<?> concreteClass = classLoader.loadClass("com.zenrivio.plugin.ConcretePluginCompatibility");
			
			PluginCompatibility pluginCompatibility = (PluginCompatibility) concreteClass.newInstance();
			String targetAppVersion = pluginCompatibility.getTargetAppVersion();
			String requiredAppVersion = pluginCompatibility.getRequiredAppVersion();
			
			// The factory methods catch UnsupportedClassVersionError and return null.
			if (APPLICATION_VERSION < getVersionInt(requiredAppVersion) || getVersionInt(targetAppVersion) < MIN_SUPPORTED_PLUGIN_VERSION) {
				throw new UnsupportedClassVersionError("targetVer = " + targetAppVersion + ", requiredVer = " + requiredAppVersion);
			}
		} catch (ClassNotFoundException e) {
			classLoader = null;
		}
		
		return classLoader;
	}
	
	private static final SparseIntArray buildResouceIdMap(Context context, String packageName, ClassLoader extClassLoader) {
		SparseIntArray intArray = new SparseIntArray();
		
		try {
			Resources resources = context.getResources();
			String contextPackageName = context.getPackageName();
			// Constants are read from the plug-in's own R class through its class loader, so each
			// field holds a plug-in id.
			Class<?> clazzR = extClassLoader.loadClass(packageName + '.' + "R");
			
			// Each nested class, such as drawable or string, names a resource type. Its int fields
			// are resource names, and the type check skips int[] fields.
			for (Class<?> clazz : clazzR.getClasses()) {
				String suffix = clazz.getSimpleName();
				
				for (Field field : clazz.getFields()) {
					if (Integer.TYPE.equals(field.getType())) {
						String name = field.getName();
						// Looks up the same name and type in the host package; zero means the host
						// has no such resource, so no mapping is added.
						int resId = resources.getIdentifier(name, suffix, contextPackageName);
						
						if (resId != 0) {
							// The key is the host id and the value is the plug-in id read from the
							// static field.
							intArray.put(resId, field.getInt(null));
						}
						
						if (Logger.isLoggable(TAG, Log.DEBUG)) {
							Logger.debug(TAG, "Mapping resource " + packageName + '@' + suffix + '/' + name
											+ " to 0x" + Integer.toHexString(resId));
						}
					}
				}
			}
		} catch (Exception e) {
			// Any failure, such as a missing R class, leaves the map as filled so far, possibly
			// empty.
			Logger.warn(TAG, "getResouceIdMap()", e);
		}
		
		return intArray;
	}
}
