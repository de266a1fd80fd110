/*
 * Shared logic for a schedule settings screen backed by the SETTINGS section of VsmConfig.
 * Subclasses fill mAttrs in initPrefAttrs with one PrefAttr per slot, ID_SWITCH to ID_TIME. The
 * constructor then loads their resource and binds each slot through the fragment's init helpers.
 * Schedule type 1 hides the interval, day and time rows and has the subclass recompute the trigger
 * values; any other type shows those rows again. processPreferenceChange updates summaries, writes
 * the config item and sends a changed event only when the write reports a change. Turning the
 * switch off goes through a query on the fragment, and the answer returns through
 * onQueryDialogResult.
 */
package com.zenrivio.vsmandroid;

import android.content.Context;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;

import com.zenrivio.vsm.config.VsmConfig;

public abstract class ScheduleSettingsFragmentHelper implements SettingsHelper {

	protected static final int ID_SWITCH = 0;
	protected static final int ID_TYPE = 1;
	protected static final int ID_INTERVAL = 2;
	protected static final int ID_WEEKDAY = 3;
	protected static final int ID_TIME = 4;
	/**
	 * This is the size of both mPrefs and mAttrs, and the ID_ constants index both arrays.
	 */
	protected static final int ID_MAX = 5;

	protected static final String SECTION = "SETTINGS";

	protected Preference[] mPrefs = new Preference[ID_MAX];
	protected PreferenceCategory mPrefCategory = null;
	protected Context mContext;
	protected SettingsBaseFragment mSettings;
	protected Preference.OnPreferenceChangeListener mListener;
	protected PrefAttr[] mAttrs = new PrefAttr[ID_MAX];
	/**
	 * This holds the last applied type, so processPreferenceChange reruns onTypeChange only on a
	 * real change.
	 */
	protected int mOldScheduleType = 0;
	private VsmConfig mConfigMgr = null;
	/**
	 * This config item keeps the real interval while the stored interval holds the placeholder 1.
	 */
	protected String mLastIntervalCfgItem;
	protected int mDialogTitle;
	protected int mSwitchTitleOn;
	protected int mSwitchTitleOff;
	protected int mPrefResId;
	protected String mPrefCategoryKey;

	protected ScheduleSettingsFragmentHelper(SettingsBaseFragment settings,
			Preference.OnPreferenceChangeListener listener) {
		mContext = settings.getActivity();
		mConfigMgr = VsmConfig.getInstance(mContext);
		mSettings = settings;
		mListener = listener;
		// The order matters: initPrefAttrs sets mPrefResId and the keys that the resource load and
		// initPreference use. A failed load is swallowed, and initPreference then works with
		// whatever preferences the fragment already holds.
		initPrefAttrs();
		try {
			mSettings.addPreferencesFromResource(mPrefResId);
		} catch (Exception e) {
			// failures to load the preference resource are ignored
		}
		initPreference();
	}

	protected abstract void initPrefAttrs();

	private void EnabledIntervalOptions() {
		mPrefs[ID_INTERVAL].setEnabled(true);
		mPrefs[ID_TIME].setEnabled(true);

		int interval = mConfigMgr.getIntValue(SECTION, mAttrs[ID_INTERVAL].mCfgItem, 2);
		// Interval 1 is the placeholder written by onQueryDialogResult, so the remembered interval
		// decides instead. The weekday row is enabled only for 3; for example, stored 1 with
		// remembered 3 enables it.
		if (interval == 1)
			interval = mConfigMgr.getIntValue(SECTION, mLastIntervalCfgItem, 2);

		boolean enable = (interval == 3);
		mPrefs[ID_WEEKDAY].setEnabled(enable);
	}

	private void initIntervalOptions() {

		PrefAttr attr = mAttrs[ID_INTERVAL];
		ListPreference lPref = mSettings.initTimeIntervalPref(attr.mKey,
				SECTION, attr.mCfgItem, mLastIntervalCfgItem, mListener);
		// A null result keeps what the slot held before, so a refresh never clears a slot.
		if (lPref != null) {
			mPrefs[ID_INTERVAL] = lPref;
		}

		attr = mAttrs[ID_WEEKDAY];
		lPref = mSettings.initTriggerDayPref(attr.mKey, SECTION, attr.mCfgItem,
				mListener);
		if (lPref != null) {
			mPrefs[ID_WEEKDAY] = lPref;
		}

		attr = mAttrs[ID_TIME];
		TimePickerPreference tPref = mSettings.initTimePickerPref(attr.mKey,
				SECTION, attr.mCfgItem, mListener);
		if (tPref != null) {
			mPrefs[ID_TIME] = tPref;
		}
	}

