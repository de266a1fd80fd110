/*
 * Base for status sources identified by an integer id. Subclasses supply getStatus, start and
 * stop, and call onChange, which passes the id to each registered observer so it can query
 * getStatus. onChange copies the observer list under its lock first, so observers run outside the
 * lock and may add or remove observers while being called.
 */
package com.zenrivio.floatingwindow;

import android.content.Context;

import java.util.ArrayList;

public abstract class StatusMonitor {

	protected ArrayList<StatusObserver> mStatusObserverList = new ArrayList<StatusObserver>();

	protected int mId;

	public StatusMonitor(Context context, int id) {
		mId = id;
	}

	/**
	 * Null and duplicate observers are ignored.
	 */
	public void addObserver(StatusObserver observer) {
		if (observer != null) {
			synchronized (mStatusObserverList) {
				if (!mStatusObserverList.contains(observer)) {
					mStatusObserverList.add(observer);
				}
			}
		}
	}

	public void removeObserver(StatusObserver observer) {
		if (observer != null) {
			synchronized (mStatusObserverList) {
				mStatusObserverList.remove(observer);
			}
		}
	}

	protected void clearAllObserver() {
		synchronized (mStatusObserverList) {
			mStatusObserverList.clear();
		}
	}

	protected void onChange() {
		ArrayList<StatusObserver> tempList = null;
		synchronized (mStatusObserverList) {
			tempList = new ArrayList<StatusObserver>(mStatusObserverList);
		}
		for (StatusObserver o: tempList) {
			o.onStatusChange(mId);
		}
	}

	public abstract StatusManager.Status getStatus();

	public abstract void start();

	public abstract void stop();

	public interface StatusObserver {
		void onStatusChange(int id);
	}
}
