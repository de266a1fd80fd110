/*
 * Keeps the app's persistent state: many named values in one private SharedPreferences file
 * (PREFS_APP), plus SIM, Wi-Fi list, command, buddy and location records held through a shared
 * DBAdapter. The typed boolean, int and long getters and setters all go through getStringPolicy
 * and setStringPolicy. Those store every value as a string and, when a device-derived key exists,
 * pass non-empty values through AESEncryption on write and read. getInstance builds the single
 * instance in a fixed order: context, then key, then database adapter, then init, which encrypts
 * plaintext left from before a migration and seeds defaults for missing keys. Each database method
 * opens the adapter, works and closes it while holding DBAdapter.syncObject. Subscription helpers
 * combine stored start and expiry times with a clock that may come from SNTP.
 */
package com.zenrivio.wsstorage;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.provider.Settings.SettingNotFoundException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.intel.android.log.Logger;
import com.intel.android.storage.Storage;
import com.intel.android.storage.StorageManager;
import com.zenrivio.dynamicbranding.DynamicBrandingManagerDelegate;
import com.zenrivio.encryption.AESEncryption;
import com.zenrivio.mobile.web.encryption.EncryptionManager;
import com.zenrivio.license.LicenseManagerDelegate;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportManager;
import com.zenrivio.report.ReportManagerDelegate;
import com.zenrivio.report.builder.ReportBuilder;
import com.zenrivio.resources.R;
import com.ixsarix.commands.LocationData;
import com.ixsarix.core.SntpClient;
import com.ixsarix.utils.CommonPhoneUtils;
import com.ixsarix.utils.ContactEmailUtils;
import com.ixsarix.utils.DeviceIdUtils;
import com.ixsarix.utils.StringUtils2;
import com.ixsarix.utils.QuaveVexIntents;

import java.util.Calendar;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.Vector;

/**
 * Process-wide state holder reached through getInstance; the protected constructor does no setup,
 * so an instance is only usable after setContext, generateKey and init have run in that order.
 */
public class StateManager
{
    /**
     * Preference keys: each constant names one entry in the PREFS_APP file, and the value is
     * stored as a string through the policy helpers, so renaming a key string leaves whatever was
     * stored under the old name unread.
     */
    public static final String IS_SIM_PRESENT = "IsSIMPresent";
    public static final String POLLING_FAIL_COUNTER = "PollingFailCounter";
    public static final String POLLING_NEXT_POLLING = "PollingNextPolling";
    public static final String POLLING_PENDING = "PollingPending";
    public static final String LATEST_CONTACT_ID = "LatestContactID";
    public static final String ACTIVATED = "Activated";
    public static final String USER_PIN = "UserPIN";
    public static final String TEMP_PIN = "TempPIN";
    public static final String TEMP_PIN_VALID_TILL = "TempPINValidTill";
    public static final String ISP_USER_EMAIL_HASH = "ISPUserEmailHash";
    private static final String TAG = "StateManager";
    public static final String CURRENT_SIM = "CurrentSIM";
    /**
     * Only tested for presence in init: when it exists but neither PT key does, the store predates
     * key recording and init runs encryptAll over it.
     */
    public static final String IMEI = "Imei";
    /**
     * Written and read with decryption turned off, because generateKey reads this entry raw from
     * SharedPreferences before any key is available.
     */
    public static final String PT_IMEI = "PTImei";
    /**
     * Holds, unencrypted, the device id the current key was derived from; once present,
     * generateKey stops treating PT_IMEI as the key source and init stops re-recording the id.
     */
    public static final String PT_DEVICE_ID_FOR_ENC_KEY = "PTDeviceIdForEncKey";
    public static final String CLIENT_SEQ_NUM = "ClientSequenceNumber";
    public static final String SERVER_SEQ_NUM = "ServerSequenceNumber";
    public static final String SERVER_ACTIVATED = "ServerActivated";
    private static final String ACTIVATION_PREV_STATE = "ActivationPrevState";
    private static final String ACTIVATION_STATE = "ActivationState";
    private static final String ACTIVATION_UU_STATE = "ActivationUUState";
    public static final String ACTIVATION_PREVIOUS_DISPLAYED_STATE =
        "ActivationPreviousDisplayedState";
    public static final String ACTIVATION_UCS = "ActivationUCS";
    public static final String ACTIVATION_USE_ACT_CODE = "ActivationRequestActivationCode";
    public static final String ACTIVATION_NUMBER = "ActivationNumber";
    public static final String ACTIVATION_MCC_COUNTRY_CODE = "ActivationMCC";
    public static final String ACTIVATION_COUNTRY_CODE = "ActivationCountry";
    public static final String ACTIVATION_CODE = "ActivationCode";
    public static final String ACTIVATION_DEVICE_NICKNAME = "ActivationDeviceNickName";
    public static final String ACTIVATION_PROVISIONING_ID = "ActivationProvisioningId";
    public static final String ACTIVATION_TEMP_PROVISIONING_ID = "ActivationTempProvisioningId";
    public static final String ACTIVATION_HAS_MCAFEE_ACCOUNT = "ActivationHasMcAfeeAccount";
    public static final String ACTIVATION_HAS_IXSARIX_ACCOUNT =
        "ActivationHasIxsaRixAccount";
    public static final String ACTIVATION_HAS_ANOTHER_MCAFEE_ACCOUNT =
        "ActivationHasAnotherMcAfeeAccount";
    public static final String ACTIVATION_IS_DUMMY_MCAFEE_ACCOUNT =
        "ActivationIsDummyMcAfeeAccount";
    public static final String ACTIVATION_ENABLE_PIN_FEATURES = "ActivationEnablePINFeatures";
    public static final String ACTIVATION_MCAFEE_EMAIL = "ActivationMcAfeeEmail";
    public static final String ACTIVATION_PHONE_EMAIL = "ActivationPhoneEmail";
    public static final String ACTIVATION_INSTALL_ID = "ActivationInstallID";
    private static final String PHONE_FORGOT_PIN_EMAIL = "PhoneForgotPINEmail";
    public static final String ISO_COUNTRY_CODE = "ISOCountryCode";
    public static final String VERSION_CODE = "VersionCode";
    public static final String VERSION_NAME = "VersionName";
    public static final String REGWIZ_SKU = "RegwizSku";
    public static final String ACTIVATION_IS_EULA_ACCEPTED = "isEULAAccepted";
    public static final String ACTIVATION_DIALOG_POPUP = "ActivationDialogPopup";
    public static final String ACTIVATION_DIALOG_MSG = "ActivationDialogMsg";
    public static final String ACTIVATION_IS_SUBSCRIPTION_INFO_AVAILABLE =
        "isSubscriptionInformationAvailable";
    public static final String ACTIVATION_IS_MAA_SUBSCRIBER = "isMAASubscriber";
    public static final String ACTIVATION_DISPLAY_OEM_WELCOME_SCREEN =
        "ActivationDisplayOEMWelcomeScreen";
    public static final String ACTIVATION_AUTO_VERFICATION = "ActivationAutoVerfication";
    public static final String ACTIVATION_AUTO_VERIFICATION_EMAIL_SCREEN_TEXT =
        "ActivationAutoVerificationEmailScreenText";
    private static final String WELCOME_SCREEN_SHOWN_FLAG = "WelcomeScreenShown";

    public static final String CLICKS_TIME_SPAN = "ClicksTimeSpan";
    public static final String NUMBER_OF_CLICKS = "NumberOfClicks";

    public static final String FA_SEND = "FA_SEND";
    public static final String DEVICE_STATUS = "DEVICE_STATUS";
    /**
     * The two values stored under DEVICE_STATUS; shouldHideAsDeviceLost compares the stored status
     * with DEVICE_STATUS_MISSED, ignoring case.
     */
    public static final String DEVICE_STATUS_FOUND = "0";
    public static final String DEVICE_STATUS_MISSED = "1";
    public static final String WIPE_IN_PROGRESS = "Wipe_In_Progress";
    public static final String DEVICE_ALARMING = "MMSAlarm";
    public static final String DEVICE_ADMIN_SHOWN = "da_shown";

    public static final String PRODUCT_KEY = "PRODUCT_KEY";
    private static final String REMAINING_LICENSES = "REMAINING_LICENSES";
    private static final String TOTAL_LICENSES = "TOTAL_LICENSES";
    public static final String MCC_NUMBER = "MCC";

    private static final String ENGAGEMENT_COUNT = "engagement_count";
    private static final String LAST_ENGAGEMENT_TIME = "engagement_time";
    private static final String LOCATION_COUNTER = "LocationCounter";

    private static final String C2DM_TOKEN_SENT_IN_UU = "C2DM_TOKEN_SENT_IN_UU";

    public static final String ARP_ISSUE_DETECTED = "WiFiIssueDetected";

    public static final String SMS_APPROVED_BY_USER = "sms_approved_by_user";

    private static final String DEFAULT_LOCK_MSG = "DefaultLockMessage";

    public static final String HAS_OAS_COMMAND_BEEN_SENT = "HasOASCommandBeenSent";
    private static final String LOCATION_CMD_STORED = "StoredLocationCmd";
    private static final String LOCK_CMD_STORED = "StoredLockCmd";

    private static final String ACCOUNT_CREDENTIAL_FLAGS = "AccountCredentialFlags";
    public static final String LG_MPI_SENT_ACCOUNT_TYPE = "LG_MPI_SENT_ACCOUNT_TYPE";
    public static final String LG_CHINA_PRIVACY_MOBILE_DATA_USAGE_SHOW_POPUP =
        "LG_CHINA_PRIVICY_MOBILE_DATA_USAGE_SHOW_POPUP";

    private static final String SET_SCREEN_UNLOCK_PASSWORD = "SetScreenUnlockPassword";
    public static final String LOCK_ATTEMPTS = "DevicePasswordAttempts";
    private static final String STOLEN_PHONE = "StolenPhone";

    public static final String ALARM_ON_LOCK = "AlarmOnLock";
    private static final String AUTO_LOCK_ON_SIM_CHANGE = "LockOnSIMChange";
    private static final String NEW_OWNER_COUNTDOWN_START = "NewOwnerCountdown";
    public static final String ICBS_UPGRADE_REQUIRED = "icbsupgraderequired";
    public static final String SHOW_ICBS_UPGRADE_PROGRESS_DIALOG =
        "ShowIcbsUpgradeProgressDialog";
    public static final String MLS_UPGRADE_SQ_PENDING = "MlsUpgradeSQPending";

    private static final String LAST_MCC_FROM_IMSI = "LAST_MCC_FROM_IMSI";

    private static final String LOCAL_LOCK = "LocalLock";
    private static final String LOCK_ON_RESTART = "LockOnRestart";
    private static final String UNSAFE_SIM_INSERTED_TIME = "UnsafeSimInsertedTime";

    private static final String VSM_INITIAL_SCAN_ENABLE = "VSMInitialScanEnable";
    private static final String AP_INITIAL_SCAN_ENABLE = "APInitialScanEnable";

    public static final String USER_IGNORED_ARP_TEMP = "temporarilyIgnoreARPIssue";
    public static final String USER_WIFI_PROTECTION_ON = "userSelectedWiFiProtectionOn";
    public static final String INITIAL_WIFI_STATE = "InitialWiFiState";

    public static final String LOOPBACK_MESSAGE_HAS_SHOWN = "LoopbackMessageHasShown";

    public static final String STORED_SMS = "StoredSms";

    private static final String SUBSCRIPTION_FREE_AT_EXPIRY = "SubscriptionFreeAtExpiry";
    public static final String SUBSCRIPTION_TRIAL_AT_EXPIRY = "SubscriptionTrialAtExpiry";
    public static final String SUBSCRIPTION_START_TIME = "SubscriptionStartTime";
    public static final String SUBSCRIPTION_EXPIRY_TIME = "SubscriptionExpiryTime";
    public static final String SUBSCRIPTION_CHECK_TIME = "SubscriptionCheckTime";
    public static final String PAYMENT_NOTIFICATION_EXPIRY1 = "PaymentNotificationExpiry1";
    public static final String PAYMENT_NOTIFICATION_EXPIRY2 = "PaymentNotificationExpiry2";
    public static final String PAYMENT_NOTIFICATION_TRIAL = "PaymentNotificationTrial";
    public static final String ZIP_FILE_NAME = "ZipFileName";

    public static final String EBIZ_ACCOUNT_ID = "EBIZ_ACCOUNT_ID";

    public static final String ENABLE_ON_WIFI_ONLY = "EnableOnWiFiOnly";
    public static final String NORMAL_IMSI_USED = "NormalIMSIUsed";

    public static final String ACENTER_NOTIFICATION_SHOW_TIME = "ACenterNotificationShowTime";
    public static final String MIGRATION_REQUIRED = "MIGRATION_REQUIRED";
    public static final String GCM_MIGRATION_REQUIRED = "GCM_MIGRATION_REQUIRED";
    private static final String USER_INPUT_PN = "UserInputPn";

    private static final String MLS_QUICK_TOUR_COMPLETED = "mls_quick_tour_completed";
    private static final String MLS_QUICK_TOUR_STARTED = "mls_quick_tour_started";
    private static final String OOBE_FLAGS = "OOBEFlags";
    public static final String OOBE_ACTIVATION_COMPLETED = "OOBE_ACTIVATION_COMPLETED";
    public static final String SILENT_ACTIVATED = "SILENT_ACTIVATED";
    private static final String AUTO_BACKUP_LAST_TIME = "AutoBackupLastTime";
    public static final String PRODUCT_RESOURCE_UPDATED = "PRODUCT_RESOURCE_UPDATED";
    public static final String DYNAMIC_BRANDING_DONE = "DynamicBrandingDone";

    /**
     * Name of the private preference file that holds every policy value handled here; clear()
     * empties all of it in one commit.
     */
    public static final String PREFS_APP = "QuaveVexAppConfig";
    private static final String FORCE_SUB_KEY = "EnteredValidSubKeyOnce";
    public static final String SKIP_CLICKED = "SKIP_CLICKED";

    private static final String HEADER_ENRICHMENT_MSISDN = "HeaderEnrMSISDN";

    public static final String APP_NAME = "ApplicationName";

    public static final String LOCATION_ON_LOCK = "LocationOnLock";
    public static final String LOCATION_ON_LOW_BATTERY = "LocationOnLowBattery";
    public static final String LOW_BATTERY_FIRST_TRIGGER = "LowBatteryFirstTrigger";
    public static final String AIRPLANE_LOCK = "AirplaneLock";
    public static final String CAPTURE_CAMERA = "CaptureCamera";

    public static final String DEBUG_LOGGING_ENABLED = "DebugLoggingEnabled";
    public static final String LOGGING_DURATION = "LoggingDuration";
    public static final String STOP_LOGGING_TIME = "StopLoggingTime";
    public static final String CLU_UPDATE_URL = "CLUUpdatedURL";
    public static final String CLU_IS_UPDATED_FLAG = "CLUUpdatedFlag";
    public static final String CLU_NEXT_CHECK_TIME = "CLUNextCheckTime";

    public static final String ASYNC_KEY_EXCHANGE_DONE = "AsyncKeyExchangeDone";

    /**
     * Static key shared by every instance and set only by generateKey. Null or empty means values
     * are written and read as plain text. If it changes while encrypted values remain, reads of
     * those values fail to decrypt and fall back to the caller's default.
     */
    public static String strEncKey = null;

    public static final String C2DM_TOKEN = "C2dmToken";
    public static final String C2DM_EMAIL = "C2dmEmail";
    public static final String C2DM_REGISTRATION_BACKOFF_MILLIS =
        "C2dmRegistrationBackoffMillis";
    private static final String BACKGROUND_REG = "BackGroundReg";
    private static final String RETRY_BACKGROUND_REG = "retryReg";

    public static final String IS_TABLET = "IsTablet";
    public static final String IS_EMAIL_USERNAME = "IsEmailUsername";
    public static final String IS_FRESH_INSTALLATION = "isFreshInstallation";

    public static final String MASTER_PIN = "MasterPIN";

    public static final String USER_EMAIL_ERR = "UserEmailError";
    public static final String USER_EMAIL = "UserEmail";
    public static final String OWNER_NAME = "OwnerName";
    private static final String SMS_LAST_BACKUP_DATE = "LastSMSBackupDate";
    private static final String CONTACT_LAST_BACKUP_DATE = "LastContactBackupDate";
    private static final String CALL_LOG_LAST_BACKUP_DATE = "LastCallLogBackupDate";

    private static final String SEND_FORCED_AUTHSIM = "SEND_FORCED_AUTHSIM";

    public static final String SHOW_DISCONNECT_ON_UPGRADE_DIALOG =
        "ShowDisconnectOnUpgradeDialog";

    private static final String SECURITY_QUESTIONS = "SECURITY_QUESTIONS";
    private static final String SECURITY_QUESTIONS_USER_TIP_NOTIFICATION_COUNT =
        "SECURITY_QUESTIONS_USER_TIP_COUNT";
    private static final String SECURITY_QUESTIONS_USER_TIP_CLICK_COUNT =
        "SECURITY_QUESTIONS_USER_TIP_CLICK_COUNT";

    private static final String KEEP_BRANDING_ID_AFTER_DISCONNECTION =
        "KEEP_BRANDING_ID_AFTER_DISCONNECTION";

    private static final String SHOW_MLS_KEYCARD_EMAIL_SCRN =
        "show_mls_keycard_email_screen";

    public static final String WEARABLE_FEATURE_INFO = "iotWearableInfo";
    public static final String WEARABLE_NAME = "iot_name";
    public static final String WEARABLE_ID = "iot_id";
    public static final String WEAR_DISCONNECT_TIME = "iot_disconnect_time";
    public static final String WEAR_DISCONNECT_LOC = "iot_disconnect_loc";

    public static final String FEATURE_DISABLE_PT_COMMANDS = "FEATURE_DISABLE_PT_COMMANDS";
    private static final String GA_ALARM_TIME = "GA_ALARM_TIME";
    private static final String GA_REG_TIME = "GA_REG_TIME";
    private static final String MANAGE_MEMORY_RESIDENT_NOTIFICATION =
        "ManageMemoryResidentNotification";
    public static final String MANAGE_NOTIFICATIONS = "ManageNotifications";
    private static final String PRIVACY_URL = "PrivacyUrl";
    private static final String COACH_MARK_SHOWN = "CoachMarkShown";
    private static final String SCAN_IN_PROGRESS = "ScanInProgress";
    private static final String SCAN_START_TIME = "ScanStartTime";
    private static final String LAST_SCAN_TIME = "LastScanTime";
    private static final String LAST_FULL_SCAN_TIME = "LastFullScanTime";
    private static final String USER_SCAN_REQUESTED = "UserScanRequested";
    private static final String SMS_RESTRICTED = "SmsRestricted";
    private static final String SCAN_PROMPT_DISABLED = "ScanPromptDisabled";
    private static final String WP_SETTING_ENABLED = "WpSettingEnabled";
    private static final String TOTAL_MEMORY_FREED = "TotalMemoryFreed";
    private static final String TOTAL_THREATS_REMOVED = "TotalThreatsRemoved";
    private static final String MEMORY_RESIDENT = "MemoryResident";
    private static final String FIRST_RUN_TIME = "FirstRunTime";
    private static final String LAUNCH_COUNT = "LaunchCount";
    public static final String WHATS_NEW_ENABLED = "WhatsNewEnabled";
    private static final String USER_REGISTERED = "user_registered";

