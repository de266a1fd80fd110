package com.zenrivio.csp.core.reportevent;

import android.content.Context;

import com.zenrivio.csp.common.ServerNames;
import com.zenrivio.csp.common.logging.Tracer;
import com.zenrivio.csp.common.network.CspHttpClient;
import com.zenrivio.csp.common.scheduler.CspScheduledTask;
import com.zenrivio.csp.common.scheduler.ETaskStatus;
import com.zenrivio.csp.core.McCSPClientImpl;
import com.zenrivio.csp.core.enrollment.CspDeviceIdSerializer;
import com.zenrivio.csp.core.enrollment.CspEnrollmentClient;
import com.zenrivio.csp.core.policy.CspPolicyClient;
import com.zenrivio.csp.core.policy.CspPolicyInfo;
import com.zenrivio.csp.core.servicediscovery.CspAppInfoSerializer;
import com.zenrivio.csp.core.servicediscovery.CspServer;
import com.zenrivio.csp.core.servicediscovery.CspServiceDiscovery;
import com.zenrivio.csp.core.servicediscovery.CspServiceDiscoverySerializer;
import com.zenrivio.csp.sdk.CspHttpException;
import com.zenrivio.csp.utils.DeviceUtils;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Task to upload unsent events to analytics servers
 *
 */
public class CspDAUploadTask extends CspScheduledTask{	
	private static final String TAG = "CspDAUploadTask";
	/**
	 * Bit flags tested against the policy's report-event value: 1 selects MSMQ, 2 selects Flume,
	 * and 3 selects both.
	 */
	private int MSMQ = 1;
	private int Flume = 2;
	private Context mContext = null;
	
	private static final String ANALYTICS_PATH = "PostAnalyticsData";
	private static final String HTTP_HEADER_APP_ID = "CSP-ApplicationId";
	private static final String HTTP_HEADER_EVENT_TYPE = "CSP-EventType";
	
	private String appToUpload = null;
	private String eventTypeToUpload = null;
	
	/**
	 * Function to create object for upload task 
	 * @param context - Context of caller app.
	 */
	public CspDAUploadTask(Context context)
	{
		mContext = context;
	}
	
	/**
	 * Function to get analytics server uri to which the data is be uploaded
	 * @param applicationId - Application ID for which analytics server uri is to be retrieved
	 * @return - the analytics server uri address. If not, the server uri for CSP itself will be returned,
	 * if that is also not available, returns null
	 */
	private CspServer getAnalyticsServer(String applicationId, String serverType)
	{
		CspServer analyticsServer = null;
		
		CspAppInfoSerializer serializer = new CspAppInfoSerializer();
		serializer.setAppId(applicationId);
		serializer.setOperation("get");
		
		CspEnrollmentClient enrollment = new CspEnrollmentClient(mContext);
		CspDeviceIdSerializer cspDeviceId = enrollment.getDeviceId(false);
		if(cspDeviceId == null || cspDeviceId.getDeviceId() == null)
		{
			Tracer.e(TAG, "Device id could not be fetched");
			return analyticsServer;
		}
				
		CspServiceDiscovery discovery = new CspServiceDiscovery(mContext);
		
		CspServiceDiscoverySerializer response = discovery.getServerInfo(serializer);
		if (response != null)
		{
			// Server uri configured for the application
			analyticsServer = response.getServerByName(serverType);
			
			if(analyticsServer != null)
			{
				return analyticsServer;
			}
		}
		
		// Fall back to the CSP server address
		analyticsServer = discovery.getCSPServerInfo(serverType);
		if (analyticsServer == null)
		{
			Tracer.e(TAG, "Analytics server uri could not be retrieved. This is neither available for the app nor for CSP");				
		}
		
		return analyticsServer;
	}
	
	/**
	 * Combines the per-channel results for the channels enabled in flags. Every enabled channel
	 * must succeed, and with no bit set the result is NetworkError. For example, flags 3 with a
	 * failed Flume upload gives NetworkError even though MSMQ succeeded.
	 */
	private ETaskStatus getUploadResult(int flags, ETaskStatus flumeRet, ETaskStatus MSMQRet) {
		ETaskStatus ret = ETaskStatus.NetworkError;
		
		if ((flags & MSMQ) !=0 && (flags & Flume) != 0) {
			// Both enabled.
			ret = ((flumeRet == ETaskStatus.TaskSucceeded) && (MSMQRet == ETaskStatus.TaskSucceeded)) ? ETaskStatus.TaskSucceeded 
					: ETaskStatus.NetworkError; 
		} else if ((flags & MSMQ) !=0) {
			// Only MSMQ enabled
			ret = (MSMQRet == ETaskStatus.TaskSucceeded) ? ETaskStatus.TaskSucceeded 
					: ETaskStatus.NetworkError;
		} else if ((flags & Flume) != 0) {
			// Only Flume enabled
			ret = (flumeRet == ETaskStatus.TaskSucceeded) ? ETaskStatus.TaskSucceeded :
					 ETaskStatus.NetworkError;
		} else {
			ret = ETaskStatus.NetworkError;
		}
		
		return ret;
	}

