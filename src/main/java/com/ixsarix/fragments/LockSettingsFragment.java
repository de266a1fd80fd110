/*
 * Builds a settings screen for lock-related options and keeps it in step with device state. The
 * options are an alarm on lock, automatic location sending, airplane-mode lock, a lock message,
 * and a capture camera with its attempt count; reminder entries for turning on GPS and device
 * admin sit alongside them. setupPreferences, run from onCreatePreferences, removes, disables or
 * wires each entry from feature flags, device type and stored PolicyManager values. The lifecycle
 * callbacks re-check the GPS and admin reminders and attach or detach their listeners. User edits
 * arrive in onPreferenceChange and onPreferenceClick, which write policies, start other screens
 * and send analytics reports when an option is switched off; results from those screens come back
 * through onActivityResult.
 */
package com.ixsarix.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.location.GpsStatus;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.DialogPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.util.Log;
import android.widget.EditText;

import com.intel.android.concurrent.AsyncExecutor;
import com.intel.android.log.Logger;
import com.zenrivio.fragment.toolkit.PreferenceFragment;
import com.zenrivio.monitor.AppMonitorPolicy;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportManager;
import com.zenrivio.report.ReportManagerDelegate;
import com.zenrivio.report.builder.ReportBuilder;
import com.zenrivio.resources.R;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.StateManager;
import com.ixsarix.dataStorage.PolicyManager;
import com.ixsarix.dataStorage.WSConfigManager;
import com.ixsarix.dataStorage.WSFeatureConfig;
import com.ixsarix.managers.DeviceManager2;
import com.ixsarix.utils.CommonPhoneUtils;
import com.ixsarix.utils.PhoneUtils;
import com.ixsarix.utils.StringUtils2;
import com.ixsarix.utils.QuaveVexIntents;

/**
 * Receives its own preference change and click callbacks and GPS status events. The admin entry is
 * watched through a ContentObserver held in a field rather than an interface.
 */