    /**
     * Positions in the String array of each NameValues built by getBuddyNumbers: 0 is the
     * decrypted name, 1 the decrypted number, 2 the fourth cursor column copied unchanged.
     */
    public static final int NAMEVALUE_INDEX_NAME = 0;
    public static final int NAMEVALUE_INDEX_NUMBER = 1;
    public static final int NAMEVALUE_INDEX_NOTIFIED = 2;

    /**
     * Warning-display flags; init seeds each one to true on the first start, so every warning
     * starts enabled until a caller turns it off.
     */
    public static final String SHOW_UPA_PROMPT = "ShowUPAPrompt";
    public static final String SHOW_WARNING_GPS = "ShowWarningGps";
    public static final String SHOW_WARNING_INACTIVITY_LOCK = "ShowWarningInactivityLock";
    public static final String SHOW_WARNING_TRIAL = "ShowWarningTrial";
    public static final String SHOW_WARNING_FREE = "ShowWarningFree";
    public static final String SHOW_WARNING_UPA = "ShowWarningUpa";
    public static final String SHOW_WARNING_AUTOBACKUP = "ShowWarningAutobackup";
    public static final String SHOW_WARNING_DEVICE_ADMIN = "ShowWarningDeviceAdmin";
    public static final String SHOW_WARNING_REGISTER_C2DM = "ShowWarningRegisterC2DM";
    public static final String SHOW_WARNING_UPDATED_APP = "ShowWarningUpdatedApp";
    public static final String SHOW_WARNING_VSM = "ShowWarningVSM";

    /**
     * Shared adapter replaced by getInstance and resetInstance. Every method here opens it, uses
     * it and closes it inside a lock on DBAdapter.syncObject, so overlapping open/close pairs from
     * different threads cannot interleave.
     */
    public static DBAdapter db = null;
    /**
     * Built lazily by ensureSecurityQuestionContentUri from the application's package name; null
     * until the first call.
     */
    private static Uri sSecurityQuestionContentUri;
    /**
     * Device id the key was derived from, set by generateKey; init stores it under
     * PT_DEVICE_ID_FOR_ENC_KEY the first time a key exists.
     */
    public static String mDeviceId = null;

    private static StateManager mInstance = null;
    ConfigManager configManager;

    /**
     * Device clock reading taken at the last successful SNTP query; starting at 0 makes the first
     * getCurrentTimeFromServer call with automatic time off always query.
     */
    public long mOldSystemTime = 0L;
    /**
     * Network-derived time from the last successful query, returned unchanged while calls fall
     * inside the mAllowDiff window.
     */
    public long mLastSNTPTime = 0L;
    /**
     * Reuse window for the SNTP result: 15 * 60 * 1000 = 900000 ms, so at most one query is made
     * per 15 minutes of device time after a success.
     */
    public long mAllowDiff = 15 * 60 * 1000;
    public Context mContext = null;
    /**
     * Scratch fields for the wear-settings getters; each getter resets them at entry, so their
     * values mean nothing between calls and two calls running at once share them.
     */
    private boolean settingsValue;
    private boolean mainSettingsValue;
    private boolean configvalue;
    private boolean notificationValue;
    private boolean wearSettingsdefaultValue;
    /**
     * Keys in the default SharedPreferences, not in PREFS_APP; they are read with getBoolean and
     * never pass through encryption.
     */
    public final String MAIN_SETTINGS = "pref_wear_settings";
    public final String NOTIFICATION_DEVICE_SETTINGS = "pref_wear_notify_device";
    public final String NOTIFICATION_WATCH_SETTINGS = "pref_wear_notify_watch";
    public final String VIBRATE_DEVICE_SETTINGS = "pref_wear_vibrate_device";
    public final String VIBRATE_WATCH_SETTINGS = "pref_wear_vibrate_watch";

    private static synchronized void ensureSecurityQuestionContentUri(Context context) {
        if (sSecurityQuestionContentUri == null) {
            sSecurityQuestionContentUri =
                Uri.parse("content://" + context.getApplicationInfo().packageName + "/buddy");
        }
    }

    protected StateManager() {
    }

    /**
     * Re-saves every existing preference through the encrypting setters, after first asking the
     * database adapter to encrypt its own records. It only makes sense while strEncKey is set,
     * which init checks before calling.
     */
    private void encryptAll() {
        // Database records are handled first, under the shared lock, before any preference is
        // rewritten.
        synchronized (DBAdapter.syncObject) {
            db.open();
            db.encryptAll();
            db.close();
        }

        SharedPreferences prefs = mContext.getSharedPreferences(PREFS_APP, Context.MODE_PRIVATE);

        Map<String, ?> mapPrefs = prefs.getAll();
        Set<String> keys = mapPrefs.keySet();
        Iterator<String> iterPrefs = keys.iterator();

        while (iterPrefs.hasNext()) {
            String key = iterPrefs.next();

            // The stored type is found by trial: getString throws ClassCastException for a
            // non-string value, then getBoolean is tried, then getLong. Booleans and longs are
            // rewritten as their string form, such as "true" or "12", so later string-based reads
            // parse them.
            try {
                setStringPolicy(key, prefs.getString(key, ""));
            } catch (ClassCastException e) {

                try {
                    setBooleanPolicy(key, prefs.getBoolean(key, false));
                } catch (ClassCastException e1) {
                    try {
                        setLongPolicy(key, prefs.getLong(key, 0));
                    } catch (ClassCastException e2) {
                        // An entry of any other stored type, such as an int, float or string set,
                        // fails all three casts; it is only logged and stays as it was.
                        if (Logger.isLoggable(TAG, Log.ERROR)) {
                            Logger.e(TAG, "Error in encrypting key " + key, e2);
                        }
                    }
                }
            }
        }
    }

    /**
     * Maps a license type code to a report label: 1 Trial, 2 Free, 3 and 4 Paid, 5 Not Set,
     * anything else "". Because 3 and 4 share a label, a change between them yields equal labels
     * and reportEventLicenseChanged sends nothing.
     */
    private String getEventString(int licenseType) {
        return licenseType == 2 ? "Free" : licenseType == 1 ? "Trial"
            : licenseType == 3 || licenseType == 4 ? "Paid"
                : licenseType == 5 ? "Not Set" : "";
    }

    /**
     * Synchronized so only one thread builds the singleton. The order matters: generateKey reads
     * preferences through mContext, init needs strEncKey to encrypt defaults, and encryptAll
     * inside init needs db.
     */
    public static synchronized StateManager getInstance(Context context) {
        if (mInstance == null) {
            Logger.d(TAG, " mInstance is null");
            mInstance = new StateManager();
            // The application context is kept rather than the caller's, so the singleton does not
            // hold an Activity alive.
            mInstance.setContext(context.getApplicationContext());
            mInstance.generateKey();
            db = new DBAdapter(context);
            mInstance.init();
        } else {
            // A key missing from an earlier call, for example because no device id was available
            // then, is retried on every later call; init runs again only once a key has been
            // obtained, so defaults and migration are applied encrypted.
            if (strEncKey == null || strEncKey.length() == 0) {
                mInstance.generateKey();

                if (strEncKey != null && strEncKey.length() > 0) {
                    mInstance.init();
                }
            }

            // Restores a context cleared elsewhere; unlike first creation, this stores the
            // caller's context as passed.
            if (mInstance.mContext == null) {
                mInstance.setContext(context);
            }
        }

        return mInstance;
    }

    /**
     * Never creates the instance: returns null until getInstance or resetInstance has run, letting
     * callers avoid the key derivation and init cost.
     */
    public static StateManager getInstanceOnly(Context context) {
        if (mInstance == null) {
            return null;
        }
        if (mInstance.mContext == null) {
            mInstance.setContext(context);
        }

        return mInstance;
    }

    /**
     * Migrates an old plaintext store if needed, records the key's device id, then writes a
     * default for each missing key. Keys already present keep their values, so repeated runs after
     * getInstance retries do not overwrite user state.
     */
    private void init() {
        Logger.d(TAG, "init stateManager");
        final SharedPreferences sm = mContext.getSharedPreferences(PREFS_APP, Context.MODE_PRIVATE);

        // Upgrade detection: IMEI present while neither PT key exists means values were saved
        // before this scheme, so existing entries are encrypted in place before defaults are
        // added.
        if (!sm.contains(PT_IMEI) && !sm.contains(PT_DEVICE_ID_FOR_ENC_KEY)
            && sm.contains(IMEI)) {
            if (strEncKey != null && strEncKey.length() > 0) {
                encryptAll();
            }
        }

        if (strEncKey != null && strEncKey.length() > 0) {
            // Records the device id behind the key once, so a later generateKey run knows the
            // key's source has been recorded.
            if (!sm.contains(PT_DEVICE_ID_FOR_ENC_KEY)) {
                setPTDeviceIdForEncKey(mDeviceId);
            }
        }

        // The setXxxPolicy(ed, ...) calls below only stage values in this editor, which is
        // committed once at the end. The calls from STOLEN_PHONE on use the editor-less overloads,
        // which open their own editor and commit each value at once.
        Editor ed = sm.edit();

        if (!sm.contains(ALARM_ON_LOCK)) {
            setBooleanPolicy(ed, ALARM_ON_LOCK, false);
        }

        if (!sm.contains(LOCATION_ON_LOCK)) {
            setBooleanPolicy(ed, LOCATION_ON_LOCK, true);
        }

        if (!sm.contains(LOCATION_ON_LOW_BATTERY)) {
            setBooleanPolicy(ed, LOCATION_ON_LOW_BATTERY, true);
        }

        if (!sm.contains(LOW_BATTERY_FIRST_TRIGGER)) {
            setBooleanPolicy(ed, LOW_BATTERY_FIRST_TRIGGER, true);
        }

        if (!sm.contains(AIRPLANE_LOCK)) {
            setBooleanPolicy(ed, AIRPLANE_LOCK, false);
        }

        if (!sm.contains(ACTIVATED)) {
            setBooleanPolicy(ed, ACTIVATED, false);
        }

        if (!sm.contains(USER_PIN)) {
            setStringPolicy(ed, USER_PIN, "");
        }

        if (!sm.contains(TEMP_PIN)) {
            setStringPolicy(ed, TEMP_PIN, "");
        }

        if (!sm.contains(ISP_USER_EMAIL_HASH)) {
            setStringPolicy(ed, ISP_USER_EMAIL_HASH, "");
        }

        if (!sm.contains(CURRENT_SIM)) {
            setStringPolicy(ed, CURRENT_SIM, "");
        }

        if (!sm.contains(OWNER_NAME)) {
            setStringPolicy(ed, OWNER_NAME, "");
        }

        if (!sm.contains(CLIENT_SEQ_NUM)) {
            setLongPolicy(ed, CLIENT_SEQ_NUM, 0);
        }

        if (!sm.contains(SERVER_SEQ_NUM)) {
            setLongPolicy(ed, SERVER_SEQ_NUM, 0);
        }

        if (!sm.contains(ARP_ISSUE_DETECTED)) {
            setLongPolicy(ed, ARP_ISSUE_DETECTED, 0);
        }

        // The app's first start: the security report covers the time since then.
        if (!sm.contains(FIRST_RUN_TIME)) {
            // Seeded once with the device clock, so the report start never moves on later starts
            // unless setFirstRunTime overwrites it.
            setLongPolicy(ed, FIRST_RUN_TIME, System.currentTimeMillis());
        }

        if (!sm.contains(ACTIVATION_NUMBER)) {
            setStringPolicy(ed, ACTIVATION_NUMBER, "");
        }

        if (!sm.contains(ACTIVATION_COUNTRY_CODE)) {
            setStringPolicy(ed, ACTIVATION_COUNTRY_CODE, "");
        }

        if (!sm.contains(ISO_COUNTRY_CODE)) {
            setStringPolicy(ed, ISO_COUNTRY_CODE, "");
        }

        if (!sm.contains(VERSION_CODE)) {
            setStringPolicy(ed, VERSION_CODE, "");
        }

        if (!sm.contains(VERSION_NAME)) {
            setStringPolicy(ed, VERSION_NAME, "");
        }

        if (!sm.contains(IS_FRESH_INSTALLATION)) {
            setBooleanPolicy(ed, IS_FRESH_INSTALLATION, false);
        }

        if (!sm.contains(ASYNC_KEY_EXCHANGE_DONE)) {
            setBooleanPolicy(ed, ASYNC_KEY_EXCHANGE_DONE, false);
        }

        if (!sm.contains(SHOW_UPA_PROMPT)) {
            setBooleanPolicy(ed, SHOW_UPA_PROMPT, true);
        }

        if (!sm.contains(ACENTER_NOTIFICATION_SHOW_TIME)) {
            setLongPolicy(ed, ACENTER_NOTIFICATION_SHOW_TIME, 0L);
        }

        if (!sm.contains(MIGRATION_REQUIRED)) {
            setBooleanPolicy(ed, MIGRATION_REQUIRED, false);
        }

        if (!sm.contains(SHOW_WARNING_GPS)) {
            setBooleanPolicy(ed, SHOW_WARNING_GPS, true);
        }

        if (!sm.contains(SHOW_WARNING_INACTIVITY_LOCK)) {
            setBooleanPolicy(ed, SHOW_WARNING_INACTIVITY_LOCK, true);
        }

        if (!sm.contains(SHOW_WARNING_TRIAL)) {
            setBooleanPolicy(ed, SHOW_WARNING_TRIAL, true);
        }

        if (!sm.contains(SHOW_WARNING_FREE)) {
            setBooleanPolicy(ed, SHOW_WARNING_FREE, true);
        }

        if (!sm.contains(SHOW_WARNING_UPA)) {
            setBooleanPolicy(ed, SHOW_WARNING_UPA, true);
        }

        if (!sm.contains(SHOW_WARNING_AUTOBACKUP)) {
            setBooleanPolicy(ed, SHOW_WARNING_AUTOBACKUP, true);
        }

        if (!sm.contains(SHOW_WARNING_DEVICE_ADMIN)) {
            setBooleanPolicy(ed, SHOW_WARNING_DEVICE_ADMIN, true);
        }

        if (!sm.contains(SHOW_WARNING_REGISTER_C2DM)) {
            setBooleanPolicy(ed, SHOW_WARNING_REGISTER_C2DM, true);
        }

        if (!sm.contains(SHOW_WARNING_UPDATED_APP)) {
            setBooleanPolicy(ed, SHOW_WARNING_UPDATED_APP, true);
        }

        if (!sm.contains(SHOW_WARNING_VSM)) {
            setBooleanPolicy(ed, SHOW_WARNING_VSM, true);
        }

        if (!sm.contains(CLU_IS_UPDATED_FLAG)) {
            setBooleanPolicy(ed, CLU_IS_UPDATED_FLAG, true);
        }

        if (!sm.contains(CLU_UPDATE_URL)) {
            setStringPolicy(ed, CLU_UPDATE_URL, "");
        }

        if (!sm.contains(IS_TABLET)) {
            setBooleanPolicy(ed, IS_TABLET, false);
        }

        if (!sm.contains(IS_EMAIL_USERNAME)) {
            setBooleanPolicy(ed, IS_EMAIL_USERNAME, false);
        }

        if (!sm.contains(POLLING_PENDING)) {
            setBooleanPolicy(ed, POLLING_PENDING, false);
        }

        if (!sm.contains(POLLING_FAIL_COUNTER)) {
            setLongPolicy(ed, POLLING_FAIL_COUNTER, 0);
        }

        if (!sm.contains(POLLING_NEXT_POLLING)) {
            setLongPolicy(ed, POLLING_NEXT_POLLING, 0);
        }

        if (!sm.contains(LATEST_CONTACT_ID)) {
            setLongPolicy(ed, LATEST_CONTACT_ID, 0);
        }

        if (!sm.contains(APP_NAME)) {
            // Stored without encryption; getAppName reads it with decryption off to match.
            setStringPolicy(ed, APP_NAME, mContext.getString(R.string.app_name), false);
        }

        if (!sm.contains(MASTER_PIN)) {
            setStringPolicy(ed, MASTER_PIN, "");
        }

        if (!sm.contains(USER_EMAIL)) {
            setStringPolicy(ed, USER_EMAIL, "");
        }

        if (!sm.contains(TEMP_PIN_VALID_TILL)) {
            setLongPolicy(ed, TEMP_PIN_VALID_TILL, 0);
        }

        if (!sm.contains(STORED_SMS)) {
            setStringPolicy(ed, STORED_SMS, "");
        }

        if (!sm.contains(SUBSCRIPTION_EXPIRY_TIME)) {
            setLongPolicy(ed, SUBSCRIPTION_EXPIRY_TIME, 0);
        }

        if (!sm.contains(IS_TABLET)) {
            setBooleanPolicy(ed, IS_TABLET, false);
        }

        if (!sm.contains(C2DM_TOKEN)) {
            setStringPolicy(ed, C2DM_TOKEN, "");
        }

        if (!sm.contains(WIPE_IN_PROGRESS)) {
            setBooleanPolicy(ed, WIPE_IN_PROGRESS, false);
        }

        if (!sm.contains(ENABLE_ON_WIFI_ONLY)) {
            setBooleanPolicy(ed, ENABLE_ON_WIFI_ONLY, true);
        }

        if (!sm.contains(INITIAL_WIFI_STATE)) {
            setBooleanPolicy(ed, INITIAL_WIFI_STATE, true);
        }

        if (!sm.contains(USER_WIFI_PROTECTION_ON)) {
            setBooleanPolicy(ed, USER_WIFI_PROTECTION_ON, true);
        }

        if (!sm.contains(SEND_FORCED_AUTHSIM)) {
            setBooleanPolicy(ed, SEND_FORCED_AUTHSIM, false);
        }

        if (!sm.contains(C2DM_TOKEN_SENT_IN_UU)) {
            setBooleanPolicy(ed, C2DM_TOKEN_SENT_IN_UU, false);
        }

        if (!sm.contains(LG_MPI_SENT_ACCOUNT_TYPE)) {
            setBooleanPolicy(ed, LG_MPI_SENT_ACCOUNT_TYPE, false);
        }

        if (!sm.contains(LG_CHINA_PRIVACY_MOBILE_DATA_USAGE_SHOW_POPUP)) {
            setBooleanPolicy(ed, LG_CHINA_PRIVACY_MOBILE_DATA_USAGE_SHOW_POPUP, true);
        }

        if (!sm.contains(STOLEN_PHONE)) {
            setBooleanPolicy(STOLEN_PHONE, false);
        }

        if (!sm.contains(NEW_OWNER_COUNTDOWN_START)) {
            setLongPolicy(NEW_OWNER_COUNTDOWN_START, -1L);
        }

        if (!sm.contains(SMS_LAST_BACKUP_DATE)) {
            setLongPolicy(SMS_LAST_BACKUP_DATE, 0L);
        }

        if (!sm.contains(CONTACT_LAST_BACKUP_DATE)) {
            setLongPolicy(CONTACT_LAST_BACKUP_DATE, 0L);
        }

        if (!sm.contains(CALL_LOG_LAST_BACKUP_DATE)) {
            setLongPolicy(CALL_LOG_LAST_BACKUP_DATE, 0L);
        }

        if (!sm.contains(SET_SCREEN_UNLOCK_PASSWORD)) {
            setBooleanPolicy(SET_SCREEN_UNLOCK_PASSWORD, false);
        }

        if (!sm.contains(FORCE_SUB_KEY)) {
            setBooleanPolicy(FORCE_SUB_KEY, false);
        }

        // The default comes from the device helper and is only written when the key is missing; an
        // existing user choice is kept.
        boolean storedValue = CommonPhoneUtils.getDefaultAutoLockOnSimChange(mContext);
        if (!sm.contains(AUTO_LOCK_ON_SIM_CHANGE)) {
            setBooleanPolicy(AUTO_LOCK_ON_SIM_CHANGE, storedValue);
        }

        if (!sm.contains(AUTO_BACKUP_LAST_TIME)) {
            setLongPolicy(AUTO_BACKUP_LAST_TIME, 0L);
        }

        if (!sm.contains(LOCAL_LOCK)) {
            setBooleanPolicy(LOCAL_LOCK, false);
        }

        if (!sm.contains(LOCK_ON_RESTART)) {
            setBooleanPolicy(LOCK_ON_RESTART, false);
        }

        if (!sm.contains(USER_EMAIL_ERR)) {
            setStringPolicy(USER_EMAIL_ERR, "None");
        }

        if (!sm.contains(LOCATION_CMD_STORED)) {
            setStringPolicy(LOCATION_CMD_STORED, "");
        }

        if (!sm.contains(LOCK_CMD_STORED)) {
            setStringPolicy(LOCK_CMD_STORED, "");
        }

        if (!sm.contains(HAS_OAS_COMMAND_BEEN_SENT)) {
            setBooleanPolicy(HAS_OAS_COMMAND_BEEN_SENT, false);
        }

        if (!sm.contains(LOCATION_COUNTER)) {
            setLongPolicy(LOCATION_COUNTER, 0L);
        }

        // Commits the batch staged through ed; without it the seeded defaults above would not be
        // saved.
        ed.commit();
        Logger.d(TAG, "init stateManager finished");
    }

