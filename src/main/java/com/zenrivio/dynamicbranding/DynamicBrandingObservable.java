/*
 * Fans branding progress events out to two observer lists on a worker Handler. Global observers
 * stay registered until removed, while one-shot observers are dropped once a run finishes. The
 * synchronized on* callbacks record the stage reached in three flags, then post a Runnable that
 * calls one-shot observers before global ones, so observer code runs on the worker thread outside
 * this object's lock. A one-shot observer added mid-run is caught up from the flags. One added
 * while no run is active is not stored and instead gets a full replay of all four events with
 * result 0.
 */
package com.zenrivio.dynamicbranding;

import android.os.Handler;

import com.intel.android.concurrent.AsyncExecutor;
import com.intel.android.util.SnapshotList;

import java.util.Collection;

final class DynamicBrandingObservable implements DynamicBrandingObserver {
	private final SnapshotList<DynamicBrandingObserver> mGlobalObservers = new SnapshotList<DynamicBrandingObserver>();
	private final SnapshotList<DynamicBrandingObserver> mOneshotObservers = new SnapshotList<DynamicBrandingObserver>();
	private final Handler mWorkerHandler = AsyncExecutor.getWorkerHandler();

	/**
	 * Set by the on* callbacks and all reset by onDynamicBrandingFinish; together they decide
	 * which events a late one-shot observer is replayed.
	 */
	private boolean mIsDynamicBrandingStarted = false;
	private boolean mIsPrimaryDynamicBrandingFinished = false;
	private boolean mIsSecondaryDynamicBrandingFinished = false;

	/**
	 * Posts nothing when both lists are empty; otherwise one Runnable delivers ret to every
	 * one-shot observer first, then to every global one.
	 */
	private final void notifyDynamicBrandingFinishAsync(final Collection<DynamicBrandingObserver> oneshot, final Collection<DynamicBrandingObserver> global, final int ret) {
		if (oneshot.size() > 0 || global.size() > 0) {
			mWorkerHandler.post(new Runnable() {
				@Override
				public void run() {
					for (DynamicBrandingObserver observer : oneshot)
						observer.onDynamicBrandingFinish(ret);

					for (DynamicBrandingObserver observer : global)
						observer.onDynamicBrandingFinish(ret);
				}
			});
		}
	}

	private final void notifyDynamicBrandingStartAsync(final Collection<DynamicBrandingObserver> oneshot, final Collection<DynamicBrandingObserver> global) {
		if (oneshot.size() > 0 || global.size() > 0) {
			mWorkerHandler.post(new Runnable() {
				@Override
				public void run() {
					for (DynamicBrandingObserver observer : oneshot)
						observer.onDynamicBrandingStart();

					for (DynamicBrandingObserver observer : global)
						observer.onDynamicBrandingStart();
				}
			});
		}
	}

	/**
	 * The flags arrive as final copies taken at registration, so the replay reflects the stages
	 * reached then, not later changes. With isDynamicBrndingFinished true every event fires in
	 * order start, primary, secondary, finish, all with result 0; with only started and primary
	 * set, just onDynamicBrandingStart and onPrimaryDynamicBrandingFinish(0) fire.
	 */
	private final void notifyOneshotObserverAsync(final DynamicBrandingObserver observer, final boolean isDynamicBrandingStarted, final boolean isPrimaryDynamicBrandingFinished, final boolean isSecondaryDynamicBrandingFinished, final boolean isDynamicBrndingFinished) {
		if (isDynamicBrandingStarted || isPrimaryDynamicBrandingFinished || isSecondaryDynamicBrandingFinished || isDynamicBrndingFinished)
			mWorkerHandler.post(new Runnable() {
				@Override
				public void run() {
					if (isDynamicBrandingStarted || isDynamicBrndingFinished)
						observer.onDynamicBrandingStart();

					if (isPrimaryDynamicBrandingFinished || isDynamicBrndingFinished)
						observer.onPrimaryDynamicBrandingFinish(0);

					if (isSecondaryDynamicBrandingFinished || isDynamicBrndingFinished)
						observer.onSecondaryDynamicBrandingFinish(0);

					if (isDynamicBrndingFinished)
						observer.onDynamicBrandingFinish(0);
				}
			});
	}

