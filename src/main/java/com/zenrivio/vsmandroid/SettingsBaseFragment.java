/*
 * Serves as the base for the settings preference fragments. It holds the settings item ids and
 * intent names, along with helpers that find a preference by key, load its value from VsmConfig,
 * set its summary and attach a change listener. The init helpers read mConfigMgr, which onCreate
 * sets, so subclasses must call them after super.onCreate. Times are kept as seconds since
 * midnight and shown in the activity's locale time format. Static helpers announce a changed item
 * by broadcast, by content-URI notification or both.
 */
package com.zenrivio.vsmandroid;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.text.format.DateFormat;

import com.zenrivio.fragment.toolkit.PreferenceFragment;
import com.zenrivio.resources.R;
import com.zenrivio.vsm.config.VsmConfig;
import com.zenrivio.vsm.config.VsmGlobal;

import java.util.Calendar;

public class SettingsBaseFragment extends PreferenceFragment {

	/**
	 * Returns true on a fresh create (null state). A restore passes only if the app was not killed
	 * before and isConfigurationChanged is true. m_cfgChanged stays false in this class, so a
	 * restore passes only if a subclass overrides that method.
	 */
	protected boolean canBeReinit(Bundle savedInstanceState) {
		return (savedInstanceState == null ||
				!VsmGlobal.isKilledBefore(getActivity()) && isConfigurationChanged());
	}

	/**
	 * Also fails when the app is forbidden; on failure it finishes the host activity, so the
	 * caller should stop its setup.
	 */
	protected boolean canCreate(Bundle savedInstanceState) {
		boolean canCreate = (!VsmGlobal.isAppForbidden(getActivity()) && canBeReinit(savedInstanceState));
        if (!canCreate)
        	getActivity().finish();
		return canCreate;
	}

	private boolean m_cfgChanged = false;
	private boolean m_willRestart = false;
    private VsmConfig mConfigMgr = null;

	//Settings item ids
	public static final int	SETTINGS_ITEM_INVALID							= -1;

	public static final int	SETTINGS_ITEM_ODS_MESSAGE_SCAN					= 101;
	public static final int	SETTINGS_ITEM_ODS_PACKAGE_SCAN					= 102;
	public static final int	SETTINGS_ITEM_ODS_MEDIA_SCAN					= 103;
	public static final int	SETTINGS_ITEM_ODS_SCAN_ACTION					= 104;
	public static final int	SETTINGS_ITEM_ODS_SCAN_COMPRESS					= 105;
	public static final int SETTINGS_ITEM_ODS_SCAN_PATH						= 106;
	public static final int SETTINGS_ITEM_ODS_SHARPMAIL_SCAN				= 107;

	public static final int	SETTINGS_ITEM_OAS_MESSAGE_SCAN					= 201;
	public static final int	SETTINGS_ITEM_OAS_PACKAGE_SCAN					= 202;
	public static final int	SETTINGS_ITEM_OAS_ON_INSERTION_SCAN				= 204;
	public static final int	SETTINGS_ITEM_OAS_SCAN_SDCARD_ON_BOOT			= 206;
	public static final int	SETTINGS_ITEM_OAS_PUP_SCAN						= 208;
	public static final int SETTINGS_ITEM_OAS_SCAN_ACTION					= 210;
	public static final int SETTINGS_ITEM_OAS_SCAN_COMPRESS					= 211;
	public static final int SETTINGS_ITEM_OAS_SWITCH						= 212;
	public static final int SETTINGS_ITEM_OAS_CLOUD_SCAN					= 213;

	public static final int	SETTINGS_ITEM_OSS_INTERVAL						= 301;
	public static final int	SETTINGS_ITEM_OSS_DISK_SCAN						= 302;
	public static final int	SETTINGS_ITEM_OSS_MESSAGE_SCAN					= 303;
	public static final int	SETTINGS_ITEM_OSS_BOOKMARKS_SCAN				= 304;
	public static final int	SETTINGS_ITEM_OSS_CONTACT_SCAN					= 305;
	public static final int	SETTINGS_ITEM_OSS_MEDIA_SCAN					= 306;
	public static final int SETTINGS_ITEM_OSS_PACKAGE_SCAN					= 307;
	public static final int SETTINGS_ITEM_OSS_SCAN_ACTION					= 308;
	public static final int SETTINGS_ITEM_OSS_TRIGGERDATE					= 309;
	public static final int SETTINGS_ITEM_OSS_TRIGGERTIME					= 310;
	public static final int	SETTINGS_ITEM_OSS_SCAN_COMPRESS					= 311;
	public static final int SETTINGS_ITEM_OSS_SWITCH						= 312;

	public static final int	SETTINGS_ITEM_OSU_INTERVAL						= 401;
	public static final int SETTINGS_ITEM_OSU_TRIGGERDATE					= 402;
	public static final int SETTINGS_ITEM_OSU_TRIGGERTIME					= 403;
	public static final int SETTINGS_ITEM_OSU_SWITCH						= 404;

