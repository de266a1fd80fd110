package com.zenrivio.vsm.sdk;

/**
 * Constant holder. Manager names are matched with String.equals in VirusScanMgr.getVsmMgr, so
 * their exact text matters.
 */
public class SdkConstants {
    // ======================================================================
    // name / type of each manager
    /**
     * Device scan manager.
     */
    public static final String DEVICE_SCAN_MGR = "sdk:DeviceScanMgr";
    
    /**
     * Realtime scan manager
     */
    public static final String REALTIME_SCAN_MGR = "sdk:RealtimeScanMgr";
    
    /**
     * Threat manager.
     */
    public static final String THREAT_MGR = "sdk:ThreatMgr";

    /**
     * Trusted threat manager.
     */
    public static final String TRUSTED_THREAT_MGR = "sdk:TrustedThreatMgr";

    /**
     * MCS update manager.
     */
    public static final String MCS_UPDATE_MGR = "sdk:McsUpdateMgr";
    
    /**
     * Quarantine manager.
     */
    public static final String QUARANTINE_MGR = "sdk:QuarantineMgr";

    // ======================================================================
    // common const string
    public static final String STR_EMPTY_VALUE                  = "$(VSMEMTPYSTR)";
    /**
     * A single colon, used to join parts of an identifier.
     */
    public static final String STR_ID_SEPARATOR                 = ":";
    
    // ======================================================================
    // message columns and URIs for MMS and SMS
    public static final String STR_MMS_COLUMN_BOX       = "msg_box";
    public static final String STR_MMS_COLUMN_DATE      = "date";
    public static final String STR_MMS_COLUMN_TYPE      = "type";
    public static final String STR_MMS_COLUMN_ID        = "_id";
    public static final String STR_MMS_COLUMN_SUBJECT   = "sub";
    public static final String STR_MMS_COLUMN_BODY      = "text";
    public static final String STR_MMS_COLUMN_ATTACH    = "_data";
    public static final String STR_MMS_COLUMN_ADDR      = "address";
    public static final String STR_MMS_COLUMN_THREADID  = "thread_id";
    public static final String STR_MMS_COLUMN_ATTACH_NAME = "cl";
    public static final String STR_MMS_COLUMN_TRID      = "tr_id";
    public static final String STR_MMS_COLUMN_MID       = "m_id";
    public static final String STR_MMS_COLUMN_CT        = "ct";
    public static final String STR_MMS_URI_ADDR         = "/addr";
    /**
     * It ends with a slash so an id can follow directly, e.g. "/part/" + "7" gives "/part/7".
     */
    public static final String STR_MMS_URI_PART         = "/part/";
    public static final String STR_URI_CANONICAL_ADDR   =
                                    "canonical-address";
	public static final String STR_COLUMN_RECIPIENT_IDS = "recipient_ids";	
	
	/**
	 * A content-type value, to compare against what is read from the column named by
	 * STR_MMS_COLUMN_CT.
	 */
	public static final String STR_CT_SMIL = "application/smil";
						
    // message URIs for MMS on phone
    public static final String STR_URI_MMS              = "content://mms/";
    /**
     * The mailbox URIs have no trailing slash, unlike STR_URI_MMS, so they are used as they stand.
     */
    public static final String STR_URI_MMS_INBOX        = "content://mms/inbox";
    public static final String STR_URI_MMS_SENTBOX      = "content://mms/sent";
    /**
     * MMS uses the plural "drafts" while SMS uses "draft"; keep the two spellings apart.
     */
    public static final String STR_URI_MMS_DRAFTBOX     = "content://mms/drafts";
    public static final String STR_URI_MMS_OUTBOX       = "content://mms/outbox";
    /**
     * The combined MMS and SMS provider, with a trailing slash like STR_URI_MMS.
     */
    public static final String STR_URI_MMS_SMS          = "content://mms-sms/";
    
    // message URIs for SMS on phone
    public static final String STR_URI_SMS              = "content://sms/";
    public static final String STR_URI_SMS_INBOX        = "content://sms/inbox";
    public static final String STR_URI_SMS_OUTBOX       = "content://sms/outbox";
    /**
     * Queued SMS have their own box, separate from the outbox.
     */
    public static final String STR_URI_SMS_QUEUEDBOX    = "content://sms/queued";
    public static final String STR_URI_SMS_DRAFTBOX     = "content://sms/draft";

