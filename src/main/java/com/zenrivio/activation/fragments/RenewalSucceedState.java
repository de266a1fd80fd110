/*
 * Keeps one shared visibility flag as a lazily created Observable singleton.
 */
package com.zenrivio.activation.fragments;

import java.util.Observable;

public class RenewalSucceedState extends Observable {

	private static RenewalSucceedState sInstance = null;
	private boolean mVisisbility = false;

	public static synchronized RenewalSucceedState getInstance() {
		if (null == sInstance) {
			sInstance = new RenewalSucceedState();
		}
		return sInstance;
	}
	
	public synchronized boolean getVisibility() {
		return mVisisbility;
	}
	
	public void setVisibility(boolean visisbility) {
		synchronized (this) {
			// Only a real change calls setChanged, so the notifyObservers call below does nothing
			// when the value is unchanged.
			if (visisbility != mVisisbility) {
				mVisisbility = visisbility;
				setChanged();
			}
		}
		// This runs outside the lock, so observers are called without this monitor held.
		notifyObservers();
	}

}