	private final void notifyPrimaryDynamicBrandingFinishAsync(final Collection<DynamicBrandingObserver> oneshot, final Collection<DynamicBrandingObserver> global, final int ret) {
		if (oneshot.size() > 0 || global.size() > 0) {
			mWorkerHandler.post(new Runnable() {
				@Override
				public void run() {
					for (DynamicBrandingObserver observer : oneshot)
						observer.onPrimaryDynamicBrandingFinish(ret);

					for (DynamicBrandingObserver observer : global)
						observer.onPrimaryDynamicBrandingFinish(ret);
				}
			});
		}
	}

	private final void notifySecondaryDynamicBrandingFinishAsync(final Collection<DynamicBrandingObserver> oneshot, final Collection<DynamicBrandingObserver> global, final int ret) {
		if (oneshot.size() > 0 || global.size() > 0) {
			mWorkerHandler.post(new Runnable() {
				@Override
				public void run() {
					for (DynamicBrandingObserver observer : oneshot)
						observer.onSecondaryDynamicBrandingFinish(ret);

					for (DynamicBrandingObserver observer : global)
						observer.onSecondaryDynamicBrandingFinish(ret);
				}
			});
		}
	}

	public synchronized void addGlobalObserver(DynamicBrandingObserver observer) {
		mGlobalObservers.add(observer);
	}

	public synchronized void addOneshotObserver(DynamicBrandingObserver observer, boolean isRunning) {
		// While running, an observer that was already registered gets no catch-up notifications
		if (isRunning && (mOneshotObservers.size() == mOneshotObservers.add(observer)))
			return;
		// Java evaluates size() before add(), so the check above compares the count before adding
		// with what add returns. When isRunning is false the && short-circuits, add is never
		// called and the observer is not kept, but !isRunning makes it replay all four events.
		notifyOneshotObserverAsync(observer, mIsDynamicBrandingStarted, mIsPrimaryDynamicBrandingFinished, mIsSecondaryDynamicBrandingFinished, !isRunning);
	}

	@Override
	public synchronized void onDynamicBrandingFinish(int result) {
		// The snapshot is taken before clear(), so one-shot observers registered for this run
		// still get the finish event; clearing afterwards ends their registration.
		notifyDynamicBrandingFinishAsync(mOneshotObservers.snapshot(), mGlobalObservers.snapshot(), result);
		mOneshotObservers.clear();

		// Resetting here means an observer added during the next run only replays that run's
		// stages.
		mIsDynamicBrandingStarted = false;
		mIsPrimaryDynamicBrandingFinished = false;
		mIsSecondaryDynamicBrandingFinished = false;
	}

	@Override
	public synchronized void onDynamicBrandingStart() {
		mIsDynamicBrandingStarted = true;
		notifyDynamicBrandingStartAsync(mOneshotObservers.snapshot(), mGlobalObservers.snapshot());
	}

	@Override
	public synchronized void onPrimaryDynamicBrandingFinish(int result) {
		mIsPrimaryDynamicBrandingFinished = true;
		notifyPrimaryDynamicBrandingFinishAsync(mOneshotObservers.snapshot(), mGlobalObservers.snapshot(), result);
	}

	@Override
	public synchronized void onSecondaryDynamicBrandingFinish(int result) {
		mIsSecondaryDynamicBrandingFinished = true;
		notifySecondaryDynamicBrandingFinishAsync(mOneshotObservers.snapshot(), mGlobalObservers.snapshot(), result);
	}

	/**
	 * Removes from both lists, since the same observer may have been added to either.
	 */
	public synchronized void removeObserver(DynamicBrandingObserver observer) {
		mGlobalObservers.remove(observer);
		mOneshotObservers.remove(observer);
	}
}