	/**
	 * Returns null when applicationId is null or no device id is available, and execute reports
	 * that as NetworkError.
	 */
	private CspEventHeaderSerializer setUploadHeader(String applicationId) {
		CspEventHeaderSerializer uploadHeader = null;
		
		if(applicationId != null)
		{
			CspEnrollmentClient enrollment = new CspEnrollmentClient(mContext);
			CspDeviceIdSerializer cspDeviceId = enrollment.getDeviceId(false);
			if(cspDeviceId == null || cspDeviceId.getDeviceId() == null)
			{
				Tracer.e(TAG, "Device id could not be fetched for setting to event upload header ");		
			} 
			else
			{
				String deviceId = cspDeviceId.getDeviceId();
				
				uploadHeader = new CspEventHeaderSerializer();
				uploadHeader.setAffId("0");
				uploadHeader.setAppId(applicationId);
				uploadHeader.setClientId(deviceId);
				uploadHeader.setCollectionLogSize("0");
				uploadHeader.setCulture(DeviceUtils.getDeviceLocale());
				uploadHeader.setDeviceOs(DeviceUtils.getDeviceOSType());
				uploadHeader.setDeviceType(DeviceUtils.getDeviceType(mContext));	
				uploadHeader.setEventLogSize("0");
				uploadHeader.setSwId(DeviceUtils.getSoftwareId(mContext));
				uploadHeader.setHwId(DeviceUtils.getHardwareId(mContext));
				uploadHeader.setTimestamp(String.valueOf(DeviceUtils.getCurrentTime()));
			}
		}
		
		return uploadHeader;
	}

	/**
	 * Function to upload events to a analytics server URI
	 * @param uri - Uri to which the events need to be upload to
	 * @param eventsInJSONFormat - events to be uploaded
	 * @return - true, if successfully uploaded, false otherwise
	 */
	private boolean upload(String uri, String applicationID, String eventType, String eventsInJSONFormat)
	{
		// Only CspHttpException turns the result to false, and any other exception reaches the
		// caller. The timing is logged only when the post does not throw.
		boolean status = true;
						
		try
		{
			long tStart = System.currentTimeMillis();
			String urlString = uri + ANALYTICS_PATH;
			CspHttpClient httpClient = new CspHttpClient(mContext);
			httpClient.addHTTPHeader(HTTP_HEADER_APP_ID, applicationID);
			httpClient.addHTTPHeader(HTTP_HEADER_EVENT_TYPE, eventType);
			httpClient.doHttpPost(urlString, eventsInJSONFormat, "application/json", "<DATA_UPLOAD_COMPONENT_ID>");
			McCSPClientImpl.LogApiInstru("daUpload_android", String.valueOf(System.currentTimeMillis()-tStart));
		}
		catch (CspHttpException e)
		{
			status = false;
			Tracer.e(TAG, String.format("REST call failed, %s", e.getMessage()));
		}
				
		return status;
	}
	
	private ETaskStatus uploadEvents(CspEventsUploadSerializer eventsUpload, final String applicationID, final String eventTypeID, String dataServerName)
	{
		ETaskStatus taskResult = ETaskStatus.NetworkError;
		
		// Get Analytics or Events URI
		CspServer analyticsServer = getAnalyticsServer(applicationID, dataServerName);
		if(analyticsServer != null)
		{
			// Prepare URI's
			ArrayList<String> uriList = new ArrayList<String>();
			// A literal "null" string is treated the same as a missing URL. The primary URL is
			// tried before the secondary one.
			if (analyticsServer.getPrimaryURL() != null && analyticsServer.getPrimaryURL().compareToIgnoreCase("null")!=0)
			{
				uriList.add(analyticsServer.getPrimaryURL());
			}
			if (analyticsServer.getSecondaryURL() != null && analyticsServer.getSecondaryURL().compareToIgnoreCase("null")!=0)
			{
				uriList.add(analyticsServer.getSecondaryURL());
			}
								
			boolean success = false;
			
			// If Analytics or Events URI item list is present, 
			// try to upload to the server. If cannot upload,
			// the events stay in the store to be retried later 
			String eventsInJSON = eventsUpload.toJSON().toString();
			// loop till one server is good or all fail
			for (String curURI : uriList)
			{
				if (curURI.isEmpty()) {
					continue; // skip this
				}
				success = upload(curURI, applicationID, eventTypeID, eventsInJSON);
				if(success)
				{
					Tracer.i(TAG, "Successfully uploaded telemetry record to server");
					break;
				}
			}
							
			// The last-upload time is refreshed only after a successful post. The events are
			// deleted by execute once every enabled channel has them.
			if(success)
			{
				taskResult = ETaskStatus.TaskSucceeded;
				
				// Update persistent store
				CspEventUploadStore eventUploadStore = new CspEventUploadStore(mContext);
				
				eventUploadStore.store(applicationID, eventTypeID, String.valueOf(DeviceUtils.getCurrentTime()));
			} 
			else
			{
				taskResult = ETaskStatus.NetworkError;
			}
		}
		else
		{
			taskResult = ETaskStatus.NetworkError;
		}
		
		return taskResult;
	}

