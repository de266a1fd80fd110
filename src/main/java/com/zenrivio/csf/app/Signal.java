/*
 * A reusable boolean flag that threads wait on through the object's own monitor. signal sets the
 * flag and wakes every waiter. The flag stays set until clear, so waits that begin afterwards
 * return at once.
 */
package com.zenrivio.csf.app;

import android.util.Log;
import com.intel.android.log.Logger;

public class Signal {

	private static final String TAG = "Signal";

	private volatile boolean mSignal;

	Signal(boolean init) {
		mSignal = init;
	}

	public void clear() {
		synchronized(this) {
			mSignal = false;
		}
	}

	public boolean isSignalled() {
		synchronized(this) {
			return mSignal;
		}
	}

	public void signal() {
		synchronized(this) {
			mSignal = true;
			notifyAll();
		}
	}

	public void waitSignal() {
		synchronized(this) {
			try {
				while(!mSignal) {
					wait();
				}
			} catch(Exception e) {
				// Reached on an interrupt: the wait ends with a warning and can return while the
				// flag is still unset.
				if (Logger.isLoggable(TAG, Log.WARN))
					Logger.warn(TAG, "waitSignal", e);
			}
		}
	}

	public void waitSignal(long millis) {
		synchronized(this) {
			try {
				// Returns at once if the flag is set; otherwise on timeout or on any notify.
				if (!mSignal)
					wait(millis);
			} catch(Exception e) {
				if (Logger.isLoggable(TAG, Log.WARN))
					Logger.warn(TAG, "waitSignal("+millis+")", e);
			}
		}
	}

}