	protected void initPreference() {

		mPrefCategory = (PreferenceCategory) mSettings
				.findPreference(mPrefCategoryKey);

		PrefAttr attr = mAttrs[ID_SWITCH];
		mPrefs[ID_SWITCH] = mSettings.initCheckBoxPref(attr.mKey, SECTION,
				attr.mCfgItem, mListener);
		setSwitchTitle();
		mPrefs[ID_SWITCH].setEnabled(true);

		attr = mAttrs[ID_TYPE];
		mPrefs[ID_TYPE] = mSettings.initTypePref(attr.mKey, SECTION,
				attr.mCfgItem, mListener);

		// Integer.valueOf throws if the list holds no numeric value, so the type row needs a
		// numeric value here.
		mOldScheduleType = Integer.valueOf(((ListPreference) mPrefs[ID_TYPE])
				.getValue());

		boolean enable = ((CheckBoxPreference) mPrefs[ID_SWITCH]).isChecked();
		// The type can be chosen only while the switch is checked.
		mPrefs[ID_TYPE].setEnabled(enable);

		initIntervalOptions();

		// The stored type is applied once so that the shown and hidden rows match the config at
		// start.
		onTypeChange(mOldScheduleType);
	}

	private void setSwitchTitle() {
		boolean enableMode = ((CheckBoxPreference) mPrefs[ID_SWITCH])
				.isChecked();
		((CheckBoxPreference) mPrefs[ID_SWITCH]).setTitle(enableMode ? mSwitchTitleOn
				: mSwitchTitleOff);
	}

	private void setSwitch(Preference preference, boolean enable) {
		// The UI follows only when the config write returns true; on failure the checkbox, title
		// and type row stay as they were.
		if (mConfigMgr.setValue(SECTION, mAttrs[ID_SWITCH].mCfgItem,
				Boolean.toString(enable))) {
			((CheckBoxPreference) preference).setChecked(enable);
			setSwitchTitle();
			mPrefs[ID_TYPE].setEnabled(enable);

			onTypeChange(Integer.valueOf(((ListPreference) mPrefs[ID_TYPE])
					.getValue()));
		}
	}

	public void onQueryDialogResult(boolean ok) {
		if (!ok) {
			// A false result turns the schedule off and parks the interval at 1.
			setSwitch(mPrefs[ID_SWITCH], false);

			// Remember the current interval and set the interval to 1.
			Preference interval = mPrefs[ID_INTERVAL];

			if (null != interval) {
				int interval_old_value = 1;

				String sInterval = Integer.toString(interval_old_value);

				String curStrVal = mConfigMgr.getValue(SECTION,
						mAttrs[ID_INTERVAL].mCfgItem);
				// The current interval is saved unless it is already 1, so the placeholder never
				// overwrites the remembered value. For example, interval 3 becomes remembered 3,
				// and then interval 1.
				if ((curStrVal != null) && !curStrVal.equals(sInterval)) {
					mConfigMgr.setValue(SECTION, mLastIntervalCfgItem,
							curStrVal);
				}

				if (mConfigMgr.setValue(SECTION,
						mAttrs[ID_INTERVAL].mCfgItem, sInterval)) {
					SettingsBaseFragment.sendChangedEventWithoutBroadcast(
							mContext, mAttrs[ID_INTERVAL].mSettingItem);
				}
			}
		}
	}

