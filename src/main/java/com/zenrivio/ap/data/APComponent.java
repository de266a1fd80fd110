/*
 * Wires the app privacy feature into the host component framework, following license and locale
 * changes and configuring the privacy SDK from attributes, resources and settings. initialize
 * registers this object as license and locale observer and runs onLicenseChanged once. That method
 * acts only when the feature flag differs from mEnabled. On enable it runs initApSDK, then the
 * one-time doUpgrade migration; on disable it cancels the notification and turns the SDK off. The
 * migration moves old preference values and an old database setting into the newer config
 * managers, then marks itself done, and locale changes are handled on a background executor.
 */
package com.zenrivio.ap.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;

import com.intel.android.concurrent.AsyncExecutor;
import com.intel.android.attributes.Attributes;
import com.intel.android.attributes.AttributesManager;
import com.intel.android.log.Logger;
import com.zenrivio.AppPrivacy.config.PrivacyConfigMgr;
import com.zenrivio.AppPrivacy.config.PrivacyOssConfig;
import com.zenrivio.AppPrivacy.sdk.AppPrivacyMgr;
import com.zenrivio.ap.accessibility.AccessibilityNtfForFTUE;
import com.zenrivio.ap.managers.AppPrivacyCfgManager;
import com.zenrivio.ap.managers.AppPrivacyManager;
import com.zenrivio.ap.managers.NotificationMgr;
import com.zenrivio.cloudscan.mc20.CloudScanManager;
import com.zenrivio.component.Component;
import com.zenrivio.license.LicenseManagerDelegate;
import com.zenrivio.license.LicenseObserver;
import com.zenrivio.notificationtray.NotificationTray;
import com.zenrivio.resources.R;
import com.zenrivio.schedule.StrictRandomTime;
import com.zenrivio.share.manager.ShareManager;
import com.zenrivio.utils.LocaleChangedManager;
import com.zenrivio.utils.LocaleChangedObserver;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.StateManager;
import com.ixsarix.utils.CommonPhoneUtils;

import java.io.File;
import java.util.Calendar;
import java.util.Locale;
import java.util.Random;

public class APComponent implements Component, LicenseObserver, LocaleChangedObserver {
    private static final String TAG = "APComponent";

    /**
     * Attribute node and key read by getRandomTime to decide whether the random scan time is
     * passed through StrictRandomTime.
     */
    private static final String ATTRIBUTES_NODE_AP = "com.zenrivio.ap";
    private static final String ATTRIBUTES_KEY_STRICT_RANDOM_TIME = "strictRandomTime";

    /**
     * Attribute node holding the cloud scan and action server settings and two switches; each
     * setter below reads it afresh and uses a built-in default when a key is absent.
     */
    private static final String ATTRIBUTES_NODE_CLOUD = "com.zenrivio.cloudscan";
    private static final String ATTRIBUTES_KEY_SCAN_SERVER_URL = "serverUrl";
    private static final String ATTRIBUTES_KEY_SCAN_SERVER_KEY = "serverKey";
    private static final String ATTRIBUTES_KEY_ACTION_SERVER_URL = "actionServerUrl";
    private static final String ATTRIBUTES_KEY_ACTION_SERVER_KEY = "actionServerKey";
    private static final String ATTRIBUTES_KEY_ENHANCE_SCAN = "enhanceScanAPI";
    private static final String ATTRIBUTES_KEY_ACTION_REPORT = "enableActionReport";
    
    /**
     * Application context taken in the constructor; every manager lookup below uses it.
     */
    private final Context mContext;

    /**
     * Last license state applied; it starts false, so the first onLicenseChanged with the feature
     * licensed runs the full enable path, while an unlicensed start changes nothing.
     */
    private boolean mEnabled;

    public APComponent(Context context, AttributeSet attrs) {
        mEnabled = false;
        mContext = context.getApplicationContext();
    }
    
    /**
     * Runs the legacy migration once: the database step, then the preference step, and only then
     * the upgraded flag, so a run that stops early repeats on the next enable. Skips everything
     * when no manager instance is returned.
     */
    private void doUpgrade(){
        AppPrivacyMgr mgr = AppPrivacyMgr.getInstance(mContext);
        if(mgr == null || mgr.isUpgraded()){
            return;
        }
        upgradeAADataBase();
        upgradeAACfg();
        mgr.setUpgraded(true);
    }
    
