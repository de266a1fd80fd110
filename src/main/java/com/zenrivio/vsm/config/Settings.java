package com.zenrivio.vsm.config;

/**
 * Settings hold all mcafee vsm configurations .<br>
 * You use Settings class to get/set these configurations.
 */
public class Settings {

	/**
	 * ID of on demand message scan setting item
	 */
	static final public int SETTINGS_ITEM_ODS_MESSAGE_SCAN = 101;

	/**
	 * ID of on demand package scan setting item
	 */
	static final public int SETTINGS_ITEM_ODS_PACKAGE_SCAN = 102;

	/**
	 * ID of on demand media scan setting item
	 */
	static final public int SETTINGS_ITEM_ODS_MEDIA_SCAN = 103;

	/**
	 * ID of on demand scan action setting item
	 */
	static final public int SETTINGS_ITEM_ODS_SCAN_ACTION = 104;

	/**
	 * ID of on demand scan compress setting item
	 */
	static final public int SETTINGS_ITEM_ODS_SCAN_COMPRESS = 105;

	/**
	 * ID of on demand conventional scan path setting item
	 */
	@SuppressWarnings("unused")
	static final public int SETTINGS_ITEM_ODS_SCAN_PATH = 106;
	/**
	 * ID of the on demand SHARPMAIL scan setting item. It stays in the 1xx range used by the on
	 * demand items.
	 */
	static final public int SETTINGS_ITEM_ODS_SHARPMAIL_SCAN = 107;

	/**
	 * ID of on access scan message scan setting item
	 */
	static final public int SETTINGS_ITEM_OAS_MESSAGE_SCAN = 201;

	/**
	 * ID of on access scan package scan setting item
	 */
	static final public int SETTINGS_ITEM_OAS_PACKAGE_SCAN = 202;

	/**
	 * ID of on access scan on insertion scan setting item
	 */
	static final public int SETTINGS_ITEM_OAS_ON_INSERTION_SCAN = 204;

	/**
	 * ID of on access scan sdcard on boot scan setting item
	 */
	static final public int SETTINGS_ITEM_OAS_SCAN_SDCARD_ON_BOOT = 206;

	/**
	 * ID of on access scan PUP scan setting item
	 */
	static final public int SETTINGS_ITEM_OAS_PUP_SCAN = 208;

	/**
	 * ID of on access scan scan action setting item
	 */
	static final public int SETTINGS_ITEM_OAS_SCAN_ACTION = 210;

	/**
	 * ID of on access scan compress setting item
	 */
	static final public int SETTINGS_ITEM_OAS_SCAN_COMPRESS = 211;

	/**
	 * ID of on access scan switch setting item
	 */
	static final public int SETTINGS_ITEM_OAS_SWITCH = 212;

	/**
	 * ID of the on access cloud scan setting item. It stays in the 2xx on access range and follows
	 * the switch item at 212.
	 */
	static final public int SETTINGS_ITEM_OAS_CLOUD_SCAN = 213;

	/**
	 * ID of optimized scheduled scan interval setting item
	 */
	static final public int SETTINGS_ITEM_OSS_INTERVAL = 301;

	/**
	 * ID of optimized scheduled scan scan disk setting item
	 */
	static final public int SETTINGS_ITEM_OSS_DISK_SCAN = 302;

	/**
	 * ID of optimized scheduled scan message scan setting item
	 */
	static final public int SETTINGS_ITEM_OSS_MESSAGE_SCAN = 303;

	/**
	 * ID of optimized scheduled scan bookmarks scan setting item
	 */
	static final public int SETTINGS_ITEM_OSS_BOOKMARKS_SCAN = 304;

	/**
	 * ID of optimized scheduled scan contact scan setting item
	 */
	static final public int SETTINGS_ITEM_OSS_CONTACT_SCAN = 305;

	/**
	 * ID of optimized scheduled scan media scan setting item
	 */
	static final public int SETTINGS_ITEM_OSS_MEDIA_SCAN = 306;

	/**
	 * ID of optimized scheduled scan package scan setting item
	 */
	static final public int SETTINGS_ITEM_OSS_PACKAGE_SCAN = 307;

	/**
	 * ID of optimized scheduled scan action setting item
	 */
	static final public int SETTINGS_ITEM_OSS_SCAN_ACTION = 308;

