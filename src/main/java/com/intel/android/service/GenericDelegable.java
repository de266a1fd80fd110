/*
 * Base for services that keeps the application context and an initialized flag set by
 * initialize(). Subclasses call initializationCheck() to test the flag, which also logs a warning
 * with a stack trace while it is unset. The low-memory, reset and configuration hooks do nothing,
 * and getName() is left to subclasses.
 */
package com.intel.android.service;

import android.content.Context;
import android.util.Log;

import com.intel.android.log.Logger;

public abstract class GenericDelegable implements ManagedService {
	private static final String TAG = "GenericDelegable";

	private final Context mContext;

	private boolean mInitialized = false;

	public GenericDelegable(final Context ctx) {
		this.mContext = ctx.getApplicationContext();
	}

	protected final Context getContext() {
		return this.mContext;
	}

	protected final boolean initializationCheck() {
		if (!this.mInitialized) {
			if (Logger.isLoggable(GenericDelegable.TAG, Log.WARN)) {
				Logger.warn(GenericDelegable.TAG, "initializationCheck()",
						new Exception(this.getName() + " hasn't been initialized yet!"));
			}
		}

		return this.mInitialized;
	}

	@Override
	public void initialize() {
		this.mInitialized = true;
	}

	@Override
	public void onLowMemory() {
		// do nothing
	}

	@Override
	public void reset() {
		// Do nothing
	}

	public void onConfigurationChanged() {
		// Do nothing
	}
}
