/*
 * Holds the flat fields of an enrollment request and turns them into a JSONObject, which
 * CspEnrollmentRequest nests under "enroll_request". Every getter replaces null with an empty
 * string or an empty map, so each fixed key is written even when its field was never set. After
 * the fixed keys, any extra params are merged into the same object.
 */
package com.zenrivio.csp.core.enrollment;

import java.util.HashMap;
import java.util.Set;

import org.json.JSONObject;

//This class is used for framing the request in JSON type to send with request
class CspEnrollmentReqInternal {
	
	// Keys
	private static final String JSON_CLIENT_ID = "client_id";
	/**
	 * Wire keys differ from field names in places: oldTempIds goes out as "nonce" and newTempId as
	 * "new_nonce". Only these strings reach the JSON.
	 */
	private static final String JSON_OLD_TEMP_IDS = "nonce";
	private static final String JSON_DEVICE_TYPE = "dev_type";
	private static final String JSON_DEVICE_OS = "os";
	private static final String JSON_APP_ID = "application_id";
	private static final String JSON_HARDWARE_ID = "hw_id";
	private static final String JSON_SOFTWARE_ID = "sw_id";
	private static final String JSON_DEVICE_NAME = "machine_name";
	private static final String JSON_LOCALE = "locale";
	private static final String JSON_NEW_TEMP_ID = "new_nonce";
	private static final String JSON_SDK_VERSION = "sdk_version";
	private static final String JSON_ADDITIONAL_INFO = "additional_info";
	
	
	private String clientId;
	private String oldTempIds;
	private String deviceType;
	private String deviceOs;
	private String appId;
	private String hardwareId;
	private String softwareId;
	private String deviceName;
	private String locale;
	private String newTempId;
	private String sdkVersion;
	private String additionalInfo;
	
	/**
	 * Extra key/value pairs written at the top level of the same object as the fixed fields, not
	 * nested under a key of their own.
	 */
	private HashMap<String, String> params;
	
	public String getAdditionalInfo() {
		return additionalInfo == null ? "" : additionalInfo;
	}
	public String getAppId() {
		return appId == null ? "" : appId;
	}
	public String getClientId() {
		return clientId == null ? "" : clientId;
	}
	public String getDeviceName() {
		return deviceName == null ? "" : deviceName;
	}
	public String getDeviceOs() {
		return deviceOs == null ? "" : deviceOs;
	}
	public String getDeviceType() {
		return deviceType == null ? "" : deviceType;
	}
	public String getHardwareId() {
		return hardwareId == null ? "" : hardwareId;
	}
	public String getLocale() {
		return locale == null ? "" : locale;
	}
	public String getNewTempId() {
		return newTempId == null ? "" : newTempId;
	}
	public String getOldTempIds() {
		return oldTempIds == null ? "" : oldTempIds;
	}
	/**
	 * When params is unset, a fresh empty map is returned and anything added to it is lost. When
	 * params is set, the map given to setParams is returned, so later changes to it show up in
	 * toJSON.
	 */
	public HashMap<String, String> getParams() {
		return params == null ? new HashMap<String, String>() : params;
	}
	public String getSdkVersion() {
		return sdkVersion == null ? "" : sdkVersion;
	}
	public String getSoftwareId() {
		return softwareId == null ? "" : softwareId;
	}
	public void setAdditionalInfo(String additionalInfo) {
		this.additionalInfo = additionalInfo;
	}
	public void setAppId(String appId) {
		this.appId = appId;
	}
	public void setClientId(String clientId) {
		this.clientId = clientId;
	}
	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}
	public void setDeviceOs(String deviceOs) {
		this.deviceOs = deviceOs;
	}
	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
	}
	public void setHardwareId(String hardwareId) {
		this.hardwareId = hardwareId;
	}
	public void setLocale(String locale) {
		this.locale = locale;
	}
	public void setNewTempId(String newTempId) {
		this.newTempId = newTempId;
	}
	public void setOldTempIds(String oldTempIds) {
		this.oldTempIds = oldTempIds;
	}
	public void setParams(HashMap<String, String> params) {
		this.params = params;
	}
	public void setSdkVersion(String sdkVersion) {
		this.sdkVersion = sdkVersion;
	}
	public void setSoftwareId(String softwareId) {
		this.softwareId = softwareId;
	}
	
	/**
	 * The declared type is Object, but the value returned is always the JSONObject built here. If
	 * put throws, for example on a null key from params, the remaining entries are skipped and the
	 * partly filled object is still returned.
	 */
	public Object toJSON() {
		JSONObject json = new JSONObject();
		
		try {
			json.put(JSON_CLIENT_ID, this.getClientId());
			json.put(JSON_OLD_TEMP_IDS, this.getOldTempIds());
			json.put(JSON_DEVICE_TYPE, this.getDeviceType());
			json.put(JSON_DEVICE_OS, this.getDeviceOs());
			json.put(JSON_APP_ID, this.getAppId());
			json.put(JSON_HARDWARE_ID, this.getHardwareId());
			json.put(JSON_SOFTWARE_ID, this.getSoftwareId());
			json.put(JSON_DEVICE_NAME, this.getDeviceName());
			json.put(JSON_LOCALE, this.getLocale());
			json.put(JSON_NEW_TEMP_ID, this.getNewTempId());
			json.put(JSON_SDK_VERSION, this.getSdkVersion());
			json.put(JSON_ADDITIONAL_INFO, this.getAdditionalInfo());
			
			HashMap<String, String> params = this.getParams();
			
			Set<String> keys = params.keySet();
			// A param whose key equals a fixed key replaces the fixed value. For example, params
			// {"locale": "x"} sends "x" instead of getLocale().
			for(String key : keys) {
				json.put(key, params.get(key));			
			}
		} catch (Exception e) {
			// Exception while serializing to JSON
		}
		
		return json;
	}
}
