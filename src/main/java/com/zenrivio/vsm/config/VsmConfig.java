/*
 * Keeps the application settings file vsmapp.cfg in the VSM home directory and gives typed read
 * and write access to its SETTINGS section. getInstance creates one shared instance. That instance
 * copies the bundled default file into place when none exists, then keeps one CfgParser over the
 * file. Value reads and writes go through getValue and setValue, which lock the parser, and each
 * successful write is passed to the registered ConfigChangeObservers. Higher-level methods map
 * groups of keys to ScanConfig and ScheduleConfig objects, and checkOldCfg rewrites legacy keys
 * before a merge.
 */
package com.zenrivio.vsm.config;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.intel.android.log.Logger;
import com.zenrivio.capability.CapabilityManagerDelegate;
import com.zenrivio.capability.applicationsecurity.AppPreInstallationMonitorCapability;
import com.zenrivio.capability.filesystemsecurity.FileChangeMonitorCapability;
import com.zenrivio.cloudscan.mc20.CloudScanManager;
import com.zenrivio.resources.R;
import com.zenrivio.utils.FileUtils;
import com.zenrivio.utils.INIParser;
import com.zenrivio.vsm.storage.VSMConfigSettings;
import com.zenrivio.vsmandroid.MessageFunctionalityManager;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

public class VsmConfig {
    public static final String TAG = "VsmConfig";

    private static final String STR_VSM_APP_CFG_FILE = "vsmapp.cfg";
    
    /**
     * Targets of one manual scan. It is an inner class, so it needs an enclosing VsmConfig, whose
     * isCloudScanSupported sets the starting cloud flag.
     */
    public class ScanConfig {
        public boolean mScanApp = false;
        public boolean mScanMsg = false;
        /**
         * Within this class, 3 means file scanning is on and 0 means it is off, as set by
         * getManualScanConfig.
         */
        public int mScanFileIndex = 3;
        public String mScanDirPath = null;
        public boolean mScanCompress = true;
        public boolean mCloudScan = false;
        public boolean mShowSummary = false;

        public ScanConfig(final Context context) {
            if (isCloudScanSupported()) {
                mCloudScan = true;
            }
        }

        /**
         * Compares all seven fields. The directory path is compared through TextUtils.equals, so
         * two null paths count as equal.
         */
        public boolean equal(final ScanConfig input) {
            return ( mScanApp == input.mScanApp
                    && mScanMsg == input.mScanMsg
                    && mScanFileIndex == input.mScanFileIndex
                    && TextUtils.equals(mScanDirPath, input.mScanDirPath)
                    && mScanCompress == input.mScanCompress
                    && mCloudScan == input.mCloudScan
                    && mShowSummary == input.mShowSummary);
        }
    }

    /**
     * One timed job, either scheduled scan or scheduled update. These field defaults apply only to
     * objects built directly, because the getters read their own defaults from the file, such as
     * trigger date 6.
     */
    public class ScheduleConfig {
        public boolean mEnable = false;
        public int mInterval = 2;
        public int mTriggerDate = 1;
        public int mTriggerTime = 0;
        public boolean mShouldPostponeByTraffic;

        @Override
        public String toString() {
            return "interval = " + mInterval
                    + " triggerDate = " + mTriggerDate
                    + " mEnable = " + mEnable
                    + " mShouldPostponeByTraffic = " + mShouldPostponeByTraffic
                    + " triggerTime = " + mTriggerTime;
        }
    }

    private static VsmConfig mInstance = null;
    /**
     * Guards only the creation of mInstance. Per-instance state uses the two locks declared
     * further down.
     */
    private static final Object SYNC_OBJ_CFG = new Object();

    /**
     * Returns null only while no instance exists and context is null. Once the instance is
     * created, later context arguments are ignored.
     */
    public static VsmConfig getInstance(final Context context) {
        synchronized (SYNC_OBJ_CFG) {
            if (mInstance == null) {
                if (context == null)
                    return null;

                mInstance = new VsmConfig(context);
            }
            return mInstance;
        }
    }

