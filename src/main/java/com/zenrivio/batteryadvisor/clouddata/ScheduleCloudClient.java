/*
 * Wraps a CapabilityExecutable cloud client so a scheduler can run it. The two-argument execute
 * stores the schedule callback and lock, registers itself as the finish listener and starts the
 * client. onFinish then reports to the callback and releases the lock. setEnabled passes a change
 * to the Scheduler only when the flag actually flips.
 */
package com.zenrivio.batteryadvisor.clouddata;

import android.content.Context;

import com.zenrivio.schedule.ScheduleCallback;
import com.zenrivio.sustention.SustentionLock;

public class ScheduleCloudClient implements CapabilityEnable,
		CapabilityExecutable.OnFinishListener, ScheduleExecutable {
	protected Context mContext;
	protected Scheduler mScheduler;
	protected CapabilityExecutable mClient;
	protected boolean mEnabled = false;
	private ScheduleCallback mScheduleCallback;
	private SustentionLock mSustantionLock;

	public ScheduleCloudClient(Context context, Scheduler scheduler, CapabilityExecutable client) {
		mContext = context;
		mScheduler = scheduler;
		mClient = client;
	}

	@Override
	public void execute() {
		mClient.execute();
	}

	@Override
	public void execute(ScheduleCallback callback, SustentionLock lock) {
		// Stored before the client starts, so onFinish can see them even if the client finishes
		// immediately.
		mScheduleCallback = callback;
		mSustantionLock = lock;
		synchronized (this) {
			mClient.setOnFinishListener(this);
			mClient.execute();
		}
	}

	@Override
	public boolean isEnabled() {
		synchronized (this) {
			return mEnabled;
		}
	}

	@Override
	public void onFinish() {
		// Both stay null until the two-argument execute has run, so a finish before that does
		// nothing.
		if (mScheduleCallback != null)
			mScheduleCallback.onFinish();
		if (mSustantionLock != null)
			mSustantionLock.release(mContext);
	}

	@Override
	public void setEnabled(boolean enabled) {
		synchronized (this) {
			// Passing only real changes stops repeated calls with the same value from reaching the
			// Scheduler.
			if (mEnabled != enabled) {
				mScheduler.setEnabled(enabled);
				mEnabled = enabled;
			}
		}
	}
}