	public static final int SETTINGS_ITEM_PUP_DETECTION						= 501;
	public static final int SETTINGS_ITEM_PUP_IGNORE_APP_LIST				= 502;
	public static final int SETTINGS_ITEM_END_PROTECTION_ACTION				= 503;

	/**
	 * The two stored scan action values, matching the cases handled in getScanActionPrefValue.
	 */
	public static final int[] SCAN_ACTIONS = new int[] { 0, 1 };
	/**
	 * Same key that sendChangedEvent writes as a literal extra name.
	 */
	public static final String SETTINGS_ITEM                    = "settingsItem";
	public static final String VSM_INTENT_SETTINGS				= "mcafee.intent.action.vsm.settings";
	public static final String ACTION_SETTINGS_CHANGED			= "com.zenrivio.settingsChanged";

	public static final String VSM_FRAGMENT_INTENT_ODS = "com.zenrivio.vsmandroid.OdsSettingsFragment";
	public static final String VSM_FRAGMENT_INTENT_OAS = "com.zenrivio.vsmandroid.OASSettingsFragment";
	public static final String VSM_FRAGMENT_INTENT_OSS = "com.zenrivio.vsmandroid.ScheduledScanSettingsFragment";
	public static final String VSM_FRAGMENT_INTENT_OSU = "com.zenrivio.vsmandroid.ScheduledUpdateSettingsFragment";
	public static final String VSM_FRAGMENT_INTENT_SCAN_PROFILE = "com.zenrivio.vsmandroid.VsmProfileDialogFragment";


	@Override
	protected void onInitializeAttributes(Context context){

    	super.onInitializeAttributes(context);
        mAttrTitle = context.getText(R.string.securityscan_string);
        mAttrName = "DONT_COUNT_LEVEL_PREF";
	}

	public static void sendChangedEvent(Context context, int settingsItem) {
		if (context != null) {
			Intent intent = new Intent();
			intent.setAction(VsmGlobal.genBroadcastAction(context, ACTION_SETTINGS_CHANGED));
			intent.putExtra ("settingsItem", settingsItem);
			context.sendBroadcast(intent);
			context.getContentResolver().notifyChange(Uri.parse("content://"
				+context.getPackageName()+"/vsm/settings"), null);
		}
	}

	/**
	 * Sends only the content notification; settingsItem is not used.
	 */
	public static void sendChangedEventWithoutBroadcast(Context context, int settingsItem) {
		if (context != null) {
			context.getContentResolver().notifyChange(Uri.parse("content://"
					+context.getPackageName()+"/vsm/settings"), null);
		}
	}

	// trigger_time is given in seconds since midnight
	public String convertTime(int trigger_time) {

		// Seconds are dropped. For example, 45000 gives hh 12 and mm 30, shown as 12:30 or 12:30
		// PM depending on the locale format.
		int hh = trigger_time / 3600;
		int mm = (trigger_time % 3600) / 60;
        // Starts from the current time and replaces only the hour and minute; only the time part
        // is formatted.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, hh);
        cal.set(Calendar.MINUTE, mm);
		return DateFormat.getTimeFormat(getActivity()).format(cal.getTime());
	}

	protected String getFormatTime(String channel, String name) {

		// A missing value defaults to 0 and formats as midnight.
		return convertTime(mConfigMgr.getIntValue(channel, name, 0));
	}

	/**
	 * Returns the localized label for a stored action. It returns null when channel or key is
	 * null, when the value is missing, or when the value is neither 0 nor 1. Non-numeric text
	 * makes Integer.parseInt throw NumberFormatException.
	 */
	protected String getScanActionPrefValue(String channel, String key) {

		String actionString = null;

		if ((channel != null) && (key != null)) {
			String actionStr = mConfigMgr.getValue(channel, key);
			if (actionStr != null) {
				int actionVal = Integer.parseInt(actionStr);
				switch (actionVal) {
				case 0:
					actionString = getResources().
					getString(R.string.vsm_str_scan_action_detect);
					break;
				case 1:
					actionString = getResources().
					getString(R.string.vsm_str_scan_action_delete);
					break;
				}
			}
		}

		return actionString;
	}

	protected ListPreference initScanActionPref(CharSequence key, String channel,
							String valueName, Preference.OnPreferenceChangeListener handler) {

		ListPreference scanActionPref = null;

		if (key != null) {
			// A non-null key must name an existing ListPreference; the result is used without a
			// null check.
			scanActionPref = (ListPreference)findPreference(key);
			scanActionPref.setOnPreferenceChangeListener( handler );
			String actionString = getScanActionPrefValue(channel, valueName);

			if (actionString != null) {
				// The preference value is set to the localized label, not to the stored number.
				scanActionPref.setValue(actionString);
				scanActionPref.setSummary(actionString);
			}
		}

		return scanActionPref;
	}

