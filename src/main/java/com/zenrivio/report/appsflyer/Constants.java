/*
 * Shared storage keys and fallback values for the report.appsflyer storage, read by the channel
 * and by the migrating storage class.
 */
package com.zenrivio.report.appsflyer;

final class Constants {

	/* reporter storage name */
	public static final String STORAGE_NAME = "report.appsflyer";
	
	/* properties */
	public static final String PROPERTY_ENABLED = "af_enabled";
	public static final String PROPERTY_ACCOUNT_KEY = "af_key";
	public static final String PROPERTY_CURRENCY_CODE = "af_currency";
	public static final String PROPERTY_HTTP_FALLBACK = "af_falback";
	
	/* default properties */
	static boolean DEFAULT_ENABLED = true;
	/**
	 * Each default applies whenever its stored entry is absent.
	 */
	static final String DEFAULT_ACCOUNT_KEY = "YOUR_APPSFLYER_DEV_KEY";
	static final String DEFAULT_CURRENCY_CODE = "USD";
	static final boolean DEFAULT_HTTP_FALLBACK = false;
	
}