	/**
	 * Function to execute the event uploading operation. Called by the Scheduler when the frequency time retrieved by {@link #getFrequency()} has completed
	 */
	@Override
	public ETaskStatus execute()
	{	
		ETaskStatus taskResult = ETaskStatus.TaskFailed;

		// Reads the app and event type picked by the most recent getFrequency call. Both are null
		// when that call found nothing to upload.
		final String applicationID = appToUpload;
		final String eventTypeID = eventTypeToUpload;		
		
		Tracer.i(TAG, String.format("Uploading events for event type %s of app %s", eventTypeID, applicationID));
		
		// Get all records from events store
		CspEventStore eventStore = new CspEventStore(mContext);
		ArrayList<CspEventInfoSerializer> events = eventStore.get(applicationID, eventTypeID);
		if(events != null && events.size() > 0)
		{
			Tracer.i(TAG, String.format("There are %d event records to upload", events.size()));
			
			CspEventsUploadSerializer uploadSerializer = new CspEventsUploadSerializer();
			uploadSerializer.setEvents(events);
			
			// Set Header data
			CspEventHeaderSerializer header = setUploadHeader(applicationID);
			if(header == null)
			{
				return ETaskStatus.NetworkError;
			}
			
			uploadSerializer.setHeader(header);
			
			CspPolicyClient policyClient = new CspPolicyClient(mContext);
			CspPolicyInfo policyInfo = policyClient.getPolicyForAppId(applicationID); 

			if (policyInfo == null)
			{
				Tracer.e(TAG, String.format("Failed to get policy for appid %s", applicationID));
				taskResult = ETaskStatus.NetworkError;
			} else
			{
				int flume = policyInfo.getPolicy().getGeneralSettings().getReporteventFlume();
				ETaskStatus MSMQRes = ETaskStatus.NetworkError;
				ETaskStatus flumeRes = ETaskStatus.NetworkError; // set Network Error by default				
				
				// Both channels send the same in-memory serializer. The events stay stored until
				// every enabled channel has them, so a failed channel gets them on a later run.
				if ((flume & MSMQ) != 0) {
					MSMQRes = uploadEvents(uploadSerializer, applicationID, eventTypeID, ServerNames.SERVER_DATA_ANALYTICS.toString());	
					if (MSMQRes == ETaskStatus.TaskSucceeded) {
						Tracer.i(TAG, "Successfully uploaded events to MSMQ");
					} else {
						Tracer.i(TAG, "Failed uploading events to MSMQ");
					}
				}
			
				if ((flume & Flume) != 0) {
					flumeRes = uploadEvents(uploadSerializer, applicationID, eventTypeID, ServerNames.SERVER_DATA_ANALYTICS_FLUME.toString());
					if (flumeRes == ETaskStatus.TaskSucceeded) {
						Tracer.i(TAG, "Successfully uploaded events to Flume");
					} else {
						Tracer.i(TAG, "Failed uploading events to Flume");
					}
				}
				
				taskResult = getUploadResult(flume, flumeRes, MSMQRes);
				if (taskResult == ETaskStatus.TaskSucceeded) {
					// Delete the uploaded events from events store
					eventStore.delete(events);
				}
			}
		}
		else
		{
			// Nothing stored for this app and event type is reported as TaskDBError.
			taskResult = ETaskStatus.TaskDBError;
		}
			
		return taskResult;
	}