public class LockSettingsFragment extends PreferenceFragment implements
        Preference.OnPreferenceChangeListener, GpsStatus.Listener, Preference.OnPreferenceClickListener {

	/**
	 * Assigned in setupPreferences only when the device has GPS, and set to null otherwise. Every
	 * lifecycle method and updateGpsPreference checks for null first, so null means GPS tracking
	 * on this screen is off.
	 */
	private LocationManager locationManager;
	/**
	 * -1 marks an order that was never read from the XML entries.
	 */
	private final int initialOrder = -1;
	/**
	 * Read from the XML GPS entry in setupPreferences, before that entry can be removed, so a
	 * later re-created entry can go back in the same slot.
	 */
	private int gpsPrefOrder = initialOrder;
	/**
	 * Read from the XML admin entry in setupPreferences, before it may be removed. Reused by both
	 * re-created reminder entries.
	 */
	private int adminPrefOrder = initialOrder;

    private final static String LOG_TAG = "LockSettingsFragment";


    /**
     * Supplies the base class with this screen's name, preference XML resource and title.
     */
    @Override
    protected void onInitializeAttributes(Context context) {
    	mAttrName = "lock";
    	mAttrPreferences = R.xml.preference_lock;
    	mAttrTitle = context.getText(R.string.ws_missing_device_title);
    }
    
    /**
     * The GPS and admin reminders are refreshed here because either state can change while the
     * screen is stopped, for example in the system settings opened from this screen.
     */
    @Override
    public void onStart() {
    	super.onStart();
    	
    	if (locationManager != null) {
    		
    		// Runs before the listener is added, so the entry is right even if no GPS event ever
    		// arrives.
    		updateGpsPreference();
    	
    		try {
    			// This can throw a SecurityException without location permission, or an
    			// UnsupportedOperationException. Either one is only logged, and the screen then
    			// works without live GPS updates.
    			locationManager.addGpsStatusListener(this);
    		} catch (SecurityException | UnsupportedOperationException e) {
    			Logger.warn(LOG_TAG, "", e);
    		}
    	}
    	
    	// Non-null only when setupPreferences kept the admin entry, so this doubles as the flag
    	// for admin tracking.
    	if (adminStateObserver != null) {
    		
    		// Runs before registering, so a change in admin state while the screen was stopped is
    		// both shown and reported.
    		updateAdminPreference();
    		
            Activity activity = getActivity();
    		// Watches the admin URI and its descendants. Each change runs updateAdminPreference on
    		// the AsyncExecutor handler. This is paired with the unregister call in onStop.
    		activity.getContentResolver().registerContentObserver(
    				DeviceManager2.getInstance(activity).getAdminUri(),
    				true, adminStateObserver);
    	}
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	// Re-reads the capture camera state on every resume, for example after returning from the
    	// PIN screen that onActivityResult handles.
    	updateCaptureCamPrefs();
        // Catches the same exceptions as onStart, so a refused registration never stops the
        // resume.
        if (locationManager != null) {
            try {
                locationManager.addGpsStatusListener(this);
            } catch (SecurityException | UnsupportedOperationException e) {
                Logger.warn(LOG_TAG, "", e);
            }
        }

        // While the monitor policy is unavailable, an open lock message dialog is closed on
        // resume.
        if (AppMonitorPolicy.getInstance(getActivity()).getCurrentPolicy()
                == AppMonitorPolicy.MonitorPolicy.POLICY_UNAVAILABLE) {
                // The cast assumes the XML entry under this key is a DialogPreference subtype.
                final DialogPreference preferenceLockMsg = (DialogPreference) findPreference("pref_lock_msg_key");
                if (preferenceLockMsg != null && preferenceLockMsg.getDialog() != null) {
                        preferenceLockMsg.getDialog().dismiss();
                    }
            }
    }
    
    @Override
    public void onStop() {
    	super.onStop();
    	if (locationManager != null) {
    		try {
    			// Matches the registration made in onStart and onResume.
    			locationManager.removeGpsStatusListener(this);
    		} catch (UnsupportedOperationException e) {
    			// Android 12 and later refuse GpsStatus listeners to apps targeting it: none was added
    		}
    	}
    	if (adminStateObserver != null) {
    		// Keeps the observer from firing against a stopped fragment. It is registered again in
    		// the next onStart.
    		getActivity().getContentResolver().unregisterContentObserver(adminStateObserver);
    	}
        // getActivity() can be null here, so the admin snapshot is skipped in that case.
        if (getActivity() != null) {
            // Stores the admin state seen when leaving the screen. The hasAdminStateChanged call
            // in the next onStart then compares against it, and a change made while the user was
            // away triggers reportUninstallProtection.
            lastAdminEnabled = DeviceManager2.getInstance(getActivity()).isAdminActive();
        }
    }
    
    @Override
    public void onGpsStatusChanged(int event) {
    	// Only the start, stop and first-fix events re-check the provider. Satellite status
    	// updates fall to default and are ignored.
    	switch (event) {
    		case GpsStatus.GPS_EVENT_FIRST_FIX:
    		case GpsStatus.GPS_EVENT_STARTED:
    		case GpsStatus.GPS_EVENT_STOPPED:
    			updateGpsPreference();
    			break;
    		default:
    			break;
    	}
    }
    
    /**
     * Shows the "set GPS" reminder only while the GPS provider is off. It removes the reminder
     * once the provider is on, and re-creates it on demand if setupPreferences had removed it.
     */
    private void updateGpsPreference() {
    	Activity activity = getActivity();
    	if (activity == null) {
    		return;
    	}
    	
        // The category that holds the reminder entries; all additions and removals go through it.
        PreferenceCategory button = (PreferenceCategory)
                findPreference("pref_lock_key");
        // findPreference returns null once the entry has been removed, which is how the code tells
        // whether the reminder is currently shown.
        Preference setGpsPreference = findPreference("pref_set_gps_key");
        
        // This check comes after the lookups but before any use, so a device without GPS never
        // gets the reminder back.
        if (null == locationManager) {
        	return;
        }
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
    		// GPS is turned on. Remove
    		if (null != setGpsPreference) {
    			button.removePreference(setGpsPreference);
    		}
        } else {
        		// GPS is turned off. Add
        	if (setGpsPreference == null) {
    			// Create and initialize the preference lazily.
    			setGpsPreference = new com.zenrivio.preference.Preference(activity);
                // The key must match the XML key, so the next findPreference call finds this
                // object and does not create a duplicate.
                setGpsPreference.setKey("pref_set_gps_key");
                setGpsPreference.setSummary(
        			R.string.ws_pref_set_gps_summary);
                // When the admin entry is absent, the GPS entry takes the admin slot; otherwise it
                // keeps its own recorded slot. For example, with admin at order 3 and GPS at 4,
                // removing the admin entry puts the GPS entry at 3. Both values stay -1 if
                // setupPreferences never recorded them.
                setGpsPreference.setOrder(findPreference("pref_set_admin_key") == null
                        ? adminPrefOrder
                        : gpsPrefOrder
                );
        	}
        	
        	button.addPreference(setGpsPreference);
        	
        	// The listener is set again on each call, so both the XML entry and a re-created one
        	// open location settings from onPreferenceClick.
        	setGpsPreference.setOnPreferenceClickListener(this);
            // The title is HTML: the plain title text followed by the "off" label in the reminder
            // color. Masking with 0x00FFFFFF drops the alpha byte so %06X prints exactly six
            // digits; for example, 0xFFE53935 becomes "E53935".
            setGpsPreference.setTitle(
                Html.fromHtml(String.format(
                    "<font>%s</font><font color=\"#%06X\">%s</font>",
                    activity.getString(R.string.ws_pref_set_gps_title),
                    activity.getResources().getColor(R.color.text_reminder) & 0x00FFFFFF,
                    activity.getString(R.string.state_off))
                ));
        }
    }

    /**
     * Applies the same show-or-hide pattern to the device admin reminder, and also reports
     * whenever the admin state differs from the last one recorded.
     */
    private void updateAdminPreference() {
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        
        PreferenceCategory button = (PreferenceCategory)
                findPreference("pref_lock_key");
        Preference setAdminPreference = findPreference("pref_set_admin_key");
        
        // A null observer means setupPreferences removed the admin entry for good, so it must not
        // be added back here.
        if (adminStateObserver == null) {
        	return;
        }
        
        // hasAdminStateChanged also updates lastAdminEnabled, so it is called exactly once per
        // update to report each transition only once.
        if (hasAdminStateChanged()) {
            reportUninstallProtection();
        }
        // An active admin hides the reminder. An inactive one shows it with an "off" label.
        if (DeviceManager2.getInstance(activity).isAdminActive()) {
        	// Is an admin, so make sure the preference is not visible.
        	if (setAdminPreference != null) {
        		button.removePreference(setAdminPreference);
        	}
        } else {
        	// Add.
        	if (setAdminPreference == null) {
    			// Create and initialize the preference lazily.
        		setAdminPreference = new com.zenrivio.preference.Preference(activity);
        		setAdminPreference.setKey("pref_set_admin_key");
        		setAdminPreference.setSummary(
                    R.string.ws_pref_set_admin_summary);
                // Uses the admin slot recorded in setupPreferences, or -1 if none was recorded.
                setAdminPreference.setOrder(adminPrefOrder);
        	}
        	
        	button.addPreference(setAdminPreference);
        	
        	setAdminPreference.setOnPreferenceClickListener(this);
            // The prefix text depends on ConfigManager's isOldDeviceAdministrator flag. The
            // colored suffix is built the same way as in the GPS title.
            setAdminPreference.setTitle(Html.fromHtml(String.format(
    			"<font>%s</font><font color=\"#%06X\">%s</font>",
    			activity.getString(ConfigManager.getInstance(
                        getActivity().getApplicationContext()).isOldDeviceAdministrator()
                       ? R.string.ws_dp_state_deviceadmin_prefix
                       : R.string.ws_dp_state_uninstall_protection_prefix
                ),
    			activity.getResources().getColor(R.color.text_reminder) & 0x00FFFFFF,
    			activity.getString(R.string.state_off))
            ));
        }
    }    
    
    
    /**
     * Created in setupPreferences only when the admin entry is supported, and null otherwise.
     * onStart, onStop and updateAdminPreference use the null check to skip admin tracking
     * entirely.
     */
    private ContentObserver adminStateObserver;

    @Override
    public void onCreatePreferences(final Bundle savedInstanceState) {
    	super.onCreatePreferences(savedInstanceState);
    	
    	
    	// Every later lookup by key depends on the entries this call configures.
    	setupPreferences();

    }
    
    /**
     * Static, so the value is shared by every instance and survives re-creation of the fragment
     * within the process. It starts false, so the first check with admin active counts as a
     * change.
     */
    private static boolean lastAdminEnabled = false;

    /**
     * Compares the current admin state with the stored one and then stores the current state. For
     * example, stored false and now active returns true and stores true; an immediate second call
     * returns false.
     */
    private boolean hasAdminStateChanged() {
        final boolean admin = DeviceManager2.getInstance(getActivity()).isAdminActive() != lastAdminEnabled;
        lastAdminEnabled = DeviceManager2.getInstance(getActivity()).isAdminActive();
        return admin;
    }

    /**
     * Configures each entry once: it removes entries that don't apply, disables those whose
     * features are off, and attaches listeners only to entries the user may change. It also
     * records reminder orders and creates the GPS and admin tracking objects.
     */
    private void setupPreferences() {
    	
        final Context context = getActivity().getApplicationContext();
        final PolicyManager policyManager = PolicyManager.sharedInstance(context);
        final ConfigManager configurationManager = ConfigManager.getInstance(context);
        CommonPhoneUtils.checkPhoneCapabilities(context);
        final boolean isTablet = policyManager.isTablet();
        final boolean isRestrictedCountry = WSConfigManager.isRestrictedCountry(context);
        
        boolean lockDeviceDisplayed = WSFeatureConfig.ELock_Device.isDisplayed(context);
        boolean lockDeviceEnabled = WSFeatureConfig.ELock_Device.isEnabled(context);

        configurationManager.isCaptureCamSettingsVisible();
        // Remove the lock options group when lock device is not displayed
        if (!lockDeviceDisplayed)
        {
            // Without the lock device feature, the whole lock options group is removed from the
            // root screen.
            PreferenceGroup lockOptionsGroup = (PreferenceGroup)findPreference(FIND_DEVICE_LOCK_OPTIONS_GROUP_KEY);
            if (lockOptionsGroup != null)
            {
                PreferenceScreen preferenceScreen = getPreferenceScreen();
                if (preferenceScreen != null)
                    preferenceScreen.removePreference(lockOptionsGroup);
            }
        }
        
        Preference alarmPreference;
        // Alarm Option
        if (lockDeviceDisplayed)
        {
            // Looked up only when lock is displayed, and assumed present as a CheckBoxPreference.
            // The stored policy and listener are applied only when lock is enabled.
            alarmPreference = findPreference("pref_alarm_key");
            if (lockDeviceEnabled) {
                ((CheckBoxPreference)alarmPreference).setChecked(policyManager.getAlarmOnLockPolicy());
                alarmPreference.setOnPreferenceChangeListener(this);
                
                alarmPreference.setEnabled(true);
            }
            // This final call leaves the entry enabled exactly when lock is enabled, whatever
            // happened above.
            alarmPreference.setEnabled(lockDeviceEnabled);
        }
        
        Preference sendLocPreference;
        // Auto send location
        sendLocPreference = findPreference("pref_auto_send_location_key");
        final PreferenceCategory button = (PreferenceCategory) findPreference("pref_lock_key");

        // Location sending on lock is kept only on phones outside restricted countries. It is
        // enabled only when location and SIM tracking are on, user options allow SMS, and at least
        // one buddy number exists. Otherwise it is shown unchecked with no listener.
        // updateAutoSendLocationPref repeats this check when the buddy list returns.
        if(!isTablet && !isRestrictedCountry) {
            final boolean enableSendLocOnLock = WSFeatureConfig.ETrack_Location.isEnabled(context)
            && WSFeatureConfig.ETrack_SIM.isEnabled(context)
            && ConfigManager.getInstance(context).canSendSMSByUserOptions() && PolicyManager
            .sharedInstance(context).getBuddyNumbers().size() > 0;

            sendLocPreference.setEnabled(enableSendLocOnLock);
            if(enableSendLocOnLock) {
                ((CheckBoxPreference) sendLocPreference)
                        .setChecked(policyManager.getLocationOnLockPolicy());
                sendLocPreference.setOnPreferenceChangeListener(this);
            }
            else {
                ((CheckBoxPreference) sendLocPreference).setChecked(false);
            }
        }
        else {
            // Tablets and restricted countries lose the entry entirely.
            button.removePreference(sendLocPreference);
        }

        // The low-battery location entry is kept on every device. It depends only on location
        // tracking and is unchecked and inert when that is off.
        sendLocPreference = findPreference("pref_auto_send_location_low_battery_key");
        final boolean enableBatteryCheckBoxStatus = WSFeatureConfig.ETrack_Location.isEnabled(context);
        sendLocPreference.setEnabled(enableBatteryCheckBoxStatus);
        if(enableBatteryCheckBoxStatus) {
            ((CheckBoxPreference) sendLocPreference).setChecked(policyManager.getLocationOnLowBatteryPolicy());
            sendLocPreference.setOnPreferenceChangeListener(this);
        }
        else {
            ((CheckBoxPreference) sendLocPreference).setChecked(false);
        }

        //Lock device in airplane mode
        if(lockDeviceDisplayed) {
            // Null-checked because the entry may already be missing from the XML.
            Preference airlockPref = findPreference("pref_airplane_lock_key");
            if (airlockPref != null) {
                if (Logger.isLoggable(LOG_TAG, Log.DEBUG)) {
                    Logger.debug(LOG_TAG, "nick name is " + policyManager.getDeviceNickname());
                }
                //remove lock options if device is kindle first gen
                if (configurationManager.isKindleFireFirstGen()) {
                    button.removePreference(airlockPref);
                } else {
                    ((CheckBoxPreference) airlockPref).setChecked(policyManager.getAirplaneLockPolicy());
                    airlockPref.setOnPreferenceChangeListener(this);

                    boolean lockAirPref = lockDeviceEnabled;

                    airlockPref.setEnabled(lockAirPref);
                }
            }
        }
        
       // Shares its capture camera logic with onResume.
       updateCaptureCamPrefs();
        
        // Ensure that the "Set Admin" preference is in-line with the current
        // status. SDK 8 is required.
        Preference setAdminPreference;
        // The admin reminder is handled only if the XML still contains it.
        setAdminPreference = findPreference("pref_set_admin_key");
        if (null != setAdminPreference) {
            // The entry needs SDK 8 or later and a passing ConfigManager device check. Its XML
            // order is recorded before any removal, so later re-created reminders can reuse it.
            if ( ((CommonPhoneUtils.getSdkVersion(getActivity()) >= 8) && configurationManager.ifAmazoncheckForKindleFireFirstGen())) {
                adminPrefOrder = setAdminPreference.getOrder();
                if (DeviceManager2.getInstance(context).isAdminActive()) {
                	// Is an admin, so make sure the preference is not visible.
                	button.removePreference(setAdminPreference);
                } else {
                    // The click listener is attached only if lock or the secure-phone menu feature
                    // is enabled. Otherwise the entry stays visible but greyed out.
                    final boolean enableAdminToLock = WSFeatureConfig.ELock_Device
                            .isEnabled(context)
                            || WSFeatureConfig.EMainMenu_SecurePhone
                            .isEnabled(context);
                	if(enableAdminToLock) {
                		setAdminPreference.setOnPreferenceClickListener(this);
                	}
                	else {
                		setAdminPreference.setEnabled(false);
                	}
                }

                // Created even when admin is already active, so that a later deactivation re-adds
                // the reminder through updateAdminPreference.
                adminStateObserver = new ContentObserver(
                                             AsyncExecutor.getHandler()) {
                    @Override
                    public void onChange(final boolean selfChange) {
                    	updateAdminPreference();
                    }
                };

            } else {
            	// A null observer turns off admin tracking in onStart, onStop and
            	// updateAdminPreference.
            	adminStateObserver = null;
            	button.removePreference(setAdminPreference);
            }
        }
        
        Preference setGpsPreference;
        setGpsPreference = findPreference("pref_set_gps_key");
        // Without GPS hardware, the reminder is removed and locationManager stays null, so nothing
        // re-adds it. With GPS, the order is recorded first and the entry is removed only while
        // the provider is on.
        if (CommonPhoneUtils.hasGps(context)) {
        	gpsPrefOrder = setGpsPreference.getOrder();
	        locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);

	        if( locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
		        // Not necessary.
	        	button.removePreference(setGpsPreference);
	        }
	        else {
				// Clicks are wired only when location tracking is enabled. Otherwise the reminder
				// is shown disabled.
				final boolean enableLocLock = WSFeatureConfig.ETrack_Location.isEnabled(context);

				if(enableLocLock) {
					setGpsPreference.setOnPreferenceClickListener(this);
				}
				else {
					setGpsPreference.setEnabled(false);
				}
	       }
        }
        else {
	        locationManager = null;
	        button.removePreference(setGpsPreference);
        }
        
        // Ensure that the Edit Recipients preference is in-line with the current
        // status.
        Preference editBuddyPreference;
        // Assumed present in the XML. It is removed on tablets, in restricted countries, and when
        // neither general SMS nor SIM tracking is allowed.
        editBuddyPreference = findPreference("pref_edit_buddy_key");

        if (!isTablet && !isRestrictedCountry
            && (configurationManager.isGeneralSmsAllowed() || WSFeatureConfig.ETrack_SIM.isEnabled(context)) 
            ) {
        	editBuddyPreference.setOnPreferenceClickListener(this);
            
        	//Disabling Trusted list option when location and SIM tracking are both off
        	if (!WSFeatureConfig.ETrack_Location.isEnabled(context)
    		&& !WSFeatureConfig.ETrack_SIM.isEnabled(context))
        	{
        		// Kept visible but unusable when both location and SIM tracking are off.
        		editBuddyPreference.setEnabled(false);
        	}
        } else {
        	button.removePreference(editBuddyPreference);
        }
        
        
        // Lock message
        if(lockDeviceDisplayed)
        {
            // The lock message entry shows the stored message, with a different summary on tablets
            // and in restricted countries. Edits are accepted only when lock is enabled.
            Preference lockMsgPreference;
            lockMsgPreference = findPreference("pref_lock_msg_key");
            if(null != lockMsgPreference)
            {
                if(isTablet || isRestrictedCountry)
                    ((EditTextPreference)lockMsgPreference).setSummary(
                            R.string.ws_pref_tab_lock_msg_summary);

                ((EditTextPreference)lockMsgPreference).setText(
                        policyManager.getLockMessage());

                if (lockDeviceEnabled)
                {
                    lockMsgPreference.setEnabled(true);
                    // Both listeners are needed: the change listener validates and saves the text,
                    // and the click listener pre-fills the edit box.
                    lockMsgPreference.setOnPreferenceChangeListener(this);
                    lockMsgPreference.setOnPreferenceClickListener(this);
                }
                else
                {
                    lockMsgPreference.setEnabled(false);
                }
            }
        }
    }

    /**
     * Returns the numbers min through max as strings, for use as ListPreference values. For
     * example, (3, 5) gives {"3","4","5"}. max == min - 1 gives an empty array, and anything lower
     * makes the array size negative, which throws NegativeArraySizeException.
     */
    private String[] buildAttemptValues(final int min, final int max) {
        final String[] attempts = new String[max - min + 1];

        for(int i = min; i <= max; i++) {
            attempts[i - min] = String.valueOf(i);
        }

        return attempts;
    }

    /**
     * Builds display labels parallel to buildAttemptValues, with the same length and order, so
     * index i of each refers to the same count. Each label fills the resource format's placeholder
     * with the number.
     */
    private String[] buildAttemptEntries(final int min, final int max) {
        final String[] attempts = new String[max - min + 1];
        final String entryFormat = getResources().getString(
                R.string.ws_pref_pw_lock_attempts_dialog_entry);

        for(int i = min; i <= max; i++) {
            attempts[i - min] = StringUtils2.formatPlaceholders(entryFormat,
                                    new String[] {
                                        String.valueOf(i)
                                    }
                                );
        }

        return attempts;
    }

    /**
     * Shows the capture camera group only when the mugshot feature is displayed and ConfigManager
     * marks the settings visible; otherwise it removes the group from the root screen. When the
     * group is shown, it syncs the checkbox, the attempt choices and the summary with the stored
     * policy.
     */
    private void updateCaptureCamPrefs() {

        final Context appContext = getActivity().getApplicationContext();

        final PolicyManager policyManager =
            PolicyManager.sharedInstance(appContext);
        final ConfigManager configurationManager = ConfigManager.getInstance(appContext);
        boolean capturecamsettingsvisibility = configurationManager.isCaptureCamSettingsVisible();
        Logger.debug(LOG_TAG, "capture cam is mugshot displayed = "+WSFeatureConfig.EMugshot.isDisplayed(appContext)+" capturecam setting visibility = "+capturecamsettingsvisibility);
        if(WSFeatureConfig.EMugshot.isDisplayed(appContext) && capturecamsettingsvisibility){
            Logger.debug(LOG_TAG, "capture cam inside else capture cam status = "+(WSFeatureConfig.EMugshot.isEnabled(appContext) && capturecamsettingsvisibility));

            final boolean captureCameraAvailable = capturecamsettingsvisibility;
            boolean captureCameraPolicy = policyManager.getCaptureCameraPolicy();

            final int maxAttempts = configurationManager.getCaptureCamMaxAttempts();
            int currentAttempts = policyManager.getLockAttempts();

            // Only the upper bound is enforced. A stored count of 8 with a maximum of 5 is
            // rewritten to 5, both in storage and on screen, while a count below the minimum is
            // left unchanged.
            if(currentAttempts > maxAttempts) {
                policyManager.setLockAttempts(maxAttempts);
                currentAttempts = maxAttempts;
            }

            Preference capturecamera = findPreference("pref_capture_cam_key");

            if(capturecamera != null) {
                CheckBoxPreference cbp = (CheckBoxPreference) capturecamera;
                cbp.setChecked(captureCameraPolicy);
                cbp.setOnPreferenceChangeListener(this);

                // Whether the checkbox can be changed depends on the mugshot enabled flag,
                // separately from its checked state.
                capturecamera.setEnabled(WSFeatureConfig.EMugshot.isEnabled(appContext));
            }

            Preference lockAttemptsPreference = findPreference(
                                                    "pref_pw_lock_attempts_key");

            if(lockAttemptsPreference != null) {
                lockAttemptsPreference.setOnPreferenceChangeListener(this);

                if(captureCameraAvailable) {
                    // The value is set before the choices are rebuilt from min to max, so a
                    // clamped count that is not below min matches one of the entries.
                    final int minAttempts = configurationManager.getCaptureCamMinAttempts();
                	((ListPreference) lockAttemptsPreference).setValue(
                        Integer.toString(currentAttempts));
                    ((ListPreference) lockAttemptsPreference).setEntryValues(
                        buildAttemptValues(minAttempts, maxAttempts));
                    ((ListPreference) lockAttemptsPreference).setEntries(
                        buildAttemptEntries(minAttempts, maxAttempts));
                }

                showLockAttemptsSummary(lockAttemptsPreference, currentAttempts);
            }

             // The attempts picker is enabled only while the capture camera policy is on.
             setCaptureCamEnabled(captureCameraPolicy);
        }
        else
		{
			Logger.debug(LOG_TAG, "capture cam inside removing capture cam settings");
			PreferenceGroup prefCameraGroup = (PreferenceGroup) findPreference(CAPTURE_CAM_GROUP_KEY);
			String capturecamparentprefKey = PREF_FIND_DEV_PARENT_KEY;
			Logger.debug(LOG_TAG, "capture cam preference parent key = "+capturecamparentprefKey);
			Logger.debug(LOG_TAG, "capture cam prefCameraGroup is null?"+(prefCameraGroup==null));
			// The parent key is a non-null constant. The group is removed from the root screen
			// only if it is still present, so repeated calls after a removal do nothing.
			if(capturecamparentprefKey!=null && prefCameraGroup!=null)
			{
				PreferenceScreen prefScreen = getPreferenceScreen();
				Logger.debug(LOG_TAG, "capture cam is Screen preference null ?"+(prefScreen==null));
				if(prefScreen!=null)
					prefScreen.removePreference(prefCameraGroup);
			}
		}
    }

    /**
     * Fills the summary resource's placeholder with the count, so the entry always shows the
     * current number of attempts.
     */
    private void showLockAttemptsSummary(Preference pref, final int numAttempts) {
        final Resources resources = getResources();
        
        pref.setSummary(StringUtils2.formatPlaceholders(
                   resources.getString(R.string.ws_pref_pw_lock_attempts_summary),
                   new String[] { String.valueOf(numAttempts) }
               ));
    }
    
    /**
     * Ties the attempts picker's enabled state to the capture camera flag passed in. It is used in
     * setup, on change and after the PIN result.
     */
    private void setCaptureCamEnabled(final boolean captureCameraPolicy) {
    	final Preference lockAttemptsPreference = findPreference("pref_pw_lock_attempts_key");
        if (lockAttemptsPreference != null) {
            lockAttemptsPreference.setEnabled(captureCameraPolicy);
        }
    }

    /**
     * Dispatches on the preference key. Returning true accepts the new value so the entry updates
     * itself, and false rejects it. Most branches write the matching PolicyManager value, and
     * switching an option off also sends analytics reports.
     */
    @Override
    public boolean onPreferenceChange(final Preference preference,
            final Object newValue) {
        
    	final Activity activity = getActivity();
    	if (activity == null) {
    		// When detached from its activity, the change is rejected without being saved.
    		return false;
    	}
    	
    	final Context context = activity.getApplicationContext();
        final PolicyManager policyManager = PolicyManager.sharedInstance(context);
        final String key = preference.getKey();
        
        /*
         * Lock Message
         */
        if (key.compareTo("pref_lock_msg_key") == 0) {
            if (Logger.isLoggable(LOG_TAG, Log.DEBUG)) {
                Logger.debug("Preferences", (String)newValue);
            }

            // A null or empty message is rejected, so the entry keeps its previous text.
            if (null == newValue || ((String)newValue).length() < 1) {
    			// Empty string.  Invalid.
            	return false;
            }
            
            // An identical message is also rejected, so nothing is written.
            if( ((String)newValue).equals(policyManager.getLockMessage()) ) {
            	// Already set.            	
            	return false;
            }
            
            policyManager.setLockMesage((String)newValue);
            
        /*
         * Alarm on lock
         */
        } else if (key.compareTo("pref_alarm_key") == 0) {
            if (Logger.isLoggable(LOG_TAG, Log.DEBUG)) {
                Logger.debug("Preferences", "ALARM - " + (Boolean)newValue);
            }
            
            // The policy is stored first. A report is sent only when the option is turned off and
            // the fragment is still attached.
            policyManager.setAlarmOnLockPolicy((Boolean)newValue);
            if (!(Boolean)newValue && getActivity() != null) {

                ReportManager reportMgr = new ReportManagerDelegate(getActivity().getApplicationContext());
                // Reports are built and sent only when the report manager says it is available;
                // otherwise the change is saved silently.
                if (reportMgr.isAvailable()) {
                    Report report = ReportBuilder.build("event");
                    report.putField("event", "settings_find_device_options_changed");
                    report.putField("category", "Settings");
                    report.putField("action", "Find Device Options Disabled");
                    report.putField("label", "Lock Alarm");
                    report.putField("feature", "General");
                    report.putField("screen", "Settings - Find Device");
                    report.putField("interactive", String.valueOf(true));
                    report.putField("desired", String.valueOf(false));

                    reportMgr.report(report);
                }
            }
            
        /*
         * Auto send location on lock
         */
        } else if (key.compareTo("pref_auto_send_location_key") == 0) {
            if (Logger.isLoggable(LOG_TAG, Log.DEBUG)) {
                Logger.debug("Preferences", "LOC - " + (Boolean)newValue);
            }
            
            policyManager.setLocationOnLockPolicy((Boolean)newValue);
            if (!(Boolean)newValue && getActivity() != null) {
                
                ReportManager reportMgr = new ReportManagerDelegate(getActivity().getApplicationContext());
                if (reportMgr.isAvailable()) {
                    Report report = ReportBuilder.build("event");
                    report.putField("event", "settings_find_device_options_changed");
                    report.putField("category", "Settings");
                    report.putField("action", "Find Device Options Disabled");
                    report.putField("label", "Track Sim Card");
                    report.putField("feature", "General");
                    report.putField("screen", "Settings - Find Device");
                    report.putField("interactive", String.valueOf(true));
                    report.putField("userInitiated", String.valueOf(true));
                    report.putField("desired", String.valueOf(false));
                    
                    // Disabling sends two reports: the generic options-changed event and a
                    // separate event for this feature, both through the same manager.
                    reportMgr.report(report);
					
					// Separate report for feature value.
					report = ReportBuilder.build("event");
					report.putField("event", "settings_find_device_track_SIM");
					report.putField("feature","General");
					report.putField("screen", "Settings - Find Device");
					report.putField("category", "Settings");
					report.putField("action", "Track SIM Disabled");
					report.putField("interactive", String.valueOf(true));
					report.putField("userInitiated", String.valueOf(true));
					report.putField("desired", String.valueOf(false));

					reportMgr.report(report);
                }
            }
        } else if (key.compareTo("pref_auto_send_location_low_battery_key") == 0) {
            if (Logger.isLoggable(LOG_TAG, Log.DEBUG)) {
                Logger.debug("Preferences", "LOW BAT LOC - " + (Boolean)newValue);
            }
            
            policyManager.setLocationOnLowBatteryPolicy((Boolean)newValue);
            
            // Turning this on registers a battery receiver and turning it off unregisters it, in
            // addition to storing the policy; only turning it off sends reports.
            if((Boolean)newValue == true) {
                PhoneUtils.registerBatteryReceiver(context);
                
            } else {            
                PhoneUtils.unregisterBatteryReceiver(context);
                if (getActivity() != null) {

                    ReportManager reportMgr = new ReportManagerDelegate(getActivity().getApplicationContext());
                    if (reportMgr.isAvailable()) {
                        Report report = ReportBuilder.build("event");
                        report.putField("event", "settings_find_device_options_changed");
                        report.putField("category", "Settings");
                        report.putField("action", "Find Device Options Disabled");
                        report.putField("label", "S.O.S");
                        report.putField("feature", "General");
                        report.putField("screen", "Settings - Find Device");
                        report.putField("interactive", String.valueOf(true));
                        report.putField("desired", String.valueOf(false));

                        reportMgr.report(report);
                        
    					// Separate report for feature value.
    					report = ReportBuilder.build("event");
    					report.putField("event", "settings_find_device_SOS");
    					report.putField("feature","General");
    					report.putField("screen", "Settings - Find Device");
    					report.putField("category", "Settings");
    					report.putField("action", "SOS Disabled");
    					report.putField("interactive", String.valueOf(true));
    					report.putField("userInitiated", String.valueOf(true));
    					report.putField("desired", String.valueOf(false));

    					reportMgr.report(report);
                    }
                }
            }
        } else if (key.compareTo("pref_airplane_lock_key") == 0) {
            if (Logger.isLoggable(LOG_TAG, Log.DEBUG)) {
                Logger.debug("Preferences", "Airplane lock - " + (Boolean)newValue);
            }            
            policyManager.setAirplaneLockPolicy((Boolean)newValue);
            if (!(Boolean)newValue && getActivity() != null) {
                
                ReportManager reportMgr = new ReportManagerDelegate(getActivity().getApplicationContext());
                if (reportMgr.isAvailable()) {
                    Report report = ReportBuilder.build("event");
                    report.putField("event", "settings_find_device_options_changed");
                    report.putField("category", "Settings");                    
                    report.putField("action", "Find Device Options Disabled");
                    report.putField("label", "Airplane Mode Lock");
                    report.putField("feature", "General");
                    report.putField("screen", "Settings - Find Device");
                    report.putField("interactive", String.valueOf(true));
                    report.putField("desired", String.valueOf(false));

                    reportMgr.report(report);
                }
            }
        } else if (key.compareTo("pref_capture_cam_key") == 0) {
            // Turning the camera on saves immediately. Turning it off saves nothing here:
            // openPinOrActivation runs first, and onActivityResult later sets the checkbox and
            // policy from the result code.
            final boolean checkBoxValue = (Boolean)newValue;

            if (Logger.isLoggable(LOG_TAG, Log.DEBUG)) {
                Logger.debug("Preferences", "Capture Camera - " + checkBoxValue);
            }

            if(!checkBoxValue) {
                openPinOrActivation();
            } else {
                policyManager.setCaptureCameraPolicy(checkBoxValue);
                setCaptureCamEnabled(checkBoxValue);
            }
        } else if (key.compareTo("pref_pw_lock_attempts_key") == 0) {
            // The string always comes from buildAttemptValues, so it parses as an integer. The
            // same number is stored and shown in the summary.
            policyManager.setLockAttempts(Integer.valueOf((String)newValue));
            showLockAttemptsSummary(preference, Integer.valueOf((String)newValue));
        }
        
        // The lock message branch can return false earlier; every other key is accepted here,
        // including keys no branch matches.
        return true;
    }
    
    @Override
    public boolean onPreferenceClick(Preference preference) {
    	final FragmentActivity activity = getActivity();
    	if (activity == null) {
    		return true;
    	}
        
        String key = preference.getKey();
        
        /*
         * Edit Buddy List
         */
        if (key.compareTo("pref_edit_buddy_key") == 0) {
        	// Started for a result so that returning from the buddy editor refreshes the
        	// send-location entry, which needs at least one buddy number.
        	startActivityForResult(QuaveVexIntents.EDIT_BUDDY_LIST.getIntent(activity)
        			.putExtra("com.ixsarix.edit_buddy_notify", false), RQ_EDIT_BUDDY);
        }
        
        /*
         * Get GPS
         */
        else if (key.compareTo("pref_set_gps_key") == 0) {
        
        	// Opens the system location source settings. On return, onStart or a GPS status event
        	// hides the reminder if GPS was turned on.
        	Intent locationSettings = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        	try
        	{
        		startActivity(locationSettings);
        	}
        	catch(Exception e)
        	{
        		if(Logger.isLoggable(LOG_TAG, Log.WARN)) {
    			Logger.warn(LOG_TAG,
                      "start activity :"+locationSettings.getAction()+"..failed");
        		}
            	
        	}
        	
        }

        /*
         * Get Admin
         */
        else if (key.compareTo("pref_set_admin_key") == 0) {
        	// The admin change that results is picked up by adminStateObserver, which updates the
        	// reminder and reports the transition.
        	DeviceManager2.getInstance(activity).enableAdmin(activity);
        }

        // This is a separate if rather than another else-if, but the keys differ, so at most one
        // branch runs.
        if (key.compareTo("pref_lock_msg_key") == 0) {
            final EditText editText = ((EditTextPreference) preference).getEditText();
            final String lockMessage = PolicyManager.sharedInstance(activity).getLockMessage();
            // Posted to the EditText's queue so it runs after the current click handling. The box
            // then shows the stored message with the cursor at its end.
            editText.post(new Runnable() {
                public void run() {
                    editText.setText(lockMessage);
                    editText.setSelection(editText.getText().length());
                }
            });
        }
        return true;
    }
    /**
     * Request code for the buddy editor; onActivityResult refreshes the send-location entry when
     * it is returned.
     */
    private static final int RQ_EDIT_BUDDY = 100;

	/**
	 * Request code for creating a PIN before turning off the capture camera.
	 */
	private static final int RQ_PIN_CAPTURE_CAM = 5;

	/**
	 * Request code for entering an existing PIN. onActivityResult handles it the same way as
	 * RQ_PIN_CAPTURE_CAM.
	 */
	private static final int RQ_PIN_ACTIVATE_CAPTURE_CAM = 11;
	
	/**
	 * Used only as a non-null check in updateCaptureCamPrefs.
	 */
	private static final String PREF_FIND_DEV_PARENT_KEY = "pref_find_dev_parent_key";

    /**
     * Key of the group removed from the root screen when lock is not displayed.
     */
    private static final String FIND_DEVICE_LOCK_OPTIONS_GROUP_KEY = "pref_find_dev_lock_options_group_key";

	/**
	 * Key of the group removed from the root screen when the capture camera settings are hidden.
	 */
	private static final String CAPTURE_CAM_GROUP_KEY = "pref_capture_cam_group_key";

	
	/**
	 * Completes the two actions started from this screen: the PIN flow for turning off the capture
	 * camera, and the buddy editor.
	 */
	@Override
	public void onActivityResult(final int requestCode,
			final int resultCode, final Intent data) {
		
		super.onActivityResult(requestCode, resultCode, data);
		
		switch (requestCode) {
			case RQ_PIN_CAPTURE_CAM :
			// Any result code other than 3 or 999 keeps the camera on. For example,
			// RESULT_CANCELED (0) gives true, so the checkbox is re-checked and the policy stays
			// on. A result of 3 gives false, which saves the camera as off, disables the attempts
			// picker and sends a report.
			case RQ_PIN_ACTIVATE_CAPTURE_CAM :
				//unchecking the option to revert to original settings.
				final boolean captureCamStatus = (!((resultCode == 3) || (resultCode == 999)));
				((CheckBoxPreference) findPreference("pref_capture_cam_key")).setChecked(captureCamStatus);
				
				final Context context = getActivity().getApplicationContext();
				final PolicyManager policyManager = PolicyManager.sharedInstance(context);
	            policyManager.setCaptureCameraPolicy(captureCamStatus);
	            setCaptureCamEnabled(captureCamStatus);
	            
				if (!captureCamStatus && getActivity() != null) {
	                
	                ReportManager reportMgr = new ReportManagerDelegate(getActivity().getApplicationContext());
	                if (reportMgr.isAvailable()) {
	                    Report report = ReportBuilder.build("event");
	                    report.putField("event", "settings_find_device_capture_cam_disabled");
	                    report.putField("category", "Settings");
	                    report.putField("action", "Capture Cam Disabled");
	                    report.putField("feature", "General");
	                    report.putField("screen", "Settings - Find Device");
	                    report.putField("interactive", String.valueOf(true));
	                    report.putField("desired", String.valueOf(false));
	                    
	                    reportMgr.report(report);
	                }
	            }					
				break;
				
			case RQ_EDIT_BUDDY:
				if (getActivity() != null) {
				    // The buddy list may have gained or lost numbers, which changes whether
				    // location sending on lock can be enabled.
				    updateAutoSendLocationPref(getActivity().getApplicationContext());
				}
				break;
		}
	}

    /**
     * Updates the auto send location on lock preference related to the following conditions i)
     * tablet ii)restricted country
     *
     * @param context
     */
    private void updateAutoSendLocationPref(Context context) {
        // Re-runs the send-location check from setupPreferences with fresh policy values. Phones
        // outside restricted countries get the entry enabled or disabled, and otherwise it is
        // removed from the category.
        final PolicyManager policyManager = PolicyManager.sharedInstance(context);
        boolean isTablet = policyManager.isTablet();
        boolean isRestrictedCountry = WSConfigManager.isRestrictedCountry(context);

        Preference sendLocPreference;
        final PreferenceCategory button = (PreferenceCategory) findPreference("pref_lock_key");
        // Auto send location
        sendLocPreference = findPreference("pref_auto_send_location_key");

        if(!isTablet && !isRestrictedCountry) {
            final boolean enableSendLocOnLock = WSFeatureConfig.ETrack_Location.isEnabled(context)
            && WSFeatureConfig.ETrack_SIM.isEnabled(context)
            && ConfigManager.getInstance(context).canSendSMSByUserOptions() && policyManager
            .getBuddyNumbers().size() > 0;

            sendLocPreference.setEnabled(enableSendLocOnLock);
            if(enableSendLocOnLock) {
                ((CheckBoxPreference) sendLocPreference)
                        .setChecked(policyManager.getLocationOnLockPolicy());
                sendLocPreference.setOnPreferenceChangeListener(this);
            }
            else {
                ((CheckBoxPreference) sendLocPreference).setChecked(false);
            }
        }
        else {
            button.removePreference(sendLocPreference);
        }
    }

	/**
	 * When ConfigManager's build check is true and StateManager reports the app is not activated,
	 * this opens activation and finishes the hosting activity, so the camera change is not
	 * completed here. Otherwise it asks the user to create a PIN if none is stored, or to enter
	 * the existing one. Both results return to onActivityResult.
	 */
	private void openPinOrActivation() {
	
		final FragmentActivity activity = getActivity();
		final ConfigManager configurationManager = ConfigManager.getInstance(activity);
		
		if(configurationManager.isIntelBuild() && !StateManager.getInstance(activity).isActivated())
		{
	
			startActivity(QuaveVexIntents.ACTIVATE_PHONE.getIntent(activity));
			this.getActivity().finish();
		}
		else
		{
			// check for pin settings 
			String pin = StateManager.getInstance(activity).getUserPIN();
			// Both null and an empty string count as no PIN.
			if ((pin == null) || (pin.equals(""))) { 
				startActivityForResult(QuaveVexIntents.SHOW_CREATE_PIN.getIntent(activity), RQ_PIN_CAPTURE_CAM);
			} else {
				startActivityForResult(QuaveVexIntents.SHOW_MAIN_MENU_ASK_PIN.getIntent(activity), RQ_PIN_ACTIVATE_CAPTURE_CAM);
			}
		}
	}
	
	/**
	 * Sends one report with the label "Enabled" or "Disabled", taken from the current admin state.
	 * It is called from updateAdminPreference only when hasAdminStateChanged sees a transition,
	 * and does nothing when detached or when reporting is unavailable.
	 */
	private void reportUninstallProtection() {
    	
    	if (getActivity() == null) {
    		return;
    	}
    	
        final ReportManager reportManager =
        	new ReportManagerDelegate(getActivity().getApplicationContext());
        if (!reportManager.isAvailable()) {
        	return;
        }
        
        final String enabled = DeviceManager2.getInstance(getActivity()).isAdminActive()
        ? "Enabled" : "Disabled";

        final Report report = ReportBuilder.build("event");

        report.putField("event", "settings_uninstall_protection");
        report.putField("category", "Settings");                    
        report.putField("action", "Uninstall Protection Invoked");
        report.putField("label", enabled);
        report.putField("feature", "General");
        report.putField("screen", "Settings - Find Device");
        report.putField("interactive", String.valueOf(true));
        report.putField("desired", String.valueOf(false));
        
        reportManager.report(report);
        
        if (Logger.isLoggable(LOG_TAG, Log.DEBUG)) {
        	Logger.debug(LOG_TAG, "Uninstall Protection Invoked: " + enabled);
        }
	}
}
