/*
 * Shows three checkbox settings, each tied to a boolean under SETTINGS in VsmConfig. On every
 * resume initPrefs loads each box's state, defaulting to true, and attaches this fragment as the
 * change listener. onPreferenceChange then routes a change by preference key to a switch method
 * that writes the new value back. The two scheduling switches also reload the stored interval into
 * the scan or update schedule.
 */
package com.zenrivio.vsmandroid;

import android.content.Context;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;

import com.zenrivio.fragment.toolkit.PreferenceFragment;
import com.zenrivio.resources.R;
import com.zenrivio.vsm.config.VsmConfig;

public class VSMAutoScanPrefFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener {

	private static final String SECTION = "SETTINGS";
	public static final String KEY_OAS_SWITCH = "pref_key_oas_entry";
	public static final String KEY_OSS = "pref_key_oss_entry";
	public static final String KEY_OSU = "pref_key_osu_entry";

	@SuppressWarnings("deprecation")
	private void initPrefs() {
		// Boxes missing from the XML are skipped, so a layout can show any subset.
		CheckBoxPreference oasSwitch = (CheckBoxPreference) findPreference(KEY_OAS_SWITCH);
		if (oasSwitch != null) {
			boolean prefVal = VsmConfig.getInstance(getActivity()).getBoolValue(SECTION, "OasSwitch", true);
			oasSwitch.setChecked(prefVal);
			oasSwitch.setOnPreferenceChangeListener(this);
		}
		
		CheckBoxPreference ossSwitch = (CheckBoxPreference) findPreference(KEY_OSS);
		if (ossSwitch != null) {
			boolean prefVal = VsmConfig.getInstance(getActivity()).getBoolValue(SECTION, "OssSwitch", true);
			ossSwitch.setChecked(prefVal);
			ossSwitch.setOnPreferenceChangeListener(this);
		}
		
		CheckBoxPreference osuSwitch = (CheckBoxPreference) findPreference(KEY_OSU);
		if (osuSwitch != null) {
			boolean prefVal = VsmConfig.getInstance(getActivity()).getBoolValue(SECTION, "OsuSwitch", true);
			osuSwitch.setChecked(prefVal);
			osuSwitch.setOnPreferenceChangeListener(this);
		}
	}
	
	private void switchOAS(Context context, Boolean val) {
		VsmConfig vsmConfig = VsmConfig.getInstance(context);
		vsmConfig.setValue(SECTION, "OasSwitch", val.toString());
		// Only the OAS switch sends a change event, with code 212, without a broadcast.
		SettingsBaseFragment.sendChangedEventWithoutBroadcast(context, 212);
	}

	private void switchOSS(Context context, Boolean val) {
		VsmConfig vsmConfig = VsmConfig.getInstance(context);
		vsmConfig.setValue(SECTION, "OssSwitch", val.toString());
		
		// The interval is restored from OssIntervalLast, default 2, whichever way the switch
		// moved.
		VsmConfig.ScheduleConfig cfg = VsmConfig.getInstance(context).getScheduledScanConfig();
		cfg.mInterval = vsmConfig.getIntValue(SECTION, "OssIntervalLast", 2);
		vsmConfig.setScheduledScanConfig(cfg);
	}
	
	private void switchOSU(Context context, Boolean val) {
		VsmConfig vsmConfig = VsmConfig.getInstance(context);
		vsmConfig.setValue(SECTION, "OsuSwitch", val.toString());
		
		VsmConfig.ScheduleConfig cfg = vsmConfig.getScheduledUpdateConfig();
		// Same as the scan switch, using OsuIntervalLast and the update schedule.
		cfg.mInterval = vsmConfig.getIntValue(SECTION, "OsuIntervalLast", 2);
		vsmConfig.setScheduledUpdateConfig(cfg);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			addPreferencesFromResource(R.xml.vsm_settings_autoscan_popup);
		} catch (Exception e) {
			;
		}
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		Context context = getActivity().getApplicationContext();
		if (context != null) {
			String key = preference.getKey();
			if (KEY_OAS_SWITCH.equals(key)) {
				switchOAS(context, (Boolean) newValue);
			} else if (KEY_OSS.equals(key)) {
				switchOSS(context, (Boolean) newValue);
			} else if (KEY_OSU.equals(key)) {
				switchOSU(context, (Boolean) newValue);
			}
			
		}
		
		// Returning true lets the checkbox keep the new value; unknown keys are accepted without
		// saving anything.
		return true;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloading on resume picks up values changed elsewhere while the fragment was hidden.
		initPrefs();
	}

}
