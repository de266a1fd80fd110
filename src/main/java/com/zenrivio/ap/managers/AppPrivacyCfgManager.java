/*
 * Stores app-privacy settings in one private SharedPreferences file through a lazily created
 * singleton. The first getInstance writes true for the three show-flags if they are absent.
 * Getters read with a default, and setters commit each value immediately. The integer scan state
 * is stored as a long and cast back on read.
 */
package com.zenrivio.ap.managers;

import android.content.Context;
import android.content.SharedPreferences;

public final class AppPrivacyCfgManager {

    private Context mContext = null;

    // file name used for AP
    public static final String PREFS_AP = "MMS_AP_CONFIG_PREF";

    public static final String SHOW_AP_AUTOSETTING_REMINDER = "ShowAPAutoSettingReminder";

    public static final String SHOW_AP_TUTORIAL = "ShowAPTutorial";

    public static final String SHOW_AP_TRUSTNOTABLE_ALERT = "ShowAPTrustNotableAlert";

    public static final String LAST_TIME_AP_FULLSCAN = "LastAPFullScanTime";

    public static final String STATE_AP_INITIAL_SCAN = "InitialScanState";
    
    public static final String STATE_AP_AUTO_INITIAL_SCAN_ENABLE = "InitialScanEnableState";

    private static AppPrivacyCfgManager mInstance = null;

    private AppPrivacyCfgManager(Context context) {
        mContext = context.getApplicationContext();
    }

    private boolean getBooleanPolicy(String name, boolean defaultValue) {
        SharedPreferences pref = mContext.getSharedPreferences(PREFS_AP,
                Context.MODE_PRIVATE);
        return pref.getBoolean(name, defaultValue);
    }

    /**
     * Returns null when no instance exists yet and the context is null.
     */
    public static synchronized AppPrivacyCfgManager getInstance(Context context) {
        if (mInstance == null && context != null) {
            mInstance = new AppPrivacyCfgManager(context);
            mInstance.mContext = context.getApplicationContext();
            // Defaults are written only for keys not yet present, so stored choices survive. init
            // runs again only after setInstanceToNull.
            mInstance.init();
        }
        return mInstance;
    }

    private long getLongPolicy(String name, long defaultValue) {
        SharedPreferences pref = mContext.getSharedPreferences(PREFS_AP,
                Context.MODE_PRIVATE);
        return pref.getLong(name, defaultValue);
    }

    private void init() {
        final SharedPreferences pref = mContext.getSharedPreferences(
                PREFS_AP, Context.MODE_PRIVATE);
        /*
         * store default values for keys that are not stored yet
         */
        if (!pref.contains(SHOW_AP_AUTOSETTING_REMINDER)) {
            setBooleanPolicy(SHOW_AP_AUTOSETTING_REMINDER, true);
        }
        if (!pref.contains(SHOW_AP_TUTORIAL)) {
            setBooleanPolicy(SHOW_AP_TUTORIAL, true);
        }
        if (!pref.contains(SHOW_AP_TRUSTNOTABLE_ALERT)) {
            setBooleanPolicy(SHOW_AP_TRUSTNOTABLE_ALERT, true);
        }
    }

    private void setBooleanPolicy(String name, boolean value) {
        SharedPreferences pref = mContext.getSharedPreferences(PREFS_AP,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(name, value);
        // commit writes synchronously, so the value is stored before the method returns.
        editor.commit();
    }

    /**
     * The next getInstance builds a new instance and runs init again.
     */
    public static synchronized void setInstanceToNull() {
        if (mInstance != null) {
            mInstance = null;
        }
    }

    private void setLongPolicy(String name, long value) {
        SharedPreferences pref = mContext.getSharedPreferences(PREFS_AP,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putLong(name, value);
        editor.commit();
    }

    public int getInitScanState(int defaultValue) {
        // Written as a long by saveInitScanState from an int, so the cast back returns the saved
        // value.
        return (int)getLongPolicy(STATE_AP_INITIAL_SCAN,
                defaultValue);
    }

    public long getLastScanTime(long defaultValue) {
        return getLongPolicy(LAST_TIME_AP_FULLSCAN, defaultValue);
    }
    
    public boolean isInitialScanEnable(){
        // Defaults to true when never set, and resetData leaves this key in place.
        return getBooleanPolicy(STATE_AP_AUTO_INITIAL_SCAN_ENABLE, true);
    }

    public boolean needShowSettingReminder() {
        return getBooleanPolicy(
                AppPrivacyCfgManager.SHOW_AP_AUTOSETTING_REMINDER, true);
    }

    public boolean needShowTrustAlert() {
        return getBooleanPolicy(SHOW_AP_TRUSTNOTABLE_ALERT, true);
    }

    public boolean needShowTutorial() {
        return getBooleanPolicy(SHOW_AP_TUTORIAL, true);
    }

    /**
     * Removes five keys. Afterwards the show-flags read as their getters' default of true until
     * written again, because init is not rerun. The auto initial-scan flag is kept.
     */
    public synchronized void resetData() {
        SharedPreferences pref = mContext.getSharedPreferences(PREFS_AP,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.remove(SHOW_AP_AUTOSETTING_REMINDER);
        editor.remove(SHOW_AP_TUTORIAL);
        editor.remove(SHOW_AP_TRUSTNOTABLE_ALERT);
        editor.remove(LAST_TIME_AP_FULLSCAN);
        editor.remove(STATE_AP_INITIAL_SCAN);
        editor.commit();
    }

    public void saveInitScanState(int state) {
        setLongPolicy(STATE_AP_INITIAL_SCAN, state);
    }

    public void saveLastScanTime(long time) {
        setLongPolicy(LAST_TIME_AP_FULLSCAN, time);
    }
    
    public void setInitialScanEnable(boolean enable){
        setBooleanPolicy(STATE_AP_AUTO_INITIAL_SCAN_ENABLE, enable);
    }

    public void setShowSettingsReminder(boolean ifShow) {
        setBooleanPolicy(
                AppPrivacyCfgManager.SHOW_AP_AUTOSETTING_REMINDER, ifShow);
    }

    public void setShowTrustAlert(boolean ifShow) {
        setBooleanPolicy(SHOW_AP_TRUSTNOTABLE_ALERT, ifShow);
    }

    public void setShowTutorial(boolean ifShow) {
        setBooleanPolicy(SHOW_AP_TUTORIAL, ifShow);
    }
}