	/**
	 * ID of optimized scheduled scan triggerday setting item
	 */
	static final public int SETTINGS_ITEM_OSS_TRIGGERDATE = 309;

	/**
	 * ID of optimized scheduled scan triggerhour setting item
	 */
	static final public int SETTINGS_ITEM_OSS_TRIGGERTIME = 310;

	/**
	 * ID of optimized scheduled scan compress setting item
	 */
	static final public int SETTINGS_ITEM_OSS_SCAN_COMPRESS = 311;

	/**
	 * ID of optimized scheduled scan switch setting item
	 */
	static final public int SETTINGS_ITEM_OSS_SWITCH = 312;

	/**
	 * ID of optimized scheduled scan type setting item
	 */
	static final public int SETTINGS_ITEM_OSS_TYPE = 313;

	/**
	 * ID of OSU update check interval setting item
	 */
	static final public int SETTINGS_ITEM_OSU_INTERVAL = 401;

	/**
	 * ID of OSU triggerday setting item
	 */
	static final public int SETTINGS_ITEM_OSU_TRIGGERDATE = 402;

	/**
	 * ID of OSU triggerhour setting item
	 */
	static final public int SETTINGS_ITEM_OSU_TRIGGERTIME = 403;

	/**
	 * ID of OSU switch setting item
	 */
	static final public int SETTINGS_ITEM_OSU_SWITCH = 404;

	/**
	 * ID of OSU type setting item
	 */
	static final public int SETTINGS_ITEM_OSU_TYPE = 405;

	/**
	 * ID of in-app SPD detection setting item
	 */
	static final public int SETTINGS_ITEM_PUP_DETECTION = 501;

	/**
	 * ID of in-app SPD ignored app list setting item
	 */
	static final public int SETTINGS_ITEM_PUP_IGNORE_APP_LIST = 502;

	/**
	 * ID of end protection action setting item
	 */
	static final public int SETTINGS_ITEM_END_PROTECTION_ACTION = 503;
	/**
	 * Invalid ID
	 */
	static final public int SETTINGS_ITEM_INVALID = -1;

	/**
	 * Obsoleted configuration key word
	 */
	static final public String SETTINGS_OBSOLETED = "obsoleted";

	/**
	 * VSEngineManager running status
	 */
	static final public String STR_VSM_ASF_SERVICE_RUNNING = "AsfServiceRunning";

	/**
	 * VSApplicationManager running status
	 */
	static final public String STR_VSM_ASF_APP_MGR_RUNNING = "AsfApplicationManagerRunning";

	/**
	 * VSFileManager supported status
	 */
	static final public String STR_VSM_ASF_FILE_MGR_SUPPORTED = "AsfileManagerSuported";

	/**
	 * VSFileManager running status
	 */
	static final public String STR_VSM_ASF_FILE_MGR_RUNNING = "AsfileManagerRunning";

	/**
	 * VSApplicationManager supported status
	 */
	static final public String STR_VSM_ASF_APP_MGR_SUPPORTED = "AsfApplicationManagerSupported";

	/**
	 * VSM Configuration UPDATE section
	 */
	static final public String STR_VSM_CFG_SEC_UPDATE = "UPDATE";

	/**
	 * VSM Configuration APP section
	 */
	static final public String STR_VSM_CFG_SEC_APP = "APP";

	/**
	 * VSM Configuration key - LastCheckDate item
	 */
	static final public String STR_VSM_CFG_ITEM_LAST_CHECK = "LastCheckDate";

	/**
	 * VSM Configuration key - LastUpdateDate item
	 */
	static final public String STR_VSM_CFG_ITEM_LAST_UPDATE = "LastUpdateDate";

	/**
	 * VSM Configuration SCAN section
	 */
	static final public String STR_VSM_CFG_SEC_SCAN = "SCAN";

	/**
	 * VSM Configuration key - LastScanDate item
	 */
	static final public String STR_VSM_CFG_ITEM_LAST_SCAN = "LastScanDate";

	/**
	 * VSM Configuration key - LatestScanDate item
	 */
	static final public String STR_VSM_CFG_ITEM_LATEST_SCAN_DATE = "LatestScanDate";

