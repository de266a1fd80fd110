/*
 * Creates Report objects by name and sends the common session, campaign, event and screen reports.
 * build asks an optional static delegate subclass for the report. It falls back to a StrictReport
 * when no delegate is set or the delegate returns null. Each report helper creates a fresh
 * ReportManagerDelegate and checks isAvailable, then fills named fields and passes the report on;
 * nothing is built when reporting is unavailable. The string constants supply the field keys,
 * report names, event categories and feature names used in reports.
 */
package com.zenrivio.report.builder;

import android.content.Context;
import android.util.Log;

import com.intel.android.log.Logger;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportManager;
import com.zenrivio.report.ReportManagerDelegate;
import com.zenrivio.report.StrictReport;

/** 
 * ReportBuilder builds the report object. If there is no ReportBuilder delegate registered, a StrictReport is used.
 *
 */
public abstract class ReportBuilder {

	/**
	 * Set by a subclass and read once per build call; volatile, so a value set on one thread is
	 * seen by the others.
	 */
	protected static volatile ReportBuilder sDelegate = null;
	
	private static final String TAG = "ReportBuilder";
	
	/**
	 * Builds a report with name specified in resources
	 * @param context
	 * 		The application context
	 * @param nameResId
	 * 		The resource id that specifies the report name.
	 * @return
	 * 		The report specified by name
	 */
	public static final Report build(Context context, int nameResId) {
		// Resolves the name from resources first; Context.getString throws
		// Resources.NotFoundException for an unknown id.
		return build(context.getString(nameResId));
	}

	
	/**
	 * Builds a report with name specified as parameter
	 * @param name
	 * 		The report name e.g. "event"
	 * @return
	 * 		The report of name specified
	 */
	public static final Report build(String name) {
		// Stays null when no delegate is registered.
		Report report = null;
		
		// Copied to a local so the null check and the call use the same delegate even if sDelegate
		// changes meanwhile.
		final ReportBuilder delegate = sDelegate;
		if (delegate != null) {
			// A delegate may return null for a name it does not handle, which leads to the
			// fallback below.
			report = delegate.newReport(name);
		}
		
		/* fall-back to a normal strict report? */
		if (report == null) {
			// Reached when there is no delegate or the delegate declined the name.
			report = new StrictReport(name);
		}
		
		// Never null: at worst a StrictReport with the given name.
		return report;
	}
	
	/**
	 * Build a new report from the factory of ReportBuilder class
	 * @param name
	 * 		Name of the report being built
	 * @return
	 * 		The report to be built
	 */
	protected abstract Report newReport(String name);

	/**
	 * Sends a report named "app" with no fields.
	 */
	public static final void reportAppSession(Context context) {
		ReportManager reportManager = new ReportManagerDelegate(context);
		// A fresh ReportManagerDelegate is created on every call; when it is unavailable, no
		// report is built at all.
		if (reportManager.isAvailable())
			reportManager.report(ReportBuilder.build(ReportBuilder.REPORT_SESSION));
	}
	
	public static final void reportCampaign(Context context, String campaign, String source, String medium) {
		ReportManager reportManager = new ReportManagerDelegate(context);
		if (reportManager.isAvailable()) {
			// The campaign value is stored under both campaign and name, while source and medium
			// are passed to putField exactly as given.
			Report campaignReport = ReportBuilder.build(ReportBuilder.REPORT_CAMPAIGN);
			campaignReport.putField(ReportBuilder.FIELD_CAMPAIGN, campaign);
			campaignReport.putField(ReportBuilder.FIELD_NAME, campaign);
			campaignReport.putField(ReportBuilder.FIELD_SOURCE, source);
			campaignReport.putField(ReportBuilder.FIELD_MEDIUM, medium);
			// Sent only after all four fields are set.
			reportManager.report(campaignReport);
			
			// Logs without the isLoggable check used in reportScreen.
			Logger.d("REPORT", "reportCampaign");
		}	
	}	

	public static final void reportEvent(Context context, Report eventReport) {
		// The report arrives already built; this method only checks it and forwards it.
		ReportManager reportManager = new ReportManagerDelegate(context);
		// A null report is ignored rather than dereferenced.
		if (reportManager.isAvailable() && (null != eventReport)) {
			// Only reports named "event" are sent; any other report passed here is dropped
			// silently.
			if (ReportBuilder.REPORT_EVENT.equals(eventReport.getName()) ) {
				reportManager.report(eventReport);
			}
		}	
	}	
	
	public static final void reportScreen(Context context, String screen, String feature, String trigger, Boolean userInitiated, Boolean interactive) {
		final ReportManager reportManager = new ReportManagerDelegate(context);
		if (reportManager.isAvailable()) {
			/* build screen report */
			Report screenReport = ReportBuilder.build(ReportBuilder.REPORT_SCREEN);
			// screen and feature are passed to putField unconditionally, unlike the three optional
			// fields below.
			screenReport.putField(ReportBuilder.FIELD_SCREEN, screen);
			screenReport.putField(ReportBuilder.FIELD_FEATURE, feature);
			
			// Optional fields are left out when null; the Boolean ones are stored as their text,
			// "true" or "false".
			if (trigger != null)
				screenReport.putField(ReportBuilder.FIELD_TRIGGER, trigger);
			if (userInitiated != null)
				screenReport.putField(ReportBuilder.FIELD_USER_INITIATED, userInitiated.toString());
			if (interactive != null)
				screenReport.putField(ReportBuilder.FIELD_INTERACTIVE, interactive.toString());
			
			// The check avoids building the log string when debug logging is off.
			if (Logger.isLoggable(TAG, Log.DEBUG)) {
				// Reads the screen back from the report, so the log shows what was stored.
				Logger.d(TAG, "Report screen: " + screenReport.getField(ReportBuilder.FIELD_SCREEN));				
			}
			
			/* report */
			reportManager.report(screenReport);
		}
	}
	