	/**
	 * Get frequency, the time period after which this task has to be executed. 
	 * The task will be run when the time expires.
	 * @return - Frequency time when the task should be executed, -1 if there is nothing to upload. Timer will be set based on the time returned.
	 */
	@Override
	public long getFrequency()
	{
		// Get across unique AppIDs
		long taskFrequency = -1;

		// These are cleared first so that an early -1 return leaves no earlier target for execute.
		appToUpload = null;
		eventTypeToUpload = null;
		
		CspEventStore eventsStore = new CspEventStore(mContext);
		ArrayList<String> appIDs = eventsStore.getUniqueAPPIds();
		if (appIDs == null || appIDs.size() == 0)
		{
			return taskFrequency;
		}
		
		CspPolicyClient policy = new CspPolicyClient(mContext);
		ArrayList<CspPolicyInfo> policyList = policy.getPolicyForAPPS(appIDs);
		if(policyList == null)
		{
			return taskFrequency;
		}
		
		// Shortest wait time found so far, -1 if none
		long nextFrequency = -1;
		CspPolicyInfo policyInfo = null;
		// Loop thru' all Apps in the PolicyList
		for (Iterator<CspPolicyInfo> it = policyList.iterator(); it.hasNext(); )
		{
			policyInfo = it.next();
			
			CspEventStore events = new CspEventStore(mContext);
			// Get across unique event types
			ArrayList<String> eventTypes = events.getEventTypesForAPP(policyInfo.getAppid());
			if(eventTypes == null)
			{
				continue;
			}
			
			// Check Global switch for data telemetry enabled!
			// If not enabled then delete the events data from local store
			if (! policyInfo.getPolicy().getGeneralSettings().isEnabledEventDataCollection()) {
				events.delete(policyInfo.getAppid());
				continue; // This app is done
			}
			
			for (Iterator<String> ti = eventTypes.iterator(); ti.hasNext(); )
			{
				String et = ti.next();
				int timeOut;
				
				// Get event enabled/disabled
				boolean isEnabled = policyInfo.getPolicy().isEnabled(et);
				
				// Get timeout
				timeOut = policyInfo.getPolicy().getUploadInterval(et);
				
				if (! isEnabled) {
					// If this is disabled, delete local storage of this event
					events.delete(policyInfo.getAppid(), et);
					continue; // Not needed to track this
				}
				
				// Derive time to wakeup interval
				
				// Check event upload store
				CspEventUploadStore eventUploadStore = new CspEventUploadStore(mContext);
				String lastUploadTime = eventUploadStore.get(policyInfo.getAppid(), et);
				if(lastUploadTime != null)
				{
					// Times are in the units returned by DeviceUtils.getCurrentTime. The delta is
					// the time since the last upload, truncated to int.
					long lastUploadTimeInSec = Long.valueOf(lastUploadTime);
		            long currentTime = DeviceUtils.getCurrentTime();
		            int delta = (int)(currentTime - (lastUploadTimeInSec));

		            if (delta >= timeOut) {
		            	if (timeOut > 0) {
		            		// Divide by 0 check
		            		int modulo = delta % timeOut;
		            	    // This waits until the next whole multiple of timeOut since the last
		            	    // upload. For example, timeOut 60 and delta 150 give 60*(2+1)-150 =
		            	    // 30, while delta 120 gives 0.
		            	    taskFrequency = (modulo != 0) ? (timeOut * ((delta/ timeOut)+1)- delta)  : 0;
		            	} else {
		            		taskFrequency = 0; // Do it immediately
		            	}
		            } else {
		          	   	// For example, timeOut 60 and delta 20 give a wait of 40.
		          	   	taskFrequency = timeOut - delta;
		            }
		            
		            // Keeps the smallest wait found across all apps and event types.
		            if (-1 != nextFrequency && nextFrequency <= taskFrequency)
		            {
		            	// An earlier wakeup is already scheduled
		            	continue;
		            }
		            appToUpload = policyInfo.getAppid();
		            eventTypeToUpload = et;
		            // A zero wait ends the scan at once, so later apps and event types are neither
		            // checked nor pruned.
		            if (taskFrequency == 0) {
		            	// Immediate processing wanted
		            	return taskFrequency;
		            }
		            nextFrequency = taskFrequency;
				}
				else
				{
					// No last upload time, this is the first time for data upload
					// Insert into upload store
					eventUploadStore.store(policyInfo.getAppid(), et, String.valueOf(DeviceUtils.getCurrentTime()));
					if (-1 != nextFrequency && nextFrequency <= timeOut)
		            {
		            	// An earlier wakeup is already scheduled
		            	continue;
		            }
		            nextFrequency = timeOut;
		            appToUpload = policyInfo.getAppid();
		            eventTypeToUpload = et;
		            if (nextFrequency == 0) {
		            	// Immediate processing wanted
		            	return nextFrequency;
		            }
				}
			}
		}
		 
        // This stays -1 when every app was skipped, had collection disabled, or had no enabled
        // event type.
        return nextFrequency;
	}

	/**
	 * Function to return the name of the task. 
	 * @return - the string representing the name of the task
	 */
	@Override
	public String getName()
	{
		return "DAUploadTask";
	}
}
