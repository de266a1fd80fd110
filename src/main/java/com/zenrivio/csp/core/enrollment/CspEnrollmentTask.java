/*
 * A scheduled task that fetches the device id through CspEnrollmentClient and schedules its next
 * run from the expiry of the cached id. execute reports NetworkError only when no id came back and
 * the client reports a network error; every other outcome reports success.
 */
package com.zenrivio.csp.core.enrollment;

import android.content.Context;

import com.zenrivio.csp.common.logging.Tracer;
import com.zenrivio.csp.common.scheduler.CspScheduledTask;
import com.zenrivio.csp.common.scheduler.ETaskStatus;
import com.zenrivio.csp.utils.DeviceUtils;

public class CspEnrollmentTask extends CspScheduledTask {
	
	private static final String TAG = "CspEnrollmentTask";
	
	private Context mContext = null;
	
	/**
	 * Set at the start of each execute; getFrequency uses it to avoid rerunning at once after an
	 * expiry. It starts at 0 for a new instance.
	 */
	private long lastRunTime = 0;
	
	public CspEnrollmentTask(Context context) {
		mContext = context;
	}
	
	@Override
	public ETaskStatus execute() {
		
		lastRunTime = DeviceUtils.getCurrentTime();
		
		String deviceId = null;
		
		ETaskStatus taskStatus = ETaskStatus.TaskSucceeded;
		
		CspEnrollmentClient enrollmentClient = new CspEnrollmentClient(mContext);
		
		// Passes false, whereas the upload task passes true when it forces re-enrollment.
		CspDeviceIdSerializer deviceIdSerializer = enrollmentClient.getDeviceId(false);
		
		if(deviceIdSerializer != null) {
			deviceId = deviceIdSerializer.getDeviceId();
		}
		
		if(((deviceId == null || deviceId.isEmpty()) && enrollmentClient.getTaskStatus() == ETaskStatus.NetworkError)) {
			return ETaskStatus.NetworkError;
		}
		
		return taskStatus;
	}

	@Override
	public long getFrequency() {

		Tracer.i(TAG, "CspEnrollmentTask::GetFrequency()");

		// Stays -1 when nothing is cached.
		long freq = -1;
		
		CspEnrollmentClient enrollmentClient = new CspEnrollmentClient(mContext);
		
		CspDeviceIdSerializer deviceIdSerializer = enrollmentClient.getFromCache();
		
		if(deviceIdSerializer != null) {
			// Time left until the cached TTL: a TTL of 5000 with a now of 4000 gives 1000. Once
			// the TTL has passed, a last run within 60 gives 3600, and otherwise the result is 0.
			// For example, a now of 5060 with a last run at 5010 gives an elapsed 50, so the
			// result is 3600.
			freq = deviceIdSerializer.getTTL() - DeviceUtils.getCurrentTime();
			
			if(freq < 0) {
				//if not enough time passed *since last run*, then set interval to 3600 seconds.
				
				long timeElapsedSinceLastRun = (DeviceUtils.getCurrentTime() - lastRunTime);
				if (timeElapsedSinceLastRun <= 60)
				{
					Tracer.i(TAG, String.format("last executation time was less than 1 minute(%d seconds), will return %d seconds", timeElapsedSinceLastRun, 3600));
					freq = 3600;
				}
				else
					freq = 0;
			}				
		}	
		
		return freq;
	}

	@Override
	public String getName() {
		return "McEnrollmentTask";
	}

}
