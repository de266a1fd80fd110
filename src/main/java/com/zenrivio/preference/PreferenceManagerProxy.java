/*
 * Calls PreferenceManager's non-public register and unregister methods for activity-destroy
 * listeners through reflection. The Method handles are looked up lazily on first use and cached in
 * static fields shared by both entry points, which are synchronized on the class. Any reflection
 * or invocation failure is swallowed, so callers get no signal of success.
 */
package com.zenrivio.preference;

import android.preference.PreferenceManager;
import android.preference.PreferenceManager.OnActivityDestroyListener;

import java.lang.reflect.Method;

public class PreferenceManagerProxy {

	private static Method sRegisterOnActivityDestroyListener = null;
	private static Method sUnregisterOnActivityDestroyListener = null;
	
	private static void ensureProxyMethods() {
		try {
			sRegisterOnActivityDestroyListener =
					PreferenceManager.class.getDeclaredMethod(
							"registerOnActivityDestroyListener", PreferenceManager.OnActivityDestroyListener.class);
			// setAccessible lets the non-public method be invoked from this package.
			sRegisterOnActivityDestroyListener.setAccessible(true);
			
			sUnregisterOnActivityDestroyListener =
					PreferenceManager.class.getDeclaredMethod(
							"unregisterOnActivityDestroyListener", PreferenceManager.OnActivityDestroyListener.class);
			sUnregisterOnActivityDestroyListener.setAccessible(true);
		} catch(Exception e) {
		}
	}
	
	public synchronized static void registerOnActivityDestroyListener(PreferenceManager preferenceManager,
			OnActivityDestroyListener listener) {
		// A null handle triggers a lookup of both methods, so a lookup that did not succeed is
		// retried on the next call.
		if (null == sRegisterOnActivityDestroyListener) {
			ensureProxyMethods();
		}
		try {
			sRegisterOnActivityDestroyListener.invoke(preferenceManager, listener);
		} catch (Exception e) {
		}
	}
	
	public synchronized static void unregisterOnActivityDestroyListener(PreferenceManager preferenceManager,
			OnActivityDestroyListener listener) {
		if (null == sUnregisterOnActivityDestroyListener) {
			ensureProxyMethods();
		}
		try {
			sUnregisterOnActivityDestroyListener.invoke(preferenceManager, listener);
		} catch (Exception e) {
		}
	}
}