    /**
     * Configuration file change observer.
     */
    public interface ConfigChangeObserver {
        /**
         * Notify this interface while configuration is changed.
         * 
         * @param key Modified key
         * @param value New value
         */
        public void onConfigChanged(String key, String value);
    }

    private Context mContext = null;
    private String mHomeDir = null;
    private CfgParser mCfgParser = null;
    /**
     * Lock for mObservers, held by register, unregister and the snapshot taken in notifyObservers.
     */
    private Object SYNC_OBJ_CFG_OB = new Object();
    /**
     * Lock for mCfgParser value access and for writing or deleting the file itself.
     */
    private Object SYNC_CFG_PARSER = new Object();
    private List<ConfigChangeObserver> mObservers = new LinkedList<ConfigChangeObserver>();
    /**
     * Cached results of getSDBUpdateURL and getMCSUpdateURL. A null or empty value makes the next
     * call read the raw resource again.
     */
    private String mSDBUpdateUrl = null;
    private String mMCSUpdateUrl = null;

    private VsmConfig(Context context) {
        // The application context is stored so that the singleton does not hold on to the caller's
        // context.
        mContext = context.getApplicationContext();
        mHomeDir = VsmGlobal.getVSMHome(mContext);
        mObservers = new LinkedList<ConfigChangeObserver>();
        FileUtils file = new FileUtils(getFullPath());
        // The default file is installed before the parser is created, so the parser is always
        // built on a path that was just checked or written.
        if ( !file.exists() ) {
            Logger.d(TAG, "install default config.");
            installDefaultConfig(R.raw.vsm_appcfg);
        }
        mCfgParser = getCfgParser(mContext);
    }

    /**
     * Message scanning counts as disabled when the customization feature is off. It also counts as
     * disabled when the device lacks message functionality and Build.MODEL is neither sdk nor
     * google_sdk.
     */
    private boolean isMessageFeatureDisabled() {
        if (!Customization.getInstance(null).isFeatureEnabled(
                Customization.CustomizedFeature.FEATURE_SUPPORT_MESSAGE_SCAN))
            return true;

        if (!MessageFunctionalityManager.getInstance(mContext).hasMessageFunctionality()) {
            if (!(Build.MODEL.equals("sdk") || Build.MODEL.equals("google_sdk"))) {
                return true;
            }
        }

        return false;
    }

    /**
     * Accepts an interval of 1 to 3, a trigger date of 1 to 7 and a trigger time of 0 to 86399,
     * which is one less than 24*60*60. A single out-of-range field makes the whole config invalid.
     */
    private boolean isValidScheduleConfig(final ScheduleConfig config) {
        boolean valid = true;
        valid &= (config.mInterval >= 1)
                && (config.mInterval <= 3);
        valid &= (config.mTriggerDate >= 1)
                && (config.mTriggerDate <= 7);
        valid &= (config.mTriggerTime >= 0)
                && (config.mTriggerTime <= (24 * 60 * 60 - 1));

        return valid;
    }

    private CfgParser getCfgParser(final Context context) {
        // Uses the same path that getFullPath returns, so reset and installDefaultConfig act on
        // the file this parser reads.
        return new CfgParser(mHomeDir + STR_VSM_APP_CFG_FILE);
    }

    /**
     * Combines the three switches, each defaulting to true. All on gives 0 and all off gives 2.
     * Any mix gives 1; for example, OasSwitch true with OssSwitch false gives 1.
     */
    public int getAutoScanState() {
        boolean oas = getBoolValue("SETTINGS", "OasSwitch", true);
        boolean oss = getBoolValue("SETTINGS", "OssSwitch", true);
        boolean osu = getBoolValue("SETTINGS", "OsuSwitch", true);

        if (oas && oss && osu) {
            return 0;
        } else if (!oas && !oss && !osu) {
            return 2;
        } else {
            return 1;
        }
    }

    /**
     * Boolean.parseBoolean does not throw. Any present value other than a case-insensitive "true"
     * gives false, not defValue. For example, "yes" gives false, and only a missing key returns
     * defValue.
     */
    public boolean getBoolValue(final String section, final String key, boolean defValue) {
        String value = getValue(section, key);
        if (value != null) {
            try {
                defValue = Boolean.parseBoolean(value);
            } catch (NumberFormatException e) {
            }
        }
        return defValue;
    }

