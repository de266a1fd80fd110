/*
 * Scheduled trigger for the app lookup client, working like the battery-drain reminder. Within the
 * first 20 minutes of uptime it asks the callback to postpone. After that it takes a lock with a
 * two-minute timeout and runs the lookup client through BACloudClientMgr, passing both callback
 * and lock for release on finish.
 */
package com.zenrivio.batteryadvisor.clouddata;

import android.content.Context;
import android.os.SystemClock;

import com.zenrivio.schedule.ScheduleCallback;
import com.zenrivio.schedule.ScheduleReminder;
import com.zenrivio.sustention.SustentionLock;
import com.zenrivio.sustention.SustentionManagerDelegate;

final class ScheduleCloudLookupReminder implements ScheduleReminder {
	private static final long serialVersionUID = 143920165469306678L;

	private static final String TAG = "ScheduleCloudLookupReminder";

	public static final String SCHEDULE_TASK_URI = "mfe.schedule.bocloud.lookup";

	private static final long BOOTUP_SILENT_DURATION = 20 * 60 * 1000;

	private static final long WAKE_UP_TIME_OUT = 2 * 60 * 1000;

	@Override
	public void fire(Context context, int reason, ScheduleCallback callback) {
		long bootTime = SystemClock.elapsedRealtime();
		// The comparison is inclusive, so an uptime of exactly 1,200,000 ms still postpones.
		if (bootTime <= BOOTUP_SILENT_DURATION) {
			callback.onPostpone(BOOTUP_SILENT_DURATION);
			return;
		}

		// The lock is not released here; ScheduleCloudClient.onFinish releases it, or the timeout
		// ends it.
		final SustentionLock lock = new SustentionManagerDelegate(context)
				.acquireSustentionWakeLock(
						1,
						WAKE_UP_TIME_OUT, TAG);

		BACloudClientMgr.getInstance(context)
				.getClient(ScheduleCloudClientFactory.CLOUD_CLIENT_BA_LOOKUP)
				.execute(callback, lock);

	}

}
