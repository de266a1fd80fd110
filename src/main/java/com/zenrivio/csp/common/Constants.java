/*
 * Gathers the fixed values shared by the messaging and discovery code: database file names and
 * version, server API call names, intent actions and extras, token field names, delimiters, retry
 * limits, and display strings for device type and battery status. All but SDK_VERSION_NAME are
 * compile-time constants, so Java copies their values into the classes that use them.
 */
package com.zenrivio.csp.common;

/**
 * Holder class for constants.
 */
public class Constants {
    // Data base Name
    public static final String CSP_DB = "csp.db";
    
    // Temporary data base name
    public static final String CSP_DB_TEMP = "csptemp.db";
    
    
    // CSP data base version
    public static final int CSP_DB_VERSION = 1;

    /**
     * Not final, so it can be reassigned at run time, and callers read its current value rather
     * than a copied one.
     */
    public static String SDK_VERSION_NAME = "1.7.174.0";

    // App ID for CSP
    public static final String CSP_ApplicationId = "00000000-0000-0000-0000-000000000001";
    
	// App ID for CDC
	public static final String CDC_ApplicationId = "00000000-0000-0000-0000-000000000002";

    // Status strings
	
    public static final String STATE_ACTIVE = "1";

    /**
     * States are the strings "1" and "0", not numbers, so they must be compared with equals.
     */
    public static final String STATE_NOT_ACTIVE = "0";
    
    // CDC Related constants
    // Requesting token
    public static final String TOKEN_MACHINENAME = "MachineName";

    public static final String TOKEN_VENDORID = "VendorId";

    public static final String TOKEN_IPADDRESS = "IPAddress";

    public static final String TOKEN_REQUESTDATE = "RequestDate";

    public static final String TOKEN_APPKEY = "AppKey";

    // Server response token
    public static final String TOKEN_VERIFICATIONTOKEN = "VerificationToken";

    // Broadcast Receivers
    public static final String CDC_DISCOVEREDDEVICE = "CDC_DiscoveredDevice";

    public static final String CDC_UPDATEDEVICE = "CDC_UpdateDevice";

    // API string
    public static final String API_SEND_MESSAGING_EVENT = "sendMessagingEvent_android";

    public static final String API_UPDATE_MESSAGING_EVENT = "updateMessagingEvent_android";

    public static final String API_REGISTER_MESSAGING = "registerMessaging_android";

    public static final String API_UNREGISTER_MESSAGING = "unregisterMessaging_android";

    public static final String API_GETPOLICY = "getPolicy_android";

    public static final String API_GET_TOKENS = "getTokens_android";

    public static final String API_GET_SECURITY_TOKENS = "getSecurityTokens_android";

    public static final String API_GETAPPINFO = "getAppInfo_android";
    
    // Web string
    public static final String API_WEB_SEND_MESSAGING_EVENT = "sendMessagingEvent_android_web";

    /**
     * Each web name is the matching name above with "_web" appended; for example,
     * sendMessagingEvent_android becomes sendMessagingEvent_android_web.
     */
    public static final String API_WEB_UPDATE_MESSAGING_EVENT = "updateMessagingEvent_android_web";

    public static final String API_WEB_REGISTER_MESSAGING = "registerMessaging_android_web";

    public static final String API_WEB_UNREGISTER_MESSAGING = "unregisterMessaging_android_web";

    public static final String API_WEB_GET_TOKENS = "getTokens_android_web";

    public static final String API_WEB_GET_SECURITY_TOKENS = "getSecurityTokens_android_web";

    public static final String API_WEB_GETAPPINFO = "getAppInfo_android_web";

    public static final String API_REPORTEVENT = "reportEvent_android";

    /**
     * The report event call follows the same pattern, but the upload name after it has no web
     * counterpart.
     */
    public static final String API_WEB_REPORTEVENT = "reportEvent_android_web";

    public static final String API_DAUPLOAD = "daUpload_android";
    /**
     * SQL that creates table tb_servicediscovery with four TEXT columns: appid, routing_params,
     * sdjson and ttl. It has no IF NOT EXISTS clause, so SQLite rejects it if the table already
     * exists.
     */
    public static final String CREATE_DUMMY_TABLE = "CREATE TABLE tb_servicediscovery(appid TEXT, routing_params TEXT, sdjson TEXT, ttl TEXT);";

