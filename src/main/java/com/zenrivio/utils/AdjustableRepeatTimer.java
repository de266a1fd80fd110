package com.zenrivio.utils;

import android.os.Handler;

import com.intel.android.concurrent.AsyncExecutor;

/*
 * To implement an adjustable periodically repeated timer task, method {@linkplain RunnableTask#setInterval(long)} is meant to be invoked 
 * in {@linkplain AdjustableRepeatTimer#onTaskStart(RunnableTask)}, but user can change it to meet different requirements at runtime. 
 */
public abstract class AdjustableRepeatTimer {

	/**
	 * start() makes a new task each time, so a stopped task is never restarted.
	 */
	public class RunnableTask implements Runnable {
		private long mInterval;

		private boolean mStopped = true;

		protected RunnableTask() {}

		private void setStarted() {
			mStopped = false;
		}

		private void setStopped() {
			mStopped = true;
		}

		@Override
		public void run() {
			// A run already queued when the task stops does nothing and does not repost itself.
			if (!mStopped) {
				onTaskRun(this);
				// Reposted after onTaskRun, so the interval counts from the end of a run. An
				// interval set inside onTaskRun applies to the next run.
				mHandler.postDelayed(this, mInterval);
			}
		}

		public void setInterval(final long interval) {
			mInterval = interval;
		}
	}

	protected Handler mHandler;

	protected long mDelay;

	private RunnableTask mCurrentTask;

	protected AdjustableRepeatTimer() {
		mHandler = AsyncExecutor.getHandler();
	}

	protected AdjustableRepeatTimer(final Handler handler) {
		mHandler = handler;
	}

	private void scheduleTaskStart(final RunnableTask task) {
		// Start and stop are posted to the handler, so flag changes and callbacks happen there in
		// order.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (null != task && task.mStopped) {
					task.setStarted();

					onTaskStart(task);

					// The first run comes after mDelay and later runs every mInterval. If
					// onTaskStart never sets an interval, it stays 0 and the task reposts at once.
					mHandler.postDelayed(task, mDelay);
				}
			}

		});
	}

	private void scheduleTaskStop(final RunnableTask task) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (null != task && !task.mStopped) {
					task.setStopped();

					onTaskStop(task);

					mHandler.removeCallbacks(task);
				}
			}

		});
	}

	public synchronized boolean isStarted() {
		return null != mCurrentTask;
	}

	protected abstract void onTaskRun(RunnableTask task);

	/*
	 * Override this method to do initialization stuff, and invoke "task.setInterval(long)" if default value doesn't meet requirement. 
	 */
	protected abstract void onTaskStart(RunnableTask task);

	protected abstract void onTaskStop(RunnableTask task);

	synchronized public void start() {
		if (null == mCurrentTask) {
			mCurrentTask = new RunnableTask();
			scheduleTaskStart(mCurrentTask);
		}
	}

	synchronized public void stop() {
		if (null != mCurrentTask) {
			scheduleTaskStop(mCurrentTask);
			// Cleared at once so start() can make a new task while the old stop is still queued.
			mCurrentTask = null;
		}
	}

}
