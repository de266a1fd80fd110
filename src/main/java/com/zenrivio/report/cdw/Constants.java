/*
 * Holds the storage name, defaults and property keys for the CDW report channel. CDWReportManager
 * reads each key with the default beside it, and onStorageChanged watches the keys to refresh its
 * cached values or reschedule.
 */
package com.zenrivio.report.cdw;

final class Constants {
	public final static String STORAGE_NAME = "report.cdw";
	
	static boolean DEFAULT_ENABLED = true;
	final static int DEFAULT_CACHE_SIZE = 100;
	/**
	 * Passed to DailyTrigger as its period.
	 */
	final static int DEFAULT_DISPATCH_PERIOD = 1;
	/**
	 * Stored in seconds; getDispatchScheduleTrigger multiplies it by 1000.
	 */
	final static int DEFAULT_DISPATCH_TIMING_FROM = 3600; // 01:00:00
	final static int DEFAULT_DISPATCH_TIMING_TO = 21600;  // 06:00:00
	/**
	 * Passed to InstrumentationInfo.isExpired to decide when unsent history rows are dropped.
	 */
	final static int DEFAULT_REPORT_TTL = 14;
	
	final static String DEFAULT_VIL_URL = "https://vil.reports.example/mobile/mast2_m.asp";
	final static String DEFAULT_INSTRUMENTATION_URL = "https://us.reports.example/Apps/Mobile/MMS/submgr/appinstru.asp";
	
	final static String PROPERTY_LAST_DISPACH_TIME = "cdw_last_dispatch";
	
	public final static String PROPERTY_ENABLED = "cdw_enabled";
	public final static String PROPERTY_CACHE_SIZE = "cdw_report_cache";
	public final static String PROPERTY_DISPATCH_PERIOD = "cdw_dispatch_period";
	public final static String PROPERTY_DISPATCH_TIMING_FROM = "cdw_dispatch_timing_from";
	public final static String PROPERTY_DISPATCH_TIMING_TO = "cdw_dispatch_timing_to";
	public final static String PROPERTY_REPORT_TTL = "cdw_report_ttl";
	public final static String PROPERTY_VIL_URL = "cdw_vil_url";
	public final static String PROPERTY_INSTRUMENTATION_URL = "cdw_inst_url";
}