    /**
     * Queries SQLite's sqlite_master catalog, which lists every schema object; the type filter
     * keeps tables and drops indexes, views and triggers.
     */
    public static final String GET_ALL_TABLE_NAMES = "SELECT name FROM sqlite_master WHERE type='table'";

 // Service Discovery
    public static final String API_CDC_STARTDISCOVERY = "startDiscovery_android";
    /**
     * Discovery call names carry only the _android suffix, and none has a _web variant.
     */
    public static final String API_CDC_STOPDISCOVERY = "stopDiscovery_android";
    public static final String API_CDC_GETDISCOVEREDDEVICES = "getDiscoveredDevices_android";
    public static final String API_CDC_RESET_TTL_FOR_SERVICE = "resetTTLForService_android";   
    public static final String API_CDC_INITIALIZE = "cdcInitialize_android";
    public static final String API_CDC_SETDATA = "setData_android";
    public static final String API_CDC_GETDATA = "getData_android";
    public static final String API_CDC_SUBSCRIBE = "subscribe_android";
    public static final String API_CDC_UNSUBSCRIBE = "unsubscribe_android";
    public static final String API_SEND_ENROLLMENT_DATA = "sendenrollmentdata_android";

	// CDC Prefs
    public static final String DELIMITER_TOKEN = ":";

    public static final String DELIMITER_HEADER = "\n";

    /**
     * Indent width of three spaces per nesting level for JSON text.
     */
    public static final int JSON_INDENT_SPACE = 3;

    public static final int MAX_RETRIAL_COUNT = 50;

    /**
     * With 50 attempts spaced 100 ms apart, a retry loop using both values waits at most about
     * 5000 ms.
     */
    public static final int RETRIAL_DURATION_MILLISECONDS = 100;

    // CSP Prefs
    public static final String DEVICE_TYPE_MOBILE = "mobile";

    public static final String DEVICE_TYPE_TABLET = "tablet";

    public static final String DEVICE_OS_TYPE = "android";

    // Battery Related constants
    public static final String DEVICE_BATTERY_STATUS_UNKNOWN = "Unknown";

    public static final String DEVICE_BATTERY_STATUS_CHARGING = "Charging";

    public static final String DEVICE_BATTERY_STATUS_DISCHARGING = "Discharging";

    /**
     * Battery labels are display text with spaces and capitals, such as "Not charging", so they
     * must match exactly.
     */
    public static final String DEVICE_BATTERY_STATUS_NOT_CHARGING = "Not charging";

    public static final String DEVICE_BATTERY_STATUS_FULL = "Full";

    public static final String SCHEDULER_INTENT = "com.zenrivio.csp.intent.action.SCHEDULER";
    
    /**
     * Extra added in intent to indicate who started the service on behalf of
     * calling application.
     */
    public static final String INTENT_EXTRA_STARTED_BY_KEY = "sb";

    /**
     * State added as the value of the extra specified by key
     * INTENT_EXTRA_STARTED_BY_KEY, when service is started by
     * watchdog.
     */
    public static final String INTENT_EXTRA_STARTED_BY_WATCHDOG = "sbwd";
    
    /*
     * C2DM push mechanism.
     */
    public static final String INTENT_C2DM_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    
    /**
     * Like the state values, the message type is a string, not an int.
     */
    public static final String MESSAGE_TYPE_GCM = "1";
    
    /**
     * Short two-letter key strings; their names tie each one to a token field, such as application
     * key or security version.
     */
    public static final String TOKEN_APPLICATION_KEY_SHORTID = "ak"; 
    public static final String TOKEN_CLIENT_ID_SHORTID = "cd"; 
    public static final String TOKEN_AUTH_CONTEXT_SHORTID = "ac";
    public static final String TOKEN_SECURITY_VERSION_SHORTID = "sv";
    public static final String TOKEN_SECURITY_TYPE_SHORTID = "st";
}
