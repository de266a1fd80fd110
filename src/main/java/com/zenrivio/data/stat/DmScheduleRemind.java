/*
 * Scheduled reminder that, when fired, takes one data-usage sample through the shared
 * MonitorEventProcessor and then reports completion.
 */
package com.zenrivio.data.stat;

import android.content.Context;

import com.intel.android.log.Logger;
import com.zenrivio.data.sdk.MonitorEventProcessor;
import com.zenrivio.schedule.ScheduleCallback;
import com.zenrivio.schedule.ScheduleReminder;

public class DmScheduleRemind implements ScheduleReminder {
	private static final String TAG = "DmScheduleRemind";
	private static final long serialVersionUID = -3681552727365330709L;

	@Override
	public void fire(Context context, int flags, ScheduleCallback callback) {
		Logger.debug(TAG, Thread.currentThread().getName() + " fire: " + flags);
		MonitorEventProcessor.getInstance(context).trackNow(false);	
		// Called only after trackNow returns, so the scheduler treats this run as finished once
		// the tracking call is done.
		callback.onFinish();
	}
}
