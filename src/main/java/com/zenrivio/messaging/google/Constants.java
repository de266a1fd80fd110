package com.zenrivio.messaging.google;

final class Constants {
		
	/**
	 * Used by register() when no sender id is stored under PROPERTY_SENDER_ID.
	 */
	static final String DEFAULT_SENDER_ID = "YOUR_GCM_SENDER_ID";
			
	/**
	 * Name of the storage that holds every property below.
	 */
	public static final String STORAGE_NAME = "msg.gcm";
	
	/**
	 * Preference which holds sender's id
	 */
	public static final String PROPERTY_SENDER_ID = "sender";
	
	/**
	 * Preference which holds registration id
	 */
	static final String PROPERTY_REGISTRATION_ID = "reg_id";
	
	/**
	 * Preference which holds the application version that registration id issued for.
	 */		
	static final String PROPERTY_REGISTRATION_APP_VER = "reg_appVer";
	
	/**
	 * Preference which holds the Google account name recorded at registration; it is written only
	 * on API 15 and below.
	 */
	static final String PROPERTY_REGISTRATION_EMAIL = "reg_email";
	
}