    public String getFileName() {
        return STR_VSM_APP_CFG_FILE;
    }

    public String getFullPath() {
        return mHomeDir + STR_VSM_APP_CFG_FILE;
    }

    /**
     * A missing or non-numeric value returns defValue. For example, "abc" falls into the catch,
     * and "12" gives 12.
     */
    public int getIntValue(final String section, final String key, int defValue) {
        String value = getValue(section, key);
        if (value != null) {
            try {
                defValue = Integer.parseInt(value);
            } catch (NumberFormatException e) {
            }
        }
        return defValue;
    }

    public long getLongValue(final String section, final String key, long defValue) {
        String value = getValue(section, key);
        if (value != null) {
            try {
                defValue = Long.parseLong(value);
            } catch (NumberFormatException e) {
            }
        }
        return defValue;
    }

    /**
     * The first call with no cached value loads the bundled raw config and reads MCSUpdateURL from
     * its default section. The result is cached in mMCSUpdateUrl.
     */
    public String getMCSUpdateURL() {
        if (mMCSUpdateUrl != null && mMCSUpdateUrl.length() > 0) {
            return mMCSUpdateUrl;
        }

        INIParser cfg = new INIParser();
        try {
            cfg.load(mContext.getResources().openRawResource(R.raw.vsm_mcscfg));
        } catch (Exception e) {
            Logger.d(TAG, "*** get MCS UpdateURL Exception ***", e);
        }
        
        mMCSUpdateUrl = cfg.getValue("default", "MCSUpdateURL", null);
        
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.d(TAG, "Get MCS UpdateURL: " + mMCSUpdateUrl);
        }
        