	/**
	 * VSM Configuration key - LastScanPath item
	 */
	static final public String STR_VSM_CFG_ITEM_LAST_SCAN_PATH = "LastScanPath";

	/**
	 * VSM Configuration key - LastScanType item
	 */
	static final public String STR_VSM_CFG_ITEM_LAST_SCAN_TYPE = "LastScanType";

	/**
	 * VSM Configuration key - AppExpiredDate item
	 */
	static final public String STR_VSM_CFG_ITEM_APP_EXPIREDATE = "AppExpiredDate";

	/**
	 * VSM Configuration key - AppExpired item
	 */
	static final public String STR_VSM_CFG_ITEM_APP_EXPIRED = "AppExpired";

	/**
	 * VSM Configuration key - AppExpired item that stores expiration status on last expiration check
	 */
	static final public String STR_VSM_CFG_ITEM_APP_EXPIRED_ON_LASTCHECK = "AppExpiredOnLastCheck";

	/**
	 * VSM Configuration key - AppExpiredCheckInterval item
	 */
	static final public String STR_VSM_CFG_ITEM_APP_EXPIRE_CHECK_INTERVAL = "AppExpiredCheckInterval";

	/**
	 * VSM Configuration key - AppAuthCheckTime item
	 */
	static final public String STR_VSM_CFG_ITEM_APP_AUTHCHECKTIME = "AppAuthCheckTime";

	/**
	 * VSM Configuration key - AppInitialized item, indicates whether the app
	 * is initialized
	 */
	static final public String STR_VSM_CFG_ITEM_APP_INITIALIZED = "AppInitialized";

	/**
	 * VSM Configuration key - AppRun item, indicates whether this app is ever
	 * launched
	 */
	static final public String STR_VSM_CFG_ITEM_APP_LAUNCHED = "AppRun";

	/**
	 * VSM Configuration key - AppVersionType item
	 */
	static final public String STR_VSM_CFG_ITEM_APP_VERTYPE = "AppVersionType";

	/**
	 * VSM Configuration key - AppFeatures item, features enabled of the
	 * application
	 */
	static final public String STR_VSM_CFG_ITEM_APP_FEATURES = "AppFeatures";

	/**
	 * VSM Configuration key - AppForbid item, determines if the application is
	 * forbidden.
	 */
	static final public String STR_VSM_CFG_ITEM_APP_FORBID = "AppForbid";

	/**
	 * VSM Configuration key- AppVerCode item, version code of the application
	 */
	static final public String STR_VSM_CFG_ITEM_APP_VERCODE = "AppVerCode";

	/**
	 * VSM Configuration section - SETTINGS
	 */
	static final public String STR_VSM_CFG_SEC_SETTINGS = "SETTINGS";

	/**
	 * VSM Configuration key - OasMessageScanLast
	 */
	static final public String STR_VSM_CFG_ITEM_SETTINGS_OAS_MESSAGE_SCAN_LAST = "OasMessageScanLast";

	/**
	 * VSM Configuration key - OasPackageScanLast
	 */
	static final public String STR_VSM_CFG_ITEM_SETTINGS_OAS_PACKAGE_SCAN_LAST = "OasPackageScanLast";

	/**
	 * VSM Configuration key - OasOninsertionScanLast
	 */
	static final public String STR_VSM_CFG_ITEM_SETTINGS_OAS_ON_INSERTION_SCAN_LAST = "OasOninsertionScanLast";

	/**
	 * VSM Configuration key - OasScanSDCardOnBootLast
	 */
	static final public String STR_VSM_CFG_ITEM_SETTINGS_OAS_SCAN_SDCARD_ON_BOOT_LAST = "OasScanSDCardOnBootLast";

	/**
	 * VSM Configuration key - OssIntervalLast
	 */
	static final public String STR_VSM_CFG_ITEM_SETTINGS_OSS_INTERVAL_LAST = "OssIntervalLast";

	/**
	 * VSM Configuration key - firstUpdateComplete
	 */
	static final public String STR_VSM_CFG_ITEM_FIRST_UPDATE_COMPLETE = "FirstUpdateComplete";

	/**
	 * VSM Configuration key - FirstUpdateIsRun
	 */
	static final public String STR_VSM_CFG_ITEM_FIRST_UPDATE_IS_RUN = "FirstUpdateIsRun";