    /**
     * Builds a complete replacement and publishes it only after init finishes. Any exception is
     * swallowed and mInstance keeps its previous value, but db and strEncKey, being static, may
     * already have been replaced.
     */
    public static void resetInstance(Context context) {
        try {
            StateManager newInstance = new StateManager();
            newInstance.setContext(context.getApplicationContext());
            newInstance.generateKey();
            db = new DBAdapter(context);
            newInstance.init();
            mInstance = newInstance;
        } catch (Exception e) {
        }
    }

    /**
     * Drops the singleton; the next getInstance call derives the key again, creates a new
     * DBAdapter and runs init.
     */
    public static void setInstanceToNull() {
        mInstance = null;
    }

    /**
     * Kept in the persistent store like other policies, so the flag stays set across restarts
     * until a caller clears it.
     */
    public void IgnoreARPInCurrentSession(boolean ignoreIssue) {
        setBooleanPolicy(USER_IGNORED_ARP_TEMP, ignoreIssue);
    }

    /**
     * Read-modify-write on the counter: a stored 4 becomes 5. Two calls running at the same time
     * can both read 4.
     */
    public void UpdateWiFiIssueDetected() {
        long currentIssues = getIssueDetected();
        setLongPolicy(ARP_ISSUE_DETECTED, currentIssues + 1);
    }

    /**
     * Null or empty SSIDs are logged and skipped, so the ignore list never holds a blank entry.
     */
    public void addARPIssueIgnoreList(String ssid) {
        if (TextUtils.isEmpty(ssid)) {
            Logger.e(TAG, "Empty AccessPoint will not be added to list");
        } else {
            synchronized (DBAdapter.syncObject) {
                db.open();
                db.insertIgnoredARPIssueList(ssid);
                db.close();
            }
        }
    }

    public void addCommand(String command) {
        synchronized (DBAdapter.syncObject) {
            db.open();
            db.insertCommand(command);
            db.close();
        }
    }

    public void addLocationData(String locationCounter, String time, String locationType,
                                String latitude, String longitude, String confidence, String req_id) {
        synchronized (DBAdapter.syncObject) {
            db.open();
            db.addLocationData(locationType, latitude, time, locationCounter, longitude,
                    confidence, req_id);
            db.close();
        }
    }

    /**
     * Appends one record "address::body::retries::deleteFlag" to STORED_SMS, with "||" between
     * records. Example: "555::hi::2::true" followed by another call gives
     * "555::hi::2::true||777::yo::0::false". getStoredSMS parses this format back.
     */
    public void addSMSForResending(String address, String body, int retries,
                                   boolean deleteIntentParam) {
        String storedSms = getStringPolicy(StateManager.STORED_SMS, "");

        if (storedSms.length() > 0) {
            storedSms = storedSms + "||";
        }

        storedSms =
            storedSms + address + "::" + body + "::" + (retries) + "::" + deleteIntentParam;

        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.d(TAG, "Storing stored SMS = " + storedSms);
        }

