/*
 * Holds shared int and String constants: broadcast action names, scan types and path indexes,
 * schedule kinds and weekday codes, scan actions, message codes, status bit flags and
 * on/limited/off state values.
 */
package com.zenrivio.vsm.config;

public class Constants {
	public static final String ACTION_SETTING_CHANGED = "com.zenrivio.settingsChanged";
	public static final String SETTINGS_ITEM = "settingsItem";
	public static final String ACTIONS_SDB_UPDATED = "com.zenrivio.sdbupdated";

	public static final String VSM_SHARE_TRIGGER_KEY = "vsm_share";
	
	// Scan Type
	public final static int ODS_QUICK = 0;
	public final static int ODS_FULL = 1;
	public final static int ODS_CUSTOM = 2;
	/**
	 * The default scan type has the same value as ODS_FULL.
	 */
	public final static int ODS_DEFAULT_TYPE = 1;
	
	// Scan Path Index
	public final static int SCAN_PATH_INDEX_INVALID = -1;
	/**
	 * Valid path indexes run 0 to 4; INVALID is -1, outside that range.
	 */
	public final static int SCAN_PATH_INDEX_NONE = 0;
	public final static int SCAN_PATH_INDEX_SDCARD = 1;
	public final static int SCAN_PATH_INDEX_MEDIA = 2;
	public final static int SCAN_PATH_INDEX_FULL = 3;
	public final static int SCAN_PATH_INDEX_BROWSE = 4;
	
	// Scan Schedule
	public final static int SCHEDULE_SCAN = 1;
	public final static int SCHEDULE_UPDATE = 2;

	/**
	 * Interval codes start at 1, not 0.
	 */
	public final static int SCHEDULE_INTERVAL_NONE = 1;
	public final static int SCHEDULE_INTERVAL_DAILY = 2;
	public final static int SCHEDULE_INTERVAL_WEEKLY = 3;
	
	/**
	 * Weekday codes run Monday 0 to Sunday 6, unlike java.util.Calendar, where Sunday is 1 and
	 * Monday is 2, so they need mapping before use with it.
	 */
	public final static int SCHEDULE_TRIGGER_DATE_MON = 0;
	public final static int SCHEDULE_TRIGGER_DATE_TUE = 1;
	public final static int SCHEDULE_TRIGGER_DATE_WEN = 2;
	public final static int SCHEDULE_TRIGGER_DATE_THU = 3;
	public final static int SCHEDULE_TRIGGER_DATE_FRI = 4;
	public final static int SCHEDULE_TRIGGER_DATE_SAT = 5;
	public final static int SCHEDULE_TRIGGER_DATE_SUN = 6;
	
	public final static int SCHEDULE_TYPE_SMART = 1;
	public final static int SCHEDULE_IYPE_CUSTOM = 2;
	
	// Scan Action types
    public static final int SCAN_ACTION_REPORT = 0;
    public static final int SCAN_ACTION_DELETE = 1;
    public static final int SCAN_ACTION_REPAIRE = 2;
    public static final int SCAN_ACTION_IGNORE = 3;
    
    // OAS messages
    public static final int OAS_MSG_START = 1;
    public static final int OAS_MSG_STOP = 2;
    public static final int OAS_MSG_DESTROY = 3;
    public static final int OAS_MSG_SCAN_OBJ = 4;
    public static final int OAS_MSG_CANCEL_SCAN_OBJ = 5;
    public static final int OAS_MSG_BOOT_SCAN = 6;
    /**
     * Message codes jump from 6 to 11; 7 to 10 are not assigned here.
     */
    public static final int OAS_MSG_SDB_UPDATED = 11;
    public static final int OAS_MSG_PKG_REMOVED = 12;
    public static final int OAS_MSG_SETTING_CHANGED = 13;
    
	// OAS Feature Status
    public static int OAS_STATUS = 0x1;
    /**
     * Each status is a distinct bit, so several fit in one int: OAS_STATUS | OAS_STATUS_SCAN_APP
     * is 0x1 | 0x4 = 0x5, and a flag is tested with &.
     */
    public static int OAS_STATUS_SCAN_BOOT = 0x2;
    public static int OAS_STATUS_SCAN_APP = 0x4;
    public static int OAS_STATUS_SCAN_MSG = 0x8;
    public static int OAS_STATUS_SCAN_INSERTION = 0x10;
    public static int OAS_STATUS_SCAN_PUP = 0x20;
    
    /**
     * These share the values 0, 1 and 2 of ODS_QUICK, ODS_FULL and ODS_CUSTOM.
     */
    public static int PREF_SCAN_TYPE_APP = 0;
    public static int PREF_SCAN_TYPE_FULL = 1;
    public static int PREF_SCAN_TYPE_CUSTOM = 2;
    
	// VSM initial scan status
    public static final int VSM_INIT_SCAN_STATUS_NOT_INIT = -1;
    /**
     * Values do not follow declaration order: STARTED is 1, CANCELLED 2, FINISHED 3, and NOT_INIT
     * is -1.
     */
    public static final int VSM_INIT_SCAN_STATUS_NEVER = 0;
    public static final int VSM_INIT_SCAN_STATUS_CANCELLED = 2;
    public static final int VSM_INIT_SCAN_STATUS_STARTED = 1;
    public static final int VSM_INIT_SCAN_STATUS_FINISHED = 3;	

    public static final int STATE_ON = 0;
    public static final int STATE_LIMITED = 1;
    public static final int STATE_OFF = 2;
	
    public static final String OAS_SCAN_ASF_APP = "OasScanASFApp";
    public static final String OAS_SCAN_ASF_FILE = "OasScanASFFile";
}