	/**
	 * VSM Configuration key - NeedOnBootScan
	 */
	static final public String STR_VSM_CFG_ITEM_ON_BOOT_SCAN_FLAG = "NeedOnBootScan";

	/**
	 * VSM Configuration key - OsuIntervalLast
	 */
	static final public String STR_VSM_CFG_ITEM_SETTINGS_OSU_INTERVAL_LAST = "OsuIntervalLast";

	/**
	 * VSM Configuration key - OsuNextInAppUpgradeTime. Lookups match the string, not the constant
	 * name.
	 */
	static final public String STR_VSM_CFG_ITEM_SETTINGS_OSU_UPGRADE_NEXT_TIME = "OsuNextInAppUpgradeTime";
	/**
	 * VSM Configuration key - VsmProfile
	 */
	static final public String STR_VSM_CFG_ITEM_SETTINGS_SCAN_PROFILE = "VsmProfile";

	/**
	 * VSM Configuration key - quarantine
	 */
	static final public String STR_VSM_CFG_ITEM_SETTINGS_QUARANTINE = "Quarantine";

	/**
	 * VSM Configuration key - FilesScan
	 */
	static final public String STR_VSM_CFG_ITEM_SETTINGS_FILES_SCAN = "FilesScan";

	/**
	 * VSM Configuration key - OasCloudScan
	 */
	static final public String STR_VSM_CFG_ITEM_SETTINGS_OAS_CLOUD_SCAN = "OasCloudScan";

	/**
	 * VSM Configuration key - OdsCloudScan
	 */
	static final public String STR_VSM_CFG_ITEM_SETTINGS_ODS_CLOUD_SCAN = "OdsCloudScan";

	/**
	 * VSM Configuration key - messageScan
	 */
	static final public String STR_VSM_CFG_ITEM_SETTINGS_MESSAGE_SCAN = "MessageScan";

	/**
	 * VSM Configuration key - packageScan
	 */
	static final public String STR_VSM_CFG_ITEM_SETTINGS_PACKAGE_SCAN = "PackageScan";

	/**
	 * VSM Configuration key - On-demand scan action
	 */
	static final public String STR_VSM_CFG_ITEM_SETTINGS_ODS_SCAN_ACTION = "OdsScanAction";

	/**
	 * VSM Configuration key - On-demand scan type
	 */
	static final public String STR_VSM_CFG_ITEM_SETTINGS_ODS_TYPE = "OdsType";
	/**
	 * VSM Configuration key - OdsScanPathReal, one of three separate on demand scan path keys.
	 */
	static final public String STR_VSM_CFG_ITEM_SETTINGS_ODS_SCAN_PATH_REAL = "OdsScanPathReal";
	/**
	 * VSM Configuration key - OdsScanPathIndex. Its value is stored apart from the OdsScanPathReal
	 * entry.
	 */
	static final public String STR_VSM_CFG_ITEM_SETTINGS_ODS_SCAN_PATH_INDEX = "OdsScanPathIndex";
	/**
	 * VSM Configuration key - OdsScanPath, the name without a suffix. Its value is separate from
	 * the Real and Index keys.
	 */
	static final public String STR_VSM_CFG_ITEM_SETTINGS_ODS_SCAN_PATH_OLD_VSM_VER = "OdsScanPath";

	/**
	 * VSM Configuration key - On-demand scan compress
	 */
	static final public String STR_VSM_CFG_ITEM_SETTINGS_ODS_SCAN_COMPRESS = "OdsScanCompress";

	/**
	 * VSM Configuration key - On-access scan action
	 */
	static final public String STR_VSM_CFG_ITEM_SETTINGS_OAS_SCAN_ACTION = "OasScanAction";

	/**
	 * VSM Configuration key - On-access scan compress
	 */
	static final public String STR_VSM_CFG_ITEM_SETTINGS_OAS_SCAN_COMPRESS = "OasScanCompress";

	/**
	 * VSM Configuration key - On-access switch
	 */
	static final public String STR_VSM_CFG_ITEM_SETTINGS_OAS_SWITCH = "OasSwitch";

	/**
	 * VSM Configuration key - Optimized scheduled scan message scan
	 */
	static final public String STR_VSM_CFG_ITEM_SETTINGS_OSS_MESSAGE_SCAN = "OssMessageScan";