	@SuppressWarnings("deprecation")
	protected void onTypeChange(int type) {

		// Type 1 removes the three rows from the category, but the Preference objects stay in
		// mPrefs so the other branch can add them back.
		if (type == 1) {
			Preference interval = mPrefCategory
					.findPreference(mAttrs[ID_INTERVAL].mKey);
			if (interval != null) {
				mPrefCategory.removePreference(interval);
			}
			Preference day = mPrefCategory
					.findPreference(mAttrs[ID_WEEKDAY].mKey);
			if (day != null) {
				mPrefCategory.removePreference(day);
			}
			Preference time = mPrefCategory
					.findPreference(mAttrs[ID_TIME].mKey);
			if (time != null) {
				mPrefCategory.removePreference(time);
			}

			int interval_value = mConfigMgr.getIntValue(SECTION,
					mAttrs[ID_INTERVAL].mCfgItem, 2);
			if (interval_value == 1)
				interval_value = mConfigMgr.getIntValue(SECTION,
						mLastIntervalCfgItem, 2);

			// The remembered interval is used when the stored one is the placeholder 1, as in
			// EnabledIntervalOptions.
			if (3 == interval_value) {
				// schedule interval is weekly: pick a random trigger day
				randomizeScheduleTriggerDay();
			}
			randomizeScheduleTriggerTime();
		} else {
			Preference interval = mPrefCategory
					.findPreference(mAttrs[ID_INTERVAL].mKey);
			// Rows are added only when missing, so repeated calls add no duplicates, and summaries
			// refresh only for rows just re-added.
			if (interval == null) {
				mPrefCategory.addPreference(mPrefs[ID_INTERVAL]);
			}
			Preference day = mPrefCategory
					.findPreference(mAttrs[ID_WEEKDAY].mKey);
			if (day == null) {
				mPrefCategory.addPreference(mPrefs[ID_WEEKDAY]);
				updateWeekday();
			}
			Preference time = mPrefCategory
					.findPreference(mAttrs[ID_TIME].mKey);
			if (time == null) {
				mPrefCategory.addPreference(mPrefs[ID_TIME]);
				updateTriggerTime();
			}

			EnabledIntervalOptions();
		}
	}

	protected void updateTimePref(int time_sec) {
		String summary = mSettings.convertTime(time_sec);
		mPrefs[ID_TIME].setSummary(summary);
	}

	private void updateIntervalPref(int value) {
		// Interval values start at 2: 2 reads entries[0] and 3 reads entries[1], and any other
		// value falls outside the array.
		String summary = ((ListPreference) mPrefs[ID_INTERVAL]).getEntries()[value - 2]
				.toString();
		mPrefs[ID_INTERVAL].setSummary(summary);

		boolean enable = (value == 3);
		mPrefs[ID_WEEKDAY].setEnabled(enable);
	}

	protected void updateWeekDayPref(int value) {
		// Weekday values run from 1 to 7 and map to entries 0 to 6.
		String summary = ((ListPreference) mPrefs[ID_WEEKDAY]).getEntries()[value - 1]
				.toString();
		mPrefs[ID_WEEKDAY].setSummary(summary);
	}

	private void updatetTypePref(int value) {
		// Type values start at 1, so 1 reads entries[0].
		String summary = ((ListPreference) mPrefs[ID_TYPE]).getEntries()[value - 1]
				.toString();
		mPrefs[ID_TYPE].setSummary(summary);
	}

	protected abstract void updateWeekday();

	protected abstract void updateTriggerTime();

	protected abstract void randomizeScheduleTriggerDay();

	protected abstract void randomizeScheduleTriggerTime();

