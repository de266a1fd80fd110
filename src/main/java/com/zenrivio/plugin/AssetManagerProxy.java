/*
 * Creates an AssetManager over a single APK path through its declared no-argument constructor and
 * addAssetPath, both looked up once by reflection.
 */
package com.zenrivio.plugin;

import android.content.res.AssetManager;

import com.intel.android.log.Logger;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

final class AssetManagerProxy {
	private static final String TAG = "AssetManagerProxy";
	
	private static Constructor<AssetManager> ASSETMANAGER_CONSTRUCTOR = null;
	private static Method ASSETMANAGER_ASSETADDASSETPATH = null;
	
	static {
		try {
			ASSETMANAGER_CONSTRUCTOR = AssetManager.class.getDeclaredConstructor();
			ASSETMANAGER_ASSETADDASSETPATH = AssetManager.class.getDeclaredMethod("addAssetPath", String.class);
		} catch (Exception e) {}
	}
	
	/**
	 * Returns null if construction fails. If addAssetPath fails, a warning is logged and the
	 * manager is still returned without that path.
	 */
	public static AssetManager newInstance(String path) {
		AssetManager assetManager = null;
		
		try {
			assetManager = ASSETMANAGER_CONSTRUCTOR.newInstance();
			ASSETMANAGER_ASSETADDASSETPATH.invoke(assetManager, path);
		} catch (Exception e) {
			Logger.warn(TAG, "newInstance()", e);
		}
		
		return assetManager;
	}
}