    /**
     * Returns a scan time computed from two integer resources, adjusted by StrictRandomTime only
     * when the strictRandomTime attribute is true (false when the node is absent).
     */
    private int getRandomTime(){
        Resources res = mContext.getResources();
        // Seeded from the current time in milliseconds, so separate calls give different values.
        Random random = new Random(Calendar.getInstance().getTimeInMillis());
        int randomRange = res.getInteger(R.integer.ap_oss_random_range);
        // Worked example: with a start hour of 2 and a range of 3, randomTime is 7200 plus
        // nextInt(10799), so 7200 to 17998 seconds. The range must be at least 1, as nextInt
        // throws on a bound below 1.
        int hour = res.getInteger(R.integer.ap_oss_start_hour);
        // seconds of the day: start hour plus a random offset within the range
        int randomTime = hour * 60 * 60 + random.nextInt(randomRange * 60 * 60 - 1);
        if(Logger.isLoggable(TAG, Log.DEBUG)){
            Logger.d(TAG, "start hour = " + hour);
            Logger.d(TAG, "randomTime = " + randomTime);
        }
        
        AttributesManager attributesEx = new AttributesManager(mContext);
        Attributes attrs = attributesEx.getAttributes(ATTRIBUTES_NODE_AP);
        boolean strict = false;
        if (attrs != null)
        {
            strict = attrs.getBoolean(ATTRIBUTES_KEY_STRICT_RANDOM_TIME, false);
        }
        
        if(strict)
        {
            return StrictRandomTime.avoidTriggerOnJust30Minutes(randomTime);
        }
        else
        {
            return randomTime;
        }
    }

    /**
     * Returns a day number from 1 to 7 inclusive: nextInt(7) gives 0 to 6 and the +1 shifts it.
     */
    private int getRandomWeekDay(){
        Random random = new Random(Calendar.getInstance().getTimeInMillis());
        int day = random.nextInt(7) + 1;
        if(Logger.isLoggable(TAG, Log.DEBUG)){
            Logger.d(TAG, "Random week day = " + day);
        }
        return day;
    }

    /**
     * Turns the SDK on and makes sure the manager is initialized before any server, switch, locale
     * or aff id is pushed to it.
     */
    private void initApSDK(){
        AppPrivacyMgr.getInstance(mContext).setEnable(true);
        AppPrivacyManager.getInstance(mContext).makesureInitialized();
        setScanServer();
        setActionServer();
        setCloudScanEnhance();
        updateLocale();
        setAffId();
        setActionReportEnabled();
    }

    /**
     * Sends the action report switch to the SDK; the attribute defaults to true, so reporting is
     * on unless the cloud node sets it to false.
     */
    private void setActionReportEnabled(){
        if(mContext == null || mContext.getResources() == null){
            return ;
        }
        AttributesManager attributesEx = new AttributesManager(mContext);
        Attributes attrs = attributesEx.getAttributes(ATTRIBUTES_NODE_CLOUD);
        boolean enableActionReport  = attrs.getBoolean( ATTRIBUTES_KEY_ACTION_REPORT, true);
        if(enableActionReport){
            AppPrivacyMgr.getInstance(mContext).enableCloudActionReport();
        } else {
            AppPrivacyMgr.getInstance(mContext).disableCloudActionReport();
        }
    }

    /**
     * Builds the action server entry from the cloud node's URL and key, each with a built-in
     * default, and hands it to the SDK.
     */
    private void setActionServer() {
        AttributesManager attributesEx = new AttributesManager(mContext);
        Attributes attrs = attributesEx.getAttributes(ATTRIBUTES_NODE_CLOUD);
        String serverUrl = attrs.getString( ATTRIBUTES_KEY_ACTION_SERVER_URL, "https://appcloud.example/ac");
        String serverKey = attrs.getString( ATTRIBUTES_KEY_ACTION_SERVER_KEY, "YOUR_ACTION_SERVER_KEY");

        CloudScanManager.CloudServerInfo info = new CloudScanManager.CloudServerInfo();
        info.url = serverUrl;
        info.key = serverKey;

        AppPrivacyMgr.getInstance(mContext).setActionServer(info);
    }

    private void setAffId() {
        AppPrivacyMgr mgr = AppPrivacyMgr.getInstance(mContext);
        String affId = CommonPhoneUtils.getAffId(mContext);
        mgr.setAffId(affId);
    }

    /**
     * Same pattern as setActionReportEnabled for the enhanceScanAPI switch, which also defaults to
     * true.
     */
    private void setCloudScanEnhance(){
        if(mContext == null || mContext.getResources() == null){
            return ;
        }
        AttributesManager attributesEx = new AttributesManager(mContext);
        Attributes attrs = attributesEx.getAttributes(ATTRIBUTES_NODE_CLOUD);
        boolean enableCloudSecurity = attrs.getBoolean(ATTRIBUTES_KEY_ENHANCE_SCAN, true);

        if(enableCloudSecurity){
            AppPrivacyMgr.getInstance(mContext).enableCloudScanEnhance();
        } else {
            AppPrivacyMgr.getInstance(mContext).disableCloudScanEnhance();
        }
    }

