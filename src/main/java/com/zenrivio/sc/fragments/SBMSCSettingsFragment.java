/*
 * Extends the storage cleaner settings with a storage notification switch, a threshold list and a
 * reminder interval list, all stored in the sc.cfg configuration. After the parent builds its
 * preferences, initStorageThreshold loads the stored values into these three and formats their
 * summaries. onPreferenceChange routes the three keys to onSCPreferenceChange, which writes a
 * changed value to sc.cfg, updates the summary, and for the switch calls refreshStoragePreferences
 * to add or remove the two lists. The returned boolean tells the preference framework whether to
 * keep the new value.
 */
package com.zenrivio.sc.fragments;

import android.content.Context;
import android.os.Bundle;
import android.preference.Preference;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.zenrivio.android.config.ConfigLoader;
import com.zenrivio.android.config.ConfigValue;
import com.intel.android.log.Logger;
import com.zenrivio.preference.ListPreference;
import com.zenrivio.preference.OnOffPreference;
import com.zenrivio.preference.PreferenceCategory;
import com.zenrivio.utils.PreferenceHelper;
import com.zenrivio.resources.R;

public class SBMSCSettingsFragment  extends SCSettingsFragment{

    @Override
    protected void onPreferencesCreated(Bundle savedInstanceState)
    {
        super.onPreferencesCreated(savedInstanceState);

        // Runs after the parent's onPreferencesCreated, which has already set up
        // sc_storage_low_threshold; the parent's initStorageThreshold is private, so it is a
        // separate method, not overridden by this one.
        initStorageThreshold();
    }

    /**
     * Defaults when sc.cfg lacks a key are notification on, threshold 5 and reminder 2;
     * refreshStoragePreferences and onSCPreferenceChange use the same defaults, and the
     * unchanged-value checks compare against them. A preference missing from the screen is
     * skipped.
     */
    private void initStorageThreshold() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            ConfigLoader cfgLoader = new ConfigLoader(activity);
            ConfigValue config = (ConfigValue) cfgLoader
                    .getConfig("sc.cfg");
            OnOffPreference storageReminder = (OnOffPreference) findPreference("pre_storage_notification");
            if (storageReminder != null) {
                storageReminder.setOnPreferenceChangeListener(this);
                // The switch shows the stored flag, on when none is stored.
                storageReminder.setChecked(config.getBoolean("storage_notification",
                        true));
            }

            ListPreference storageThreshold = (ListPreference) findPreference("pre_storage_notification_threshold");
            if (storageThreshold != null) {
                int threshold = config.getInt("storage_notification_threshold",
                        5);
                storageThreshold.setDefaultValue(threshold);
                storageThreshold.setOnPreferenceChangeListener(this);
                // PreferenceHelper.getEntryLabel is given the label array, the value array and the
                // stored number, and its result fills the summary template in green.
                storageThreshold.setSummary(PreferenceHelper.formatSummary(
                        getString(R.string.storage_notification_threshold_summary),
                        PreferenceHelper.getEntryLabel(getResources().getStringArray(R.array.storage_notification_threshold_labels),
                        getResources().getStringArray(R.array.storage_notification_threshold_values), threshold),
                        getResources().getColor(R.color.green)));
            }