        return mMCSUpdateUrl;
    }

    /**
     * Always sets mShowSummary. Which flags are set depends on whether the enable_vsm_profile
     * preference is on.
     */
    public ScanConfig getManualScanConfig() {
        int scanType = getManualScanType();
        ScanConfig config = new ScanConfig(mContext);
        config.mShowSummary = true;

        // Without profiles, the three SETTINGS flags are read directly and OdsType is ignored for
        // the flags. Its value is still read above.
        if (!VSMConfigSettings.getBoolean(mContext, "enable_vsm_profile", false)) {

            config.mScanApp = getBoolValue("SETTINGS",
                    "PackageScan", true);

            // The message feature check comes first, so a stored MessageScan of true is overridden
            // when the feature is unavailable.
            config.mScanMsg = !isMessageFeatureDisabled()
                    && getBoolValue("SETTINGS",
                            "MessageScan", true);

            boolean isFileScan = getBoolValue(
                    "SETTINGS", "FilesScan", true);
            // Without profiles, file scanning also sets the directory path to the storage root. In
            // the profile branch mScanDirPath stays null.
            if (isFileScan) {
                config.mScanFileIndex = 3;
                config.mScanDirPath = "/"; // storage root directory path
            } else {
                config.mScanFileIndex = 0;
                config.mScanDirPath = null;
            }
        } else {

            // New scan configuration
            if (Constants.PREF_SCAN_TYPE_FULL == scanType) {
                // Full Scan
                config.mScanApp = true;
                config.mScanMsg = true;
                config.mScanFileIndex = 3;
            } else if (Constants.PREF_SCAN_TYPE_APP == scanType) {
                // Package Scan
                config.mScanApp = true;
                config.mScanMsg = false;
                config.mScanFileIndex = 0;
            } else if (Constants.PREF_SCAN_TYPE_CUSTOM == scanType) {
                // Custom Scan
                config.mScanApp = getBoolValue(
                        "SETTINGS",
                        "PackageScan", true);
                config.mScanMsg = getBoolValue(
                        "SETTINGS",
                        "MessageScan", true);

                boolean isFileScan = getBoolValue(
                        "SETTINGS", "FilesScan",
                        true);

                if (isFileScan) {
                    config.mScanFileIndex = 3;
                } else {
                    config.mScanFileIndex = 0;
                }
            }
        }

        // In the profile branch, an OdsType matching none of the three constants leaves the
        // constructor values: no app scan, no message scan, and index 3.
        return config;
    }

    /**
     * A missing or unparsable OdsType gives Constants.PREF_SCAN_TYPE_FULL.
     */
    public int getManualScanType() {
        return getIntValue("SETTINGS", "OdsType",
                Constants.PREF_SCAN_TYPE_FULL);
    }

    /**
     * Works like getMCSUpdateURL but reads SDBUpdateURL from the same raw resource, with its own
     * cache field.
     */
    public String getSDBUpdateURL() {
        if (mSDBUpdateUrl != null && mSDBUpdateUrl.length() > 0) {
            return mSDBUpdateUrl;
        }

        INIParser cfg = new INIParser();
        try {
            cfg.load(mContext.getResources().openRawResource(R.raw.vsm_mcscfg));
        } catch (Exception e) {
            Logger.d(TAG, "*** get SDB UpdateURL Exception ***", e);
        }

        mSDBUpdateUrl = cfg.getValue("default", "SDBUpdateURL", null);

        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.d(TAG, "Get SDB UpdateURL: " + mSDBUpdateUrl);
        }

        return mSDBUpdateUrl;
    }

    /**
     * Reads the scheduled scan keys, with defaults of switch on, interval 2, trigger date 6, time
     * 0, and no traffic postponing.
     */
    public ScheduleConfig getScheduledScanConfig() {
        ScheduleConfig cfg = new ScheduleConfig();

        cfg.mEnable = getBoolValue("SETTINGS", "OssSwitch", true);
        cfg.mInterval = getIntValue(
                "SETTINGS", "OssInterval", 2);
        cfg.mTriggerDate = getIntValue("SETTINGS",
                "OssTriggerDate", 6);
        cfg.mTriggerTime = getIntValue("SETTINGS",
                "OssTriggerTime", 0);
        cfg.mShouldPostponeByTraffic = getBoolValue("SETTINGS",
                "OssDecTraffic", false);

        return cfg;
    }

    /**
     * Reads the same layout as getScheduledScanConfig but from the Osu keys.
     * mShouldPostponeByTraffic is never read, so it stays false.
     */
    public ScheduleConfig getScheduledUpdateConfig() {
        ScheduleConfig cfg = new ScheduleConfig();

        cfg.mEnable = getBoolValue("SETTINGS", "OsuSwitch", true);
        cfg.mInterval = getIntValue(
                "SETTINGS", "OsuInterval", 2);
        cfg.mTriggerDate = getIntValue("SETTINGS",
                "OsuTriggerDate", 6);
        cfg.mTriggerTime = getIntValue("SETTINGS",
                "OsuTriggerTime", 0);

        return cfg;
    }

    public String getStringValue(
            final String section, final String key, final String defValue) {
        String ret = getValue(section, key);
        // A null from getValue is treated as a missing key, so an empty string is still returned
        // as-is.
        return ((ret != null) ? ret : defValue);
    }

    public String getValue(String section, String key) {
        // Every value read holds SYNC_CFG_PARSER, so a read never runs alongside a setValue or a
        // file install or delete.
        synchronized (SYNC_CFG_PARSER) {
            return mCfgParser.getValue(section, key);
        }
    }

    /**
     * Copies a raw resource over vsmapp.cfg. mCfgParser is not rebuilt here.
     */
    public void installDefaultConfig(final int rawID) {
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.d(TAG, "installDefaultConfig: " + rawID);
        }

        synchronized (SYNC_CFG_PARSER) {
            // A rawID of 0 falls back to the bundled R.raw.vsm_appcfg.
            if (rawID != 0) {
                FileUtils.dumpRawFile(mContext, mHomeDir, STR_VSM_APP_CFG_FILE, rawID);
            } else {
                FileUtils.dumpRawFile(mContext, mHomeDir, STR_VSM_APP_CFG_FILE, R.raw.vsm_appcfg);
            }
        }
    }

    public boolean isAppPreinstallAvailable() {
        // Gives true only when the capability lookup returns an object and that object reports
        // itself as supported.
        CapabilityManagerDelegate capMgr = new CapabilityManagerDelegate(mContext);
        final AppPreInstallationMonitorCapability appPreInstallationCap = (AppPreInstallationMonitorCapability) capMgr
                .getCapability("mfe:AppPreInstallationMonitorCapability");

        return (appPreInstallationCap != null) && appPreInstallationCap.isSupported();
    }

    public boolean isCloudScanSupported() {
        return Customization.getInstance(mContext).isFeatureEnabled(Customization.CustomizedFeature.FEATURE_SUPPORT_CLOUD_SCAN);
    }

    public boolean isOasFileScanEnabled() {
        CapabilityManagerDelegate capMgr = new CapabilityManagerDelegate(mContext);
        final FileChangeMonitorCapability fileChangeMonitorCap = (FileChangeMonitorCapability) capMgr
                .getCapability("mfe:FileChangeMonitorCapability");

        return (fileChangeMonitorCap != null) && fileChangeMonitorCap.isSupported();
    }

    /**
     * A missing key means the settings are writable.
     */
    public boolean isSettingsReadOnly() {
        return getBoolValue("SETTINGS", "SettingsReadonly", false);
    }

    /**
     * Legacy keys are migrated before the merge, so the merged file is applied on top of current
     * keys. setCfgFile merges with the flag false and skips this migration.
     */
    public void mergeCfgFile(final String fullPath) {
        checkOldCfg();
        mCfgParser.mergeCfgFile(this, fullPath, true);
    }

    /**
     * Callbacks run on the caller's thread, after setValue has released the parser lock.
     */
    void notifyObservers(final String key, final String value) {

        // Iterating over a copy lets an observer register or unregister itself inside
        // onConfigChanged without changing the list being looped over. It also keeps the observer
        // lock from being held during callbacks.
        List<ConfigChangeObserver> obList = new LinkedList<ConfigChangeObserver>();
        synchronized (SYNC_OBJ_CFG_OB) {
            obList.addAll(mObservers);
        }

        for (ConfigChangeObserver ob : obList) {
            ob.onConfigChanged(key, value);
        }
        obList.clear();
    }

    /**
     * Register Configuration file change observer.
     * 
     * @param observer ConfigChangeObserver
     * @return true: Registered done, false: Failed to register
     */
    public boolean registerConfigChangeObserver(final ConfigChangeObserver observer) {
        synchronized (SYNC_OBJ_CFG_OB) {
            // Duplicates, judged by equals, are rejected, so each observer is called at most once
            // per change.
            if (!mObservers.contains(observer)) {
                mObservers.add(observer);
                return true;
            }

            return false;
        }
    }

    public void reset() {
        Logger.d(TAG, "reset");

        synchronized (SYNC_CFG_PARSER) {
            // Only the file is deleted. The parser and cached URLs are left as they are.
            File file = new File(mHomeDir + STR_VSM_APP_CFG_FILE);
            file.delete();
        }
    }

    public void setCfgFile(final String fullPath) {
        mCfgParser.mergeCfgFile(this, fullPath, false);
    }

    /**
     * Does nothing unless the cloud scan feature is enabled. When enabled, it sets the server and
     * then turns on trust reputation if it is off.
     */
    public void setCloudScanConfig(final String url, final String key) {
        if (isCloudScanSupported()) {
            CloudScanManager.CloudServerInfo cloudInfo = new CloudScanManager.CloudServerInfo();
            cloudInfo.url = url;
            cloudInfo.key = key;
            CloudScanManager.getInstance(mContext).getConfigMgr()
                    .setScanServer(cloudInfo);

            if (!CloudScanManager.getInstance(mContext).isTrustReputationEnabled()) {
                    CloudScanManager.getInstance(mContext).enableTrustReputation();
            }
        }
    }

    /**
     * OdsType is always written, but the result reports only that first write. The custom-scan
     * keys are written only for type 2 with a non-null config.
     */
    public boolean setManualScanType(final int scanType, final ScanConfig config) {
        boolean ret = setValue("SETTINGS", "OdsType",
                Integer.toString(scanType));

        if (scanType == 2 && config != null) {
            // Custom Scan
            setValue("SETTINGS", "PackageScan",
                    Boolean.toString(config.mScanApp));
            setValue("SETTINGS", "MessageScan",
                    Boolean.toString(config.mScanMsg));
            setValue("SETTINGS", "OdsScanPathIndex",
                    Integer.toString(config.mScanFileIndex));
            // mScanDirPath may be null here, for example in a ScanConfig built by the profile
            // branch of getManualScanConfig.
            setValue("SETTINGS", "OdsScanPathReal",
                    config.mScanDirPath);
            setValue("SETTINGS", "OdsScanCompress",
                    Boolean.toString(config.mScanCompress));
            setValue("SETTINGS", "OdsCloudScan",
                    Boolean.toString(config.mCloudScan));
        }

        return ret;
    }

    public void setOSSDecTraffic(final boolean value) {
        setValue("SETTINGS", "OssDecTraffic", Boolean.toString(value));
    }

    /**
     * Validates first, then writes five keys in order and stops at the first failed write. Keys
     * already written stay changed, and their observers have already been notified.
     */
    public boolean setScheduledScanConfig(final ScheduleConfig cfg) {
        boolean ret = false;

        if (!isValidScheduleConfig(cfg)) {
            return ret;
        }

        ret = setValue("SETTINGS", "OssSwitch",
                Boolean.toString(cfg.mEnable));
        if (!ret) {
            return ret;
        }

        ret = setValue("SETTINGS", "OssInterval",
                Integer.toString(cfg.mInterval));
        if (!ret) {
            return ret;
        }

        ret = setValue("SETTINGS", "OssTriggerDate",
                Integer.toString(cfg.mTriggerDate));
        if (!ret) {
            return ret;
        }

        ret = setValue("SETTINGS", "OssTriggerTime",
                Integer.toString(cfg.mTriggerTime));
        if (!ret) {
            return ret;
        }

        ret = setValue("SETTINGS", "OssDecTraffic",
                Boolean.toString(cfg.mShouldPostponeByTraffic));
        if (!ret) {
            return ret;
        }

        return true;
    }

    /**
     * Same pattern as setScheduledScanConfig over four Osu keys. mShouldPostponeByTraffic is not
     * stored.
     */
    public boolean setScheduledUpdateConfig(final ScheduleConfig cfg) {
        boolean ret = false;

        if (!isValidScheduleConfig(cfg)) {
            return ret;
        }

        ret =
            setValue("SETTINGS", "OsuSwitch", Boolean.toString(cfg.mEnable));
        if (!ret) {
            return ret;
        }

        ret = setValue("SETTINGS", "OsuInterval",
                Integer.toString(cfg.mInterval));
        if (!ret) {
            return ret;
        }

        ret = setValue("SETTINGS", "OsuTriggerDate",
                Integer.toString(cfg.mTriggerDate));
        if (!ret) {
            return ret;
        }

        ret = setValue("SETTINGS", "OsuTriggerTime",
                Integer.toString(cfg.mTriggerTime));
        if (!ret) {
            return ret;
        }

        return true;
    }

    /**
     * These number and boolean overloads convert the value to text and delegate to the String
     * version, so observers always receive strings.
     */
    public boolean setValue(final String section, final String key, final int value) {
        return setValue(section, key, Integer.toString(value));
    }

    public boolean setValue(final String section, final String key, final long value) {
        return setValue(section, key, Long.toString(value));
    }

    public boolean setValue(final String section, final String key, final String value) {
        boolean ret;

        // The parser write holds the lock, but notification happens after the lock is released, so
        // observers can call getValue or setValue without blocking on this thread's lock.
        synchronized (SYNC_CFG_PARSER) {
            ret = mCfgParser.setValue(section, key, value);
        }

        // Observers are told only about writes the parser reports as successful.
        if (ret) {
            notifyObservers(key, value);
        }
        return ret;
    }

    public boolean setValue(final String section, final String key, final boolean value) {
        return setValue(section, key, Boolean.toString(value));
    }

    /**
     * Unregister Configuration file change observer.
     * 
     * @param observer ConfigChangeObserver
     * @return true: Removed done, false: Failed to unregister
     */
    public boolean unregisterConfigChangeObserver(final ConfigChangeObserver observer) {
        synchronized (SYNC_OBJ_CFG_OB) {
            return mObservers.remove(observer);
        }
    }
    
    
    /*
     * Migrates legacy settings in vsmapp.cfg to the current keys and fills in
     * values that are not set yet.
     * */
    public void checkOldCfg() {

        // legacy media scan setting is folded into the scan path index once
        String oldValue = getValue("SETTINGS", "OdsMediaScan");
        // Example: OdsMediaScan "true" with index 0 becomes index 2; any value with index 2
        // becomes index 3; other combinations leave the index alone.
        if ((oldValue != null) && (!oldValue.equals("obsoleted"))) {
            int scanPathIndex =
                getIntValue("SETTINGS", "OdsScanPathIndex", 2);

            if (oldValue.equals("true") && (scanPathIndex == 0)) {
                setValue("SETTINGS", "OdsScanPathIndex", "2");
            } else if (scanPathIndex == 2) {
                setValue("SETTINGS", "OdsScanPathIndex", "3");
            }

            // Marking the key as obsoleted makes this block run at most once per file.
            setValue("SETTINGS", "OdsMediaScan", "obsoleted");
        }

        // derive the manual scan type from legacy settings when it is not set yet
        if ((getValue("SETTINGS", "OdsType") == null)) {

            // These reads run only while OdsType is missing, and the OdsType derived here is read
            // again by the PackageScan and MessageScan blocks below.
            boolean isMessageScan =
                getBoolValue("SETTINGS", "MessageScan", true);
            boolean isPackageScan =
                getBoolValue("SETTINGS", "PackageScan", true);
            boolean isScanCompress =
                getBoolValue("SETTINGS", "OdsScanCompress", true);
            int fileScanPathIndex = // if not set, then set it all, in case scan nothing.
                getIntValue("SETTINGS", "OdsScanPathIndex",
                        3);

            int scanType;
            // Example: compress off, message and package on, and index 0 give type 0. Message and
            // package on with index 3 give type 1. Anything else gives type 2. Every case except
            // type 0 also forces compression on.
            if (!isScanCompress && isMessageScan && isPackageScan && fileScanPathIndex == 0) {
                scanType = 0;
            } else {
                scanType = (isMessageScan && isPackageScan && fileScanPathIndex == 3) ? 1 : 2;
                setValue("SETTINGS", "OdsScanCompress", "true");
            }
            setValue("SETTINGS", "OdsType",
                    Integer.toString(scanType));
        }

        if (getValue("SETTINGS", "OasSwitch") == null) {
            // OAS is enabled when message scan or package scan was configured
            String oas_swich = "false";
            // Both reads default to false here, so a file missing both keys gets OasSwitch
            // "false".
            if (getBoolValue("SETTINGS", "MessageScan", false)) {
                oas_swich = "true";
            } else if (getBoolValue("SETTINGS", "PackageScan", false)) {
                oas_swich = "true";
            }

            setValue("SETTINGS", "OasSwitch", oas_swich);
        }
        
        // Written on every call, so observers hear about OasScanCompress each time a migration
        // runs.
        setValue("SETTINGS", "OasScanCompress", "true");
        
        // The new PupScan key takes the first value found among OasPupScan and pupDetection,
        // falling back to "true". pupDetection is then set to "true" whatever it held.
        if (getValue("SETTINGS", "PupScan") == null) {
            String value = getValue("SETTINGS", "OasPupScan");
            if (value == null) {
                value = getValue("SETTINGS", "pupDetection");
                if (value == null) {
                    // final default value
                    value = "true";
                }
            }
            setValue("SETTINGS", "PupScan", value);
            setValue("SETTINGS", "pupDetection", "true");
        }

        // Example: an OssInterval of "2" or "3" turns the switch on. The value is parsed with
        // Integer.parseInt without a catch.
        if (getValue("SETTINGS", "OssSwitch") == null) {
            String value = getValue("SETTINGS", "OssInterval");
            String oss_swich = "false";
            // schedule scan stays off when no interval is set or the interval is 1
            if (value == null || (Integer.parseInt(value) == 1)) {
                oss_swich = "false";
            } else {
                oss_swich = "true";
            }

            setValue("SETTINGS", "OssSwitch", oss_swich);
        }
        // Like OasScanCompress, this is rewritten on every call.
        setValue("SETTINGS", "OssScanCompress", "true");
        
        // The same derivation as OssSwitch, applied to the Osu keys.
        if (getValue("SETTINGS", "OsuSwitch") == null) {
            String value = getValue("SETTINGS", "OsuInterval");
            String osu_swich = "false";
            // scheduled update stays off when no interval is set or the interval is 1
            if (value == null || (Integer.parseInt(value) == 1)) {
                osu_swich = "false";
            } else {
                osu_swich = "true";
            }

            setValue("SETTINGS", "OsuSwitch", osu_swich);
        }

        // Example: Ods "1", Oas "1" and Oss "1" keep "1". Ods "1", Oas "1" and Oss "2" give "0",
        // and so does a missing Oas or Oss value.
        if (getValue("SETTINGS", "ScanAction") == null) {
            // keep the legacy action only when ODS, OAS and OSS all agree on it
            String value = getValue("SETTINGS", "OdsScanAction");
            if (value == null) {
                value = Integer.toString(0);
            } else {
                String oasValue =
                        getValue("SETTINGS", "OasScanAction");
                if (oasValue != null && value.equals(oasValue)) {
                    String ossValue =
                            getValue("SETTINGS", "OssScanAction");
                    if (ossValue == null || !value.equals(ossValue)) {
                        value = Integer.toString(0);
                    }
                } else {
                    value = Integer.toString(0);
                }
            }

            setValue("SETTINGS", "ScanAction", value);
        }

        // Quarantine defaults to on only when the key is absent; an existing value is kept.
        if (getValue("SETTINGS", "Quarantine") == null) {
            setValue("SETTINGS", "Quarantine", Boolean.toString(true));
        }

        // getManualScanType sees the OdsType written earlier in this method, so this block depends
        // on that step running first. Full or app type gives "true"; otherwise either legacy
        // package flag being "true" gives "true".
        if (getValue("SETTINGS", "PackageScan") == null) {
            int scanType = getManualScanType();
            String value;
            if ((scanType == Constants.PREF_SCAN_TYPE_FULL)
                    || (scanType == Constants.PREF_SCAN_TYPE_APP)) {
                value = "true";
            } else {
                value = getValue("SETTINGS", "OdsPackageScan");
                if (!TextUtils.equals(value, "true")) {
                    value = getValue("SETTINGS", "OasPackageScan");
                    if (!TextUtils.equals(value, "true")) {
                        value = "false";
                    }
                }
            }
            setValue("SETTINGS", "PackageScan", value);
        }

        // Full type gives "true". Otherwise OasMessageScan "true" wins. Failing that, app type
        // gives "false" and any other type falls back to OdsMessageScan.
        if (getValue("SETTINGS", "MessageScan") == null) {
            int scanType = getManualScanType();
            String value;
            if (scanType == Constants.PREF_SCAN_TYPE_FULL) {
                value = "true";
            } else {
                value = getValue("SETTINGS", "OasMessageScan");
                if (!TextUtils.equals(value, "true")) {
                    if (scanType == Constants.PREF_SCAN_TYPE_APP) {
                        value = "false";
                    } else {
                        value = getValue("SETTINGS", "OdsMessageScan");
                        if (!TextUtils.equals(value, "true")) {
                            value = "false";
                        }
                    }
                }
            }
            setValue("SETTINGS", "MessageScan", value);
        }

        // without VSM profiles, apply profile 2 and force the manual scan type to 2
        if (!VSMConfigSettings.getBoolean(mContext, "enable_vsm_profile", false)) {
            // Runs on every call without profiles. It overrides any OdsType derived above, after
            // the PackageScan and MessageScan blocks have already used the derived type.
            VsmProfileMgr.setProfile(mContext, 2);
            setValue("SETTINGS", "OdsType",
                    Integer.toString(2));
        }
    }
}