        setStringPolicy(StateManager.STORED_SMS, storedSms);
    }

    /**
     * IMSIs shorter than two characters are ignored. The current boot count is read and written
     * back unchanged, so only the safe flag changes.
     */
    public void addSafeSIM(String imsi) {
        if (imsi.length() >= 2) {
            synchronized (DBAdapter.syncObject) {
                db.open();
                int bootCount = db.getSimBootCount(imsi);

                if (Logger.isLoggable(TAG, Log.DEBUG)) {
                    Logger.d(TAG, "boot count = " + bootCount + " Adding SIM - " + imsi
                              + " as safe sim");
                }

                db.updateSimIMSI(imsi, bootCount, true);
                db.close();
            }
        }
    }

    /**
     * Empty SSIDs are rejected; the flag picks black or white list in a single database call.
     */
    public void addWiFiInRememberList(String ssid, boolean isBlackListed) {
        if (TextUtils.isEmpty(ssid)) {
            Logger.e(TAG, "Empty AccessPoint will not be added to list");
        } else {
            synchronized (DBAdapter.syncObject) {
                db.open();
                db.insertWiFiList(ssid, isBlackListed);
                if (Logger.isLoggable(TAG, Log.DEBUG)) {
                    if (isBlackListed) {
                        Logger.d(TAG, "AccessPoint = [" + ssid + "] Added to BlackList");
                    } else {
                        Logger.d(TAG, "AccessPoint = [" + ssid + "] Added to WhiteList");
                    }
                }
                db.close();
            }
        }
    }

    /**
     * Failures are logged at debug level and not rethrown, so a failed schema change does not stop
     * the caller.
     */
    public void alterLocationDatabase() {
        try {
            synchronized (DBAdapter.syncObject) {
                db.open();
                db.alterLocationDatabase();
                db.close();
            }
        } catch (Exception e) {
            Logger.d(TAG, "Exception in altering loc data", e);
        }
    }

    /**
     * Both the EWS component switch and the stored flag must be on; the stored flag defaults to
     * true when absent.
     */
    public boolean arePINFeaturesEnabled() {
        // disable PIN features if EWS component has been turned off
        return MSSComponentConfig.EWS.isEnabled(mContext)
               && getBooleanPolicy(ACTIVATION_ENABLE_PIN_FEATURES, true);
    }

    public boolean arePTCommandsDisabled() {
        return getBooleanPolicy(FEATURE_DISABLE_PT_COMMANDS, false);
    }

    /**
     * Reads only the stored flag, without the component check done by arePINFeaturesEnabled.
     */
    public boolean areRegistrationPINFeaturesEnabled() {
        return getBooleanPolicy(ACTIVATION_ENABLE_PIN_FEATURES, true);
    }

    /**
     * Uses AUTO_LOCK_ON_SIM_CHANGE as a probe: the raw string is decrypted when a key exists and
     * must then equal "true" or "false" in any case. If decryption throws, the raw stored text is
     * compared instead, so undecryptable data reports as corrupted.
     */
    public boolean areSettingsCorrupted() {
        String storedValue = mContext.getSharedPreferences(PREFS_APP, Context.MODE_PRIVATE)
            .getString(AUTO_LOCK_ON_SIM_CHANGE, "true");

        if (strEncKey != null && strEncKey.length() > 0) {
            if (storedValue != null && storedValue.length() > 0) {
                try {
                    storedValue = AESEncryption
                        .CBCBase64DecodeAndDecryptString(storedValue, strEncKey);
                } catch (Exception e) {
                    if (Logger.isLoggable(TAG, Log.ERROR)) {
                        Logger.e(TAG, "Corrupted Settings " + storedValue, e);
                    }
                }
            }
        }
        return !storedValue.equalsIgnoreCase("true") && !storedValue.equalsIgnoreCase("false");
    }

    public void asyncKeyExchangeDone() {
        setBooleanPolicy(ASYNC_KEY_EXCHANGE_DONE, true);
    }

    /**
     * Synchronized on this instance and commits an empty editor. Defaults written by init are gone
     * afterwards and reads return each getter's own default until something writes again;
     * strEncKey and db are untouched.
     */
    public void clear() {
        synchronized (this) {
            SharedPreferences shm = null;
            shm = mContext.getSharedPreferences(StateManager.PREFS_APP, Context.MODE_PRIVATE);
            shm.edit().clear().commit();
        }
    }

    /**
     * Clears both halves together, so getTempPINValidTill reads 0 and the PIN reads empty.
     */
    public void clearTempPIN() {
        setStringPolicy(TEMP_PIN, "");
        setLongPolicy(TEMP_PIN_VALID_TILL, 0L);
    }

    /**
     * Stores an empty token, after which isC2DMRegistered and isC2DMTokenSet both return false.
     */
    public void clearToken() {
        updateC2DMToken("");
    }

    public void clearWiFiChoiceList() {
        Logger.d(TAG, "clearning wifi choice list");
        synchronized (DBAdapter.syncObject) {
            db.open();

            db.ClearWiFiList();

            db.close();
        }
        Logger.d(TAG, "wifi choice list cleared.");
    }

    /**
     * IMSIs shorter than two characters are ignored. The count stops at 0: a count of 0 is written
     * back as 0, a count of 3 becomes 2.
     */
    public void decrementBootCountForSim(String imsi) {
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.d(TAG, "decrementBootCountForSim for " + imsi);
        }

        if (imsi.length() >= 2) {
            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.d(TAG, "Adding IMSI - " + imsi);
            }

            synchronized (DBAdapter.syncObject) {
                db.open();

                int bootCount = db.getSimBootCount(imsi);

                if (bootCount != 0) {
                    bootCount = bootCount - 1;
                }

                // The existing safe flag is read and passed back, so decrementing never changes
                // whether the SIM is considered safe.
                db.updateSimIMSI(imsi, bootCount, db.isSafeSimIMSI(imsi));
                db.close();
            }
        }
    }

    /**
     * Only Base64-decodes the input and builds a String with the platform default charset; no key
     * is involved.
     */
    protected String decryptVplData(String input) {
        byte[] tmpData = Base64.decode(input.getBytes(), Base64.DEFAULT);
        return new String(tmpData.clone());
    }

    public void deleteAllCommand() {
        synchronized (DBAdapter.syncObject) {
            db.open();
            db.deleteAllCommand();
            db.close();
        }
    }

    public void deleteCommand(String command) {
        synchronized (DBAdapter.syncObject) {
            db.open();
            db.deleteCommand(command);
            db.close();
        }
    }

    public void deleteCommandURL(String commandURL) {
        synchronized (DBAdapter.syncObject) {
            db.open();
            db.deleteCommand(commandURL);
            db.close();
        }
    }

    /**
     * Sets expiry to currentTime + endsIn; for example 1000 + 86400000 expires one day later.
     * Setting all three reminder flags to true makes the expiry and trial reminder checks treat
     * those reminders as already shown.
     */
    public void endSubSubscriptionIn(final long currentTime, final long endsIn) {
        final long endTime = currentTime + endsIn;
        setLongPolicy(SUBSCRIPTION_EXPIRY_TIME, endTime);

        setBooleanPolicy(PAYMENT_NOTIFICATION_EXPIRY1, true);
        setBooleanPolicy(PAYMENT_NOTIFICATION_EXPIRY2, true);
        setBooleanPolicy(PAYMENT_NOTIFICATION_TRIAL, true);
        new LicenseManagerDelegate(mContext).notifyLicenseChangedAsync();
        // The broadcast asks whoever schedules subscription checks to act on the new expiry time.
        mContext.sendBroadcast(QuaveVexIntents.CHECK_SUB_SCHEDULE_CHECK.toIntent(mContext));
    }

    /**
     * Picks the device id behind the key and derives strEncKey from it. The stored PT_IMEI is used
     * only in the upgrade case, so the key matches the one under which existing values were
     * written.
     */
    protected void generateKey() {
        boolean isOnlyPTIMEIExists = false;
        final SharedPreferences sm = mContext.getSharedPreferences(PREFS_APP, Context.MODE_PRIVATE);
        String value = null;

        // Upgrade case: PT_IMEI recorded but the newer PT_DEVICE_ID_FOR_ENC_KEY not yet written. A
        // stored value of one character or less is not trusted and the live device id is used.
        if (!sm.contains(PT_DEVICE_ID_FOR_ENC_KEY) && sm.contains(PT_IMEI)) {
            value = sm.getString(PT_IMEI, "");

            if (!value.equals("") && value.length() > 1) {
                isOnlyPTIMEIExists = true;
                Logger.d(TAG, "Only 'PT_IMEI' exists without 'PT_DEVICE_ID_FOR_ENC_KEY' " +
                    "(Assuming upgrade case)");
            }
        }

        if (isOnlyPTIMEIExists) {
            this.mDeviceId = value;
        } else {
            this.mDeviceId = CommonPhoneUtils.getDeviceId(mContext);
        }

        // With no device id the key becomes null, and every later read and write stores plain text
        // until a key is derived.
        if (mDeviceId != null && mDeviceId.length() != 0) {
            strEncKey = DeviceIdUtils.keyedHex("E5E6E7E9EA292A2B2D256789012345E5",
                    mDeviceId, mContext);
        } else {
            strEncKey = null;
        }
    }

    public long getACenterNotificationShowTime() {

        return getLongPolicy(ACENTER_NOTIFICATION_SHOW_TIME, 0L);
    }

    /**
     * Stored as a long string and narrowed to int; setAccountCredentialFlags widens it back on
     * write.
     */
    public int getAccountCredentialFlags() {
        return (int)getLongPolicy(ACCOUNT_CREDENTIAL_FLAGS, 0L);
    }

    public String getActivationCode() {

        return getStringPolicy(ACTIVATION_CODE, "");
    }

    public String getActivationCountryCode() {

        return getStringPolicy(ACTIVATION_COUNTRY_CODE, "");
    }

    public String getActivationDialogMsg() {

        return getStringPolicy(ACTIVATION_DIALOG_MSG, "");
    }

    /**
     * Reads the "iid" entry of a separate "branding.referrer" storage, not the
     * ACTIVATION_INSTALL_ID preference that setActivationInstallID writes; a missing entry becomes
     * "" so callers never see null.
     */
    public String getActivationInstallID() {

        String str = new StorageManager(mContext).getStorage("branding.referrer")
            .getString("iid", null);

        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.d(TAG, "IID string = " + str);
        }

        if (str == null) {
            str = "";
        }

        return str;
    }

    public String getActivationMCC() {

        return getStringPolicy(ACTIVATION_MCC_COUNTRY_CODE, "");
    }

    public String getActivationPhoneNumber() {

        return getStringPolicy(ACTIVATION_NUMBER, "");
    }

    public int getActivationPreviousDisplayedState() {
        return (int)getLongPolicy(ACTIVATION_PREVIOUS_DISPLAYED_STATE, 0);
    }

    /**
     * Returns 1 when no state has been stored.
     */
    public int getActivationState() {

        return (int)getLongPolicy(ACTIVATION_STATE, 1);
    }

    public String getActivationUCS() {

        return getStringPolicy(ACTIVATION_UCS, "7,7,7,7");
    }

    public int getActivationUUState() {
        return (int)getLongPolicy(ACTIVATION_UU_STATE, 1);
    }

    public boolean getAirplaneLockPolicy() {
        return getBooleanPolicy(AIRPLANE_LOCK, false);
    }

    public boolean getAlarmOnLockPolicy() {
        return getBooleanPolicy(ALARM_ON_LOCK, false);
    }

    public boolean getAlarmPolicy() {
        return getBooleanPolicy(DEVICE_ALARMING, false);
    }

    /**
     * -1 means no alarm start time is stored; resetAlarmStartTimeforGA writes -1 back.
     */
    public long getAlarmStartTimeforGA() {
        return getLongPolicy(GA_ALARM_TIME, -1L);
    }

    /**
     * Collects column 0 of each black-listed row; the result is an empty Vector, never null, when
     * there are no rows or the cursor is null.
     */
    public Vector<String> getAllBlackListedAP() {
        Logger.d(TAG, "getAllBlackListedAP starts");
        synchronized (DBAdapter.syncObject) {
            db.open();

            Cursor dbCursor = db.getAllBlackListedAP();
            Vector<String> allBlackListed = new Vector<String>();

            if (dbCursor == null) {
                db.close();
            } else {
                if (dbCursor.moveToFirst()) {
                    while (!dbCursor.isAfterLast()) {
                        String strTemp = dbCursor.getString(0);
                        allBlackListed.add(strTemp);
                        dbCursor.moveToNext();
                    }
                }

                dbCursor.close();
                db.close();
                Logger.d(TAG, "getAllBlackListedAP Ends returning.");
            }
            return allBlackListed;
        }
    }

    /**
     * Same pattern as the black list: column 0 of each row, and an empty Vector when nothing is
     * found.
     */
    public Vector<String> getAllWhiteListedAP() {
        Logger.d(TAG, "getAllWhiteListedAP starts");
        synchronized (DBAdapter.syncObject) {
            db.open();

            Cursor dbCursor = db.getAllWhiteListedAP();
            Vector<String> allWhiteListed = new Vector<String>();

            if (dbCursor == null) {
                db.close();
            } else {
                if (dbCursor.moveToFirst()) {
                    while (!dbCursor.isAfterLast()) {
                        String strTemp = dbCursor.getString(0);
                        allWhiteListed.add(strTemp);
                        dbCursor.moveToNext();
                    }
                }
                dbCursor.close();
                db.close();
                Logger.d(TAG, "getAllWhiteListedAP Ends returning.");
            }
            return allWhiteListed;
        }
    }

    /**
     * Reads the unencrypted name; an empty or missing value falls back to the app_name resource,
     * so callers always get a name.
     */
    public String getAppName() {
        String name = getStringPolicy(APP_NAME, "", false);
        return (TextUtils.isEmpty(name)) ? mContext.getString(R.string.app_name) : name;
    }

    public boolean getAutoLockOnSIMChangePolicy() {
        return getBooleanPolicy(AUTO_LOCK_ON_SIM_CHANGE, false);
    }

    /**
     * Counts rows without reading them; returns 0 when the cursor is null.
     */
    public int getBlackListedAPCount() {
        int count = 0;
        Logger.d(TAG, "getBlackListedAPCount starts");
        synchronized (DBAdapter.syncObject) {
            db.open();

            Cursor dbCursor = db.getAllBlackListedAP();
            if (dbCursor == null) {
                db.close();
            } else {
                count = dbCursor.getCount();
                dbCursor.close();
                db.close();
                Logger.d(TAG, "getBlackListedAPCount =" + count + " Ends returning.");
            }
            return count;
        }
    }

    /**
     * Any stored string other than "true" in any case reads as false, so "yes" or "1" gives false,
     * not the default. The default applies only when the key is missing or decryption fails,
     * because getStringPolicy then returns null.
     */
    public boolean getBooleanPolicy(String key, boolean defaultValue) {
        String strValue = getStringPolicy(key, null);

        if (strValue != null) {
            return strValue.equalsIgnoreCase("true");
        }

        return defaultValue;
    }

    /**
     * Builds a comma-separated buddy list: "name:number" per buddy, or just the number for an
     * empty or "anonymous" name. With no buddies the result is ":", not "".
     */
    public String getBuddyInfoForUU() {
        String rVal = ":";

        Vector<NameValues> vList = getBuddyNumbers();

        if (vList == null || vList.size() == 0) {
            return rVal;
        }

        StringBuilder buddies = new StringBuilder();

        int size = vList.size();

        for (int i = 0; i < size; i++) {
            NameValues nameNumber = vList.elementAt(i);
            String name = nameNumber.getValue(0);
            String number = nameNumber.getValue(1);

            // Commas and colons in names are percent-escaped so they cannot be mistaken for the
            // list and pair separators; "Ann, B" with 123 becomes "Ann%2C B:123".
            String strTemp = name.replace(",", "%2C");

            String buddyName = strTemp.replace(":", "%3A");

            // Names equal to "anonymous" in any letter case are treated like missing names and
            // leave only the number.
            if ((buddyName.length() == 0)
                || (buddyName.toLowerCase().compareTo("anonymous") == 0)) {
                buddies.append(number);
            } else {
                buddies.append(buddyName + ":" + number);
            }

            if (i != size - 1) {
                buddies.append(',');
            }
        }

        return buddies.toString();
    }

    /**
     * Builds a readable list of buddy names. With isLast true, the word before the final item is
     * the "or" or "and" string; all other gaps use the comma string. Three buddies Ann, Bob, Cy
     * with isLast and hasOrWord give Ann + comma + Bob + or-word + Cy.
     */
    public  String getBuddyNamesAsString(boolean isLast, boolean hasOrWord) {
        String orWord = mContext.getString(R.string.ws_buddies_or);
        String andWord = mContext.getString(R.string.ws_buddies_and);
        String delim = mContext.getString(R.string.ws_buddies_comma);
        String anonymousBuddy = mContext.getString(R.string.ws_buddies_anonymous);

        Vector<NameValues> vList = getBuddyNumbers();
        StringBuilder buddies = new StringBuilder();

        int size = vList.size();

        for (int i = 0; i < size; i++) {
            NameValues nameNumber = vList.elementAt(i);
            String name = nameNumber.getValue(0);
            String number = nameNumber.getValue(1);

            if (i != 0) {
                if (((i == (size - 1)) && isLast)) {
                    buddies.append(hasOrWord ? orWord : andWord);
                } else {
                    buddies.append(delim);
                }
            }

            if (name.length() == 0 || (name.toLowerCase().compareTo("anonymous") == 0)) {
                // Unnamed buddies are shown as their number without its last two characters
                // followed by the anonymous label, so numbers must be at least two characters long
                // here.
                buddies.append(number.substring(0, number.length() - 2)).append(anonymousBuddy);
            } else {
                buddies.append(name);
            }
        }

        return buddies.toString();
    }

    /**
     * Reads all buddy rows and decrypts number and name when a key exists. The result is an empty
     * Vector, never null, when there are no rows.
     */
    public Vector<NameValues> getBuddyNumbers() {
        synchronized (DBAdapter.syncObject) {
            db.open();

            Cursor dbCursor = db.getAllBuddyNumbers();
            Vector<NameValues> allBuddyNumbers = new Vector<NameValues>();

            if (dbCursor == null) {
                db.close();
            } else {
                if (dbCursor.moveToFirst()) {
                    while (!dbCursor.isAfterLast()) {
                        String id = dbCursor.getString(0);

                        String number = dbCursor.getString(1);

                        String name = dbCursor.getString(2);

                        String decryptedNumber = number;

                        // If decryption throws partway, that entry keeps what was done so far: a
                        // failed number leaves both fields raw, while a failed name after a good
                        // number keeps the decrypted number and the raw name.
                        if (strEncKey != null && strEncKey.length() > 0) {
                            try {
                                if (number != null && number.length() > 0) {
                                    decryptedNumber = AESEncryption
                                        .CBCBase64DecodeAndDecryptString(number,
                                                                         strEncKey);
                                }
                                if (name != null && name.length() > 0) {
                                    name = AESEncryption.CBCBase64DecodeAndDecryptString(name,
                                                                                         strEncKey);
                                }
                            } catch (Exception e) {
                                if (Logger.isLoggable(TAG, Log.ERROR)) {
                                    Logger.e(TAG, "Error in decrypting buddies " + number
                                             + " and " + name, e);
                                }
                            }
                        }

                        String stat_orig = dbCursor.getString(3);

                        NameValues nameValues = new NameValues(id,
                            new String[] {name, decryptedNumber, stat_orig});

                        allBuddyNumbers.add(nameValues);

                        dbCursor.moveToNext();
                    }

                }

                dbCursor.close();
                db.close();
            }

            return allBuddyNumbers;
        }
    }

    /**
     * Same joining rules as getBuddyNamesAsString, but always uses the decrypted numbers; no names
     * and no anonymous handling.
     */
    public  String getBuddyNumersAsString(boolean isLast, boolean hasOrWord) {
        String orWord = mContext.getString(R.string.ws_buddies_or);
        String andWord = mContext.getString(R.string.ws_buddies_and);
        String delim = mContext.getString(R.string.ws_buddies_comma);

        Vector<NameValues> vList = getBuddyNumbers();
        StringBuilder buddies = new StringBuilder();

        int size = vList.size();

        for (int i = 0; i < size; i++) {
            NameValues nameNumber = vList.elementAt(i);
            String number = nameNumber.getValue(1);

            if (i != 0) {
                if (((i == (size - 1)) && isLast)) {
                    buddies.append(hasOrWord ? orWord : andWord);
                } else {
                    buddies.append(delim);
                }
            }

            buddies.append(number);
        }

        return buddies.toString();
    }

    public String getC2DMEmail() {
        return getStringPolicy(C2DM_EMAIL, "");
    }

    public String getC2DMToken() {
        return getStringPolicy(C2DM_TOKEN, "");
    }

    public String getCLU_Url() {
        return getStringPolicy(CLU_UPDATE_URL, "");
    }

    public long getCallLogLastBackupDate() {
        return getLongPolicy(CALL_LOG_LAST_BACKUP_DATE, 0L);
    }

    public boolean getCaptureCameraPolicy() {
        // When the user has never chosen, the camera-capture default follows the config's
        // visibility setting.
        return getBooleanPolicy(CAPTURE_CAMERA,
            ConfigManager.getInstance(mContext).isCaptureCamSettingsVisible());
    }

    public long getClicksTimeSpan() {
        return getLongPolicy(CLICKS_TIME_SPAN, 30L);
    }

    /**
     * Returns the stored number and saves the next one, so the first call after init returns 0,
     * then 1, 2, and so on. Read and write are separate steps.
     */
    public long getClientSeqNumber() {
        long value = 0;

        value = getLongPolicy(CLIENT_SEQ_NUM, 0);
        setLongPolicy(CLIENT_SEQ_NUM, value + 1);
        return value;
    }

    /**
     * Collects column 1 of every stored command row, keeping cursor order; an empty Vector when
     * nothing is stored.
     */
    public Vector<String> getCommandQueue() {

        synchronized (DBAdapter.syncObject) {
            db.open();

            Vector<String> mainVector = new Vector<String>();
            Cursor dbCursor = db.getAllCommands();

            if (dbCursor == null) {

                if (Logger.isLoggable(TAG, Log.DEBUG)) {
                    Logger.d(TAG, "dbCursor = " + dbCursor);
                }

                db.close();
            } else {

                if (dbCursor.moveToFirst()) {
                    while (!dbCursor.isAfterLast()) {
                        mainVector.add(dbCursor.getString(1));
                        dbCursor.moveToNext();
                    }
                }

                dbCursor.close();
                db.close();
            }

            return mainVector;
        }
    }

    public String getConnectedWearableId() {
        return getStringPolicy(WEARABLE_ID, "");
    }

    public long getContactLastBackupDate() {
        return getLongPolicy(CONTACT_LAST_BACKUP_DATE, 0L);
    }

    public String getCurrentSIM() {
        return getStringPolicy(CURRENT_SIM, "");
    }

    /**
     * Returns the device clock when Android's automatic time setting is on. Otherwise it returns
     * an SNTP-corrected time, cached for up to mAllowDiff, falling back to the device clock when a
     * query fails.
     */
    public long getCurrentTimeFromServer() {
        int isAutoTimeEnabled = 0;
        long currentTimeinMillisec = System.currentTimeMillis();

        try {
            // A missing AUTO_TIME setting counts as off, so the network path is used.
            isAutoTimeEnabled =
                Settings.System.getInt(mContext.getContentResolver(), Settings.System.AUTO_TIME)
                    == 1 ? 1 : 0;
        } catch (SettingNotFoundException ex) {
            Logger.d(TAG, "getCurrentTimeFromServer()", ex);
            isAutoTimeEnabled = 0;
        }

        if (isAutoTimeEnabled == 0) {

            // reuse the last SNTP time while within the allowed difference
            if (!(currentTimeinMillisec < (mOldSystemTime + mAllowDiff))) {

                // update with sntp time
                SntpClient client = new SntpClient();

                // Picks one of three numbered pool hosts at random, spreading queries across them.
                String timeServer = new Random(System.currentTimeMillis()).nextInt(3)
                    + ".pool.ntp.org";

                // 20000 ms timeout. On failure mOldSystemTime is left unchanged, so the next call
                // retries at once instead of waiting out the window.
                if (client.requestTime(mContext, timeServer, 20000)) {
                    mOldSystemTime = currentTimeinMillisec;
                    // Network time plus the elapsed realtime since the NTP reference sample, which
                    // carries the network reading forward to the present.
                    currentTimeinMillisec =
                        client.getNtpTime() + SystemClock.elapsedRealtime()
                            - client.getNtpTimeReference();
                    mLastSNTPTime = currentTimeinMillisec;
                }
            } else {
                currentTimeinMillisec = mLastSNTPTime;
            }
        }

        return currentTimeinMillisec;

    }

    public String getDeviceNickname() {

        return getStringPolicy(ACTIVATION_DEVICE_NICKNAME, "");
    }

    public String getDeviceStatus() {
        return getStringPolicy(DEVICE_STATUS, "");
    }

    public String getEBizAccountID() {
        return getStringPolicy(EBIZ_ACCOUNT_ID, "");
    }

    public String getEncryptedProductKey() {
        return getStringPolicy(PRODUCT_KEY, "");
    }

    /**
     * Returns null in every case.
     */
    public String getExtendedIMEI() {
        return null;
    }

    public boolean getForceSubKey() {
        return getBooleanPolicy(FORCE_SUB_KEY, false);
    }

    public boolean getHasOEMWelcomeScreenBeenDisplayed() {
        return getBooleanPolicy(ACTIVATION_DISPLAY_OEM_WELCOME_SCREEN, false);
    }

    public String getISOCountryCode() {
        return getStringPolicy(ISO_COUNTRY_CODE, "");
    }

    public String getISPUserEmailHash() {
        return getStringPolicy(ISP_USER_EMAIL_HASH, "");
    }

    public boolean getInitialWiFiStatus() {
        return getBooleanPolicy(INITIAL_WIFI_STATE, true);
    }

    /**
     * The default is passed as a string so a missing key parses to the default; a stored value
     * that is not a number, such as "abc", is logged and the default returned.
     */
    public int getIntPolicy(String key, int defaultValue) {
        String strValue = getStringPolicy(key, String.valueOf(defaultValue));

        try {
            int value = Integer.valueOf(strValue);
            return value;
        } catch (NumberFormatException e) {
            if (Logger.isLoggable(TAG, Log.ERROR)) {
                Logger.e(TAG, "error in parsing int pref value " + key, e);
            }
        }

        return defaultValue;
    }

    public long getIssueDetected() {
        return getLongPolicy(ARP_ISSUE_DETECTED, 0L);
    }

    /**
     * Exposes the shared key, which is null when no device id was available to generateKey.
     */
    public String getKey() {
        return strEncKey;
    }

    public long getLastAutoBackupTime() {
        return getLongPolicy(AUTO_BACKUP_LAST_TIME, 0L);
    }

    public String getLastMCCFromImsi() {
        return getStringPolicy(LAST_MCC_FROM_IMSI, "");
    }

    /**
     * Returns -1 only when the key is missing; init seeds 0, so after init the first value is 0.
     */
    public long getLatestContactID() {

        return getLongPolicy(LATEST_CONTACT_ID, -1);
    }

    /**
     * Rows are read by column position: request id, request, time, type, longitude, latitude,
     * confidence; the Vector starts with room for 5 and grows as needed.
     */
    public Vector<LocationData> getLocationData() {
        Vector<LocationData> vData = new Vector<LocationData>(5);

        synchronized (DBAdapter.syncObject) {
            db.open();

            Cursor dbCursor = db.getLocationData();

            if (dbCursor == null) {
                db.close();
            } else {
                if (dbCursor.moveToFirst()) {
                    while (!dbCursor.isAfterLast()) {
                        String req_id = dbCursor.getString(0);
                        String reqs = dbCursor.getString(1);
                        String time = dbCursor.getString(2);
                        String type = dbCursor.getString(3);
                        String lon = dbCursor.getString(4);
                        String lat = dbCursor.getString(5);
                        String conf = dbCursor.getString(6);
                        LocationData location = new LocationData(req_id, reqs, time, type, lon,
                            lat, conf);

                        vData.add(location);
                        dbCursor.moveToNext();
                    }
                }

                dbCursor.close();
                db.close();
            }

            return vData;
        }
    }

    public boolean getLocationOnLockPolicy() {
        return getBooleanPolicy(LOCATION_ON_LOCK, false);
    }

    public boolean getLocationOnLowBatteryPolicy() {
        return getBooleanPolicy(LOCATION_ON_LOW_BATTERY,
            ConfigManager.getInstance(mContext).getSendLocationOnLowBBattery());
    }

    /**
     * A missing value falls back to ConfigManager's capture-cam default value; a stored value that
     * is not a number also returns that default.
     */
    public int getLockAttempts() {
        return getIntPolicy(LOCK_ATTEMPTS, ConfigManager.getInstance(mContext)
                            .getCaptureCamDefaultValue());
    }

    /**
     * Loads the custom or default lock text and, when it holds a "{0}" placeholder, fills it with
     * either the buddy numbers or an email address.
     */
    public String getLockMessage() {
        String lockMessage =
            getStringPolicy(DEFAULT_LOCK_MSG, mContext.getResources().getString(
                                R.string.ws_def_lock_msg));

        if (lockMessage.contains("{0}")) {
            // substitute the buddy numbers, or the email address if there are none
            String numbers = getBuddyNumersAsString(true, true);
            String email = "";

            if (numbers.equals("")) {
                email = getUserEmail();

                // With no buddies and no stored user email, the device setup email address is
                // used.
                if (TextUtils.isEmpty(email)) {
                    email = ContactEmailUtils.getSetupEmailAddress(mContext);
                }
            } else {
                // When buddies exist, the buddy-specific message resource replaces the loaded
                // text, even a custom stored message.
                lockMessage = mContext.getResources().getString(
                    R.string.ws_def_lock_msg_buddy);
                email = numbers;
            }

            lockMessage = StringUtils2.formatPlaceholders(lockMessage, new String[] {email});
        }

        return lockMessage;
    }

    public long getLoggingDuration() {
        return getLongPolicy(LOGGING_DURATION, 3600L); // default duration is 1 hour
    }

    /**
     * Returns the default when the key is missing, when decryption fails, or when the stored text
     * does not parse, such as "12a".
     */
    public long getLongPolicy(String key, long defaultValue) {
        String strValue = getStringPolicy(key, null);

        if (strValue != null) {
            try {
                return Long.parseLong(strValue);
            } catch (Exception e) {
                if (Logger.isLoggable(TAG, Log.ERROR)) {
                    Logger.e(TAG, "error in parsing long pref value " + key, e);
                }
            }
        }
        return defaultValue;
    }

    public long getLoopbackMessageShown() {
        return getLongPolicy(LOOPBACK_MESSAGE_HAS_SHOWN, 0);
    }

    public boolean getLowBatteryFirstTriggerPolicy() {
        return getBooleanPolicy(LOW_BATTERY_FIRST_TRIGGER,
            ConfigManager.getInstance(mContext).getSendLocationOnLowBBattery());
    }

    public String getMCC() {
        return getStringPolicy(MCC_NUMBER, "");
    }

    public String getMSISDNFromHeaderEnrichment() {
        return getStringPolicy(HEADER_ENRICHMENT_MSISDN, "");
    }

    public String getMasterPIN() {

        return getStringPolicy(MASTER_PIN, "");
    }

    public String getMcAfeeAccountEmail() {

        return getStringPolicy(ACTIVATION_MCAFEE_EMAIL, "");
    }

    public boolean getMigrationRequirement() {

        return getBooleanPolicy(MIGRATION_REQUIRED, false);
    }

    /**
     * Starts the 14-day countdown on the first call, when the stored start is the init default -1.
     * Example: started three days before curTime, the result is 11 days = 950400000 ms. Once more
     * than 14 days have passed the result stays 0 rather than going negative.
     */
    public long getNewOwnerDisconnectTimeLeft(long curTime) {
        long startTime = getLongPolicy(NEW_OWNER_COUNTDOWN_START, -1);

        if (startTime < 0) {
            setLongPolicy(NEW_OWNER_COUNTDOWN_START, curTime);
            startTime = curTime;
        }

        // 14 * 24 * 60 * 60 * 1000 = 1209600000 ms, less the time already elapsed.
        long timeLeft = 14L * 24L * 60L * 60L * 1000L - (curTime - startTime);

        if (timeLeft >= 0) {
            return timeLeft;
        }

        return 0L;
    }

    public long getNextCluCheckTime() {
        return getLongPolicy(CLU_NEXT_CHECK_TIME, 0);
    }

    /**
     * Increments before returning, so the first value after init's seed of 0 is 1.
     */
    public long getNextLocationCounter() {
        long nextCounter = getLongPolicy(LOCATION_COUNTER, 0) + 1;
        setLongPolicy(LOCATION_COUNTER, nextCounter);
        return nextCounter;
    }

    /**
     * Reads the stored string without decryption, returning the default when the key is missing;
     * it behaves the same as getStringPolicyWithoutDecrypt.
     */
    public String getNonEncStringPolicy(String key, String defaultValue) {
        final SharedPreferences sm = mContext.getSharedPreferences(PREFS_APP, Context.MODE_PRIVATE);
        String value = defaultValue;

        if (sm.contains(key)) {

            value = sm.getString(key, defaultValue);

        }

        return value;
    }

    public long getNumberOfClicks() {
        return getLongPolicy(NUMBER_OF_CLICKS, 3L);
    }

    /**
     * Flags are stored as a decimal int string; the default applies when the key is missing or the
     * text does not parse.
     */
    public int getOOBEFlags(int defaultValue) {
        return getIntPolicy(OOBE_FLAGS, defaultValue);
    }

    public String getPhoneEmail() {

        return getStringPolicy(ACTIVATION_PHONE_EMAIL, "");
    }

    public String getPhoneEmailForPIN() {

        return getStringPolicy(PHONE_FORGOT_PIN_EMAIL, "");
    }

    public long getPollingFailCounter() {
        return getLongPolicy(POLLING_FAIL_COUNTER, 0L);
    }

    public long getPollingNextTime() {
        return getLongPolicy(POLLING_NEXT_POLLING, 0L);
    }

    public int getPreviousActivationState() {

        return (int)getLongPolicy(ACTIVATION_PREV_STATE, 1L);
    }

    public String getProvisioningId() {

        return getStringPolicy(ACTIVATION_PROVISIONING_ID, "");
    }

    public long getRegistrationTime() {
        return getLongPolicy(GA_REG_TIME, 0L);
    }

    public String getRegwizSKU() {
        return getStringPolicy(REGWIZ_SKU, "");
    }

    public String getRemainingLicenses() {
        return getStringPolicy(REMAINING_LICENSES, "0");
    }

    public long getSMSLastBackupDate() {
        return getLongPolicy(SMS_LAST_BACKUP_DATE, 0L);
    }

    /**
     * Builds the URI on first use, so it is never null when returned.
     */
    public Uri getSecurityQuestionContentUri() {
        ensureSecurityQuestionContentUri(mContext);
        return sSecurityQuestionContentUri;
    }

    /**
     * Reads the click-count key, not the notification-count key, and returns 1 when nothing is
     * stored.
     */
    public int getSecurityQuestionUserTipCount() {
        return getIntPolicy(SECURITY_QUESTIONS_USER_TIP_CLICK_COUNT, 1);
    }

    public int getSecurityQuestionUserTipNotificationCount() {
        return getIntPolicy(SECURITY_QUESTIONS_USER_TIP_NOTIFICATION_COUNT, 0);
    }

    public String getSecurityQuestions() {
        return getStringPolicy(SECURITY_QUESTIONS, "");
    }

    public boolean getSetScreenUnlockPassword() {
        return getBooleanPolicy(SET_SCREEN_UNLOCK_PASSWORD, false);
    }

    /*
     * If the main toggle setting is off, every individual setting reads as off. Returns the
     * individual setting combined with the main toggle and the feature config.
     */
    public boolean getSettingsValue(final String settingsKey) {
        final SharedPreferences sharedPref =
            PreferenceManager.getDefaultSharedPreferences(mContext);
        ConfigManager configManager = ConfigManager.getInstance(mContext);
        settingsValue = false;
        mainSettingsValue = false;
        configvalue = false;

        // Lock-device and sound default to off when the user never set them; every other wear
        // setting defaults to on, and the main toggle uses the same default.
        if (settingsKey.equals("pref_wear_lock_device")) {
            wearSettingsdefaultValue = false;
        } else if (settingsKey.equals("pref_wear_sound")) {
            wearSettingsdefaultValue = false;
        } else {
            wearSettingsdefaultValue = true;
        }
        // Gated by the disconnect feature config: with it off, every key passed here reads false
        // whatever the user chose.
        configvalue =
            configManager.getBooleanConfig(ConfigManager.Configuration.WATCH_MANAGER_DISCONNECT);
        mainSettingsValue = sharedPref.getBoolean(MAIN_SETTINGS, wearSettingsdefaultValue);

        if (mainSettingsValue && configvalue) {
            settingsValue = sharedPref.getBoolean(settingsKey, wearSettingsdefaultValue);
        }
        return settingsValue;
    }

    /*
     * If the main toggle setting is off, every notification setting reads as off. Returns the
     * notification setting combined with the main toggle and the feature config.
     */
    public boolean getSettingsValueForNotification(final String notificationSettingsKey) {
        final SharedPreferences sharedPref =
            PreferenceManager.getDefaultSharedPreferences(mContext);
        ConfigManager configManager = ConfigManager.getInstance(mContext);

        wearSettingsdefaultValue = true;
        settingsValue = false;
        mainSettingsValue = false;
        configvalue = false;

        // Notification keys are gated by the notification config rather than the disconnect config
        // used by getSettingsValue.
        configvalue =
            configManager.getBooleanConfig(ConfigManager.Configuration.WATCH_MANAGER_NOTIFICATION);
        mainSettingsValue = sharedPref.getBoolean(MAIN_SETTINGS, wearSettingsdefaultValue);

        if (mainSettingsValue && configvalue) {
            settingsValue =
                sharedPref.getBoolean(notificationSettingsKey, wearSettingsdefaultValue);
        }
        return settingsValue;
    }

    /*
     * A vibrate setting reads as on only if the main toggle, the feature config and the matching
     * notification setting are all on.
     */
    public boolean getSettingsValueForVibration(final String vibrateSettingsKey) {
        final SharedPreferences sharedPref =
            PreferenceManager.getDefaultSharedPreferences(mContext);
        ConfigManager configManager = ConfigManager.getInstance(mContext);

        wearSettingsdefaultValue = true;
        settingsValue = false;
        mainSettingsValue = false;
        configvalue = false;
        notificationValue = false;

        // Vibration is gated by the disconnect config, and its default is on.
        configvalue =
            configManager.getBooleanConfig(ConfigManager.Configuration.WATCH_MANAGER_DISCONNECT);
        mainSettingsValue = sharedPref.getBoolean(MAIN_SETTINGS, wearSettingsdefaultValue);

        // Only the device and watch vibrate keys have a matching notification setting; any other
        // key leaves notificationValue false, so the method returns false for it.
        if (vibrateSettingsKey.equals("pref_wear_vibrate_device")) {
            notificationValue = sharedPref.getBoolean(
                NOTIFICATION_DEVICE_SETTINGS, wearSettingsdefaultValue);
        } else if (vibrateSettingsKey.equals("pref_wear_vibrate_watch")) {
            notificationValue = sharedPref
                .getBoolean(NOTIFICATION_WATCH_SETTINGS, wearSettingsdefaultValue);
        }

        if (mainSettingsValue && configvalue && notificationValue) {
            settingsValue =
                sharedPref.getBoolean(vibrateSettingsKey, wearSettingsdefaultValue);
        }
        return settingsValue;
    }

    public boolean getShowDisconnectOnUpgradeDialog() {
        return getBooleanPolicy(SHOW_DISCONNECT_ON_UPGRADE_DIALOG, false);
    }

    /**
     * Reads from a separate preference file and Base64-decodes any non-empty value. The default is
     * decoded too when the key is missing, and an empty result gives null rather than "".
     */
    public String getSkuDataFromIntelVpl(String key, String defaultValue) {
        final SharedPreferences sm =
            mContext.getSharedPreferences("IntelVplPreferences", Context.MODE_PRIVATE);
        String strValue = null;
        String storedValue = sm.getString(key, defaultValue);

        if (!TextUtils.isEmpty(storedValue)) {
            strValue = decryptVplData(storedValue);
        }

        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.d(TAG, "lValue VPL = " + strValue);
        }
        return strValue;
    }

    public long getStopLoggingTime() {
        return getLongPolicy(STOP_LOGGING_TIME, 0L);
    }

    /**
     * Read with decryption off because setIMEI writes it unencrypted.
     */
    public String getStoredIMEI() {
        return getStringPolicy(PT_IMEI, "", false);
    }

    public String getStoredLocationCommand() {
        String value = getStringPolicy(LOCATION_CMD_STORED, "");

        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.d(TAG, "getStoredLocationCommand " + value);
        }

        return value;
    }

    public String getStoredLockCommand() {
        final String value = getStringPolicy(LOCK_CMD_STORED, "");

        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.d(TAG, "getStoredLockCommand, LOCK_CMD_STORED " + value);
        }

        return value;
    }

    public String getStoredPTDeviceIdForEncKey() {
        return getStringPolicy(PT_DEVICE_ID_FOR_ENC_KEY, "", false);
    }

    /**
     * Turns the STORED_SMS text written by addSMSForResending back into one send-SMS Intent per
     * complete record, carrying address, body, retry count and delete flag as extras.
     */
    public Vector<Intent> getStoredSMS() {
        Vector<Intent> vStoredSMS = new Vector<Intent>(5);
        String storedString = getStringPolicy(STORED_SMS, "");

        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.d(TAG, "Resending stored SMS = " + storedString);
        }

        try {
            // Records are split on "||". An empty store gives one empty record, which fails the
            // four-field check and is only logged.
            String resendSMS[] = storedString.split("\\|\\|");
            int size = resendSMS.length;

            if (size > 0) {
                for (int i = 0; i < size; i++) {
                    Intent intent = QuaveVexIntents.SEND_SMS
                        .toIntent(mContext);

                    // The body may hold "::", so it is what lies between the address and the
                    // last two fields.
                    String entry = resendSMS[i];
                    // Example record "555::hi::there::2::true": a is the first "::", d the last, r
                    // the one before d, so the fields are address "555", body "hi::there", retries
                    // "2" and delete "true". With fewer than three separators a is not below r,
                    // and plain split decides the field count.
                    int a = entry.indexOf("::"), d = entry.lastIndexOf("::");
                    int r = entry.lastIndexOf("::", d - 1);
                    String sendSMS[] = (a >= 0 && a < r) ? new String[] {entry.substring(0, a),
                        entry.substring(a + 2, r), entry.substring(r + 2, d), entry.substring(d + 2)}
                        : entry.split("::");

                    // Records without exactly four fields are skipped, so a truncated entry does
                    // not stop the others.
                    if (sendSMS.length == 4) {
                        intent.putExtra("com.ixsarix.sms.address", sendSMS[0]);
                        intent.putExtra("com.ixsarix.sms.body", sendSMS[1]);
                        intent.putExtra("com.ixsarix.sms.delete",
                                        Boolean.parseBoolean(sendSMS[3]));
                        // A retry field that is not a number throws NumberFormatException, which
                        // leaves the loop through the catch below; Intents already added are still
                        // returned.
                        intent.putExtra("com.ixsarix.sms.retries",
                                        Integer.parseInt(sendSMS[2]));
                        vStoredSMS.add(intent);
                    } else {
                        Logger.d(TAG, "Incomplete SMS information found");
                    }
                }
            }
        } catch (Exception e) {
            Logger.d(TAG, "Exception in finding out the stored SMS", e);
        }

        return vStoredSMS;
    }

    public String getStringPolicy(String key, String defaultValue) {
        return getStringPolicy(key, defaultValue, true);
    }

    /**
     * Returns the default when the key is missing. A present value is decrypted only when decrypt
     * is true, a key exists and the value is non-empty; an empty string is returned as stored.
     */
    public String getStringPolicy(String key, String defaultValue, boolean decrypt) {
        final SharedPreferences sm = mContext.getSharedPreferences(PREFS_APP, Context.MODE_PRIVATE);
        String value = defaultValue;

        if (sm.contains(key)) {
            value = sm.getString(key, defaultValue);

            if (decrypt && strEncKey != null && strEncKey.length() > 0) {
                if (value != null && value.length() > 0) {
                    try {
                        value = AESEncryption.CBCBase64DecodeAndDecryptString(value, strEncKey);
                    } catch (Exception e) {
                        if (Logger.isLoggable(TAG, Log.ERROR)) {
                            Logger.e(TAG, "Error in decrypting " + key + " with value " + value, e);
                        }

                        // A value that cannot be decrypted, such as one written under another key,
                        // is replaced by the default rather than returned as ciphertext.
                        value = defaultValue;
                    }
                }
            }
        }

        return value;
    }

    /**
     * Raw stored text, encrypted or not, with no check of the key.
     */
    public String getStringPolicyWithoutDecrypt(String key, String defaultValue) {
        return mContext.getSharedPreferences(PREFS_APP, Context.MODE_PRIVATE)
            .getString(key, defaultValue);
    }

    /**
     * getSubscriptionCheckTime returns the time when the next check needs to be run for
     * subscription.
     */
    public long getSubscriptionCheckTime() {
        return getLongPolicy(SUBSCRIPTION_CHECK_TIME, 0L);
    }

    /**
     * Counts a started day as a full day: 1 ms left gives 1, 1.5 days (129600000 ms) gives 2, and
     * an exact 86400000 ms also gives 2. Zero or negative time left gives 0. Uses the SNTP-aware
     * clock.
     */
    public int getSubscriptionDaysLeft() {
        long remMillis = subscriptionRemainingTime(true);

        if (remMillis > 0L) {
            return (int)(remMillis / (24L * 60L * 60L * 1000L)) + 1;
        }

        return 0;
    }

    /**
     * Whole days only: 47 hours used gives 1. An unset start gives 0 through subscriptionUsedTime.
     */
    public int getSubscriptionDaysUsed() {
        long usedMillis = subscriptionUsedTime(true);

        if (usedMillis > 0L) {
            return (int)(usedMillis / (24L * 60L * 60L * 1000L));
        }
        return 0;
    }

    public long getSubscriptionStartTime() {
        return getLongPolicy(SUBSCRIPTION_START_TIME, 0L);
    }

    public String getTempPIN() {

        return getStringPolicy(TEMP_PIN, "");
    }

    public long getTempPINValidTill() {

        return getLongPolicy(TEMP_PIN_VALID_TILL, 0L);
    }

    public String getTempProvisioningId() {

        return getStringPolicy(ACTIVATION_TEMP_PROVISIONING_ID, "");
    }

    public String getTotalLicenses() {
        return getStringPolicy(TOTAL_LICENSES, "1");
    }

    public long getUnsafeSimInsertedTime() {
        return getLongPolicy(UNSAFE_SIM_INSERTED_TIME, 0L);
    }

    public String getUserEmail() {
        return getStringPolicy(USER_EMAIL, "");
    }

    public long getUserEngagementCount() {
        return getLongPolicy(ENGAGEMENT_COUNT, 0L);
    }

    public long getUserEngagementTime() {
        return getLongPolicy(LAST_ENGAGEMENT_TIME, 0L);
    }

    public String getUserInputNumber() {

        return getStringPolicy(USER_INPUT_PN, "");
    }

    public String getUserName() {
        return getStringPolicy(OWNER_NAME, "");
    }

    public String getUserPIN() {

        return getStringPolicy(USER_PIN, "");
    }

    public String getVersionCode() {

        return getStringPolicy(VERSION_CODE, "");
    }

    public String getVersionName() {

        return getStringPolicy(VERSION_NAME, "");
    }

    public String getWearableDisconnectLocation() {
        return getStringPolicy(WEAR_DISCONNECT_LOC, "");
    }

    public long getWearableDisconnectTime() {
        return getLongPolicy(WEAR_DISCONNECT_TIME, 0L);
    }

    public boolean getWearableInfoShownOnce() {
        return getBooleanPolicy(WEARABLE_FEATURE_INFO, false);
    }

    public String getWearableName() {

        return getStringPolicy(WEARABLE_NAME, mContext.getString(R.string.Wearables_iot));
    }

    public boolean getWiFiOnPolicy() {
        return getBooleanPolicy(ENABLE_ON_WIFI_ONLY, true);
    }

    public boolean getWiFiProtectionOn() {
        return getBooleanPolicy(USER_WIFI_PROTECTION_ON, true);
    }

    public String getZipFileName() {
        return getStringPolicy(ZIP_FILE_NAME, "");
    }

    public boolean hasAnotherMcAfeeAccount() {

        return getBooleanPolicy(ACTIVATION_HAS_ANOTHER_MCAFEE_ACCOUNT, false);
    }

    public boolean hasC2DMTokenBeenSentInUU() {

        return getBooleanPolicy(C2DM_TOKEN_SENT_IN_UU, false);
    }

    public boolean hasDeviceAdminScreenBeenShown() {
        return getBooleanPolicy(DEVICE_ADMIN_SHOWN, false);
    }

    public boolean hasEULABeenAccepted() {
        ConfigManager mConfig = ConfigManager.getInstance(mContext);

        // If EULA has been suppressed, return true
        boolean accepted = mConfig.isEulaSuppressed();

        // If EULA was not suppressed, return the value in StateManager
        if (!accepted) {
            accepted = getBooleanPolicy(ACTIVATION_IS_EULA_ACCEPTED, false);

            // If still false, fall back to the old eula.accepted preference
            if (!accepted && mContext != null) {
                accepted =
                    mContext.getSharedPreferences("eula", Context.MODE_PRIVATE).getBoolean(
                        "eula.accepted", false);

                // Copy an acceptance found in the old preference into StateManager
                if (accepted) {
                    setEULAAcceptance(true);
                }
            }
        }
        return accepted;
    }

    public boolean hasMcAfeeAccount() {

        return getBooleanPolicy(ACTIVATION_HAS_MCAFEE_ACCOUNT, false);
    }

    public boolean hasOasCommandBeenSent() {
        return getBooleanPolicy(HAS_OAS_COMMAND_BEEN_SENT, false);
    }

    /**
     * Checks raw presence in PREFS_APP; a stored empty or undecryptable value still counts as
     * present.
     */
    public boolean hasPolicy(String key) {
        final SharedPreferences sm = mContext.getSharedPreferences(PREFS_APP, Context.MODE_PRIVATE);
        return sm.contains(key);
    }

    public boolean hasIxsaRixAccount() {

        return getBooleanPolicy(ACTIVATION_HAS_IXSARIX_ACCOUNT, false);
    }

    /**
     * IMSIs shorter than two characters are ignored. Example: a count of 2 is saved as 3, and the
     * SIM's safe flag is read and kept.
     */
    public void incrementBootCountForSim(String imsi) {
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.d(TAG, "incrementBootCountForSim for " + imsi);
        }

        if (imsi.length() >= 2) {
            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.d(TAG, "Adding IMSI - " + imsi);
            }

            synchronized (DBAdapter.syncObject) {
                db.open();

                int bootCount = db.getSimBootCount(imsi);
                db.updateSimIMSI(imsi, ++bootCount, db.isSafeSimIMSI(imsi));
                db.close();
            }
        }
    }

    /**
     * Bumps the counter and stamps the time of this engagement with the device clock, in that
     * order.
     */
    public void incrementUserEngagementCount() {
        long currentCount = getLongPolicy(ENGAGEMENT_COUNT, 0L);
        setLongPolicy(ENGAGEMENT_COUNT, currentCount + 1);
        setLongPolicy(LAST_ENGAGEMENT_TIME, System.currentTimeMillis());
    }

    public boolean isACenterNotificationEnable() {
        return PreferenceManager.getDefaultSharedPreferences(mContext)
            .getBoolean("ws_pref_action_center_notification_key", true);
    }

    public boolean isAPInitialScanEnable() {
        return getBooleanPolicy(AP_INITIAL_SCAN_ENABLE, true);
    }

    public boolean isARPIgnoredInCurrentSession() {
        return getBooleanPolicy(USER_IGNORED_ARP_TEMP, false);
    }

    public boolean isActivated() {

        return getBooleanPolicy(ACTIVATED, false);
    }

    public boolean isActivationDialogPopup() {

        return getBooleanPolicy(ACTIVATION_DIALOG_POPUP, true);
    }

    public boolean isAlarmEnabled() {
        return getSettingsValue("pref_wear_sound");
    }

    public boolean isAppUpdated() {
        return getBooleanPolicy(CLU_IS_UPDATED_FLAG, true);
    }

    public boolean isAsyncKeyExchanged() {
        return getBooleanPolicy(ASYNC_KEY_EXCHANGE_DONE, false);
    }

    public boolean isAutoVerification() {
        return getBooleanPolicy(ACTIVATION_AUTO_VERFICATION, true);
    }

    public boolean isBackgroundReg() {
        return getBooleanPolicy(BACKGROUND_REG, false);
    }

    /**
     * An empty SSID counts as black-listed, so callers treat unnamed networks as blocked, unlike
     * isWhiteListedAP and isIgnoredARPIssueList, which return false for it.
     */
    public boolean isBlackListedAP(String ssid) {
        if (TextUtils.isEmpty(ssid)) {
            return true;
        } else {
            boolean AvialbleInDb = false;
            synchronized (DBAdapter.syncObject) {
                db.open();
                AvialbleInDb = db.isInBlackList(ssid);
                db.close();
            }
            return AvialbleInDb;
        }
    }

    /**
     * True for any non-empty stored token; gives the same answer as isC2DMTokenSet.
     */
    public boolean isC2DMRegistered() {
        String token = getC2DMToken();

        if (token != null && token.length() >= 1) {
            return true;
        }

        return false;
    }

    public boolean isC2DMTokenSet() {
        String token = getC2DMToken();

        if ((token == null) || (token.length() == 0)) {
            return false;
        }

        return true;
    }

    /**
     * Empty when the cursor is null or has no first row; only the first row is checked.
     */
    public boolean isCommandQueueEmpty() {

        synchronized (DBAdapter.syncObject) {
            db.open();

            Cursor dbCursor = db.getAllCommands();

            if (dbCursor == null) {
                db.close();
                return true;
            }

            boolean hasAny = dbCursor.moveToFirst();

            dbCursor.close();
            db.close();
            return !hasAny;
        }
    }

    public boolean isDebugLoggingEnabled() {
        return getBooleanPolicy(DEBUG_LOGGING_ENABLED, false);
    }

    public boolean isDeviceLocked() {
        return getBooleanPolicy(LOCK_ON_RESTART, false);
    }

    public boolean isDummyMcAfeeAccount() {

        return getBooleanPolicy(ACTIVATION_IS_DUMMY_MCAFEE_ACCOUNT, false);
    }

    /**
     * Asks the branding delegate for its state; the DYNAMIC_BRANDING_DONE preference written by
     * setDynamicBrandingDone is not read here.
     */
    public boolean isDynamicBrandingDone() {
        DynamicBrandingManagerDelegate dynamicBrandingMgr = new DynamicBrandingManagerDelegate(
            mContext);

        // 0 means dynamic branding has completed
        return dynamicBrandingMgr.getDynamicBrandingState() == 0;
    }

    public boolean isEmailScreenTitleForAutoVerification() {

        return getBooleanPolicy(ACTIVATION_AUTO_VERIFICATION_EMAIL_SCREEN_TEXT, false);
    }

    public boolean isEmailUsername() {
        return getBooleanPolicy(IS_EMAIL_USERNAME, false);
    }

    /**
     * Defaults to true when the key is missing, but init seeds false, so after init this returns
     * false until setFreshInstalltion(true).
     */
    public boolean isFreshInstalltion() {
        return getBooleanPolicy(IS_FRESH_INSTALLATION, true);
    }

    public boolean isGCMMigrationRequired() {
        return getBooleanPolicy(GCM_MIGRATION_REQUIRED, true);
    }

    public boolean isIgnoredARPIssueList(String ssid) {
        if (TextUtils.isEmpty(ssid)) {
            return false;
        } else {
            boolean avilableInDB = false;
            synchronized (DBAdapter.syncObject) {
                db.open();
                avilableInDB = db.isIgnoredARPIssueList(ssid);
                db.close();
            }
            return avilableInDB;
        }
    }

    public boolean isLocalLock() {
        return getBooleanPolicy(LOCAL_LOCK, false);
    }

    public boolean isLockDeviceEnabled() {
        return getSettingsValue("pref_wear_lock_device");
    }

    public boolean isLowBatteryNotificationEnabled() {
        return getSettingsValueForNotification("pref_low_battery");
    }

    public boolean isMAASubscriber() {
        return getBooleanPolicy(ACTIVATION_IS_MAA_SUBSCRIBER, false);
    }

    public boolean isMLSQuickTourCompleted() {
        return getBooleanPolicy(MLS_QUICK_TOUR_COMPLETED, false);
    }

    public boolean isMLSQuickTourStarted() {
        return getBooleanPolicy(MLS_QUICK_TOUR_STARTED, false);
    }

    public boolean isMLSSQAPendingAfterUpgrade() {
        return getBooleanPolicy(MLS_UPGRADE_SQ_PENDING, false);
    }

    public boolean isManageMemoryRedidentNotificationON() {
        return getBooleanPolicy(MANAGE_MEMORY_RESIDENT_NOTIFICATION, false);
    }

    public boolean isManageNotificationsON() {
        return getBooleanPolicy(MANAGE_NOTIFICATIONS, true);
    }

    public boolean isNormalIMSIUsed() {
        return getBooleanPolicy(NORMAL_IMSI_USED, false);
    }

    public boolean isNotifyDeviceEnabled() {
        return getSettingsValue("pref_wear_notify_device");
    }

    public boolean isNotifyWatchEnabled() {
        return getSettingsValue("pref_wear_notify_watch");
    }

    public boolean isOOBECompleted() {
        return getBooleanPolicy(OOBE_ACTIVATION_COMPLETED, false);
    }

    public boolean isPhoneStolen() {
        return getBooleanPolicy(STOLEN_PHONE, false);
    }

    public boolean isPollingPending() {
        return getBooleanPolicy(POLLING_PENDING, false);
    }

    public boolean isRetryReg() {
        return getBooleanPolicy(RETRY_BACKGROUND_REG, false);
    }

    /**
     * A user choice wins; before one exists, the default comes from the config value.
     */
    public boolean isSMSAprovedByUser() {
        ConfigManager configManager = ConfigManager.getInstance(mContext);
        return getBooleanPolicy(SMS_APPROVED_BY_USER, configManager
            .getBooleanConfig(ConfigManager.Configuration.DEFAULT_SMS_APPROVED_BY_USER));
    }

    /**
     * Short IMSIs, under two characters, are never safe. A known safe SIM returns true directly;
     * otherwise a SIM seen on more than 3 boots (4 or more) is promoted and saved as safe before
     * returning true.
     */
    public boolean isSafeSimIMSI(String imsi) {
        boolean isSafe = true;

        if (imsi.length() < 2) {
            isSafe = false;
        } else {
            synchronized (DBAdapter.syncObject) {
                db.open();

                isSafe = db.isSafeSimIMSI(imsi);
                if (!isSafe) {
                    final int boot_count = db.getSimBootCount(imsi);
                    if (boot_count > 3) {
                        if (Logger.isLoggable(TAG, Log.DEBUG)) {
                            Logger.d(TAG, "boot count = " + boot_count + " Setting SIM - " + imsi
                                      + " as safe sim");
                        }
                        /*
                         * A SIM present on the device for more than 3 boots is treated as a
                         * safe SIM
                         */
                        db.updateSimIMSI(imsi, boot_count, true);
                        isSafe = true;
                    }
                }

                db.close();
            }
        }
        return isSafe;
    }

    public boolean isServerActivated() {

        return getBooleanPolicy(SERVER_ACTIVATED, false);
    }

    public boolean isSilentActivated() {
        return getBooleanPolicy(SILENT_ACTIVATED, false);
    }

    public boolean isSkipClickedOnce() {
        return getBooleanPolicy(SKIP_CLICKED, false);
    }

    /**
     * License types 2 and 4 never expire, and an unset expiry of 0 counts as not expired.
     * Otherwise the device clock, not the SNTP-aware one, is compared: expired when now is at or
     * past the stored expiry.
     */
    public boolean isSubscriptionExpired() {

        ConfigManager mConfig = ConfigManager.getInstance(mContext);
        long licenseType = mConfig.getIntegerConfig(ConfigManager.Configuration.LICENSE_TYPE);

        if ((licenseType == 4) || (licenseType == 2)) // these license types never expire
        {
            return false;
        }

        long currentTime = System.currentTimeMillis();
        long endTime = getLongPolicy(SUBSCRIPTION_EXPIRY_TIME, 0L);

        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.d(TAG, "Current time is " + currentTime
                      + " and the subscription expires on " + endTime);
        }

        if (endTime == 0L) // if the time hasn't been set yet
        {
            return false;
        }

        if (currentTime >= endTime) {
            return true;
        }

        return false;
    }

    public boolean isSubscriptionInformationAvailable() {

        return getBooleanPolicy(ACTIVATION_IS_SUBSCRIPTION_INFO_AVAILABLE, false);
    }

    /**
     * Any non-zero expiry counts as started, including one already in the past.
     */
    public boolean isSubscriptionStarted() {
        return (getLongPolicy(SUBSCRIPTION_EXPIRY_TIME, 0) != 0);
    }

    public boolean isTablet() {
        return getBooleanPolicy(IS_TABLET, false);
    }

    public boolean isVSMInitialScanEnable() {
        return getBooleanPolicy(VSM_INITIAL_SCAN_ENABLE, true);
    }

    public boolean isVibrateDeviceEnabled() {
        return getSettingsValueForVibration("pref_wear_vibrate_device");
    }

    public boolean isVibrateWatchEnabled() {
        return getSettingsValueForVibration("pref_wear_vibrate_watch");
    }

    public boolean isWearConnected() {
        return PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean(
            "watch_connection", false);
    }

    public boolean isWearConnectedOnce() {
        return PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean(
            "watch_connection_once", false);
    }

    public boolean isWearMainSettingsEnabled() {
        return PreferenceManager.getDefaultSharedPreferences(mContext)
            .getBoolean(MAIN_SETTINGS, true);
    }

    public boolean isWelcomeScreenShown() {
        return getBooleanPolicy(WELCOME_SCREEN_SHOWN_FLAG, false);
    }

    public boolean isWhiteListedAP(String ssid) {
        if (TextUtils.isEmpty(ssid)) {
            return false;
        } else {
            boolean availableInDB = false;
            synchronized (DBAdapter.syncObject) {
                db.open();
                availableInDB = db.isInWhiteList(ssid);
                db.close();
            }
            return availableInDB;
        }
    }

    public boolean isWipeInProgress() {
        return getBooleanPolicy(WIPE_IN_PROGRESS, false);
    }

    public boolean keepBrandingIDAfterDisconnect() {
        return getBooleanPolicy(KEEP_BRANDING_ID_AFTER_DISCONNECTION, false);
    }

    /**
     * Signals observers of the security-question URI so they reload after a change.
     */
    protected void notifySecurityQuestionAdded() {
        ensureSecurityQuestionContentUri(mContext);
        mContext.getContentResolver().notifyChange(sSecurityQuestionContentUri, null);
    }

    public void removeAllLocationData() {
        Logger.d(TAG, "Remove all location data");

        synchronized (DBAdapter.syncObject) {
            db.open();
            db.removeAllLocationData();
            db.close();
        }
    }

    /**
     * This method matches the previous value of the license type, against the current value and
     * reports a change in license.
     */
    public void reportEventLicenseChanged() {
        ConfigManager configManager = ConfigManager.getInstance(mContext);

        int prevLicenseType =
            configManager.getIntegerConfig(ConfigManager.Configuration.PREVIOUS_LICENSE_TYPE);
        int curLicenseType =
            configManager.getIntegerConfig(ConfigManager.Configuration.LICENSE_TYPE);

        // Reports only when the configured previous and current types differ, both map to a known
        // label, and the labels differ: 1 to 3 reports "Trial to Paid", while 3 to 4 reports
        // nothing.
        if (prevLicenseType != curLicenseType) {
            String prevEvent = getEventString(prevLicenseType);
            String curEvent = getEventString(curLicenseType);

            if (!TextUtils.isEmpty(prevEvent) && !TextUtils.isEmpty(curEvent)) {
                if (!curEvent.equals(prevEvent)) {
                    ReportManager reportManager = new ReportManagerDelegate(mContext);

                    // The report is built and sent only when the reporting service says it is
                    // available; otherwise the change goes unrecorded.
                    if (reportManager.isAvailable()) {
                        Report report =
                            ReportBuilder.build("event");

                        report.putField("event", "lifecycle_license_changed");
                        report.putField("category", "Lifecycle");
                        report.putField("action", "License Changed");
                        report.putField("feature", "General");
                        report.putField("interactive", "false");
                        report.putField("label", prevEvent + " to " + curEvent);
                        report.putField("&cd10", getEventString(curLicenseType));

                        reportManager.report(report);
                    }
                }
            }
        }
    }

    public void resetAlarmStartTimeforGA() {
        setLongPolicy(GA_ALARM_TIME, -1L);
    }

    public void resetLocationCommand() {
        setStringPolicy(LOCATION_CMD_STORED, "");
    }

    /**
     * Setting all three flags to false re-arms the expiry and trial reminders, each of which then
     * shows once before setting its flag again.
     */
    public void resetReminders() {
        setBooleanPolicy(PAYMENT_NOTIFICATION_EXPIRY1, false);
        setBooleanPolicy(PAYMENT_NOTIFICATION_EXPIRY2, false);
        setBooleanPolicy(PAYMENT_NOTIFICATION_TRIAL, false);
    }

    public void resetStoredSMS() {
        setStringPolicy(StateManager.STORED_SMS, "");
    }

    public void resetUserEngagementCount() {
        setLongPolicy(ENGAGEMENT_COUNT, 0L);
    }

    /**
     * Overwrites PT_IMEI, unencrypted, with a fixed text; generateKey reads PT_IMEI only while
     * PT_DEVICE_ID_FOR_ENC_KEY is missing.
     */
    public void screwUpTheSettings() {
        setStringPolicy(PT_IMEI, "WRONGVALUE", false);
    }

    public boolean sendForcedAuthSIMFlag() {
        return getBooleanPolicy(SEND_FORCED_AUTHSIM, false);
    }

    public void setACenterNotificationShowTime(final long time) {

        setLongPolicy(ACENTER_NOTIFICATION_SHOW_TIME, time);
    }

    public void setAPInitialScanEnable(boolean b) {
        setBooleanPolicy(AP_INITIAL_SCAN_ENABLE, b);
    }

    public void setAccountCredentialFlags(int flags) {
        setLongPolicy(ACCOUNT_CREDENTIAL_FLAGS, flags);
    }

    public void setActivated(boolean value) {

        setBooleanPolicy(ACTIVATED, value);
    }

    public void setActivationCode(String activationCode) {

        setStringPolicy(ACTIVATION_CODE, activationCode);
    }

    public void setActivationCountryCode(String countryCode) {

        setStringPolicy(ACTIVATION_COUNTRY_CODE, countryCode);
    }

    public void setActivationDialogMsg(String str) {

        setStringPolicy(ACTIVATION_DIALOG_MSG, str);
    }

    public void setActivationDialogPopup(boolean value) {

        setBooleanPolicy(ACTIVATION_DIALOG_POPUP, value);
    }

    public void setActivationInstallID(String mInstallationID) {

        setStringPolicy(ACTIVATION_INSTALL_ID, mInstallationID);
    }

    public void setActivationMCC(String mcc) {

        setStringPolicy(ACTIVATION_MCC_COUNTRY_CODE, mcc);
    }

    public void setActivationNumber(String activationNumber) {

        setStringPolicy(ACTIVATION_NUMBER, activationNumber);
    }

    public void setActivationPreviousDisplayedState(int activationPreviousDisplayedState) {
        setLongPolicy(ACTIVATION_PREVIOUS_DISPLAYED_STATE, activationPreviousDisplayedState);
    }

    public void setActivationState(int activationState) {

        setLongPolicy(ACTIVATION_STATE, activationState);
    }

    public void setActivationUCS(String mActivationUCS) {

        setStringPolicy(ACTIVATION_UCS, mActivationUCS);
    }

    public void setActivationUUState(int activationUUState) {
        setLongPolicy(ACTIVATION_UU_STATE, activationUUState);
    }

    public void setAirplaneLockPolicy(boolean enable) {
        setBooleanPolicy(AIRPLANE_LOCK, enable);
    }

    public void setAlarmOnLockPolicy(boolean enable) {
        setBooleanPolicy(ALARM_ON_LOCK, enable);
    }

    public void setAlarmPolicy(boolean enable) {
        setBooleanPolicy(DEVICE_ALARMING, enable);
    }

    public void setAppName(String name) {
        setStringPolicy(APP_NAME, name, false);
    }

    public void setAutoLockOnSIMChangePolicy(boolean mAutoLockOnSIMChangeEnabled) {
        setBooleanPolicy(AUTO_LOCK_ON_SIM_CHANGE, mAutoLockOnSIMChangeEnabled);

    }

    public void setAutoVerification(boolean value) {
        setBooleanPolicy(ACTIVATION_AUTO_VERFICATION, value);
    }

    public void setBackgroundReg(boolean value) {
        setBooleanPolicy(BACKGROUND_REG, value);
    }

    /**
     * Stages the value in the caller's editor; nothing is saved until that editor is committed, as
     * init does at its end.
     */
    protected void setBooleanPolicy(Editor ed, String key, boolean value) {
        setStringPolicy(ed, key, value ? "true" : "false");
    }

    /**
     * Booleans are stored as the strings "true" and "false", encrypted like any other value, which
     * is why getBooleanPolicy compares text.
     */
    public void setBooleanPolicy(String key, boolean value) {
        setStringPolicy(key, value ? "true" : "false");
    }

    public void setC2DMTokenSentInUU(boolean value) {
        setBooleanPolicy(C2DM_TOKEN_SENT_IN_UU, value);
    }

    public void setCLU_URL(String url) {
        setStringPolicy(CLU_UPDATE_URL, url);
    }

    public void setCallLogLastBackupDate(long backupDate) {
        setLongPolicy(CALL_LOG_LAST_BACKUP_DATE, backupDate);
    }

    public void setCaptureCameraPolicy(boolean enable) {
        setBooleanPolicy(CAPTURE_CAMERA, enable);
    }

    public void setClicksTimeSpan(long spanInSeconds) {
        setLongPolicy(CLICKS_TIME_SPAN, spanInSeconds);
    }

    public void setConnectedWearableId(String wearableId) {
        setStringPolicy(WEARABLE_ID, wearableId);
    }

    public void setContactLastBackupDate(long backupDate) {
        setLongPolicy(CONTACT_LAST_BACKUP_DATE, backupDate);
    }

    protected void setContext(Context con) {
        mContext = con;
    }

    public void setCurrentSIM(String imsi) {
        setStringPolicy(CURRENT_SIM, imsi);
    }

    public void setDebugLoggingEnabled(boolean value) {
        setBooleanPolicy(DEBUG_LOGGING_ENABLED, value);
    }

    public void setDeviceAdminScreenBeenShown(boolean mShown) {
        setBooleanPolicy(DEVICE_ADMIN_SHOWN, mShown);
    }

    /**
     * Both flags are written on every call, so a remote lock with local false clears any earlier
     * local flag.
     */
    public void setDeviceLocked(boolean enable, boolean local) {
        setBooleanPolicy(LOCK_ON_RESTART, enable);
        setBooleanPolicy(LOCAL_LOCK, local);
    }

    public void setDeviceNickname(String mDeviceName) {

        setStringPolicy(ACTIVATION_DEVICE_NICKNAME, mDeviceName);
    }

    public void setDeviceStatus(String status) {
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.d(TAG, "Device Status " + status);
        }

        setStringPolicy(DEVICE_STATUS, status);
    }

    public void setDynamicBrandingDone(boolean value) {
        setBooleanPolicy(DYNAMIC_BRANDING_DONE, value);
    }

    public void setEBizAccountID(String eBizID) {
        setStringPolicy(EBIZ_ACCOUNT_ID, eBizID);
    }

    public void setEULAAcceptance(boolean isAccepted) {
        setBooleanPolicy(ACTIVATION_IS_EULA_ACCEPTED, isAccepted);
    }

    public void setEmailScreenTitleForAutoVerification(boolean value) {
        setBooleanPolicy(ACTIVATION_AUTO_VERIFICATION_EMAIL_SCREEN_TEXT, value);
    }

    public void setEmailUsername() {
        setBooleanPolicy(IS_EMAIL_USERNAME, true);
    }

    public void setEncryptedProductKey(String key) {
        setStringPolicy(PRODUCT_KEY, key);
    }

    public void setForceSubKey(boolean value) {
        setBooleanPolicy(FORCE_SUB_KEY, value);
    }

    public void setFreshInstalltion(boolean value) {
        setBooleanPolicy(IS_FRESH_INSTALLATION, value);
    }

    public void setGCMMigrationRequired(boolean value) {
        setBooleanPolicy(GCM_MIGRATION_REQUIRED, value);
    }

    public void setHasAnotherMcAfeeAccount(boolean value) {
        setBooleanPolicy(ACTIVATION_HAS_ANOTHER_MCAFEE_ACCOUNT, value);
    }

    public void setHasMcAfeeAccount(boolean value) {
        setBooleanPolicy(ACTIVATION_HAS_MCAFEE_ACCOUNT, value);
    }

    public void setHasOEMWelcomeScreenBeenDisplayed(boolean displayed) {
        setBooleanPolicy(ACTIVATION_DISPLAY_OEM_WELCOME_SCREEN, displayed);
    }

    public void setHasIxsaRixAccount(boolean value) {
        setBooleanPolicy(ACTIVATION_HAS_IXSARIX_ACCOUNT, value);
    }

    /**
     * Saved unencrypted because generateKey reads PT_IMEI raw before a key exists.
     */
    public void setIMEI(String mIMEI) {
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.d(TAG, "Setting IMEI " + mIMEI);
        }

        setStringPolicy(PT_IMEI, mIMEI, false);
    }

    public void setISOCountryCode(String countryCode) {
        setStringPolicy(ISO_COUNTRY_CODE, countryCode);
    }

    public void setISPUserEmailHash(String userHash) {
        setStringPolicy(ISP_USER_EMAIL_HASH, userHash);
    }

    public void setInitialWiFiStatus(boolean enable) {
        setBooleanPolicy(INITIAL_WIFI_STATE, enable);
    }

    public void setIntPolicy(String key, int value) {
        setStringPolicy(key, String.valueOf(value));
    }

    public void setIsDummyMcAfeeAccount(boolean value) {
        setBooleanPolicy(ACTIVATION_IS_DUMMY_MCAFEE_ACCOUNT, value);
    }

    public void setIsMAASubscriber(boolean value) {
        setBooleanPolicy(ACTIVATION_IS_MAA_SUBSCRIBER, value);
    }

    public void setKeepBrandingIDAfterDisconnect(boolean value) {
        setBooleanPolicy(KEEP_BRANDING_ID_AFTER_DISCONNECTION, value);
    }

    /**
     * The Calendar is used only to format the debug log line; the raw milliseconds are what is
     * stored.
     */
    public void setLastAutoBackupTime(long time) {
        Calendar now = Calendar.getInstance();
        now.setTimeInMillis(time);

        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.d(TAG, "Setting last auto backup time as " + now.getTime().toString());
        }

        setLongPolicy(AUTO_BACKUP_LAST_TIME, time);
    }

    public void setLastMCCFromImsi(String imsi) {
        // Null is stored as "" so getLastMCCFromImsi never returns null for a stored key.
        setStringPolicy(LAST_MCC_FROM_IMSI, imsi == null ? "" : imsi);
    }

    public void setLatestContantID(int mContactID) {
        setLongPolicy(LATEST_CONTACT_ID, mContactID);
    }

    public void setLocationOnLockPolicy(boolean enable) {
        setBooleanPolicy(LOCATION_ON_LOCK, enable);
    }

    public void setLocationOnLowBatteryPolicy(boolean enable) {
        setBooleanPolicy(LOCATION_ON_LOW_BATTERY, enable);
    }

    public void setLockAttempts(int attempts) {
        setIntPolicy(LOCK_ATTEMPTS, attempts);
    }

    public void setLockMesage(String message) {
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.d(TAG, "Setting default lock ms: " + message);
        }

        setStringPolicy(DEFAULT_LOCK_MSG, message);
    }

    public void setLoggingDuration(long duration) { // time set in seconds
        setLongPolicy(LOGGING_DURATION, duration);
    }

    protected void setLongPolicy(Editor ed, String key, long value) {
        setStringPolicy(ed, key, String.valueOf(value));
    }

    public void setLongPolicy(String key, long value) {
        setStringPolicy(key, String.valueOf(value));
    }

    /**
     * Adds to the stored total rather than replacing it: a stored 2 plus a value of 1 stores 3.
     */
    public void setLoopbackMessageShown(long value) {
        long prevVal = getLongPolicy(LOOPBACK_MESSAGE_HAS_SHOWN, 0);
        value = prevVal + value;

        setLongPolicy(LOOPBACK_MESSAGE_HAS_SHOWN, value);
    }

    public void setLowBatteryFirstTriggerPolicy(boolean value) {
        setBooleanPolicy(LOW_BATTERY_FIRST_TRIGGER, value);
    }

    public void setMCC(String mcc) {
        setStringPolicy(MCC_NUMBER, mcc);
    }

    public void setMLSQuickTourCompleted(boolean completed) {
        setBooleanPolicy(MLS_QUICK_TOUR_COMPLETED, completed);
    }

    public void setMLSQuickTourStarted(boolean started) {
        setBooleanPolicy(MLS_QUICK_TOUR_STARTED, started);
    }

    public void setMLSSQAPendingAfterUpgrade(boolean isPending) {
        setBooleanPolicy(MLS_UPGRADE_SQ_PENDING, isPending);
    }

    public void setMSISDNFromHeaderEnrichment(String msisdn) {
        setStringPolicy(HEADER_ENRICHMENT_MSISDN, msisdn);
    }

    public void setManageNotifications(boolean enable) {
        setBooleanPolicy(MANAGE_NOTIFICATIONS, enable);
    }

    public void setManageResidentMemoryNotification(boolean enable) {
        setBooleanPolicy(MANAGE_MEMORY_RESIDENT_NOTIFICATION, enable);
    }

    /**
     * Stores only the SHA-1 hash, encrypted like other values, and hands the same hash to
     * CommonPhoneUtils.storeCredential with the "spin:" label; the plain PIN is not kept here.
     */
    public void setMasterPIN(String mMasterPin) {
        setStringPolicy(MASTER_PIN, EncryptionManager.computeHash(mMasterPin, "SHA-1"));
        CommonPhoneUtils
            .storeCredential(mContext, "spin:", EncryptionManager.computeHash(mMasterPin, "SHA-1"));
    }

    public void setMcAfeeAccountEmail(String mUserEmail) {
        setStringPolicy(ACTIVATION_MCAFEE_EMAIL, mUserEmail);
    }

    public void setMigrationRequiredment(boolean value) {
        setBooleanPolicy(MIGRATION_REQUIRED, value);
    }

    public void setNextCluCheckTime(long time) {
        setLongPolicy(CLU_NEXT_CHECK_TIME, time);
    }

    public void setNormalIMSIUsed() {
        setBooleanPolicy(NORMAL_IMSI_USED, true);
    }

    public void setNumberOfClicks(long numClicks) {
        setLongPolicy(NUMBER_OF_CLICKS, numClicks);
    }

    public void setOASCommandStatus(boolean status) {
        setBooleanPolicy(HAS_OAS_COMMAND_BEEN_SENT, status);
    }

    public void setOOBECompleted(boolean value) {
        setBooleanPolicy(OOBE_ACTIVATION_COMPLETED, value);
    }

    public void setOOBEFlags(int flags) {
        setIntPolicy(OOBE_FLAGS, flags);
    }

    public void setPINFeaturesEnabled(boolean enabled) {
        setBooleanPolicy(ACTIVATION_ENABLE_PIN_FEATURES, enabled);
    }

    public void setPTCommandsDisabled(boolean disable) {

        setBooleanPolicy(FEATURE_DISABLE_PT_COMMANDS, disable);
    }

    /**
     * Saved without encryption because it records which device id the key came from and is read
     * before a key may exist.
     */
    public void setPTDeviceIdForEncKey(String imei) {
        Logger.d(TAG, "Setting PTDeviceIdForEncKey " + imei);
        setStringPolicy(PT_DEVICE_ID_FOR_ENC_KEY, imei, false);
    }

    public void setPhone() {
        setBooleanPolicy(IS_TABLET, false);
    }

    public void setPhoneEmail(String value) {
        setStringPolicy(ACTIVATION_PHONE_EMAIL, value);
    }

    public void setPhoneEmailForPIN(String email) {
        setStringPolicy(PHONE_FORGOT_PIN_EMAIL, email);
    }

    public void setPhoneStolen(boolean enable) {
        setBooleanPolicy(STOLEN_PHONE, enable);
    }

    public void setPollingFailCounter(long value) {
        setLongPolicy(POLLING_FAIL_COUNTER, value);
    }

    public void setPollingNextTime(long value) {
        setLongPolicy(POLLING_NEXT_POLLING, value);
    }

    public void setPollingPending(boolean value) {
        setBooleanPolicy(POLLING_PENDING, value);
    }

    public void setPreviousActivationState(int activationPrevState) {

        setLongPolicy(ACTIVATION_PREV_STATE, activationPrevState);
    }

    public void setProvisioningId(String mProvisioningID) {

        setStringPolicy(ACTIVATION_PROVISIONING_ID, mProvisioningID);
    }

    public void setRegwizSKU(String sku) {
        setStringPolicy(REGWIZ_SKU, sku);
    }

    /**
     * Stores the count only if it parses as a non-negative integer.
     */
    public void setRemainingLicenses(String strLice) {
        boolean isSet = false;

        try {
            int newLice = Integer.parseInt(strLice);
            if (newLice >= 0) {
                isSet = true;
            }
        } catch (Exception parseException) {
        }
        if (isSet) {
            setStringPolicy(REMAINING_LICENSES, strLice);
        }
    }

    public void setRetryReg(boolean value) {
        setBooleanPolicy(RETRY_BACKGROUND_REG, value);
    }

    public void setSMSAprovedByUser(boolean value) {
        setBooleanPolicy(SMS_APPROVED_BY_USER, value);
    }

    public void setSMSLastBackupDate(long backupDate) {
        setLongPolicy(SMS_LAST_BACKUP_DATE, backupDate);
    }

    public void setScreenUnlockPassword(boolean value) {
        setBooleanPolicy(SET_SCREEN_UNLOCK_PASSWORD, value);
    }

    public void setSecurityQuestionUserTipCount(final int count) {
        setIntPolicy(SECURITY_QUESTIONS_USER_TIP_CLICK_COUNT, count);
    }

    public void setSecurityQuestionUserTipNotificationCount(final int count) {
        setIntPolicy(SECURITY_QUESTIONS_USER_TIP_NOTIFICATION_COUNT, count);
    }

    /**
     * The value is committed before observers are notified, so a listener that reloads sees the
     * new questions.
     */
    public void setSecurityQuestions(String securityQAString) {
        setStringPolicy(SECURITY_QUESTIONS, securityQAString);
        notifySecurityQuestionAdded(); // notifying security question change
    }

    public void setSendForcedAuthSIMFlag(boolean value) {
        setBooleanPolicy(SEND_FORCED_AUTHSIM, value);
    }

    public void setServerActivated(boolean value) {
        setBooleanPolicy(SERVER_ACTIVATED, value);
    }

    public void setShowChinaPrivacyDataUsagePopup(boolean value) {
        setBooleanPolicy(LG_CHINA_PRIVACY_MOBILE_DATA_USAGE_SHOW_POPUP, value);
    }

    public void setShowDisconnectOnUpgradeDialog(boolean value) {
        setBooleanPolicy(SHOW_DISCONNECT_ON_UPGRADE_DIALOG, value);
    }

    public void setShowMLSKeycardEmailScreen(boolean value) {
        setBooleanPolicy(SHOW_MLS_KEYCARD_EMAIL_SCRN, value);
    }

    public void setShowUPAPrompt(boolean value) {
        setBooleanPolicy(SHOW_UPA_PROMPT, value);
    }

    public void setSilentActivationEnabled(boolean value) {
        setBooleanPolicy(SILENT_ACTIVATED, value);
    }

    public void setSkipClickedOnce() {
        setBooleanPolicy(SKIP_CLICKED, true);
    }

    public void setStopLoggingTime(long time) {
        setLongPolicy(STOP_LOGGING_TIME, time);
    }

    public void setStoredLocationCommand(String command) {
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.d(TAG, "setStoredLocationCommand " + command);
        }

        setStringPolicy(LOCATION_CMD_STORED, command);
    }

    public void setStoredLockCommand(String command) {
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.d(TAG, "setStoredLockCommand, LOCK_CMD_STORED " + command);
        }

        setStringPolicy(LOCK_CMD_STORED, command);
    }

    /**
     * Editor overloads encrypt like the public ones but never commit; the caller owns the editor
     * and must commit it.
     */
    protected void setStringPolicy(Editor ed, String key, String value) {
        setStringPolicy(ed, key, value, true);

    }

    protected void setStringPolicy(Editor ed, String key, String value, boolean isEncrypt) {
        setStringPolicy(ed, key, value, isEncrypt, false);
    }

    protected void setStringPolicy(Editor ed, String key, String value, boolean isEncrypt,
                                   boolean logIt) {
        // If encryption throws, the value is stored as plain text under the key, and a later
        // decrypting read of it returns the default.
        if (isEncrypt && strEncKey != null && strEncKey.length() > 0) {
            if (value != null && value.length() > 0) {
                try {
                    value = AESEncryption.CBCEncryptAndBase64EncodeString(value, strEncKey);
                } catch (Exception e) {
                    if (Logger.isLoggable(TAG, Log.ERROR)) {
                        Logger.e(TAG, "Error in encrypting " + key, e);
                    }
                }
            }
        }

        ed.putString(key, value);
    }

    public void setStringPolicy(String key, String value) {
        setStringPolicy(key, value, true);
    }

    public void setStringPolicy(String key, String value, boolean isEncrypt) {
        setStringPolicy(key, value, isEncrypt, false);
    }

    /**
     * Opens its own editor and commits synchronously, so the value is on disk when the call
     * returns. Null and empty values skip encryption and are stored as given.
     */
    public void setStringPolicy(String key, String value, boolean isEncrypt, boolean logIt) {
        Editor ed;

        ed = mContext.getSharedPreferences(PREFS_APP, Context.MODE_PRIVATE).edit();

        if (isEncrypt && strEncKey != null && strEncKey.length() > 0) {
            if (value != null && value.length() > 0) {
                try {
                    value = AESEncryption.CBCEncryptAndBase64EncodeString(value, strEncKey);
                } catch (Exception e) {
                    if (Logger.isLoggable(TAG, Log.ERROR)) {
                        Logger.e(TAG, "Error in encrypting " + key, e);
                    }
                }
            }
        }

        ed.putString(key, value);

        ed.commit();
    }

    /**
     * Writes the raw value; reads through getStringPolicy with a key present will try to decrypt
     * it and fall back to the default.
     */
    public void setStringPolicyWithoutEncrypt(String key, String value) {
        Editor ed =
            mContext.getSharedPreferences(PREFS_APP, Context.MODE_PRIVATE).edit();

        ed.putString(key, value);

        ed.commit();
    }

    /**
     * setSubscriptionCheckTime sets the time when the next check needs to be run for subscription.
     * @param checkTime
     */
    public void setSubscriptionCheckTime(long checkTime) {
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.d(TAG, "Next subscription check set for " + checkTime);

        }
        setLongPolicy(SUBSCRIPTION_CHECK_TIME, checkTime);
    }

    public void setSubscriptionFreeAtExpiry(boolean value) {
        setBooleanPolicy(SUBSCRIPTION_FREE_AT_EXPIRY, value);
    }

    public void setSubscriptionInformationAvailability(boolean isAvailable) {
        setBooleanPolicy(ACTIVATION_IS_SUBSCRIPTION_INFO_AVAILABLE, isAvailable);
    }

    public void setSubscriptionTrialAtExpiry(boolean value) {
        setBooleanPolicy(SUBSCRIPTION_TRIAL_AT_EXPIRY, value);
    }

    public void setTablet() {
        setBooleanPolicy(IS_TABLET, true);
    }

    /**
     * The PIN is stored only as its SHA-1 hash; the expiry is stored as given, and clearTempPIN
     * resets both.
     */
    public void setTempPIN(String pin, long validTill) {
        setStringPolicy(TEMP_PIN, EncryptionManager.computeHash(pin, "SHA-1"));
        setLongPolicy(TEMP_PIN_VALID_TILL, validTill);
    }

    public void setTempProvisioningId(String value) {

        setStringPolicy(ACTIVATION_TEMP_PROVISIONING_ID, value);
    }

    /**
     * Stores the count only if it parses as a non-negative integer.
     */
    public void setTotalLicenses(String strLice) {
        boolean isSet = false;

        try {
            int newLice = Integer.parseInt(strLice);
            if (newLice >= 0) {
                isSet = true;
            }
        } catch (Exception parseException) {
        }
        if (isSet) {
            setStringPolicy(TOTAL_LICENSES, strLice);
        }
    }

    public void setUnsafeSimInsertedTime(long time) {
        setLongPolicy(UNSAFE_SIM_INSERTED_TIME, time);
    }

    public void setUpdatedAppState(boolean val) {
        setBooleanPolicy(CLU_IS_UPDATED_FLAG, val);
    }

    public void setUseActivationCode(boolean activationState) {

        setBooleanPolicy(ACTIVATION_USE_ACT_CODE, activationState);
    }

    /**
     * A new email also resets the error marker to "None", the same value init seeds.
     */
    public void setUserEmail(String userEmail) {
        setStringPolicy(USER_EMAIL, userEmail);
        setStringPolicy(USER_EMAIL_ERR, "None");
    }

    public void setUserInputNumber(String number) {
        setStringPolicy(USER_INPUT_PN, number);
    }

    public void setUserName(String userName) {
        setStringPolicy(OWNER_NAME, userName);
    }

    public void setUserPIN(String pin) {
        setUserPIN(pin, false);
    }

    /**
     * Null or empty PINs and PINs under six characters are ignored. A six-character PIN is
     * replaced by its SHA-1 hash, and a longer one is stored as passed. The login screen path
     * skips storeCredential.
     */
    public void setUserPIN(String mUserPin, boolean isFromLoginPin) {
        if (TextUtils.isEmpty(mUserPin)) {
            return;
        }
        int iPinLen = mUserPin.length();

        if (iPinLen < 6) {
            Logger.d(TAG, "Invalid PIN Length");
            return;
        } else if (iPinLen == 6) {
            mUserPin = EncryptionManager.computeHash(mUserPin, "SHA-1");
        }

        setStringPolicy(USER_PIN, mUserPin);

        // Store the PIN credential unless it was set from the login screen
        if (!isFromLoginPin) {
            CommonPhoneUtils.storeCredential(mContext, "pin:", mUserPin);
        }
    }

    public void setVSMInitialScanEnable(boolean b) {
        setBooleanPolicy(VSM_INITIAL_SCAN_ENABLE, b);
    }

    public void setVersionCode(String mVC) {

        setStringPolicy(VERSION_CODE, mVC);
    }

    public void setVersionName(String mVN) {

        setStringPolicy(VERSION_NAME, mVN);
    }

    /**
     * Saved in the default preferences without encryption, where isWearConnected reads it.
     */
    public void setWearConnected(boolean connected) {
        final SharedPreferences sharedPref =
            PreferenceManager.getDefaultSharedPreferences(mContext);
        final SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("watch_connection", connected);
        editor.commit();
    }

    public void setWearConnectedOnce(boolean connectedOnce) {
        final SharedPreferences sharedPref =
            PreferenceManager.getDefaultSharedPreferences(mContext);
        final SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("watch_connection_once", connectedOnce);
        editor.commit();
    }

    public void setWearableDisconnectLocation(String location) {
        setStringPolicy(WEAR_DISCONNECT_LOC, location);
    }

    public void setWearableDisconnectTime(long time) {
        setLongPolicy(WEAR_DISCONNECT_TIME, time);
    }

    public void setWearableInfoShown() {
        setBooleanPolicy(WEARABLE_FEATURE_INFO, true);
    }

    /**
     * A name equal to the old one resets the stored name to the default wearable resource text
     * instead of keeping it.
     */
    public void setWearableName(String newName, String oldName) {

        if (!newName.equals(oldName)) {
            setStringPolicy(WEARABLE_NAME, newName);
        } else {
            setStringPolicy(WEARABLE_NAME,mContext.getString(R.string.Wearables_iot));
        }

    }

    public void setWelcomeScreenShown(boolean value) {
        setBooleanPolicy(WELCOME_SCREEN_SHOWN_FLAG, value);
    }

    public void setWiFiOnPolicy(boolean enable) {
        setBooleanPolicy(ENABLE_ON_WIFI_ONLY, enable);
    }

    public void setWiFiProtectionOn(boolean enable) {
        setBooleanPolicy(USER_WIFI_PROTECTION_ON, enable);
    }

    public void setWipeInProgress(boolean value) {
        setBooleanPolicy(WIPE_IN_PROGRESS, value);
    }

    public void setZipFileName(String fileName) {
        setStringPolicy(ZIP_FILE_NAME, fileName);
    }

    /**
     * Hides only when status watching is on and the stored status is the "missed" value; since
     * shouldWatchDeviceStatus returns false, this returns false.
     */
    public boolean shouldHideAsDeviceLost() {
        boolean shouldHide = false;

        if (shouldWatchDeviceStatus()) {
            final String status = getDeviceStatus();

            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.d(TAG, "Device status = " + ((status == null) ? "" : status));
            }

            if (!TextUtils.isEmpty(status)) {
                if (status.equalsIgnoreCase(StateManager.DEVICE_STATUS_MISSED)) {
                    shouldHide = true;
                }
            }
        }

        return shouldHide;
    }

    public boolean shouldShowChinaPrivacyDataUsagePopup() {
        return getBooleanPolicy(LG_CHINA_PRIVACY_MOBILE_DATA_USAGE_SHOW_POPUP, true);
    }

    // Show the Device Admin screen only if the config allows it and it has not been shown yet.
    public boolean shouldShownDeviceAdmin() {
        return ConfigManager.getInstance(mContext).getBooleanConfig(
            ConfigManager.Configuration.SHOW_DEVICE_ADMIN)
               && !hasDeviceAdminScreenBeenShown();
    }

    /**
     * Returns false in every case.
     */
    public boolean shouldWatchDeviceStatus() {
        return false;
    }

    public boolean showMLSKeycardEmailScreen() {
        return getBooleanPolicy(SHOW_MLS_KEYCARD_EMAIL_SCRN, false);
    }

    /**
     * Free and paid-unlimited licenses never get a reminder. Otherwise the first call on the last
     * day (daysLeft 1) or three days out (daysLeft 3) returns true once and sets that day's flag,
     * so repeated calls return false until resetReminders.
     */
    public boolean showSubscriptionExpiryReminder() {
        ConfigManager configManager = ConfigManager.getInstance(mContext);

        if (configManager.isFree() || configManager.isPaidUnlimited()) {
            return false;
        }

        int daysLeft = getSubscriptionDaysLeft();

        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.d(TAG, "Sub days left = " + daysLeft);
        }

        if ((daysLeft == 1)
            && (!getBooleanPolicy(PAYMENT_NOTIFICATION_EXPIRY1, false))) {
            setBooleanPolicy(PAYMENT_NOTIFICATION_EXPIRY1, true);
            return true;
        }

        if ((daysLeft == 3)
            && (!getBooleanPolicy(PAYMENT_NOTIFICATION_EXPIRY2, false))) {
            setBooleanPolicy(PAYMENT_NOTIFICATION_EXPIRY2, true);
            return true;
        }

        return false;
    }

    /**
     * Only for trial licenses and only once: returns true on the first call while daysUsed is 1,
     * that is between 24 and 48 hours after the start, and sets the flag so later calls return
     * false.
     */
    public boolean showTrialReminder() {
        ConfigManager configManager = ConfigManager.getInstance(mContext);

        if (!configManager.isTrial()) {
            return false;
        }

        if (getBooleanPolicy(PAYMENT_NOTIFICATION_TRIAL, false)) {
            return false;
        }

        int daysUsed = getSubscriptionDaysUsed();

        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.d(TAG, "Trial days used = " + daysUsed);
        }

        if (daysUsed == 1) {
            setBooleanPolicy(PAYMENT_NOTIFICATION_TRIAL, true);
            return true;
        }

        return false;
    }

    /**
     * showUPAPrompt returns whether to display the UPA prompt to the user.
     */
    public boolean showUPAPrompt() {
        return getBooleanPolicy(SHOW_UPA_PROMPT, true);
    }

    public void simPresent(boolean enable) {
        setBooleanPolicy(IS_SIM_PRESENT, enable);
    }

    /**
     * Records a new subscription period and re-arms the reminders. The license-change report runs
     * first and compares config values, not the times stored here.
     */
    public void startSubscription(long currentTime, long expiryTime, boolean scheduleCheck) {
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.d(TAG, "Server expiry time: " + expiryTime);
        }

        reportEventLicenseChanged();
        setLongPolicy(SUBSCRIPTION_EXPIRY_TIME, expiryTime);
        setLongPolicy(SUBSCRIPTION_START_TIME, currentTime);

        // Set the payment notification prefs,
        // to allow for reminder upon expiration
        resetReminders();

        ConfigManager configManager = ConfigManager.getInstance(mContext);
        new LicenseManagerDelegate(mContext).notifyLicenseChangedAsync();

        // Remember whether a non-free user was on trial
        if (!configManager.isFree()) {
            if (configManager.isTrial()) {
                setSubscriptionTrialAtExpiry(true);
            } else // user was paid
            {
                setSubscriptionTrialAtExpiry(false);
            }
        }

        if (scheduleCheck) {
            mContext.sendBroadcast(QuaveVexIntents.CHECK_SUB_SCHEDULE_CHECK
                                       .toIntent(mContext));
        }
    }

    public void storeAlarmStartTimeForGA(long startTime) {
        setLongPolicy(GA_ALARM_TIME, startTime);
    }

    public void storeRegistrationTime(long regTime) {
        setLongPolicy(GA_REG_TIME, regTime);
    }

    /**
     * subscriptionRemainingTime returns the time until the subscription currently in progress ends
     *
     */
    public long subscriptionRemainingTime(boolean getServerTime) {
        // set current time to now
        long nowMillis = System.currentTimeMillis();

        if (getServerTime) {
            nowMillis = getCurrentTimeFromServer();
        }

        return (getLongPolicy(SUBSCRIPTION_EXPIRY_TIME, 0L) - nowMillis);
    }

    /**
     * subscriptionUsedTime returns the time since the current subscription started.
     *
     */
    public long subscriptionUsedTime(boolean getServerTime) {
        // set current time to now
        long nowMillis = System.currentTimeMillis();

        if (getServerTime) {
            nowMillis = getCurrentTimeFromServer();
        }

        long startTime = getLongPolicy(SUBSCRIPTION_START_TIME, 0L);
        long timeUsed;

        if (startTime == 0L) {
            // if the time hasn't been set yet
            return 0L;
        }

        timeUsed = (nowMillis - startTime);

        return timeUsed;
    }

    public void updateC2DMEmail(String info) {
        setStringPolicy(C2DM_EMAIL, info);
    }

    public void updateC2DMToken(String token) {
        setStringPolicy(C2DM_TOKEN, token);
    }

    /**
     * When forced language and branding is on and the device is activated, sets the configuration
     * MCC from the registered MCC or the SIM, applies it to the app resources and returns the
     * adjusted configuration; otherwise returns config unchanged.
     */
    public Configuration updateConfiguration(Configuration config) {
        ConfigManager configManager = ConfigManager.getInstance(mContext);

        if (configManager.getBooleanConfig(ConfigManager.Configuration.FORCE_LANG_AND_BRANDING)) {
            final boolean isActivated = isActivated();

            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.d(TAG, "updateConfiguration: isActivated " + isActivated);
            }

            if (isActivated) {
                if (Logger.isLoggable(TAG, Log.DEBUG)) {
                    Logger.d(TAG, "updateConfiguration(): original config = " + config);
                }

                Configuration newConfig = config;
                String regMCC = getMCC();

                if (Logger.isLoggable(TAG, Log.DEBUG)) {
                    Logger.d(TAG, "Registered MCC from PolicyManager " + regMCC);
                }

                String subscriberOperator = CommonPhoneUtils.getSimOperator(mContext);
                String imsiMCC = "";
                if (!TextUtils.isEmpty(subscriberOperator)) {
                    // The MCC is the first three digits of the SIM operator code, so an operator
                    // code of at least three characters is required; "40410" gives "404".
                    imsiMCC = subscriberOperator.substring(0, 3);
                }
                if (Logger.isLoggable(TAG, Log.DEBUG)) {
                    Logger.d(TAG, "SIM operator " + subscriberOperator);
                    Logger.d(TAG, "MCC from IMSI " + imsiMCC);
                }

                try {
                    // A registered MCC of "000" takes the SIM's MCC when the SIM gives one.
                    if (regMCC.equals("000") && !TextUtils.isEmpty(imsiMCC.trim())) {
                        newConfig = new Configuration(config);
                        newConfig.mcc = Integer.parseInt(imsiMCC);
                    } else if (!TextUtils.isEmpty(regMCC) && !regMCC.equals(imsiMCC)) {
                        newConfig = new Configuration(config);
                        newConfig.mcc = Integer.parseInt(regMCC);
                        mContext.getResources().updateConfiguration(newConfig,
                            mContext.getResources().getDisplayMetrics());

                        if (Logger.isLoggable(TAG, Log.DEBUG)) {
                            Logger.d(TAG,
                                     "MCC after updation IMSI "
                                         + mContext.getResources().getConfiguration().mcc);
                        }
                    }

                    // Applied whether or not the MCC changed; with no change, newConfig is the
                    // incoming config itself.
                    mContext.getResources().updateConfiguration(newConfig,
                        mContext.getResources().getDisplayMetrics());
                } catch (NumberFormatException e) {
                    Logger.e(TAG, "can't parse mcc to integer, leaving from here");
                }

                config = newConfig;

                if (Logger.isLoggable(TAG, Log.DEBUG)) {
                    Logger.d(TAG, "updateConfiguration(): fixed config = " + config);
                }
            } else {
                Logger.d(TAG, "updateConfiguration: device not activate, no config update ");
            }
        }

        return config;
    }

    public boolean useActivationCode() {

        return getBooleanPolicy(ACTIVATION_USE_ACT_CODE, false);
    }

    /**
     * Defaults to true, so before the first boot record the SIM is treated as having been present.
     */
    public boolean wasSIMPresentOnLastBoot() {
        return getBooleanPolicy(IS_SIM_PRESENT, true);
    }

    public boolean wasSubscriptionFreeAtExpiry() {
        return getBooleanPolicy(SUBSCRIPTION_FREE_AT_EXPIRY, true);
    }

    public boolean wasSubscriptionTrialAtExpiry() {
        return getBooleanPolicy(SUBSCRIPTION_TRIAL_AT_EXPIRY, true);
    }

    public String getPrivacyUrl() {
        return getStringPolicy(PRIVACY_URL, "");
    }

    public boolean isCoachMarkShown() {
        return getBooleanPolicy(COACH_MARK_SHOWN, false);
    }

    public void setCoachMarkShown(boolean shown) {
        setBooleanPolicy(COACH_MARK_SHOWN, shown);
    }

    public boolean isScanInProgress() {
        return getBooleanPolicy(SCAN_IN_PROGRESS, false);
    }

    /**
     * Starting a scan also records its start time (getScanStartTime).
     */
    public void setScanInProgress(boolean inProgress) {
        if (inProgress) {
            // The start time is stamped only when a scan begins; ending a scan leaves the last
            // start time in place.
            setLongPolicy(SCAN_START_TIME, System.currentTimeMillis());
        }
        setBooleanPolicy(SCAN_IN_PROGRESS, inProgress);
    }

    public long getScanStartTime() {
        return getLongPolicy(SCAN_START_TIME, 0L);
    }

    public long getLastScanDate() {
        return getLongPolicy(LAST_SCAN_TIME, 0L);
    }

    public void setLastScanTime(long time) {
        setLongPolicy(LAST_SCAN_TIME, time);
    }

    public void setLastFullScanTime(long time) {
        setLongPolicy(LAST_FULL_SCAN_TIME, time);
    }

    /**
     * A scan has finished once a last scan time is stored.
     */
    public boolean isFirstScanDone() {
        // Relies on LAST_SCAN_TIME staying 0 until setLastScanTime stores a real time.
        return getLastScanDate() != 0L;
    }

    public void setUserScanRequested(boolean requested) {
        setBooleanPolicy(USER_SCAN_REQUESTED, requested);
    }

    public boolean isSmsRestricted() {
        return getBooleanPolicy(SMS_RESTRICTED, false);
    }

    public boolean isScanPromptDisabled() {
        return getBooleanPolicy(SCAN_PROMPT_DISABLED, false);
    }

    public boolean isWpSettingEnabled() {
        return getBooleanPolicy(WP_SETTING_ENABLED, false);
    }

    /**
     * In megabytes.
     */
    public long getTotalMemoryFreed() {
        return getLongPolicy(TOTAL_MEMORY_FREED, 0L);
    }

    public long getTotalThreatsRemoved() {
        return getLongPolicy(TOTAL_THREATS_REMOVED, 0L);
    }

    /**
     * Adds to the running total: 3 removed plus a new count of 2 stores 5.
     */
    public void addThreatsRemoved(long count) {
        setLongPolicy(TOTAL_THREATS_REMOVED, getTotalThreatsRemoved() + count);
    }

    public boolean isMemoryResident() {
        return getBooleanPolicy(MEMORY_RESIDENT, false);
    }

    public void setMemoryResident(boolean resident) {
        setBooleanPolicy(MEMORY_RESIDENT, resident);
    }

    /**
     * The security report covers the time since the first run.
     */
    public long getSecurityReportStartTime() {
        // Returns the first-run time seeded by init, or 0 if that key was cleared.
        return getFirstRunTime();
    }

    public long getFirstRunTime() {
        return getLongPolicy(FIRST_RUN_TIME, 0L);
    }

    public void setFirstRunTime(long time) {
        setLongPolicy(FIRST_RUN_TIME, time);
    }

    public int getLaunchCount() {
        return getIntPolicy(LAUNCH_COUNT, 0);
    }

    public void setLaunchCount(int count) {
        setIntPolicy(LAUNCH_COUNT, count);
    }

    /**
     * Read by ConfigManager.shouldShowWhatsNewScreen.
     */
    public void setWhatsNewEnabled(boolean enabled) {
        setBooleanPolicy(WHATS_NEW_ENABLED, enabled);
    }

    public void setUserRegistered(boolean registered) {
        setBooleanPolicy(USER_REGISTERED, registered);
    }

    /**
     * Sets the named flag.
     */
    public void setFlag(String flag) {
        // Works for any key: the flag is stored as encrypted "true" and reads back through
        // getBooleanPolicy.
        setBooleanPolicy(flag, true);
    }

}
