/*
 * Shows and handles the wearable settings screen. loadPreferences reads config switches, license
 * flags and the registration flag, and finds the preference objects. refreshPreferences then adds
 * or removes categories and entries to match them, and ends with a visibility pass driven by the
 * stored main wear switch. onPreferenceChange runs before a new value is saved, so the handlers
 * read the old stored value and invert it. Each handler may send an analytics report or push the
 * notify and vibrate flags to the watch through WearSyncManager.
 */
package com.lorberia.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import com.zenrivio.fragment.toolkit.PreferenceFragment;
import com.zenrivio.license.LicenseManagerDelegate;
import com.zenrivio.preference.OnOffPreference;
import com.zenrivio.preference.PreferenceCategory;
import com.zenrivio.provider.User;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportManager;
import com.zenrivio.report.ReportManagerDelegate;
import com.zenrivio.report.builder.ReportBuilder;
import com.zenrivio.resources.R;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.MSSComponentConfig;
import com.zenrivio.wsstorage.StateManager;
import com.lorberia.sync.WearSyncManager;

public class WearSettingsManagerFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener {

    /**
     * Keys used both to look up preferences on the screen and to read their stored values from the
     * default SharedPreferences.
     */
    private static String notifyWatchKey = "pref_wear_notify_watch";
    private static String vibrateWatchKey = "pref_wear_vibrate_watch";

    private static String lockDeviceKey = "pref_wear_lock_device";
    private static String soundKey = "pref_wear_sound";

    private static String notifyDeviceKey = "pref_wear_notify_device";

    private static String settingsKey = "pref_wear_settings";

    private static String disconnectPhoneSettingsKey = "pref_wear_disconnect_phone_settings";
    private static String disconnectWatchSettingsKey = "pref_wear_disconnect_watch_settings";
    private static String additionalSettingsKey = "pref_wear_additional_settings";


    /**
     * Categories found once in loadPreferences; their visibility is switched by adding or removing
     * the whole category from preferenceScreen.
     */
    private PreferenceCategory disconnectPhoneCategory;
    private PreferenceCategory disconnectWatchCategory;
    private PreferenceCategory additionalCategory;

    private PreferenceScreen preferenceScreen;


    private OnOffPreference notifyWatchPref;
    private OnOffPreference vibrateWatchPref;

    private OnOffPreference lockDevicePref;
    private OnOffPreference soundPref;

    private OnOffPreference notifyDevicePref;

    private OnOffPreference settingsPref;

    /**
     * License flags: visible decides whether an entry is shown at all, and enabled decides whether
     * a shown entry can be changed.
     */
    private boolean lockFeatureVisible;
    private boolean wsFeatureVisible;

    private boolean lockFeatureEnabled;
    private boolean wsFeatureEnabled;
    private boolean userRegistered;

    private boolean disconnectEnabled;
    private boolean notificationEnabled;

