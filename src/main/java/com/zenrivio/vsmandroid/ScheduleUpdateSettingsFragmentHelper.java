/*
 * Settings helper for the scheduled update. It maps each update preference to its Osu config item,
 * supplies the layout and titles, and disables the group when settings are read-only. It also
 * fills the base class's randomize and refresh hooks by writing random trigger days and times to
 * VsmConfig and reading them back for display.
 */
package com.zenrivio.vsmandroid;

import android.preference.Preference;

import com.intel.android.attributes.Attributes;
import com.intel.android.attributes.AttributesManager;
import com.zenrivio.resources.R;
import com.zenrivio.schedule.StrictRandomTime;
import com.zenrivio.vsm.config.VsmConfig;

import java.util.Random;

public class ScheduleUpdateSettingsFragmentHelper extends
                                                  ScheduleSettingsFragmentHelper {
    private static final String ATTRIBUTES_NODE_VSM = "com.zenrivio.vsm";
    private static final String ATTRIBUTES_KEY_STRICT_RANDOM_TIME = "strictRandomTime";

    /**
     * Private, so instances come only from createInstance.
     */
    private ScheduleUpdateSettingsFragmentHelper(SettingsBaseFragment parent,
                                                 Preference.OnPreferenceChangeListener prefListener) {
        super(parent, prefListener);
    }

    public static ScheduleUpdateSettingsFragmentHelper createInstance(
                                                                      SettingsBaseFragment parent,
                                                                      Preference.OnPreferenceChangeListener prefListener) {
        return new ScheduleUpdateSettingsFragmentHelper(parent, prefListener);
    }

    @Override
    protected void initPrefAttrs() {
        // Each entry pairs a preference key with the VsmConfig item it edits.
        mAttrs[0] = new PrefAttr("pref_key_enable_osu_switch", "OsuSwitch", 404);
        mAttrs[1] = new PrefAttr("pref_key_scheduled_update_type", "OsuType", 405);
        mAttrs[2] = new PrefAttr("pref_key_scheduled_update_interval", "OsuInterval", 401);
        mAttrs[3] = new PrefAttr("pref_key_scheduled_update_trigger_day", "OsuTriggerDate", 402);
        mAttrs[4] = new PrefAttr("pref_key_scheduled_update_trigger_time", "OsuTriggerTime", 403);
        mLastIntervalCfgItem = "OsuIntervalLast";
        mPrefResId = R.xml.vsm_settings_update;
        mPrefCategoryKey = "pref_category_scheduled_update";
        mDialogTitle = R.string.vsm_str_settings_scheduled_update_options;
        mSwitchTitleOn = R.string.vsm_scheduled_update_title_on;
        mSwitchTitleOff = R.string.vsm_scheduled_update_title_off;
    }

    @Override
    protected void initPreference() {
        super.initPreference();
        setScheduleTypeDesc(R.array.vsm_array_schedule_type_update_desc);
        final VsmConfig config = VsmConfig.getInstance(mContext);
        // Checked after the base setup, so read-only settings leave the group it built disabled.
        if (config.isSettingsReadOnly()) {
            setEnabled(false);
        }
    }

    @Override
    protected void randomizeScheduleTriggerDay() {
        final Random random = new Random();
        // nextInt(7) yields 0 to 6, so the stored day is always 1 to 7.
        int day = 1 + random.nextInt(7);

        final VsmConfig config = VsmConfig.getInstance(mContext);
        config.setValue("SETTINGS", "OsuTriggerDate", String.valueOf(day));
    }

    @Override
    protected void randomizeScheduleTriggerTime() {
        randomizeUpdateTriggerTime();
    }

    /**
     * Picks a time of day in seconds: 7200 (02:00) plus a random offset below OsuDispersalRange.
     * With the default range of 14400 the result is 7200 to 21599, between 02:00:00 and 05:59:59.
     * nextInt needs a positive bound, so a stored range of zero or less throws
     * IllegalArgumentException.
     */
    protected int randomizeUpdateTriggerTime() {
        final int timeAfterMidnight = 2 * 60 * 60;

        final VsmConfig config = VsmConfig.getInstance(mContext);
        final int range = config.getIntValue("SETTINGS", "OsuDispersalRange", 4 * 60 * 60);

        final Random random = new Random();
        int secondsInDay = timeAfterMidnight + random.nextInt(range);

        final AttributesManager reader = new AttributesManager(mContext);
        final Attributes attrs = reader.getAttributes(ATTRIBUTES_NODE_VSM);
        // The strictRandomTime attribute, off by default, passes the value through
        // StrictRandomTime before it is saved.
        if (attrs != null && attrs.getBoolean(ATTRIBUTES_KEY_STRICT_RANDOM_TIME, false)) {
            secondsInDay = StrictRandomTime.avoidTriggerOnJust30Minutes(secondsInDay);
        }

        config.setValue("SETTINGS", "OsuTriggerTime", String.valueOf(secondsInDay));
        return secondsInDay;
    }

    @Override
    protected void updateTriggerTime() {
        final VsmConfig config = VsmConfig.getInstance(mContext);
        // A missing value reads as 0, which is passed on as seconds after midnight.
        final int secondsInDay = config.getIntValue("SETTINGS", "OsuTriggerTime", 0);
        updateTimePref(secondsInDay);
    }

    @Override
    protected void updateWeekday() {
        final VsmConfig config = VsmConfig.getInstance(mContext);
        updateWeekDayPref(config.getIntValue("SETTINGS", "OsuTriggerDate", 0));
    }
}
