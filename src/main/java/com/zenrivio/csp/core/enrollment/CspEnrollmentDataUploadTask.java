/*
 * A scheduled task that starts re-enrollment when stored enrollment data has changed since the
 * last enrollment and the upload interval has passed. execute reads the update times from
 * CspEnrollmentDataStore and compares them with the last enrollment time from CspDeviceIdStore. If
 * a re-enrollment is due, it calls CspEnrollmentClient.getDeviceId(true). getFrequency supplies
 * the interval used both by the scheduler and by execute's own timing check. That interval comes
 * from a static one-shot override if set, else from the policy setting, else one day.
 */
package com.zenrivio.csp.core.enrollment;

import android.content.Context;

import com.zenrivio.csp.common.logging.Tracer;
import com.zenrivio.csp.common.scheduler.CspScheduledTask;
import com.zenrivio.csp.common.scheduler.ETaskStatus;
import com.zenrivio.csp.core.CspTokenKeyStore;
import com.zenrivio.csp.core.policy.CspPolicyClient;
import com.zenrivio.csp.core.policy.CspPolicyInfo;
import com.zenrivio.csp.core.policy.CspPolicySerializer;
import com.zenrivio.csp.utils.DeviceUtils;

import java.util.ArrayList;

public class CspEnrollmentDataUploadTask extends CspScheduledTask {
	
	private Context mContext = null;
	
	private static final String TAG = "CspEnrollmentDataUploadTask";
		
	/**
	 * 86400, in the same units as the times returned by DeviceUtils.getCurrentTime().
	 */
	private static final long ONE_DAY = 24 * 60 * 60;
	
	/**
	 * Shared by every instance, and -1 means no override. A non-negative value set by the static
	 * setter is reported by getFrequency until the next execute clears it.
	 */
	private static long enrollmentDataUploadTaskFreq = -1;

	public CspEnrollmentDataUploadTask(Context context) {
		mContext = context;
	}
	
	public static void setEnrollmentDataUploadTask(long freq) {
		enrollmentDataUploadTaskFreq = freq;
	}
	
	@Override
	public ETaskStatus execute() {

		Tracer.i(TAG, "CspEnrollmentDataUploadTask::Execute()");
		
		// The override is cleared first, so the interval check below always uses the policy value
		// or the one-day default.
		if(enrollmentDataUploadTaskFreq >= 0) {
			enrollmentDataUploadTaskFreq = -1;
		}
		
		CspEnrollmentDataStore edStore = new CspEnrollmentDataStore(mContext);
		
		ArrayList<Long> lastUpdateTime = edStore.getLastUpdateTime();
		
		if(lastUpdateTime == null) {
			Tracer.e(TAG, "Couldn't fetch last update time from DB");
			return ETaskStatus.TaskDBError;
		} else if(lastUpdateTime.size() == 0) {
			Tracer.e(TAG, "There is not enrollment Data to be sent.");
			return ETaskStatus.TaskSucceeded;
		}
		
		CspDeviceIdStore mcDeviceIdStore = new CspDeviceIdStore(mContext);
		long lastEnrollTime = mcDeviceIdStore.getLastEnrollmentTime();
		
		boolean enroll = false;
		
		for (long elt : lastUpdateTime)
		{
			// Counts only times strictly after the last enrollment and strictly before now, so a
			// stamp in the future never triggers enrollment.
			if (elt > lastEnrollTime && elt < DeviceUtils.getCurrentTime()) {
				enroll = true;
				break;
			}
		}
		if(!enroll) {
			Tracer.i(TAG,
					"Enrollment data has not been updated since last enrollment.");
			return ETaskStatus.TaskSucceeded;
		}
		
		// With an interval of 86400 and a now of 100000, a last enrollment at 20000 is later than
		// 13600, so the task waits. A last enrollment at 10000 would go ahead.
		if(lastEnrollTime > (DeviceUtils.getCurrentTime() - getFrequency())) {
			Tracer.i(TAG, "There is still some time to send it.");
			return ETaskStatus.TaskSucceeded;
		}
		
		Tracer.i(TAG, "Going for enrollment.");
		
		CspEnrollmentClient enrollmentClient = new CspEnrollmentClient(mContext);
		// The result is not examined, so this path reports success whatever the client did.
		enrollmentClient.getDeviceId(true);
		
		return ETaskStatus.TaskSucceeded;	
	}

	@Override
	public long getFrequency() {
		
		Tracer.i(TAG, "CspEnrollmentDataUploadTask::GetFrequency()");
		
		long freq = ONE_DAY;
		
		if(enrollmentDataUploadTaskFreq >= 0) {
			Tracer.i(TAG, "Returning frequency as : " + enrollmentDataUploadTaskFreq);
			freq = enrollmentDataUploadTaskFreq;
		} else {
				
			CspTokenKeyStore tokenKS = CspTokenKeyStore.getTokenKeyStore(mContext, "YOUR_INTERNAL_APP_ID");
			String policyAppId = tokenKS.getAppId();
			CspPolicyClient policyClient = new CspPolicyClient(mContext);
			
			CspPolicyInfo policyInfo = policyClient.getPolicyForAppId(policyAppId);
				
			if(policyInfo != null && policyInfo.getPolicy() != null) {
				CspPolicySerializer policy = policyInfo.getPolicy();
				// A policy value of -1 leaves the one-day default in place.
				if(policy.getGeneralSettings().getEnrollmentDataUploadInterval() != -1) {
					freq = policy.getGeneralSettings().getEnrollmentDataUploadInterval();
				}
			}
		}
			
		return freq;
	}

	@Override
	public String getName() {
		return "EnrollmentDataUploadTask";
	}

}
