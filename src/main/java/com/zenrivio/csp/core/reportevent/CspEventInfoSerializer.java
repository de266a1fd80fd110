/*
 * Parses one JSON event string into string fields and a nested CspEventDataSerializer, then writes
 * it back out as a JSONObject. loadJSON rejects an app id over 64 characters and requires a
 * timestamp for every type except genappevent. It lowercases the event type, and any type outside
 * knownTypes becomes genappevent. setUserParams reads eventType and eventData, so it must run
 * after loading. It builds the list of non-empty top-level keys and picks which data members the
 * nested object emits for the typed events. toJSON then writes only the listed keys, or every
 * field when no list was built.
 */
package com.zenrivio.csp.core.reportevent;

import com.zenrivio.csp.common.logging.Tracer;
import com.zenrivio.csp.common.serializer.CspJsonSerializer;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class CspEventInfoSerializer {
	private static final String TAG = "CspEventInfoSerializer"; 
	
    /**
     * These key names are used for reading in loadJSON and also as tokens in userParams, so
     * changing a constant changes both the accepted input key and the emitted output key.
     */
    private static final String JSON_APPLICATION_ID	= "applicationid";
    private static final String JSON_EVENT_TYPE		= "eventtype";
    private static final String JSON_TIMESTAMP		= "timestamp";
    private static final String JSON_USER_ID		= "userid";
    private static final String JSON_EMAIL_ID		= "emailid";
    private static final String JSON_PROFILE_ID		= "profileid";
    private static final String JSON_PROFILE_UID	= "profileuid";
    private static final String JSON_GROUP_ID		= "groupid";
    private static final String JSON_EVENT_SEVERITY	= "eventseverity";
    private static final String JSON_EVENT_SOURCE	= "eventsource";
    private static final String JSON_CATEGORY		= "category";
    private static final String JSON_PROCESS_ID		= "processid";
    private static final String JSON_EVENT_ID		= "eventid";
    private static final String JSON_EVENT_DATA		= "event_data";
    
    private String applicationId;
    private String eventType;
    private String timeStamp;
    private String userId;
    private String emailId;
    private String profileId;
    private String profileUID;
    private String groupId;
    private String eventSeverity;
    private String eventSource;
    private String category;
    private String processId;
    private String eventId;
    /**
     * Never read from or written to JSON; only setRowId fills it, which CspEventStore.get does
     * after loading a stored row so that delete(list) can target that row.
     */
    private String rowId;
    private CspEventDataSerializer eventData;
    
    /**
     * Lists every top-level key this class reads or writes; it is public and is not read anywhere
     * in this class.
     */
    public static final ArrayList<String> knownMembers = new ArrayList<>(
            Arrays.asList(JSON_APPLICATION_ID, JSON_EVENT_TYPE, JSON_TIMESTAMP,
                    JSON_USER_ID, JSON_EMAIL_ID, JSON_PROFILE_ID,
                    JSON_PROFILE_UID, JSON_GROUP_ID, JSON_EVENT_SEVERITY,
                    JSON_EVENT_SOURCE, JSON_CATEGORY, JSON_PROCESS_ID,
                    JSON_EVENT_ID, JSON_EVENT_DATA));

    /**
     * loadJSON compares the lowercased incoming type against this list and replaces any type not
     * listed with genappevent.
     */
    public static final ArrayList<String> knownTypes = new ArrayList<>(
            Arrays.asList("log", "warning", "exception", "genappevent", "instrumentation", "instru"));

    /**
     * Stays null until setUserParams runs; toJSON uses its contents to choose which keys to write.
     */
    private ArrayList<String> userParams;
	
	public String getApplicationId() {
		return applicationId;
	}

	public String getCategory() {
		return category;
	}

	public String getEmailId() {
		return emailId;
	}

	public CspEventDataSerializer getEventData() {
		return eventData;
	}

	public String getEventId() {
		return eventId;
	}

	public String getEventSeverity() {
		return eventSeverity;
	}

	public String getEventSource() {
		return eventSource;
	}

	public String getEventType() {
		return eventType;
	}

	public String getGroupId() {
		return groupId;
	}

	public String getProcessId() {
		return processId;
	}

	public String getProfileId() {
		return profileId;
	}

	public String getProfileUID() {
		return profileUID;
	}
	
	public String getRowId() {
		return rowId;
	}

	public String getTimeStamp() {
		return timeStamp;
	}

	public String getUserId() {
		return userId;
	}
	
	/**
	 * Returns true only when every step succeeds. It returns false on a long app id, on a missing
	 * timestamp for a non-genappevent type, or on any exception. Fields assigned before an early
	 * return stay set on this object, so a caller should discard the object when the result is
	 * false.
	 */
	public boolean loadJSON(String objStr)
	{
		String jsonData;
		boolean bRet = false;		
		CspJsonSerializer jsonHelper = new CspJsonSerializer();
		try 
		{
			jsonHelper.loadJSON(objStr, false);

			applicationId = jsonHelper.extractStringFromJSON(JSON_APPLICATION_ID, true, false, false);
			// A null result from the extraction throws on length() and lands in the catch below,
			// so a missing app id also yields false.
			if(applicationId.length() > 64) {
				Tracer.e(TAG, "app id is invalid");
				return bRet;
			}
			
			eventType	= jsonHelper.extractStringFromJSON(JSON_EVENT_TYPE, true, false, false);
			// Lowercasing happens before the lookup, so "LOG" matches "log", while "Debug" becomes
			// "debug", is not listed, and is replaced by genappevent.
			eventType = eventType.toLowerCase();
			
			if (!knownTypes.contains(eventType)) {
				Tracer.w(TAG, String.format("unknown eventType=%s, will be treated as genappevent", eventType));
				eventType = String.valueOf("genappevent");
			}
			
			emailId		=  jsonHelper.extractStringFromJSON(JSON_EMAIL_ID);
			groupId		=  jsonHelper.extractStringFromJSON(JSON_GROUP_ID);
			profileId	=  jsonHelper.extractStringFromJSON(JSON_PROFILE_ID);
			profileUID	=  jsonHelper.extractStringFromJSON(JSON_PROFILE_UID);
			timeStamp	=  jsonHelper.extractStringFromJSON(JSON_TIMESTAMP);
			// Only genappevent may lack a timestamp. For example, type "warning" with an empty
			// timestamp returns false here, before userId and the later fields are read.
			if(!(eventType.compareTo("genappevent") == 0) && (timeStamp == null || timeStamp.isEmpty()))
				return bRet;
			
			userId		=  jsonHelper.extractStringFromJSON(JSON_USER_ID);
			category	=  jsonHelper.extractStringFromJSON(JSON_CATEGORY);
			eventId		=  jsonHelper.extractStringFromJSON(JSON_EVENT_ID);
			eventSeverity =  jsonHelper.extractStringFromJSON(JSON_EVENT_SEVERITY);
			eventSource	=  jsonHelper.extractStringFromJSON(JSON_EVENT_SOURCE);
			processId	=  jsonHelper.extractStringFromJSON(JSON_PROCESS_ID);
			
			jsonData	=  jsonHelper.extractStringFromJSON(JSON_EVENT_DATA, false, false, false);
			eventData = new CspEventDataSerializer();			
			eventData.loadJSON(jsonData);
			// genappevent data goes through filterMembers and every other type through
			// clearMembers. setUserParams later chooses data members for the instru,
			// instrumentation, exception, log and warning types.
			if (eventType.compareToIgnoreCase("genappevent") == 0)
			{
				eventData.filterMembers();
			}else
			{
				eventData.clearMembers();
			}
			bRet = true;
		}catch (Exception ex)
		{
			// Any exception, including a null pointer from a missing required field, is logged and
			// turned into false.
			Tracer.e(TAG, "Exception in load :" + ex.getMessage());
			bRet = false;
		}
		return bRet;
	}

    public void setApplicationId(String applicationId) {
        this.applicationId = applicationId;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setEmailId(String emailId) {
        this.emailId = emailId;
    }
    
    public void setEventData(CspEventDataSerializer eventData) {
        this.eventData = eventData;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public void setEventSeverity(String eventSeverity) {
        this.eventSeverity = eventSeverity;
    }

    public void setEventSource(String eventSource) {
        this.eventSource = eventSource;
    }

    public void setEventType(String eventType) {
        this.eventType = eventType;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public void setProcessId(String processId) {
        this.processId = processId;
    }

    public void setProfileId(String profileId) {
        this.profileId = profileId;
    }

    public void setProfileUID(String profileUID) {
        this.profileUID = profileUID;
    }

    public void setRowId(String rowId) {
        this.rowId = rowId;
    }

    public void setTimeStamp(String timeStamp) {
        this.timeStamp = timeStamp;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
    
	/*
	 * exception : event data includes only reqfields
	 * log/warning : event data includes only reqfields
	 * instru/instrumentation : event data includes its known members
	 * Only non-empty fields of this event are added to the parameter list.
	 */
    public void setUserParams()
    {
    	userParams = new ArrayList<String>();        
        ArrayList<String> instrMembers = CspEventDataSerializer.knownMembers;        
        ArrayList<String> reqMembers = CspEventDataSerializer.reqfields;
        
        if ((eventType.compareTo("instru") == 0) || (eventType.compareTo("instrumentation") == 0))
        {
        	eventData.setUserParams(instrMembers);
        }
        
        if ((eventType.compareTo("exception") == 0) || (eventType.compareTo("log") == 0) 
        		|| (eventType.compareTo("warning") == 0))
        {
        	eventData.setUserParams(reqMembers);
        }
        	
    	// Each check adds a key only when its value is non-null and non-empty; the order of adds
    	// does not matter because toJSON only tests membership.
    	if (timeStamp != null && !timeStamp.isEmpty()) {
    		userParams.add(JSON_TIMESTAMP);
    	}
    	
    	if ((applicationId != null && !applicationId.isEmpty())) {
    		userParams.add(JSON_APPLICATION_ID);
    	}

    	if ((eventType != null && !eventType.isEmpty())) {
    		userParams.add(JSON_EVENT_TYPE);
    	}
    	
    	if ((userId != null && !userId.isEmpty())) {
    		userParams.add(JSON_USER_ID);
    	}
    	
    	if ((emailId != null && !emailId.isEmpty())) {
    		userParams.add(JSON_EMAIL_ID);
    	}
    	
    	if ((profileId != null && !profileId.isEmpty())) {
    		userParams.add(JSON_PROFILE_ID);
    	}
    	
    	if ((profileUID != null && !profileUID.isEmpty())) {
    		userParams.add(JSON_PROFILE_UID);
    	}
    	
    	if ((groupId != null && !groupId.isEmpty())) {
    		userParams.add(JSON_GROUP_ID);
    	}
    	
    	if ((eventSeverity != null && !eventSeverity.isEmpty())) {
    		userParams.add(JSON_EVENT_SEVERITY);
    	}    	
    	
    	if ((eventSource != null && !eventSource.isEmpty())) {
    		userParams.add(JSON_EVENT_SOURCE);
    	}
    	
    	if ((category != null && !category.isEmpty())) {
    		userParams.add(JSON_CATEGORY);
    	}
    
    	if ((eventId != null && !eventId.isEmpty())) {
    		userParams.add(JSON_EVENT_ID);
    	}
    	
    	if ((processId != null && !processId.isEmpty())) {
    		userParams.add(JSON_PROCESS_ID);
    	}    	
    }
    
	/**
	 * With a non-empty userParams only the listed keys are written. For example, [timestamp,
	 * eventtype] writes just those two plus event_data. Otherwise every field is written. Returns
	 * null on JSONException, and CspEventStore.store calls toString on the result directly.
	 */
	public JSONObject toJSON()
	{
		JSONObject json = null;
		try 
		{
			json = new JSONObject();
			// If setUserParams was never called, or it found every field empty, control falls to
			// the else branch and all fields are written.
			if((userParams != null) && !userParams.isEmpty())
			{
				if(userParams.contains(JSON_APPLICATION_ID)) {
					json.put(JSON_APPLICATION_ID, applicationId);
				}
				if(userParams.contains(JSON_EVENT_TYPE)) {
					json.put(JSON_EVENT_TYPE, eventType);
				}
				if(userParams.contains(JSON_TIMESTAMP)) {
					json.put(JSON_TIMESTAMP, timeStamp);
				}
				if(userParams.contains(JSON_USER_ID)) {
					json.put(JSON_USER_ID, userId);
				}
				if(userParams.contains(JSON_EMAIL_ID)) {
					json.put(JSON_EMAIL_ID, emailId);
				}
				if(userParams.contains(JSON_PROFILE_ID)) {
					json.put(JSON_PROFILE_ID, profileId);
				}
				if(userParams.contains(JSON_PROFILE_UID)) {
					json.put(JSON_PROFILE_UID, profileUID);
				}
				if(userParams.contains(JSON_GROUP_ID)) {
					json.put(JSON_GROUP_ID, groupId);
				}
				if(userParams.contains(JSON_EVENT_SEVERITY)) {
					json.put(JSON_EVENT_SEVERITY, eventSeverity);
				}
				if(userParams.contains(JSON_EVENT_SOURCE)) {
					json.put(JSON_EVENT_SOURCE, eventSource);
				}
				if(userParams.contains(JSON_CATEGORY)) {
					json.put(JSON_CATEGORY, category);
				}
				if(userParams.contains(JSON_PROCESS_ID)) {
					json.put(JSON_PROCESS_ID, processId);
				}
				if(userParams.contains(JSON_EVENT_ID)) {
					json.put(JSON_EVENT_ID, eventId);
				}
				
				// Event data is written in both branches whenever it exists, whatever userParams
				// contains.
				if (null != eventData) {
					json.put(JSON_EVENT_DATA, eventData.toJSON());
				}						
			}else
			{
				// With org.json, putting a null value removes the key, so null fields are simply
				// absent from the output.
				json.put(JSON_APPLICATION_ID, applicationId);
				json.put(JSON_EVENT_TYPE, eventType);
				json.put(JSON_TIMESTAMP, timeStamp);
				json.put(JSON_USER_ID, userId);
				json.put(JSON_EMAIL_ID, emailId);
				json.put(JSON_PROFILE_ID, profileId);
				json.put(JSON_PROFILE_UID, profileUID);
				json.put(JSON_GROUP_ID, groupId);
				json.put(JSON_EVENT_SEVERITY, eventSeverity);
				json.put(JSON_EVENT_SOURCE, eventSource);
				json.put(JSON_CATEGORY, category);
				json.put(JSON_PROCESS_ID, processId);
				json.put(JSON_EVENT_ID, eventId);
				
				if (eventData != null) {
					json.put(JSON_EVENT_DATA, eventData.toJSON());
				}
			}
		} catch (JSONException e) {
			Tracer.e(TAG, "Json toJson exception - " + e.getMessage());
			json = null;
		}
		return json;
	}
}
