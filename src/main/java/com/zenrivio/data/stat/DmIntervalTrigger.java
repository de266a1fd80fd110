/*
 * Interval trigger for data-usage sampling that restarts the interval from a manual run when that
 * run came after the last scheduled one.
 */
package com.zenrivio.data.stat;

import android.content.Context;

import com.intel.android.log.Logger;
import com.zenrivio.schedule.IntervalTrigger;

public class DmIntervalTrigger extends IntervalTrigger {
	private final static String TAG = "DmIntervalTrigger";
	
	private static final long serialVersionUID = 5856310792857066093L;
	private long mLastManualTrigger = 0;
	
	public DmIntervalTrigger(long interval) {
		super(interval);
	}
	
	@Override
	public long getNextTriggerTime(Context context, long startTime, long lastTime) {
		long ret = 0;
		// E.g. lastTime 1000, manual 5000, mInterval 60000 gives 65000; with mLastManualTrigger
		// still 0, any non-negative lastTime falls through to the parent's schedule.
		if (mLastManualTrigger > lastTime) {
			ret = mLastManualTrigger + mInterval;
		} else {
			ret = super.getNextTriggerTime(context, startTime, lastTime);
		}
		Logger.debug(TAG, Thread.currentThread().getName() + " Next trigger time: " + ret);
		return ret;
	}
	
	public void setLastManualTrigger(long timeStamp) {
		this.mLastManualTrigger = timeStamp;
	}
}
