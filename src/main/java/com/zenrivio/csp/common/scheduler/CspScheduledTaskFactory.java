package com.zenrivio.csp.common.scheduler;

import android.content.Context;

import com.zenrivio.csp.common.instrumentation.CspAPIInstruDataUploadTask;
import com.zenrivio.csp.core.enrollment.CspEnrollmentDataUploadTask;
import com.zenrivio.csp.core.enrollment.CspEnrollmentTask;
import com.zenrivio.csp.core.messaging.CspChannelTask;
import com.zenrivio.csp.core.reportevent.CspDAUploadTask;

/**
 * Factory class for creating a CSP scheduled instance.
 * 
 */
public class CspScheduledTaskFactory {
	
	private static final String TAG = "CspScheduledTaskFactory";
	
	/**
	 * Creates an instance of a CSP scheduled task.
	 * 
	 * @param context
	 *          Application context.
	 * @param type
	 *          Task type of the scheduled task. Task type for the scheduled task
	 *          is defined in ETaskType
	 * 
	 * @return
	 *          Returns the scheduled task instance
	 */
	public static CspScheduledTask createScheduledTask(final Context context, final ETaskType type) {
		CspScheduledTask scheduledTask = null;
		// If you are here for adding new tasks, please add a entry here and don't forget
		// to add it to ETaskType
		if (type.name().compareTo(ETaskType.DA_UPLOAD_TASK.name()) == 0) {
			scheduledTask =  new CspDAUploadTask(context);
		}else if (type.name().compareTo(ETaskType.INSTRUMENTATION_TASK.name()) == 0) {
			scheduledTask =  new CspAPIInstruDataUploadTask(context);
		}else if (type.name().compareTo(ETaskType.ENROLLMENT_DATA_UPLOAD_TASK.name()) == 0) {
			scheduledTask =  new CspEnrollmentDataUploadTask(context);
		}
		
		else if (type.name().compareTo(ETaskType.ENROLLMENT_TASK.name()) == 0) {
			scheduledTask =  new CspEnrollmentTask(context);
		}

		else if (type.name().compareTo(ETaskType.CHANNEL_TASK.name()) == 0) {
			scheduledTask =  new CspChannelTask(context);
		}

		// The type is set after construction because the manager finds tasks again only by
		// comparing this type's name.
		if (scheduledTask != null) {
			scheduledTask.setTaskType(type);
		}
		
		return scheduledTask;
	}
}
