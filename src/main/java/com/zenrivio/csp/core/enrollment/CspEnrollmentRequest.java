/*
 * Builds the top-level enrollment request string with three parts under "enroll_request",
 * "key_types" and "apps". Any unset part is replaced by a fresh default object, which is not
 * stored, so the three keys are written even when nothing was set.
 */
package com.zenrivio.csp.core.enrollment;

import com.zenrivio.csp.common.logging.Tracer;

import org.json.JSONObject;

//This class is used for framing the request in JSON type to send with request
public class CspEnrollmentRequest {
	
	private static final String JSON_ENROLL_REQUEST = "enroll_request";
	private static final String JSON_KEY_TYPES = "key_types";
	private static final String JSON_APPS = "apps";
	
	private static final String TAG = "CspEnrollmentRequest";
	
	private CspEnrollmentReqInternal enrollmentReqInternal;
	private CspAppKeyTypes appKeyTypes;
	private CspApps apps;
	
	public CspAppKeyTypes getAppKeyTypes() {
		return appKeyTypes == null ? new CspAppKeyTypes() : appKeyTypes;
	}
	
	public CspApps getApps() {
		return apps == null ? new CspApps() : apps;
	}
	
	public CspEnrollmentReqInternal getEnrollmentReqInternal() {
		return enrollmentReqInternal == null ? new CspEnrollmentReqInternal() : enrollmentReqInternal;
	}
	
	public void setAppKeyTypes(CspAppKeyTypes appKeyTypes) {
		this.appKeyTypes = appKeyTypes;
	}
	
	public void setApps(CspApps apps) {
		this.apps = apps;
	}
	
	public void setEnrollmentReqInternal(CspEnrollmentReqInternal enrollmentReqInternal) {
		this.enrollmentReqInternal = enrollmentReqInternal;
	}
	
	public String toJSON() {

		String json = "";

		try {
			JSONObject jsnReqObj = new JSONObject();
			// The nested value is added as a JSON object, not as an escaped string.
			jsnReqObj.put(JSON_ENROLL_REQUEST, getEnrollmentReqInternal().toJSON());
			jsnReqObj.put(JSON_KEY_TYPES, getAppKeyTypes().toJSON());
			jsnReqObj.put(JSON_APPS, getApps().toJSON());
			json = jsnReqObj.toString();
		} catch (Exception e) {
			Tracer.e(TAG, "Exception in toJSON" + e.getMessage());
		}
		
		// On any exception the result is an empty string, never a partial document.
		return json;		
	}
}