    /**
     * Counterpart of setActionServer for the scan server, using the serverUrl and serverKey keys.
     */
    private void setScanServer(){
        AttributesManager attributesEx = new AttributesManager(mContext);
        Attributes attrs = attributesEx.getAttributes(ATTRIBUTES_NODE_CLOUD);
        String serverUrl = attrs.getString( ATTRIBUTES_KEY_SCAN_SERVER_URL, "https://appcloud.example/aa");
        String serverKey = attrs.getString( ATTRIBUTES_KEY_SCAN_SERVER_KEY, "YOUR_SCAN_SERVER_KEY");

        CloudScanManager.CloudServerInfo info = new CloudScanManager.CloudServerInfo();
        info.url = serverUrl;
        info.key = serverKey;

        AppPrivacyMgr.getInstance(mContext).setScanServer(info);
    }

    /**
     * Sends the device default locale to the SDK unless forced language and branding is configured
     * and the string table yields a usable locale.
     */
    private void updateLocale() {
        ConfigManager conf = ConfigManager.getInstance(mContext);
        Locale locale = Locale.getDefault();
        if (conf.getBooleanConfig(ConfigManager.Configuration.FORCE_LANG_AND_BRANDING)) {
            String curLangS = conf.getLocaleFromStringtable();
            if (curLangS != null) {
                int hyphenPosition = curLangS.indexOf('-');
                String language = null;
                String region = null;
                // Accepts only a hyphen that is neither first nor last: "fr-CA" gives language fr
                // and region CA, while "fr", "-CA" and "fr-" leave language null and keep the
                // default locale.
                if ((hyphenPosition != -1) && (hyphenPosition != 0)
                        && (hyphenPosition < (curLangS.length() - 1))) {
                    language = curLangS.substring(0, hyphenPosition);
                    region = curLangS.substring(hyphenPosition + 1);
                }

                if (language != null && language.length() != 0) {
                    locale = new Locale(language, region);
                }
            }
        }
        AppPrivacyMgr.getInstance(mContext).setLocale(locale);
    }

    /**
     * Moves two old preference values into PrivacyConfigMgr: the realtime scan flag (default true)
     * and the scan interval, which becomes a PrivacyOssConfig with a random weekday and time. Runs
     * only while the manager reports it is not yet upgraded.
     */
    private void upgradeAACfg(){
        PrivacyConfigMgr mgr = PrivacyConfigMgr.getInstance(mContext);
        if(mgr == null || mgr.isUpgraded())
        {
            return;
        }
        boolean oas;
        int oss;
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
        oas = pref.getBoolean("aa_settings_realtimescan", true);
        if(Logger.isLoggable(TAG, Log.DEBUG)){
            Logger.d(TAG, "oas = " + oas);
        }

        String ossStr = pref.getString("aa_settings_urldata_interval", "24");
        if(Logger.isLoggable(TAG, Log.DEBUG)){
            Logger.d(TAG, "ossStr = "+ ossStr);
        }

        // A non-numeric stored interval falls back to 24 and is logged.
        try {
            oss = Integer.parseInt(ossStr);
        } catch (Exception e) {
            oss = 24;
            Logger.e(TAG, "", e);
        }
        int day = getRandomWeekDay();
        int randomTime = getRandomTime();
        // interval in hours: daily (1) or weekly (2) scan
        int type = 1;
        // 24 and 0 map to type 1 and 168 to type 2; any other interval keeps the type 1 set above.
        switch(oss){
            case 24:
            case 0:
                type = 1;
                break;
            case 168:
                type = 2;
                break;
        }
        PrivacyOssConfig conf = new PrivacyOssConfig(type, day, randomTime);
        if(Logger.isLoggable(TAG, Log.DEBUG)){
            Logger.d(TAG, "ossConfig = " + conf);
        }
        mgr.setOasEnable(oas);
        mgr.setOssConfig(conf);
        // The old keys are removed with commit, which writes synchronously, so they are gone
        // before the method returns.
        SharedPreferences.Editor edit = pref.edit();
        edit.remove("aa_settings_urldata_interval");
        edit.remove("aa_settings_realtimescan");
        edit.commit();
    }