	/**
	 * VSM Configuration key - Optimized scheduled scan package scan
	 */
	static final public String STR_VSM_CFG_ITEM_SETTINGS_OSS_PACKAGE_SCAN = "OssPackageScan";

	/**
	 * VSM Configuration key - Optimized scheduled scan media scan
	 */
	static final public String STR_VSM_CFG_ITEM_SETTINGS_OSS_MEDIA_SCAN = "OssMediaScan";

	/**
	 * VSM Configuration key - Optimized scheduled scan interval
	 */
	static final public String STR_VSM_CFG_ITEM_SETTINGS_OSS_INTERVAL = "OssInterval";

	/**
	 * VSM Configuration key - Optimized scheduled scan triggerday
	 */
	static final public String STR_VSM_CFG_ITEM_SETTINGS_OSS_TRIGGERDATE = "OssTriggerDate";

	/**
	 * VSM Configuration key - Optimized scheduled scan triggerhour
	 */
	static final public String STR_VSM_CFG_ITEM_SETTINGS_OSS_TRIGGERTIME = "OssTriggerTime";

	/**
	 * VSM Configuration key - Optimized scheduled scan compress
	 */
	static final public String STR_VSM_CFG_ITEM_SETTINGS_OSS_SCAN_COMPRESS = "OssScanCompress";

	/**
	 * VSM Configuration key - Optimized scheduled switch
	 */
	static final public String STR_VSM_CFG_ITEM_SETTINGS_OSS_SWITCH = "OssSwitch";

	/**
	 * VSM Configuration key - OssScanAction
	 */
	static final public String STR_VSM_CFG_ITEM_SETTINGS_OSS_SCAN_ACTION = "OssScanAction";

	/**
	 * VSM Configuration key - Optimized scheduled scan type
	 */
	static final public String STR_VSM_CFG_ITEM_SETTINGS_OSS_TYPE = "OssType";

	/**
	 * VSM Configuration key - Optimized scheduled scan bookmarks scan
	 */
	static final public String STR_VSM_CFG_ITEM_SETTINGS_OSS_BOOKMARKS_SCAN = "OssBookmarksScan";

	/**
	 * VSM Configuration key - Optimized scheduled scan contact scan
	 */
	static final public String STR_VSM_CFG_ITEM_SETTINGS_OSS_CONTACT_SCAN = "OssContactScan";

	/**
	 * VSM Configuration key - Optimized scheduled scan disk scan
	 */
	static final public String STR_VSM_CFG_ITEM_SETTINGS_OSS_DISK_SCAN = "OssScanDisk";

	/**
	 * VSM Configuration key - Optimized scheduled decTraffic
	 */
	static final public String STR_VSM_CFG_ITEM_SETTINGS_OSS_DEC_TRAFFIC = "OssDecTraffic";

	/**
	 * VSM Configuration key - Optimized scheduled scan next time
	 */
	static final public String STR_VSM_CFG_ITEM_SETTINGS_OSS_NEXT_TIME = "OssNextTime";

	/**
	 * VSM Configuration key - Optimized update connection
	 */
	static final public String STR_VSM_CFG_ITEM_SETTINGS_OSU_ON_CONNECTED = "OsuOnConnected";

	/**
	 * VSM Configuration key - OsuInterval
	 */
	static final public String STR_VSM_CFG_ITEM_SETTINGS_OSU_INTERVAL = "OsuInterval";

	/**
	 * VSM Configuration key - OsuSwitch
	 */
	static final public String STR_VSM_CFG_ITEM_SETTINGS_OSU_SWITCH = "OsuSwitch";

	/**
	 * VSM Configuration key - OsuDispersalRange
	 */
	static final public String STR_VSM_CFG_ITEM_SETTINGS_OSU_DISPERSAL_RANGE = "OsuDispersalRange";

	/**
	 * VSM Configuration key - OsuDispersalGranularity
	 */
	static final public String STR_VSM_CFG_ITEM_SETTINGS_OSU_DISPERSAL_GRANULARITY = "OsuDispersalGranularity";

	/**
	 * VSM Configuration key - OsuTriggerDate
	 */
	static final public String STR_VSM_CFG_ITEM_SETTINGS_OSU_TRIGGERDATE = "OsuTriggerDate";