	/** Report property names **/
	public static final String FIELD_VARIABLE = "variable";
	public static final String FIELD_CATEGORY = "category";
	public static final String FIELD_EVENT = "event";
	public static final String FIELD_ACTION = "action";
	public static final String FIELD_LABEL = "label";
	public static final String FIELD_VALUE = "value";
	public static final String FIELD_NAME = "name";
	public static final String FIELD_SCREEN = "screen";
	public static final String FIELD_FEATURE = "feature";
	public static final String FIELD_CAMPAIGN = "campaign";
	public static final String FIELD_SOURCE = "source";
	public static final String FIELD_MEDIUM = "medium";
	public static final String FIELD_TIME = "time";
	public static final String FIELD_TRIGGER = "trigger";
	public static final String FIELD_USER_INITIATED = "userInitiated";
	public static final String FIELD_INTERACTIVE = "interactive";
	public static final String FIELD_DESIRED = "desired";
	
	/** Custom dimension names **/
	public static final String FIELD_PRODUCT_AFFILIATE = "&cd8";
	public static final String FIELD_PRODUCT_PACKAGE_ID = "&cd9";
	public static final String FIELD_LICENSE_TYPE = "&cd10";
	public static final String FIELD_ALERT_STATE = "&cd11";
	public static final String FIELD_NUM_OF_APPS = "&cd12";
	public static final String FIELD_APP_NAME = "&cd13";
	public static final String FIELD_APP_VER = "&cd14";
	public static final String FIELD_APP_PKG = "&cd15";
	public static final String FIELD_BATTERY_LIFE_BUCKET = "&cd16";
	public static final String FIELD_BATTERY_HOURS = "&cd17";
	public static final String FIELD_MEMORY_USED_BUCKET = "&cd18";
	public static final String FIELD_STORAGE_USED_BUCKET = "&cd19";
	public static final String FIELD_DATA_USED_BUCKET = "&cd20";
	public static final String FIELD_REALTIME_SCAN_STATE = "&cd21";
	public static final String FIELD_SCHEDULED_SCAN_STATE = "&cd22";
	public static final String FIELD_FILE_SCAN_STATE = "&cd23";
	public static final String FIELD_ACTIVATION_FLOW = "&cd24";
	public static final String FIELD_BRANDING_ID = "&cd25";
	public static final String FIELD_MALWARE_NAME = "&cd26";
	public static final String FIELD_MALWARE_TYPE = "&cd27";
	public static final String FIELD_SHARE_OS = "&cd28";
	public static final String FIELD_ACCESSIBILITY = "&cd29";
	public static final String FIELD_DELTA_SCAN_STATE = "&cd30";
	public static final String FIELD_SCANNED_APPS = "&cd31";
	public static final String FIELD_SCAN_TIME = "&cd32";
	public static final String FIELD_DAT_VERSION = "&cd33";
	public static final String FIELD_ENGINE_VERSION = "&cd34";
	public static final String FIELD_UPDATE_VERSION = "&cd35";
	public static final String FIELD_NETWORK_TYPE = "&cd36";
	public static final String FIELD_PARTNER_SUBSCRIPTION_STATE = "&cd37";
	
	/** Report names **/
	public static final String REPORT_EVENT = "event";
	public static final String REPORT_SCREEN = "screen";
	public static final String REPORT_CAMPAIGN = "campaign";	
	/**
	 * The session report is named "app", not "session"; reportAppSession sends it.
	 */
	public static final String REPORT_SESSION = "app";
	public static final String REPORT_TIMING = "timing";
	
	/** Specific event report's names **/
	public static final String EVENT_CATEGORY_APPLICATION = "Application";
	public static final String EVENT_CATEGORY_BATTERY = "Battery";
	public static final String EVENT_CATEGORY_DATA = "Data";
	public static final String EVENT_CATEGORY_DATAEXPOSURE = "Data Exposure";
	public static final String EVENT_CATEGORY_WIDGET = "Widget";
	public static final String EVENT_CATEGORY_MEMORY = "Memory";
	public static final String EVENT_CATEGORY_SETTINGS = "Settings";
	public static final String EVENT_CATEGORY_SHARE = "Share";
	public static final String EVENT_CATEGORY_STORAGE = "Storage";
	public static final String EVENT_CATEGORY_OPERATIONS = "Operations";
	public static final String EVENT_CATEGORY_SECURITYSCAN = "Security Scan";
	public static final String EVENT_CATEGORY_WEBSECURITY = "Web Security";
	public static final String EVENT_CATEGORY_PERFORMANCE = "Performance";
	public static final String EVENT_CATEGORY_LOCKAPPS = "Lock Apps";
	public static final String EVENT_CATEGORY_FINDDEVICE = "Find Device";
	public static final String EVENT_CATEGORY_PROFILE = "Profile";
	public static final String EVENT_CATEGORY_LIFECYCLE = "Lifecycle";
	public static final String EVENT_CATEGORY_CDC = "Cross Device Console";
	
	/** Feature names **/
	public static final String FEATURE_GENERAL = "General";
	public static final String FEATURE_PRIVACY = "Privacy";
	public static final String FEATURE_SECURITY = "Security";
	public static final String FEATURE_PERFORMANCE = "Performance";
	public static final String FEATURE_OPERATIONS = "Operations";
	public static final String FEATURE_CDC = "Cross Device Console";
	public static final String FEATURE_CONVENIENCE = "Convenience";
	public static final String FEATURE_PROMOTION = "Promotion";
}
