package com.zenrivio.ap.data;

/**
 * Keys shared within the App Privacy data package.
 */
public class Constants {

	/**
	 * Define the key for App Privacy share alerting
	 */
	public static final String AP_SHARE_TRIGGER_KEY = "ap_share";

}