	/**
	 * VSM Configuration key - OsuTriggerTime
	 */
	static final public String STR_VSM_CFG_ITEM_SETTINGS_OSU_TRIGGERTIME = "OsuTriggerTime";

	/**
	 * VSM Configuration key - OsuNextTime
	 */
	static final public String STR_VSM_CFG_ITEM_SETTINGS_OSU_NEXT_TIME = "OsuNextTime";

	/**
	 * VSM Configuration key - OsuType
	 */
	static final public String STR_VSM_CFG_ITEM_SETTINGS_OSU_TYPE = "OsuType";

	/**
	 * VSM Configuration key - Optimized update dispersal range
	 */
	static final public String STR_VSM_CFG_ITEM_SETTINGS_OSS_DISPERSAL_RANGE = "OsuDispersalRange";

	/**
	 * settings readOnly
	 */
	static final public String STR_VSM_CFG_ITEM_SETTINGS_REAONLY = "SettingsReadonly";
	/**
	 * VSM Configuration key - forceShowUpdate
	 */
	static final public String STR_VSM_CFG_ITEM_FORCE_SHOW_UPDATE = "forceShowUpdate";

	/**
	 * VSM Configuration key - reportLastUpdate.
	 */
	static final public String STR_VSM_CFG_ITEM_CMD_RLU = "reportLastUpdate";
	/**
	 * VSM Configuration key - reportLastScan.
	 */
	static final public String STR_VSM_CFG_ITEM_CMD_RLS = "reportLastScan";

	/**
	 * VSM Configuration key - backgroundScanVisible
	 */
	static final public String STR_VSM_CFG_ITEM_BACKGROUND_SCAN_VISIBLE = "backgroundScanVisible";

	/**
	 * VSM SDK status
	 */
	public static final String STR_VSM_CFG_ITEM_SETTINGS_SDK_STATUS = "VsmSdkStatus";

	/**
	 * if configuration setting is allowed to remind
	 */
	public static final String STR_VSM_CFG_ITEM_SETTINGS_AUTO_REMINDER = "autoReminder";

	/**
	 * if configuration setting is allowed to change in initialization
	 */
	public static final String STR_VSM_CFG_ITEM_SETTINGS_INIT_SCAN_ENABLE = "initScanEnable";

	/**
	 * flag for if configuration setting is allowed to change in initialization
	 */
	public static final String STR_VSM_CFG_ITEM_SETTINGS_INIT_SCAN_FLAG = "initScanFlag";

	/**
	 * safe scan interval
	 */
	static final public String STR_VSM_CFG_ITEM_SETTINGS_SAFE_SCAN_INTERVAL = "SafeScanInterval";

	/**
	 * VSM Configuration key - PupScan. It is a different key from pupDetection below, which
	 * differs in both case and wording.
	 */
	static final public String STR_VSM_CFG_ITEM_SETTINGS_PUP_SCAN = "PupScan";

	/**
	 * VSM Configuration key - SeparateLog.
	 */
	static final public String STR_VSM_CFG_ITEM_SETTINGS_SEPARATE_DETECTION_LOG = "SeparateLog";

	/**
	 * VSM Configuration key - pupDetection. It is the key for item ID SETTINGS_ITEM_PUP_DETECTION
	 * (501).
	 */
	static final public String STR_VSM_CFG_ITEM_SETTINGS_PUP_DETECTION = "pupDetection";

	/**
	 * The constant name says ignored, but the key text says trusted. Lookups match the text, so
	 * the text must stay the same if the constant is renamed.
	 */
	static final public String STR_VSM_CFG_ITEM_SETTINGS_PUP_IGNORED_APP_LIST = "pupTrustedAppList";

	/**
	 * VSM Configuration key - ScanAction. It is a general key that sits beside the per-mode
	 * OdsScanAction, OasScanAction and OssScanAction keys.
	 */
	static final public String STR_VSM_CFG_ITEM_SETTINGS_SCAN_ACTION = "ScanAction";

	/**
	 * VSM Configuration key - EndProtectionAction. It is the key for item ID
	 * SETTINGS_ITEM_END_PROTECTION_ACTION (503).
	 */
	static final public String STR_VSM_CFG_ITEM_SETTINGS_END_PROTECTION_ACTION = "EndProtectionAction";
}
