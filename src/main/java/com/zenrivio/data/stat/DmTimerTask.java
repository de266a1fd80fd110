/*
 * Timer task that takes one data-usage sample through the shared MonitorEventProcessor each time
 * its timer runs it.
 */
package com.zenrivio.data.stat;

import android.content.Context;
import android.util.Log;

import com.intel.android.log.Logger;
import com.zenrivio.data.sdk.DateFormat;
import com.zenrivio.data.sdk.MonitorEventProcessor;

import java.util.TimerTask;

public class DmTimerTask extends TimerTask {
	private final static String TAG = DmTimerTask.class.getSimpleName();
	private Context mContext = null;

	public DmTimerTask(Context context) {
		// Keeps the application context rather than the caller's, so a long-lived timer does not
		// hold on to an Activity.
		this.mContext = context.getApplicationContext();
	}

	@Override
	public void run() {
		// The timestamp is formatted only when debug logging is on.
		if (Logger.isLoggable(TAG, Log.DEBUG)) {
			String dateString = DateFormat.format("yyyy-MM-dd hh:mm:ss", System.currentTimeMillis())
					.toString();
			Logger.debug(TAG, "DmTimerTask is excuting run(...) at " + dateString);
		}
		MonitorEventProcessor monitorEventProcessor = MonitorEventProcessor.getInstance(mContext);
		monitorEventProcessor.trackNow(false);
	}
}