    // message columns for SMS
    public static final String STR_SMS_COLUMN_ID        = "_id";
    public static final String STR_SMS_COLUMN_THREADID  = "thread_id";
    public static final String STR_SMS_COLUMN_ADDR      = "address";
    public static final String STR_SMS_COLUMN_DATE      = "date";
    public static final String STR_SMS_COLUMN_BODY      = "body";
    /**
     * SMS keeps its box in a column named "type", the same string as STR_MMS_COLUMN_TYPE but with
     * a different meaning, while MMS keeps its box in "msg_box".
     */
    public static final String STR_SMS_COLUMN_BOX       = "type";
    public static final String STR_SMS_COLUMN_SUBJECT   = "subject";

    // ======================================================================
    // for device scan
    /**
     * <code>int</code> to indicated a started event of device
     * scan.
     */
    public static final int SCAN_EVENT_START = 1;

    /**
     * <code>int</code> to indicated a failed event of device
     * scan.
     */
    public static final int SCAN_EVENT_FAIL = 2;

    /**
     * <code>int</code> to indicated a threat's detected
     * event of device scan.
     */
    public static final int SCAN_EVENT_DETECT = 3;

    /**
     * <code>int</code> to indicated a canceled event of
     * device scan.
     */
    public static final int SCAN_EVENT_CANCEL = 4;

    /**
     * <code>int</code> to indicated a cleaning event of
     * device scan.
     */
    public static final int SCAN_EVENT_CLEAN = 5;

    /**
     * <code>int</code> to indicated a finished event of
     * device scan.
     */
    public static final int SCAN_EVENT_END = 6;

    /**
     * <code>int</code> to indicated a report delivered event
     * of device scan.
     */
    public static final int SCAN_EVENT_REPORT = 7;
    
    // ====== scan by user
    /**
     * Initial device scan
     */
    public static final String DEVICE_SCAN_INITIAL = "DeviceScanInitial";
    
    /**
     * Scanning target is from interactive GUI
     */
    public static final String DEVICE_SCAN_MANUAL = "DeviceScanManual";
    
    /**
     * Scanning target is from widget
     */
    public static final String DEVICE_SCAN_WIDGET = "DeviceScanWidget";
        
    /**
     * Scanning target is schedule scan
     */
    public static final String DEVICE_SCAN_SCHEDULE = "DeviceScanSchedule";
    
    /**
     * Scanning target is remote scan
     */
    public static final String DEVICE_SCAN_REMOTE = "DeviceScanRemote";
    
    // ====== On-Access scan
    /**
     * Scanning by OAS from boot completed
     */
    public static final String OAS_SCAN_BOOT = "OasScanBoot";
    
    /**
     * Scanning by OAS from pre-install
     */
    public static final String OAS_SCAN_APP_PRE_INSTALL = "OasScanAppPreInstall";
    
    /**
     * Scanning by OAS from application install
     */
    public static final String OAS_SCAN_APP = "OasScanApp";
    
    /**
     * Scanning by OAS from message
     */
    public static final String OAS_SCAN_MSG = "OasScanMsg";

    /**
     * Scanning by OAS from file
     */
    public static final String OAS_SCAN_FILE = "OasScanFile";

    /**
     * Scanning by SD card insertion
     */
    public static final String OAS_SCAN_INSERTION = "OasScanInsertion";
    
    // ======================================================================
    // enumeration urgency
    /**
     * default enumeration urgency
     */
    public static final int ENUMERATE_URGENCY_DEFAULT = 0;
    
	/**
     * enumeration urgency for message objects
     */
    public static final int ENUMERATE_URGENCY_OAS_MESSAGE = 100;
    
    /**
     * enumeration urgency for packages
     */
    public static final int ENUMERATE_URGENCY_OAS_PACKAGE = 200;
    
    /**
     * the delayed schedule interval for insertion scan
     */
    public static final int INTERVAL_FROM_BOOT_TO_INSERTION = 120000;
    
    public static final int MESSAGE_DRAFT_BOX = 3;
    
    // ======================================================================
    // update types and triggers
    /**
     * Virus definition installation type from file
     */
    public static final int UPDATE_FROM_FILE = 1;
    /**
     * These values must stay distinct, because McsUpdateRequest switches on them. A file update
     * requires a non-null filePath and a server update a non-empty sdbUrl.
     */
    public static final int UPDATE_FROM_SERVER = 2;

    /**
     * Remote update
     */
    public static final String UPDATE_REMOTE = "UpdateRemote";

    /**
     * Initial virus definition update
     */
    public static final String UPDATE_INITIAL = "UpdateInitial";
    
    /**
     * Manual update is requested by user
     */
    public static final String UPDATE_MANUAL = "UpdateManual";
    
    /**
     * Schedule product update
     */
    public static final String UPDATE_SCHEDULE = "UpdateSchedule";
}
