/*
 * Configures the scheduled-scan settings screen on top of the shared schedule helper. It gives
 * each preference slot its key, config item and setting id, and keeps the scan trigger day and
 * time in the SETTINGS section of VsmConfig. When the update type is 1, the scan time follows the
 * update time by one hour. Otherwise the time is drawn at random, and for a weekly interval the
 * weekday is drawn at random too. The update methods read those stored values back to refresh the
 * row summaries.
 */
package com.zenrivio.vsmandroid;

import android.preference.Preference;

import com.intel.android.attributes.Attributes;
import com.intel.android.attributes.AttributesManager;
import com.zenrivio.resources.R;
import com.zenrivio.schedule.StrictRandomTime;
import com.zenrivio.vsm.config.VsmConfig;

import java.util.Calendar;
import java.util.Random;

public class ScheduleScanSettingsFragmentHelper extends ScheduleSettingsFragmentHelper {

	private static final String ATTRIBUTES_NODE_VSM = "com.zenrivio.vsm";
	private static final String ATTRIBUTES_KEY_STRICT_RANDOM_TIME = "strictRandomTime";

	private ScheduleScanSettingsFragmentHelper(SettingsBaseFragment settings,
			Preference.OnPreferenceChangeListener listener) {
		super(settings, listener);
	}

	/**
	 * This is the only way to build the helper; the base constructor has already run
	 * initPrefAttrs, loaded the resource and called initPreference before this returns.
	 */
	public static ScheduleScanSettingsFragmentHelper createInstance(
			SettingsBaseFragment settings, Preference.OnPreferenceChangeListener listener) {
		ScheduleScanSettingsFragmentHelper helper = new ScheduleScanSettingsFragmentHelper(
				settings, listener);
		return helper;
	}

	@Override
	protected void initPrefAttrs() {
		// This runs from the base constructor before the resource loads, so mPrefResId and the
		// keys must be set here; the third argument is the setting id later passed to
		// sendChangedEventWithoutBroadcast.
		mAttrs[ID_SWITCH] = new PrefAttr("pref_key_enable_oss_switch", "OssSwitch",
				312);
		mAttrs[ID_TYPE] = new PrefAttr("pref_key_scheduled_scan_type",
				"OssType", 313);
		mAttrs[ID_INTERVAL] = new PrefAttr("pref_key_scheduled_scan_interval",
				"OssInterval", 301);
		mAttrs[ID_WEEKDAY] = new PrefAttr("pref_key_scheduled_scan_trigger_day",
				"OssTriggerDate", 309);
		mAttrs[ID_TIME] = new PrefAttr("pref_key_scheduled_scan_trigger_time",
				"OssTriggerTime", 310);
		mLastIntervalCfgItem = "OssIntervalLast";
		mPrefResId = R.xml.vsm_settings_schedule_scan;
		mPrefCategoryKey = "pref_category_scheduled_scan";
		mDialogTitle = R.string.vsm_str_settings_scheduled_scan_options;
		mSwitchTitleOn = R.string.vsm_scheduled_scan_switch_title;
		mSwitchTitleOff = R.string.vsm_scheduled_scan_switch_title;
	}
	
	@Override
	protected void initPreference(){
		super.initPreference();
		// This comes after the base call because setScheduleTypeDesc looks the type row up inside
		// the category that the base call located.
		setScheduleTypeDesc(R.array.vsm_array_schedule_type_scan_desc);
		
		// Read-only config disables the switch and type rows, and also the interval, day and time
		// rows when the stored type is 2.
		if (VsmConfig.getInstance(mContext).isSettingsReadOnly()) {
			setEnabled(false);
		}
	}

	protected int randomizeScanTriggerTime() {
		VsmConfig configMgr = VsmConfig.getInstance(mContext);

		// 4 hours
		int secondsInRange = configMgr.getIntValue(SECTION,
				"OsuDispersalRange", 14400);

		// 3 hours
		int triggerHour = 10800;

		// nextInt needs a positive range and returns 0 to range minus 1, so with the default 14400
		// the time falls between 10800 and 25199 seconds.
		int timeInRange = new Random().nextInt(secondsInRange);

		int triggerTime = triggerHour + timeInRange;
		AttributesManager attrMgr = new AttributesManager(mContext);
		Attributes attrs = attrMgr
				.getAttributes(ATTRIBUTES_NODE_VSM);
		if (null != attrs) {
			boolean isStrict = attrs.getBoolean(
					ATTRIBUTES_KEY_STRICT_RANDOM_TIME, false);
			// The time passes through StrictRandomTime.avoidTriggerOnJust30Minutes only when the
			// attributes node exists and strictRandomTime is true.
			if (isStrict) {
				triggerTime = StrictRandomTime
						.avoidTriggerOnJust30Minutes(triggerTime);
			}
		}
		configMgr.setValue(SECTION,
				"OssTriggerTime",
				String.valueOf(triggerTime));

		return triggerTime;
	}

	@Override
	protected void randomizeScheduleTriggerDay() {
		// Random day of the week
		int day = new Random().nextInt(7) + Calendar.SUNDAY;

		VsmConfig configMgr = VsmConfig.getInstance(mContext);

		// nextInt(7) plus Calendar.SUNDAY (1) gives 1 to 7, which updateWeekDayPref maps to
		// entries 0 to 6.
		configMgr.setValue(SECTION,
				"OssTriggerDate", String.valueOf(day));
	}

	@Override
	protected void randomizeScheduleTriggerTime() {
		VsmConfig configMgr = VsmConfig.getInstance(mContext);

		int type = configMgr.getIntValue(SECTION,
				"OsuType", 1);
		// The branch is chosen from the update type (default 1). For example, an OsuTriggerTime of
		// 9000 stores 12600, and an absent item gives 0 and so stores 3600.
		if (1 == type) {
			int time = configMgr.getIntValue(SECTION,
					"OsuTriggerTime", 0);
			// Post 1 hour after the schedule update trigger time
			time += 3600;
			configMgr.setValue(SECTION,
					"OssTriggerTime", String.valueOf(time));
		} else {
			// The return value is not needed here because randomizeScanTriggerTime already stored
			// the time.
			randomizeScanTriggerTime();
		}
	}

	@Override
	protected void updateTriggerTime() {
		VsmConfig configMgr = VsmConfig.getInstance(mContext);
		// This defaults to 0 when unset; updateTimePref formats the seconds through convertTime.
		final int time = configMgr.getIntValue(SECTION,
				"OssTriggerTime", 0);
		updateTimePref(time);
	}

	@Override
	protected void updateWeekday() {
		VsmConfig configMgr = VsmConfig.getInstance(mContext);
		final int weekDay = configMgr
				.getIntValue(SECTION,
						"OssTriggerDate", 0);
		updateWeekDayPref(weekDay);
	}
}