	/**
	 * Unlike the scan action helper, this does not check the key for null; it returns null when no
	 * preference is found.
	 */
	protected TimePickerPreference initTimePickerPref(CharSequence key, String channel,
							String valueName, Preference.OnPreferenceChangeListener handler) {
		TimePickerPreference timePicker = null;

		timePicker = (TimePickerPreference)findPreference(key);
		if (timePicker != null) {
			timePicker.setOnPreferenceChangeListener( handler );
			// A missing value gives 0, which shows as midnight.
			int timeInSeconds = mConfigMgr.getIntValue(channel, valueName, 0);
			timePicker.setTime(timeInSeconds);
			timePicker.setSummary(convertTime(timeInSeconds));
		}

		return timePicker;
	}

	/**
	 * Reads the type value, defaulting to DAILY. When the type is NONE it reads the interval value
	 * instead, also defaulting to DAILY.
	 */
	protected ListPreference initTimeIntervalPref(CharSequence key,
							String channel, String type, String interval,
									Preference.OnPreferenceChangeListener handler) {

		ListPreference intervalPref = (ListPreference)findPreference(key);

		if (intervalPref != null) {
			intervalPref.setOnPreferenceChangeListener( handler );
			int iVal = mConfigMgr.getIntValue(channel, type, SCHEDULE_INTERVAL_DAILY);

			if (iVal == SCHEDULE_INTERVAL_NONE)
				iVal = mConfigMgr.getIntValue(channel, interval, SCHEDULE_INTERVAL_DAILY);
			intervalPref.setValue(Integer.toString(iVal));

			CharSequence[] entries = intervalPref.getEntries();
			// Entries are indexed from DAILY: value 2 picks entries[0] and value 3 picks
			// entries[1]. The value must lie between DAILY and DAILY plus the entry count minus
			// one, or indexing fails.
			intervalPref.setSummary(entries[iVal - SCHEDULE_INTERVAL_DAILY].toString());
		}

		return intervalPref;
	}

	protected ListPreference initTriggerDayPref(CharSequence key, String channel,
							String valueName, Preference.OnPreferenceChangeListener handler) {

		ListPreference triggerDayPref = (ListPreference)findPreference(key);

		if (triggerDayPref != null) {
			triggerDayPref.setOnPreferenceChangeListener( handler );
			// Values are 1-based and default to 1; value 3 shows entries[2].
			int iVal = mConfigMgr.getIntValue(channel, valueName, 1);
			triggerDayPref.setValue(Integer.toString(iVal));

			CharSequence[] entries = triggerDayPref.getEntries();
			triggerDayPref.setSummary(entries[iVal - 1].toString());
		}

		return triggerDayPref;
	}

	protected ListPreference initTypePref(CharSequence key, String channel,
							String valueName, Preference.OnPreferenceChangeListener handler) {

		// There is no null check, so the key must name an existing ListPreference.
		ListPreference typePref = (ListPreference)findPreference(key);
		typePref.setOnPreferenceChangeListener( handler );
		int iVal = mConfigMgr.getIntValue(channel, valueName, 1);
		typePref.setValue(Integer.toString(iVal));

		CharSequence[] entries = typePref.getEntries();
		typePref.setSummary(entries[iVal - 1].toString());

		return typePref;
	}

	protected CheckBoxPreference initCheckBoxPref(CharSequence key, String channel,
							String valueName, Preference.OnPreferenceChangeListener handler) {

		CheckBoxPreference pref = (CheckBoxPreference)findPreference(key);

		if (pref != null) {
			pref.setOnPreferenceChangeListener( handler );
			// A missing value leaves the box unchecked.
			boolean bVal = mConfigMgr.getBoolValue(channel, valueName, false);
			pref.setChecked(bVal);
		}

		return pref;
	}


	protected boolean willRestart() {

		return m_willRestart;
	}

	protected boolean isConfigurationChanged() {

		return m_cfgChanged;
	}

	public static final int SCHEDULE_SCAN = 1;
	public static final int SCHEDULE_UPDATE = 2;

	/**
	 * NONE marks a type for which initTimeIntervalPref reads the separate interval value.
	 */
	public static final int SCHEDULE_INTERVAL_NONE = 1;
	public static final int SCHEDULE_INTERVAL_DAILY = 2;
	public static final int SCHEDULE_INTERVAL_WEEKLY = 3;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Sets the config instance that every init helper reads; updatePidPref runs only on a
		// fresh create, not on a restore.
		mConfigMgr = VsmConfig.getInstance(getActivity());
		if (savedInstanceState == null) {
			VsmGlobal.updatePidPref(getActivity());
		}
	}

	@Override
	public void onResume() {

		super.onResume();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		// By default this finishes the activity; subclasses can override onAppWillClose to keep
		// the screen open.
		onAppWillClose();
	}

	public void onAppWillClose(){

		getActivity().finish();
	}


	@Override
	public void onDestroy() {

		super.onDestroy();
	}

	/**
	 * Empty hook for subclasses.
	 */
	protected void toggleSettingButton(boolean isOn) {}
}