    /**
     * Mirrors the main wear switch; its initial true is overwritten by refreshPreferences before
     * any visibility decision.
     */
    private boolean wearEnabled = true;
    /**
     * Codes passed to updateWatchSetting to pick which of the two watch flags it flips.
     */
    private  int notifyWatchCode = 0;
    private int vibrateWatchCode = 1;
    /**
     * Must run before refreshPreferences and before the listeners are set, since both use the
     * fields it fills; it only reads state and changes nothing on screen.
     */
    private void loadPreferences() {
        ConfigManager configManager = ConfigManager.getInstance(getActivity());
       disconnectEnabled = configManager.getBooleanConfig(ConfigManager.Configuration.WATCH_MANAGER_DISCONNECT);
       notificationEnabled = configManager.getBooleanConfig(ConfigManager.Configuration.WATCH_MANAGER_NOTIFICATION);
        userRegistered = User.getBoolean(getActivity(), "user_registered");
        settingsPref = (OnOffPreference) findPreference(settingsKey);

        disconnectPhoneCategory = (PreferenceCategory) findPreference(disconnectPhoneSettingsKey);
        disconnectWatchCategory = (PreferenceCategory) findPreference(disconnectWatchSettingsKey);
        additionalCategory = (PreferenceCategory) findPreference( additionalSettingsKey );

        //watch settings
        notifyWatchPref = (OnOffPreference) findPreference( notifyWatchKey );
        vibrateWatchPref = (OnOffPreference) findPreference( vibrateWatchKey );

        //Disconnect settings
        notifyDevicePref = (OnOffPreference) findPreference( notifyDeviceKey );
        lockDevicePref = (OnOffPreference) findPreference( lockDeviceKey );
        soundPref = (OnOffPreference) findPreference( soundKey );

        // Each flag query builds its own LicenseManagerDelegate; the lock flags gate
        // lockDevicePref and the ws flags gate soundPref in refreshPreferences.
        lockFeatureEnabled = new LicenseManagerDelegate(getActivity()).isFeatureEnabled(getActivity().getString(R.string.feature_lock));
        lockFeatureVisible = new LicenseManagerDelegate(getActivity()).isFeatureVisible(getActivity().getString(R.string.feature_lock));
        wsFeatureEnabled = new LicenseManagerDelegate(getActivity()).isFeatureEnabled(getActivity().getString(R.string.feature_ws));
        wsFeatureVisible = new LicenseManagerDelegate(getActivity()).isFeatureVisible(getActivity().getString(R.string.feature_ws));

        preferenceScreen = getPreferenceScreen();

    }

    /**
     * Reads both watch flags from StateManager, flips the one chosen by code and sends both to the
     * watch; for example, code 1 with notify true and vibrate true sends notify true and vibrate
     * false. Any other code sends the stored values unchanged.
     */
    private void updateWatchSetting(int code) {

        StateManager stateManager = StateManager.getInstance(getActivity());
        boolean notifyWatchEnabled;
        boolean isWatchVibrateEnabled;
        notifyWatchEnabled = stateManager.isNotifyWatchEnabled();
        isWatchVibrateEnabled = stateManager.isVibrateWatchEnabled();

        if (code == notifyWatchCode) {
            isWatchVibrateEnabled = isWatchVibrateEnabled;
            notifyWatchEnabled = !notifyWatchEnabled;

        }else if (code == vibrateWatchCode){
            isWatchVibrateEnabled = !isWatchVibrateEnabled;
            notifyWatchEnabled = notifyWatchEnabled;

        }



        WearSyncManager wearSyncManager = WearSyncManager.getInstance();
        wearSyncManager.sendNotificationSettings(getActivity(), notifyWatchEnabled, isWatchVibrateEnabled);

    }

    /**
     * Pass reverse as true from onPreferenceChange, where storage still holds the old switch
     * value. Only a pass with reverse true and the switch off sends a "wearable disabled" report.
     */
    private void updateSettingsVisibility(boolean reverse) {
        wearEnabled = getBooleanPref(settingsKey);
        if (reverse )  {
            wearEnabled = invert(wearEnabled);
        }

        // Showing needs the matching config switch: the two disconnect categories follow
        // disconnectEnabled, while the additional category needs notificationEnabled and EBO
        // displayed, and gets its enabled state from EBO before it is added.
        if (wearEnabled) {
            if (disconnectEnabled) {
                preferenceScreen.addPreference(disconnectPhoneCategory);
                preferenceScreen.addPreference(disconnectWatchCategory);

            }
                if ( notificationEnabled) {
                    if ( MSSComponentConfig.EBO.isDisplayed(getActivity())) {
                        additionalCategory.setEnabled( MSSComponentConfig.EBO.isEnabled(getActivity()) );
                        preferenceScreen.addPreference( additionalCategory );
                    }
                }


        } else {
            // Removal mirrors the show branch condition by condition, so a category added there is
            // the one taken away here.
            if (reverse) {
                reportWearableDisabled();
            }
            if (disconnectEnabled) {
                preferenceScreen.removePreference(disconnectPhoneCategory);
                preferenceScreen.removePreference(disconnectWatchCategory);
            }
                if ( notificationEnabled ) {
                    if ( MSSComponentConfig.EBO.isDisplayed(getActivity())) {
                        preferenceScreen.removePreference( additionalCategory );
                    }
                }


        }
    }