    /**
     * Reads showSettingsReminder from the old privacydb database when the file exists and stores
     * it in AppPrivacyCfgManager; the value stays true when the row or value is missing or the
     * read throws.
     */
    private void upgradeAADataBase(){
        SQLiteDatabase db = null;
        Cursor cursor = null;
        boolean showReminder = true;
        File dbFile = mContext.getDatabasePath("privacydb");
        if(dbFile == null || !dbFile.exists()){
            return;
        }
        try{
            db = SQLiteDatabase.openDatabase(dbFile.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);
            cursor = db.query("aasetting", null, "settingname = ?", new String[]{"showSettingsReminder"}, null, null, null);
            // Column index 1 is read as the value; Boolean.parseBoolean yields true only for
            // "true" in any letter case, so any other text stores false.
            if(cursor.moveToFirst()){
    	        if(!cursor.isNull(1)){
    	            String val = cursor.getString(1);
    	            if(val != null){
    	                showReminder = Boolean.parseBoolean(val);
    	            }
    	        }
            }
            if(Logger.isLoggable(TAG, Log.DEBUG)){
                Logger.d(TAG, "showReminder = " + showReminder);
            }
        } catch(Exception e){
            Logger.e(TAG, "", e);
        } finally {
            if(cursor != null){
                cursor.close();
            }
            if(db != null){
                db.close();
            }
            // The old database is deleted and the reminder stored even when the query failed, so a
            // later call finds no file and returns early.
            mContext.deleteDatabase("privacydb");
            AppPrivacyCfgManager mgr =  com.zenrivio.ap.managers.AppPrivacyCfgManager.getInstance(mContext);
    	    if(mgr != null){
    	        mgr.setShowSettingsReminder(showReminder);
    	    }
        }
    }

    /**
     * Clears the privacy manager's data and resets the values held in APStorage.
     */
    @Override
    public void clearUserData() {
        Logger.d(TAG, "clearUserData()");
        AppPrivacyManager.getInstance(mContext).clearData();
        APStorage.reset(mContext);
        return;
    }

    /**
     * Registers for license and locale callbacks, calls onLicenseChanged once so the current
     * license state is applied without waiting for a change, then starts the accessibility
     * first-use notification.
     */
    @Override
    public void initialize() {
        LicenseManagerDelegate lmd = new LicenseManagerDelegate(mContext);
        lmd.registerLicenseObserver(this);
        LocaleChangedManager.getInstance(mContext).addObserver(this);

        onLicenseChanged();
        AccessibilityNtfForFTUE.start(mContext);
    }

    /**
     * Runs on every license callback: the initial scan flag and share threshold are pushed each
     * time, while enable and disable work runs only when the feature flag differs from mEnabled.
     */
    @Override
    public void onLicenseChanged() {
        boolean initialScanEnable = StateManager.getInstance(mContext).isAPInitialScanEnable();
        AppPrivacyManager.getInstance(mContext).setInitialScanEnable(initialScanEnable);
        Logger.d(TAG, "onLicenseChanged");
        LicenseManagerDelegate lmd = new LicenseManagerDelegate(mContext);
        final boolean enabled = lmd.isFeatureEnabled(mContext.getString(R.string.feature_aa));
        // Comparing with mEnabled keeps repeated callbacks with the same state from reinitializing
        // the SDK or re-running the upgrade check.
        if (enabled != mEnabled) {
            mEnabled = enabled;
            if (mEnabled) {
                // The SDK is enabled and configured before the migration runs, then notifications
                // are resent.
                initApSDK();
                doUpgrade();
                NotificationMgr.getInstance(mContext).resendNotification();
            } else {
                NotificationTray ntfTray = NotificationTray.getInstance(mContext);
                ntfTray.cancel(mContext.getResources().getInteger(R.integer.ap_ntf_new_app_id));
                AppPrivacyMgr.getInstance(mContext).setEnable(false);
            }
        }
        
        ShareManager sm = ShareManager.getInstance(mContext);
        // The threshold comes from APStorage and is 5 when unset.
        sm.setThreshold("ap_share", APStorage.getInt(mContext, APStorage.SHARE_THRESHOLD, APStorage.DEFAULT_SHARE_THRESHOLD));
    }

    /**
     * Work runs on AsyncExecutor, not the calling thread; notifications are always resent, the SDK
     * locale only while the feature is enabled.
     */
    @Override
    public void onLocaleChanged() {
        AsyncExecutor.execute(new Runnable() {
            @Override
            public void run() {
                NotificationMgr.getInstance(mContext).resendNotification();
                if (mEnabled) {
                    updateLocale();
                }
            }
        });
    }
}
