/*
 * Drives an android.preference PreferenceManager through members it does not make public. It
 * creates the manager with its (Activity, int) constructor and calls its methods via reflection.
 * The Constructor and Method handles are static, so every instance shares them, and
 * ensureProxyMethods fills them once. Most methods catch any exception and return a default
 * instead, while inflateFromResource passes its reflection exceptions to the caller.
 */
package com.zenrivio.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

class PreferenceManagerProxy {
	/**
	 * A non-null value marks the lookup as done, so ensureProxyMethods skips it on later calls.
	 */
	private static Constructor<?> sConstructor;

	private static Method sDispatchActivityResult;

	private static Method sDispatchActivityStop;

	private static Method sDispatchActivityDestroy;

	private static Method sInflateFromResource;

	private static Method sGetPreferenceScreen;

	private static Method sSetPreferences;

	private PreferenceManager mPreferenceManager;

	PreferenceManagerProxy(Activity activity, int firstRequestCode) {
		super();

		ensureProxyMethods();
		try {
			// If the constructor lookup failed, sConstructor is null and the resulting exception
			// is caught, leaving mPreferenceManager null.
			mPreferenceManager = (PreferenceManager) sConstructor.newInstance(activity, firstRequestCode);
		} catch (Exception e) {
		}
	}

	// Looks up the hidden PreferenceManager members once via reflection.
	private static void ensureProxyMethods() {
		if (sConstructor == null) {
			try {
				// sConstructor is assigned before the method lookups. If a later lookup throws, it
				// stays set, the block never runs again, and the remaining Method fields stay
				// null.
				final Constructor<?> constructor = sConstructor = PreferenceManager.class.getDeclaredConstructor(
								Activity.class, int.class);
				constructor.setAccessible(true);

				sInflateFromResource = PreferenceManager.class.getDeclaredMethod("inflateFromResource", Context.class,
								int.class, PreferenceScreen.class);
				sInflateFromResource.setAccessible(true);

				sGetPreferenceScreen = PreferenceManager.class.getDeclaredMethod("getPreferenceScreen");
				sGetPreferenceScreen.setAccessible(true);

				sSetPreferences = PreferenceManager.class.getDeclaredMethod("setPreferences", PreferenceScreen.class);
				sSetPreferences.setAccessible(true);

				sDispatchActivityStop = PreferenceManager.class.getDeclaredMethod("dispatchActivityStop");
				sDispatchActivityStop.setAccessible(true);

				sDispatchActivityDestroy = PreferenceManager.class.getDeclaredMethod("dispatchActivityDestroy");
				sDispatchActivityDestroy.setAccessible(true);

				sDispatchActivityResult = PreferenceManager.class.getDeclaredMethod("dispatchActivityResult",
								int.class, int.class, Intent.class);
				sDispatchActivityResult.setAccessible(true);
			} catch (Exception ex) {
			}
		}
	}

	void dispatchActivityDestroy() {
		try {
			// A null Method or a null manager ends in an exception that is caught here, so the
			// call does nothing.
			sDispatchActivityDestroy.invoke(mPreferenceManager);
		} catch (Exception e) {
		}
	}

	void dispatchActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			sDispatchActivityResult.invoke(mPreferenceManager, requestCode, resultCode, data);
		} catch (Exception e) {
		}
	}

	void dispatchActivityStop() {
		try {
			sDispatchActivityStop.invoke(mPreferenceManager);
		} catch (Exception e) {
		}
	}

	Preference findPreference(CharSequence key) {
		// This uses the public API directly and guards against a manager the constructor failed to
		// create.
		return mPreferenceManager != null ? mPreferenceManager.findPreference(key) : null;
	}

	PreferenceManager getImplement() {
		return mPreferenceManager;
	}

	PreferenceScreen getPreferenceScreen() {
		PreferenceScreen result = null;

		try {
			result = (PreferenceScreen) sGetPreferenceScreen.invoke(mPreferenceManager);
		} catch (Exception e) {
		}

		return result;
	}

	PreferenceScreen inflateFromResource(Context context, int resId, PreferenceScreen rootPreferences) throws IllegalAccessException, InvocationTargetException {
		// Unlike the other wrappers, this one does not catch IllegalAccessException or
		// InvocationTargetException, and they reach the caller.
		return (PreferenceScreen) sInflateFromResource.invoke(mPreferenceManager, context, resId, rootPreferences);
	}

	boolean setPreferences(PreferenceScreen preferenceScreen) {
		boolean result = false;

		try {
			// The reflected result is unboxed from Boolean. On any exception result stays false,
			// so callers see false both for a refused screen and for a failed call.
			result = (Boolean) sSetPreferences.invoke(mPreferenceManager, preferenceScreen);
		} catch (Exception e) {
		}

		return result;
	}

}