    /**
     * Absent keys read as false, so a main wear switch that was never stored counts as off.
     */
    private boolean getBooleanPref( String key ) {
        final SharedPreferences prefs =  PreferenceManager.getDefaultSharedPreferences( getActivity() );
        return prefs.getBoolean( key , false );
    }
    /**
     * Runs once from onCreatePreferences. It first sets categories from config alone, then gates
     * the lock and sound entries on registration and license, and finally lets
     * updateSettingsVisibility hide the categories if the wear switch is off. For example, with
     * disconnectEnabled true and the switch off, the disconnect categories are added here and
     * removed again without a report, since reverse is false.
     */
    private void refreshPreferences() {
        wearEnabled = getBooleanPref( settingsKey );
        if (disconnectEnabled) {
            preferenceScreen.addPreference(disconnectPhoneCategory);
            preferenceScreen.addPreference(disconnectWatchCategory);
        }else {
            preferenceScreen.removePreference(disconnectPhoneCategory);
            preferenceScreen.removePreference(disconnectWatchCategory);
        }
        if ( notificationEnabled) {
            if ( MSSComponentConfig.EBO.isDisplayed(getActivity()) ) {
                preferenceScreen.addPreference(additionalCategory);
                additionalCategory.setEnabled( MSSComponentConfig.EBO.isEnabled(getActivity()) );
            }else { preferenceScreen.removePreference(additionalCategory);}
        }

        // Shown only for a registered user whose license makes the lock feature visible; the
        // license enabled flag decides whether it can be toggled.
        if (lockFeatureVisible && userRegistered) {
            disconnectPhoneCategory.addPreference(lockDevicePref);
            if (lockFeatureEnabled){
                lockDevicePref.setEnabled(true);
            } else {lockDevicePref.setEnabled(false);}
        } else {
            disconnectPhoneCategory.removePreference(lockDevicePref);
        }

        // Same rule as the lock entry, using the ws feature flags for the sound entry.
        if (userRegistered && wsFeatureVisible) {
            disconnectPhoneCategory.addPreference(soundPref);
            if (wsFeatureEnabled) {
                soundPref.setEnabled(true);
            }else {
                soundPref.setEnabled(false);
            }
        } else {
            disconnectPhoneCategory.removePreference(soundPref);

        }
        updateSettingsVisibility( false );

    }

    private boolean invert( final boolean value ) {
        return !value;
    }
    /**
     * Storage still holds the pre-change value, so !invert(x) is x itself: a stored true means the
     * switch is being turned off, and that is reported.
     */
    private void onNotifyWatchToggled() {

        boolean isWatchEnabled = getBooleanPref(notifyWatchKey);
        if ( !invert( isWatchEnabled ) ){
            reportWatchNotifyDisabled();
        }


    }

    /**
     * Triggered when the user changes the device notification preference
     */
    private void onNotifyDeviceToggled( ) {

        // Same pattern as the watch toggle: a stored true means the device notification is going
        // off, and it gets reported with the Device label.
        boolean isDeviceConnect = getBooleanPref(notifyDeviceKey);
        if ( !invert( isDeviceConnect ) ){
            reportDeviceNotifyDisabled();
        }
    }

