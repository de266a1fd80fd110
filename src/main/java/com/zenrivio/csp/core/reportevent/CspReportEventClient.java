/*
 * Accepts one event as a JSON string, checks whether the app's stored policy allows that event
 * type, and if so saves the event and wakes the scheduled task manager. Along the way it records a
 * first upload time for the app and event type pair when none is stored yet.
 */
package com.zenrivio.csp.core.reportevent;

import android.content.Context;
import android.content.Intent;

import com.zenrivio.csp.common.logging.Tracer;
import com.zenrivio.csp.common.scheduler.CspScheduledTaskManager;
import com.zenrivio.csp.core.policy.CspPolicyInfo;
import com.zenrivio.csp.core.policy.CspPolicyStore;
import com.zenrivio.csp.utils.DeviceUtils;

public class CspReportEventClient 
{
	private Context mContext;
	private static final String TAG="CspReportEventClient";
	
	public CspReportEventClient(Context context)
	{
		mContext = context;
	}
	
	/**
	 * Returns true only when the event parsed, was not disabled by policy, was stored, and the
	 * scheduler was notified.
	 */
	public boolean send(String szEventJson)
	{
		boolean bResult = false;
	
		CspEventDetailSerializer json = new CspEventDetailSerializer();
		
		if(json.loadJSON(szEventJson) == false)
		{		
			Tracer.e(TAG, "Failed to load event data passed in report client event");
		}
		else
		{	
			String szAppId = json.getEventInfo().getApplicationId();
			String szEventType = json.getEventInfo().getEventType();
			
			CspPolicyStore policyhandler = new CspPolicyStore(mContext);
			CspPolicyInfo policyInfo = policyhandler.get(szAppId);
			
			// Collection goes ahead when no policy is stored or the policy object is absent; only
			// an explicit disabled result for this event type stops it.
			if(policyInfo != null && policyInfo.getPolicy() != null && policyInfo.getPolicy().isEnabled(szEventType) == false)
			{
				Tracer.w(TAG, String.format("Event collection is disabled for event type %s for app %s", szEventType, szAppId));
			}
			else
			{
				CspEventUploadStore eventUploadStore = new CspEventUploadStore(mContext);
				// get also returns null when the database cannot be opened, so a time is written
				// in that case too if store succeeds.
				if(eventUploadStore.get(szAppId, szEventType) == null)
				{
					eventUploadStore.store(szAppId, szEventType, String.valueOf(DeviceUtils.getCurrentTime()));
				}
				
				CspEventStore eventStore = new CspEventStore(mContext);
				
				if(eventStore.store(json.getEventInfo()) == false)
				{		
					Tracer.e(TAG, "Failed to store event information to database");
				}
				else
				{
					Intent intent = new Intent(mContext, CspScheduledTaskManager.class);
				
					// The scheduler is notified only after the event is in the database, so the
					// scheduled work can find it there.
					CspScheduledTaskManager.getInstance().notify(mContext, intent);
					bResult = true;		
				}
			}
		}
		return bResult;
	}
	
}
