/*
 * Base for event sources that pass each event to the attached executors: a subclass packs the
 * event into a Bundle and calls trigger. Trigger checks match once per executor and, when it
 * passes, runs that executor's collect on AsyncExecutor. Subclasses begin and end listening in
 * doStart and doStop.
 */
package com.zenrivio.newphoneutility;

import android.content.Context;
import android.os.Bundle;

import com.intel.android.concurrent.AsyncExecutor;
import com.intel.android.util.SnapshotList;

public abstract class BaseTrigger {
	/**
	 * Application context, or null when the constructor was given null.
	 */
	protected Context mContext;
	protected SnapshotList<BaseExecutor> mExecutors;

	public BaseTrigger(Context context) {
		if (context != null) {
			mContext = context.getApplicationContext();
		}
	}

	public abstract boolean match(Bundle args);

	protected abstract void doStart();

	protected abstract void doStop();

	// Runs each attached executor's collect() in the background when the data matches.
	protected void trigger(Bundle args) {
		// This does nothing before the first attachExecutor, because the list is only created
		// there.
		if (mExecutors != null && mExecutors.size() > 0) {
			// The loop walks a snapshot of the list, and match runs on the caller's thread once
			// for each executor. Any exception thrown by collect is swallowed.
			for (final BaseExecutor executor : mExecutors.snapshot()) {
				if (executor != null && match(args)) {
					AsyncExecutor.execute(new Runnable() {
						@Override
						public void run() {
							try {
								executor.collect(args);
							} catch (Exception localException) {
							}
						}
					});
				}
			}
		}
	}

	public void attachExecutor(BaseExecutor executor) {
		if (mExecutors == null) {
			mExecutors = new SnapshotList<>();
		}
		// An executor already in the list is not added again, so it runs at most once per trigger.
		if (!mExecutors.contains(executor)) {
			mExecutors.add(executor);
		}
	}

	public void detachExecutor(BaseExecutor executor) {
		if (mExecutors != null) {
			mExecutors.remove(executor);
		}
	}
}