    /**
     * Inverting the stored value gives the value being set. Turning on sends the stored notify and
     * vibrate prefs, which default to true when never saved; turning off sends both as false.
     */
    private void onSettingsToggled( ) {
        WearSyncManager wearSyncManager = WearSyncManager.getInstance();
        if (invert( getBooleanPref(settingsKey))) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            boolean isNotifyWatchEnabled = prefs.getBoolean(notifyWatchKey, true);
            boolean isVibrateWatchEnabled = prefs.getBoolean(vibrateWatchKey, true);
            wearSyncManager.sendNotificationSettings(getActivity(), isNotifyWatchEnabled, isVibrateWatchEnabled);

        } else {
            wearSyncManager.sendNotificationSettings(getActivity(), false, false);
        }
    }

    /**
     * Sends an event only when the report manager is available; otherwise the change goes
     * unrecorded.
     */
    private void reportWearableDisabled() {
        ReportManager mRM = new ReportManagerDelegate(getActivity());
        if (mRM.isAvailable()) {
            Report report = ReportBuilder.build("event");
            report.putField("event", "settings_wearable_disabled");
            report.putField("category", "Settings");
            report.putField("action", "Wearable Disabled");
            report.putField("feature", "General");
            report.putField("interactive", "true");
            report.putField("userInitiated", "true");
            report.putField("screen", "Settings - Wearable");
            report.putField("desired", "false");
            mRM.report(report);
        }

    }

    /**
     * Shares its event name and action with reportWatchNotifyDisabled; the label field, Device
     * here, tells them apart.
     */
    private void reportDeviceNotifyDisabled() {
        ReportManager mRM = new ReportManagerDelegate(getActivity());
        if (mRM.isAvailable()) {
            Report report = ReportBuilder.build("event");
            report.putField("event", "settings_wearable_disconnet_notify_disabled");
            report.putField("category", "Settings");
            report.putField("action", "Wearable Disconnect Notification Disabled");
            report.putField("feature", "General");
            report.putField("interactive", "true");
            report.putField("userInitiated", "true");
            report.putField("screen", "Settings - Wearable");
            report.putField("label", "Device");
            report.putField("desired", "false");
            mRM.report(report);
        }

    }

    private void reportWatchNotifyDisabled() {
        ReportManager mRM = new ReportManagerDelegate(getActivity());
        if (mRM.isAvailable()) {
            Report report = ReportBuilder.build("event");
            report.putField("event", "settings_wearable_disconnet_notify_disabled");
            report.putField("category", "Settings");
            report.putField("action", "Wearable Disconnect Notification Disabled");
            report.putField("feature", "General");
            report.putField("interactive", "true");
            report.putField("userInitiated", "true");
            report.putField("screen", "Settings - Wearable");
            report.putField("label", "Wearable");
            report.putField("desired", "false");
            mRM.report(report);
        }

    }


    @Override
    protected void onCreatePreferences(Bundle savedInstanceState) {
        super.onCreatePreferences( savedInstanceState );
        loadPreferences();
        refreshPreferences();


        // Only these four entries get a listener; changes to lockDevicePref and soundPref are
        // saved without any handling here.
        settingsPref.setOnPreferenceChangeListener( this );

        notifyWatchPref.setOnPreferenceChangeListener( this );
        vibrateWatchPref.setOnPreferenceChangeListener( this );
        notifyDevicePref.setOnPreferenceChangeListener( this );
    }

    @Override
    protected void onInitializeAttributes(Context context) {
        super.onInitializeAttributes( context );
        // Inherited attributes naming the screen and choosing the preference XML resource and the
        // title it shows.
        mAttrName = "mms_wearable";
        mAttrPreferences = R.xml.preference_wear_settings;
        mAttrTitle = context.getText( R.string.wear_manager );


    }

    /**
     * Called before the new value is saved, which is why the handlers invert what they read from
     * storage. Returning true accepts every change, so Android stores it.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        if ( preference == notifyWatchPref ) {
            onNotifyWatchToggled();
            // Reports first from stored preferences, then sends the flipped StateManager flags to
            // the watch.
            updateWatchSetting( notifyWatchCode );
        } else if ( preference == notifyDevicePref ) {
            onNotifyDeviceToggled( );

        } else if (preference==vibrateWatchPref) {
            updateWatchSetting( vibrateWatchCode );
        }else if ( preference == settingsPref ) {
            // Pushes to the watch before updating visibility; updateSettingsVisibility with
            // reverse true also sends the disabled report when the switch goes off.
            onSettingsToggled( );
            updateSettingsVisibility( true );

        }

        return true;
    }
}