	@Override
	public boolean processPreferenceChange(Preference pref, Object newValue) {
		boolean handled = false;
		boolean enableNow = true;
		String value = null;
		int item = -1;
		String pref_key = pref.getKey();
		// Switching on enables the schedule, then restores the remembered interval by writing it
		// back to the interval item in the shared tail below.
		if (pref_key.equals(mAttrs[ID_SWITCH].mKey)) { // Switch
			enableNow = (Boolean) newValue;
			if (enableNow) {
				setSwitch(pref, true);
				item = ID_INTERVAL;
				value = mConfigMgr.getValue(SECTION, mLastIntervalCfgItem);
				handled = true;
			} else {
				// Switching off is left unhandled here and returns false; the fragment's query
				// decides, and its answer arrives in onQueryDialogResult.
				if (mSettings instanceof ScheduledScanSettingsFragment) {
					((ScheduledScanSettingsFragment) mSettings)
							.querySwitchOff();
				} else if (mSettings instanceof ScheduledUpdateSettingsFragment) {
					((ScheduledUpdateSettingsFragment) mSettings)
							.querySwitchOff();
				}
			}
		} else if (pref_key.equals(mAttrs[ID_TYPE].mKey)) { // Schedule type
			item = ID_TYPE;
			handled = true;
			value = (String) newValue;
			updatetTypePref(Integer.parseInt(value));
			// The summary updates on every change, but rows are rebuilt only when the type
			// actually differs.
			int newScheduleType = Integer.valueOf(value);
			if (mOldScheduleType != newScheduleType) {
				mOldScheduleType = newScheduleType;
				onTypeChange(newScheduleType);
			}
		} else if (pref_key.equals(mAttrs[ID_INTERVAL].mKey)) { // Daily,
																	// Weekly
			item = ID_INTERVAL;
			handled = true;
			value = (String) newValue;
			updateIntervalPref(Integer.parseInt(value));
		} else if (pref_key.equals(mAttrs[ID_WEEKDAY].mKey)) { // Trigger day
			item = ID_WEEKDAY;
			handled = true;
			value = (String) newValue;
			updateWeekDayPref(Integer.parseInt(value));
		} else if (pref_key.equals(mAttrs[ID_TIME].mKey)) { // Time
			item = ID_TIME;
			handled = true;
			// The time row delivers an Integer of seconds rather than a String.
			value = ((Integer) newValue).toString();
			updateTimePref((Integer) newValue);
		}

		if (handled) {
			// The changed event goes out only when setValue reports a write; item always holds a
			// valid slot here because it is set together with handled.
			if (mConfigMgr.setValue(SECTION, mAttrs[item].mCfgItem, value)) {
				// cfg has been changed, We need broadcast changed intent now.
				SettingsBaseFragment.sendChangedEventWithoutBroadcast(mContext,
						mAttrs[item].mSettingItem);
			}
		}
		// This returns false for switching off and for keys that match no slot.
		return handled;
	}

	@Override
	public boolean processActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Schedule screens use no activity results.
		return false;
	}

	/**
	 * This rebinds every slot from the config like initPreference, but always enables the type row
	 * and does not rerun onTypeChange, so row visibility stays as it was.
	 */
	public void refreshPreference() {
		PrefAttr attr = mAttrs[ID_SWITCH];
		mPrefs[ID_SWITCH] = mSettings.initCheckBoxPref(attr.mKey, SECTION,
				attr.mCfgItem, mListener);
		setSwitchTitle();
		mPrefs[ID_SWITCH].setEnabled(true);

		attr = mAttrs[ID_TYPE];
		mPrefs[ID_TYPE] = mSettings.initTypePref(attr.mKey, SECTION,
				attr.mCfgItem, mListener);

		mPrefs[ID_TYPE].setEnabled(true);

		initIntervalOptions();
	}

	protected void setEnabled(boolean enabled) {

		// when enabled is false, set all preference unable.
		Preference enableScan = mSettings
				.findPreference(mAttrs[ID_SWITCH].mKey);
		enableScan.setEnabled(enabled);

		Preference type = mSettings.findPreference(mAttrs[ID_TYPE].mKey);
		type.setEnabled(enabled);

		int scanType = Integer.valueOf(((ListPreference) type).getValue());
		// The rows below the type row are touched only when the stored type is 2; for other types
		// they keep their current enabled state.
		if (scanType == 2) {
			Preference interval = mPrefCategory.findPreference(mPrefs[ID_INTERVAL]
					.getKey());
			if (interval != null) {
				interval.setEnabled(enabled);
			}

			Preference day = mPrefCategory.findPreference(mAttrs[ID_WEEKDAY].mKey);
			if (day != null) {
				day.setEnabled(enabled);
			}

			Preference time = mPrefCategory.findPreference(mAttrs[ID_TIME].mKey);
			if (time != null) {
				time.setEnabled(enabled);
			}

		}
	}

	/**
	 * Ties one slot's preference key to its config item name and to the setting id sent with
	 * change events.
	 */
	protected class PrefAttr {

		public String mKey;
		public String mCfgItem;
		public int mSettingItem;

		public PrefAttr(String key, String item, int type) {
			mKey = key;
			mCfgItem = item;
			mSettingItem = type;
		}
	}
	
	protected void setScheduleTypeDesc(int id) {
		// The type row must be a ScheduleTypePreference or the cast fails; a missing row is
		// skipped.
		Preference type = mPrefCategory.findPreference(mAttrs[ID_TYPE].mKey);
		if (type != null) {
			((ScheduleTypePreference)type).setEntriesDescription(id);
		}
	
	}
}
