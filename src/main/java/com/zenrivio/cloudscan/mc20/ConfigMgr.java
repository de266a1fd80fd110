/*
 * Defines the configuration contract for cloud scanning: literal key names for each setting, an
 * observer hook for changes, and paired setters and getters. The settings cover locale,
 * per-category TTLs, feature switches, report schedules and server endpoints. Most getters for
 * report and schedule settings take a default argument from the caller, while the affid, locale,
 * TTL and feature-switch getters take none. ConfigMgrFactory supplies the single ConfigMgrImpl
 * behind this interface.
 */
package com.zenrivio.cloudscan.mc20;

import java.util.Locale;

public interface ConfigMgr {	
	/**
	 * URL and key names come in pairs for three servers, scan, action report and infection report,
	 * and correspond by name to the three get/set server pairs below.
	 */
	public static final String KEY_SCAN_SERVER_URL = "s_server_url";
	
	public static final String KEY_SCAN_SERVER_KEY = "s_server_key";
	
	public static final String KEY_ACTION_SERVER_URL = "s_action_server_url";
	
	public static final String KEY_ACTION_SERVER_KEY = "s_action_server_key";
	
	public static final String KEY_INFECTION_SERVER_URL = "s_infection_server_url";
	
	public static final String KEY_INFECTION_SERVER_KEY = "s_infection_server_key";
	
	/**
	 * Key of affid.
	 */
	public static final String KEY_AFFID = "affid";
	
	public static final String KEY_LOCALE = "loc";
	
	/**
	 * Three TTL keys, one for each category: safe, risky and unknown.
	 */
	public static final String KEY_SAFE_TTL = "ttl_s";
	
	public static final String KEY_RISKY_TTL = "ttl_r";
	
	public static final String KEY_UNKNOWN_TTL = "ttl_u";
	
	public static final String KEY_CLOUD_SCAN_ENHANCE_ENABLED = "cloud_scan_enhance_enabled";
	
	public static final String KEY_DEX_ENABLED = "dex_enabled";
	
	public static final String KEY_ENABLE_ACTION_REPORT = "report_enabled";
	
	public static final String KEY_ENABLE_REPORT_WIFIONLY = "report_wifionly_enabled";
	
	/**
	 * Start and end of the default schedule window; the matching accessors read and write these as
	 * long values.
	 */
	public static final String KEY_DEFAULT_SCHEDULE_TRIGGER_TIME_START = "default_send_time_start";
	
	public static final String KEY_DEFAULT_SCHEDULE_TRIGGER_TIME_END = "default_send_time_end";
	
	public static final String KEY_SCHEDULE_TRIGGER_DAY = "send_day";
	
	public static final String KEY_SCHEDULE_TRIGGER_TIME = "send_time";
	
	public static final String KEY_SCHEDULE_INTERVAL = "send_interval";
	
	public static final String KEY_ENABLE_INFECTION_REPORT = "infection_enabled";
	
	/**
	 * One missed-schedule flag for each report type, the action report and the infection report.
	 */
	public static final String KEY_IS_ACTION_REPORT_SCHEDULE_MISSED = "sending_act_report_missed";
	
	public static final String KEY_IS_INFECTION_REPORT_SCHEDULE_MISSED = "sending_infect_report_missed";
	
	/**
	 * Receives a changed key and its value as a string; callers add and remove it through the two
	 * methods below.
	 */
	public static interface ConfigObserver {
		public boolean onChange(String key, String value);
	}
	
	public void registerObserver(ConfigObserver observer);
	
	public void unregisterObserver(ConfigObserver observer);
	
	public void setAffID(String affid);
	
	public String getAffId();
	
	public void setLocale(Locale locale);
	
	public Locale getLocale();
	
	public void setSafeAppTTL(long ttl);
	
	public long getSafeAppTTL();
	
	public void setRiskyAppTTL(long ttl);
	
	public long getRiskyAppTTL();
	
	public void setUnknownAppTTL(long ttl);
	
	public long getUnknownAppTTL();
	
	public void enableCloudScanEnhance();
	
	public void disableCloudScanEnhance();
	
	public boolean isCloudScanEnhanceEnabled();
	
	public void enableDexHash();
	
	public void disableDexHash();
	
	public boolean isDexHashEnabled();
	
	/**
	 * These report switches take the new state as a boolean, unlike the enable/disable pairs
	 * above.
	 */
	public void enableActionReport(boolean t);
	
	public boolean isActionReportEnabled(boolean defVal);
	
	public void enableReportOnlyByWifi(boolean t);
	
	public boolean isReportOnlyByWifiEnabled(boolean defVal);
	
	public void setDefaultTriggerTimeStartValue(long value);
	
	public long getDefaultTriggerTimeStartValue(long defValue);
	
	public void setDefaultTriggerTimeEndValue(long value);
	
	public long getDefaultTriggerTimeEndValue(long defValue);
	
	public void setTriggerDay(int day);
	
	public int getTriggerDay(int defVal);
	
	public void setTriggerTime(long time);
	
	public long getTriggerTime(long defVal);
	
	public void setScheduleInterval(int interval);
	
	public int getScheduleInterval(int defVal);
	
	public void enableInfectionReport(boolean t);
	
	public boolean isInfectionReportEnabled(boolean defVal);
	
	public void setScheduledActionReportMissed(boolean t);
	
	public boolean isScheduledActionReportMissed(boolean defaultVal);
	
	public void setScheduledInfectionReportMissed(boolean t);
	
	public boolean isScheduledInfectionReportMissed(boolean defaultVal);
	
	/**
	 * Server settings are read and written as CloudScanManager.CloudServerInfo objects rather than
	 * as separate URL and key strings.
	 */
	public CloudScanManager.CloudServerInfo getScanServer();
	
	public void setScanServer(CloudScanManager.CloudServerInfo serverInfo);
	
	public CloudScanManager.CloudServerInfo getActionServer();
	
	public void setActionServer(CloudScanManager.CloudServerInfo serverInfo);
	
	public CloudScanManager.CloudServerInfo getInfectionServer();
	
	public void setInfectionServer(CloudScanManager.CloudServerInfo serverInfo);
}
