/*
 * Thin front for the activity plugin manager registered with ServiceManager under the name
 * mfe.activity_plugin, the same name ActivityPluginManagerImpl reports. The lookup happens once,
 * in the constructor. If no service is found, createPlugin logs a warning and returns null, so
 * callers must accept null.
 */
package com.zenrivio.app;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.intel.android.log.Logger;
import com.intel.android.service.ServiceManager;

/**
 * {@link ActivityPluginManager} discovers forwards the call to the
 * implementation.
 */
public class ActivityPluginManagerDelegate implements ActivityPluginManager {

	private static final String TAG = "ActivityPluginManagerDelegate";
	private ActivityPluginManager mImpl;

	/**
	 * Creates an instance of {@link ActivityPluginManager}.
	 * 
	 * @param context
	 *            Application context.
	 */
	public ActivityPluginManagerDelegate(Context context) {
		// A service of another type registered under this name would make this cast throw.
		mImpl = (ActivityPluginManager) ServiceManager.getInstance(context)
				.getService("mfe.activity_plugin");
		if (mImpl == null) {
			Logger.warn(TAG, "Implementation not found.");
		}
	}

	/* inherited javadoc */
	@Override
	public ActivityPlugin createPlugin(Activity activity) {
		ActivityPlugin plugIn = null;
		if (mImpl != null) {
			plugIn = mImpl.createPlugin(activity);
		} else {
			if (Logger.isLoggable(TAG, Log.WARN)) {
				Logger.warn(TAG, "Returng null");
			}
		}
		return plugIn;
	}
}