            ListPreference storageReminderConfig = (ListPreference) findPreference("pre_storage_notification_reminder");
            if (storageReminderConfig != null) {
                int reminderInterval = config.getInt("storage_notification_reminder",
                        2);
                storageReminderConfig.setDefaultValue(reminderInterval);
                storageReminderConfig.setOnPreferenceChangeListener(this);
                storageReminderConfig.setSummary(PreferenceHelper.formatSummary(
                        getString(R.string.storage_notification_reminder_summary),
                        PreferenceHelper.getEntryLabel(getResources().getStringArray(R.array.storage_notification_reminder_labels),
                        getResources().getStringArray(R.array.storage_notification_reminder_values), reminderInterval),
                        getResources().getColor(R.color.green)));
            }
        }
    }

    /**
     * Brings the screen in line with the stored storage_notification flag: when on, the threshold
     * and reminder lists are created and added to sc_settings if missing; when off, any present
     * are removed. The switch takes the bottom-divider layout when notifications are off and the
     * plain layout when on, while the reminder list created here carries the bottom-divider
     * layout.
     */
    private void refreshStoragePreferences() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            PreferenceCategory prefCat = (PreferenceCategory) findPreference("sc_settings");
            ConfigLoader cfgLoader = new ConfigLoader(activity);
            ConfigValue config = (ConfigValue) cfgLoader
                    .getConfig("sc.cfg");

            boolean storageNotificationEnabled = config.getBoolean("storage_notification",
                    true);
            OnOffPreference storageReminder = (OnOffPreference) findPreference("pre_storage_notification");

            ListPreference storageThreshold = (ListPreference) findPreference("pre_storage_notification_threshold");
            ListPreference storageReminderConfig = (ListPreference) findPreference("pre_storage_notification_reminder");

            if (storageReminder != null) {
                if (!storageNotificationEnabled) {
                    storageReminder.setLayoutResource(R.layout.preference_with_bottom_divider);
                } else {
                    storageReminder.setLayoutResource(R.layout.preference);
                }
            }
            if (storageThreshold == null) {
                if (storageNotificationEnabled) {
                    int threshold = config.getInt("storage_notification_threshold",
                            5);
                    // Built from the stored threshold with the same label and value arrays as
                    // initStorageThreshold, and with this fragment as listener so later edits
                    // reach onPreferenceChange.
                    Preference pref = PreferenceHelper.createListPreference(activity,
                            threshold,
                            R.array.storage_notification_threshold_labels,
                            R.array.storage_notification_threshold_values,
                            "pre_storage_notification_threshold", true,
                            PreferenceHelper.formatSummary(getString(R.string.sc_settings_storage_low_summary),
                            PreferenceHelper.getEntryLabel(getResources().getStringArray(R.array.storage_notification_threshold_labels),
                            getResources().getStringArray(R.array.storage_notification_threshold_values),
                            threshold), getResources().getColor(R.color.green)),
                            "", 2,
                            getString(R.string.storage_notification_title), this, -1);
                    prefCat.addPreference(pref);
                }
            } else {
                if (!storageNotificationEnabled) {
                    // Removed only when notifications are off; a list already present while on is
                    // left as it is.
                    prefCat.removePreference(storageThreshold);
                }
            }

            if (storageReminderConfig == null) {
                if (storageNotificationEnabled) {
                    int reminderInterval = config.getInt("storage_notification_reminder",
                            2);
                    Preference pref = PreferenceHelper.createListPreference(activity,
                            reminderInterval,
                            R.array.storage_notification_reminder_labels,
                            R.array.storage_notification_reminder_values,
                            "pre_storage_notification_reminder", true,
                            PreferenceHelper.formatSummary(getString(R.string.storage_notification_reminder_summary),
                            PreferenceHelper.getEntryLabel(getResources().getStringArray(R.array.storage_notification_reminder_labels),
                            getResources().getStringArray(R.array.storage_notification_reminder_values),
                            reminderInterval), getResources().getColor(R.color.green)),
                            "", 3,
                            getString(R.string.storage_notification_reminder_dialog_title), this,
                                    R.layout.preference_with_bottom_divider);
                    prefCat.addPreference(pref);
                }
            } else {
                if (!storageNotificationEnabled) {
                    prefCat.removePreference(storageReminderConfig);
                }
            }
       }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Clears the list's own divider, so separators come only from the layout chosen per
        // preference, such as preference_with_bottom_divider.
        getListView().setDivider(null);
    }

    @Override
    public boolean onSCPreferenceChange(Context context, String key, Preference preference, Object newValue) {
        Logger.debug("SBMSCSettingsFragment", "onSCPreferenceChange called");
        boolean change = true;

        ConfigLoader cfgLoader = new ConfigLoader(context);
        ConfigValue config = (ConfigValue) cfgLoader.getConfig("sc.cfg");

        if ("pre_storage_notification"
                .equals(key)) {
            // The switch delivers a Boolean; e.g. stored true and new true returns false with no
            // write.
            boolean enabled = (Boolean) newValue;
            if (config.getBoolean("storage_notification",
                    true) == enabled) {
                change = false;
            } else {
                // Saved before refreshStoragePreferences, which reads the flag back from sc.cfg to
                // decide whether to add or remove the lists.
                config.edit()
                        .putBoolean("storage_notification",
                                ((Boolean) newValue).booleanValue())
                        .apply();
                change = true;
                refreshStoragePreferences();
            }
        }
        else if ("pre_storage_notification_threshold".equals(key)) {
            // List values arrive as strings, e.g. "10" parses to 10 and is compared with the
            // stored int, 5 when none is stored; a non-numeric string makes parseInt throw
            // NumberFormatException.
            int threshold = Integer.parseInt((String) newValue);
            if (config.getInt("storage_notification_threshold",
                    5) == threshold) {
                change = false;
            } else {
                config.edit()
                        .putInt("storage_notification_threshold",
                                threshold).apply();
                change = true;
                final ListPreference pref = (ListPreference) findPreference("pre_storage_notification_threshold");
                if (pref != null) {
                    // The summary is built from newValue because the preference's own value is
                    // updated only after this method returns true.
                    pref.setSummary(PreferenceHelper.formatSummary(
                            getString(R.string.storage_notification_threshold_summary),
                            PreferenceHelper.getEntryLabel(getResources().getStringArray(R.array.storage_notification_threshold_labels),
                            getResources().getStringArray(R.array.storage_notification_threshold_values), newValue),
                            getResources().getColor(R.color.green)));
                }
            }
        }
        else if ("pre_storage_notification_reminder".equals(key)) {
            // Same steps as the threshold, with 2 as the stored default.
            int reminderInterval = Integer.parseInt((String) newValue);
            if (config.getInt("storage_notification_reminder",
                    2) == reminderInterval) {
                change = false;
            } else {
                config.edit()
                        .putInt("storage_notification_reminder",
                                reminderInterval).apply();
                change = true;
                final ListPreference pref = (ListPreference) findPreference("pre_storage_notification_reminder");
                if (pref != null) {
                    pref.setSummary(PreferenceHelper.formatSummary(
                            getString(R.string.storage_notification_reminder_summary),
                            PreferenceHelper.getEntryLabel(getResources().getStringArray(R.array.storage_notification_reminder_labels),
                            getResources().getStringArray(R.array.storage_notification_reminder_values), newValue),
                            getResources().getColor(R.color.green)));
                }
            }
        }
        return change;
    }

    /**
     * Only the three storage notification keys are handled, and only while getActivity() is non-null.
     * Everything else is passed to the parent while getActivity() is non-null, including the
     * parent's sc_storage_low_threshold; without an activity false is returned.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        String key = preference.getKey();
        boolean change = false;
        FragmentActivity activity = getActivity();
        if (activity != null)
        {
            if ("pre_storage_notification"
                    .equals(key)
                    || "pre_storage_notification_threshold"
                    .equals(key)
                    || "pre_storage_notification_reminder"
                    .equals(key)
                   )
            {
                // The activity is passed as the Context that onSCPreferenceChange uses to load
                // sc.cfg.
                return onSCPreferenceChange(activity, key, preference, newValue);
            }
            return super.onPreferenceChange(preference, newValue);
        }
        return change;
    }
}
