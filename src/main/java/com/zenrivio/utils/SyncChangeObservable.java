/*
 * Keeps a list of change observers and notifies each one through onChanged. Dispatch walks a
 * snapshot of the SnapshotList, and an exception from one observer is logged as a warning so the
 * remaining observers are still called.
 */
package com.zenrivio.utils;

import com.intel.android.util.SnapshotList;
import com.intel.android.debug.Tracer;

public class SyncChangeObservable<T extends ChangeObserver> implements ChangeObservable<T> {
	private static final String TAG = "SyncChangeObservable";
	private final SnapshotList<ChangeObserver> mObservers;

	public SyncChangeObservable() {
		mObservers = new SnapshotList<ChangeObserver>();
	}

	public SyncChangeObservable(int initCapacity) {
		mObservers = new SnapshotList<ChangeObserver>(initCapacity);
	}
	
	/**
	 * The given list is used as is, with no copy, so changes made through it show up here.
	 */
	public SyncChangeObservable(SnapshotList<ChangeObserver> observers) {
		mObservers = observers;
	}

	@Override
	public void addObserver(T observer) {
		mObservers.add(observer);
	}

	@Override
	public void dispatchChange() {
		for (ChangeObserver observer : mObservers.getSnapshot()) {
			try {
				observer.onChanged();
			} catch (Exception e) {
				Tracer.w(TAG, "dispatchChange()", e);
			}
		}
	}

	@Override
	public int numberOfObservers() {
		return mObservers.size();
	}

	@Override
	public void removeObserver(T observer) {
		mObservers.remove(observer);
	}
}
