package com.zenrivio.batteryadvisor.fragment;

import android.content.Context;
import android.os.Bundle;
import android.preference.Preference;
import android.support.v4.app.FragmentActivity;

import com.zenrivio.batteryadvisor.newmode.OptimizationManager;
import com.zenrivio.batteryadvisor.newmode.ThresholdTask;
import com.zenrivio.batteryadvisor.newmode.ModeAction;
import com.zenrivio.batteryadvisor.newmode.ModeItem;
import com.zenrivio.batteryadvisor.newmode.ModeManager;
import com.zenrivio.batteryadvisor.storage.BaStorageAgent;
import com.zenrivio.batteryadvisor.storage.BatterySettings;
import com.zenrivio.fragment.toolkit.PreferenceFragment;
import com.zenrivio.preference.ListPreference;
import com.zenrivio.preference.OnOffPreference;
import com.zenrivio.resources.R;

import java.util.Collection;

public class BASettingsFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener {
    /**
     * Calls super first, then sets the inherited feature name, preference XML resource and
     * localized title.
     */
    @Override
    protected void b(Context context) {
        super.b(context);

        featureName = "bo";
        preferencesResId = R.xml.ba_preference_settings;
        title = context.getString(R.string.ba_settings_title);
    }

    /**
     * Binds nothing while the fragment has no activity. Each lookup is null-checked, so a key that
     * is absent from the preference XML is skipped.
     */
    private void initPreferences() {
        final FragmentActivity activity = getActivity();
        if (activity != null) {
            OnOffPreference pre_auto_extend = (OnOffPreference) findPreference("pre_auto_extend");
            if (pre_auto_extend != null) {
                pre_auto_extend.setOnPreferenceChangeListener(this);
                pre_auto_extend.setChecked(BatterySettings.isAutoExtendEnabled(activity));
            }

            ListPreference pre_auto_extend_threshold = (ListPreference) findPreference("pre_auto_extend_threshold");
            if (pre_auto_extend_threshold != null) {
                pre_auto_extend_threshold.setDefaultValue(BatterySettings.getAutoExtendThreshold(activity));
                pre_auto_extend_threshold.setOnPreferenceChangeListener(this);
                // The summary shows the list's current value followed by a full-width percent
                // sign. For example, "20" becomes "20％".
                pre_auto_extend_threshold.setSummary(getString(R.string.auto_extend_threshold_summary, new Object[]{pre_auto_extend_threshold.getValue() + "\uff05"}));
            }

            ListPreference pre_sync_data_threshold = (ListPreference) findPreference("pre_sync_data_threshold");
            if (pre_sync_data_threshold != null) {
                pre_sync_data_threshold.setDefaultValue(BatterySettings.getSyncDataThreshold(activity));
                pre_sync_data_threshold.setOnPreferenceChangeListener(this);
                // Chooses the summary text from the stored sync threshold. Integer.MAX_VALUE maps
                // to the default text, and 120, 60 and 30 map to two hours, one hour and thirty
                // minutes. Any other value leaves the summary unchanged.
                if (BatterySettings.getSyncDataThreshold(getActivity()) == Integer.MAX_VALUE) {
                    pre_sync_data_threshold.setSummary(getString(R.string.sync_data_threshold_summary, new Object[]{getString(R.string.default_value)}));
                } else if (BatterySettings.getSyncDataThreshold(getActivity()) == 120) {
                    pre_sync_data_threshold.setSummary(getString(R.string.sync_data_threshold_summary, new Object[]{getString(R.string.two_hours)}));
                } else if (BatterySettings.getSyncDataThreshold(getActivity()) == 60) {
                    pre_sync_data_threshold.setSummary(getString(R.string.sync_data_threshold_summary, new Object[]{getString(R.string.one_hour)}));
                } else if (BatterySettings.getSyncDataThreshold(getActivity()) == 30) {
                    pre_sync_data_threshold.setSummary(getString(R.string.sync_data_threshold_summary, new Object[]{getString(R.string.thirty_mins)}));
                }
            }
        }
    }

    @Override
    protected void c(Bundle savedInstanceState) {
        super.c(savedInstanceState);

        initPreferences();
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // For any other key, or when the fragment is detached, this returns false, so the
        // Preference does not keep the new value.
        final String key = preference.getKey();
        final FragmentActivity activity = getActivity();
        if (activity != null && ("pre_auto_extend".equals(key)
                || "pre_auto_extend_threshold".equals(key)
                || "pre_sync_data_threshold".equals(key))) {
            return handlePreferenceChange(activity, key, preference, newValue);
        }

        return false;
    }

    /**
     * Returns false when the new value equals the stored one, so the preference rejects an
     * unchanged value. A handled change returns true. Because handled starts as true, an
     * unrecognized key also returns true without doing anything.
     */
    public boolean handlePreferenceChange(Context context, String key, Preference pref, Object newValue) {
        boolean handled = true;
        // auto move to save features
        if ("pre_auto_extend".equals(key)) {
            // The new value must be a Boolean; any other type throws ClassCastException.
            boolean value = (boolean)newValue;
            if (BatterySettings.isAutoExtendEnabled(context) == value) {
                return false;
            }
            // The new flag is stored before the optimization manager is started or stopped.
            BaStorageAgent.putBoolean(context, "ba.cfg", "auto_extend", (boolean) newValue);
            if (value) {
                OptimizationManager.getInstance(context).start();
            } else {
                OptimizationManager.getInstance(context).stop();
            }
            handled = true;
        } else if ("pre_auto_extend_threshold".equals(key)) {
            // List values arrive as strings and are parsed here. A non-numeric value throws
            // NumberFormatException.
            int value = Integer.parseInt((String) newValue);
            if (BatterySettings.getAutoExtendThreshold(context) == value) {
                return false;
            }
            BaStorageAgent.putInt(context, "ba.cfg", "auto_extend_threshold", value);
            ListPreference pref_auto_extend_threshold = (ListPreference) findPreference("pre_auto_extend_threshold");
            // The summary is built from the raw new value, so "15" becomes "15％".
            pref_auto_extend_threshold.setSummary(getString(R.string.auto_extend_threshold_summary, new Object[]{newValue + "\uff05"}));

            // The same threshold is pushed into the "auto" mode items. For example, with value 20,
            // restoreSave goes from (a, b) to (20, b) and optimizeSave from (a, b) to (a, 20).
            // Each changed item is saved. A null collection, or an action that is not a
            // ThresholdTask, is left alone.
            ModeManager modeManager = ModeManager.getInstance(context);
            Collection<ModeItem> collection = modeManager.getModeItems("auto");
            if(collection != null) {
                for (ModeItem modeItem : collection) {
                    if ("restoreSave".equals(modeItem.getName())) {
                        ModeAction action = modeItem.getAction();
                        if (action instanceof ThresholdTask) {
                            ((ThresholdTask) action).setThresholds(value, ((ThresholdTask) action).getSecondThreshold());
                            modeManager.saveModeItem(modeItem);
                        }
                    } else if ("optimizeSave".equals(modeItem.getName())) {
                        ModeAction action = modeItem.getAction();
                        if (action instanceof ThresholdTask) {
                            ((ThresholdTask) action).setThresholds(((ThresholdTask) action).getFirstThreshold(), value);
                            modeManager.saveModeItem(modeItem);
                        }
                    }
                }
            }
            handled = true;
        } else if ("pre_sync_data_threshold".equals(key)) {
            int value = Integer.parseInt((String) newValue);
            if (BatterySettings.getSyncDataThreshold(context) == value) {
                return false;
            }
            ListPreference pref_sync_data_threshold = (ListPreference) findPreference("pre_sync_data_threshold");
            BaStorageAgent.putInt(context, "ba.cfg", "sync_data_threshold", value);
            // The summary is chosen from storage re-read after the write just above, so a new
            // value of 60 gives the one-hour text.
            if (BatterySettings.getSyncDataThreshold(getActivity()) == Integer.MAX_VALUE) {
                pref_sync_data_threshold.setSummary(getString(R.string.sync_data_threshold_summary, new Object[]{getString(R.string.default_value)}));
            } else if (BatterySettings.getSyncDataThreshold(getActivity()) == 120) {
                pref_sync_data_threshold.setSummary(getString(R.string.sync_data_threshold_summary, new Object[]{getString(R.string.two_hours)}));
            } else if (BatterySettings.getSyncDataThreshold(getActivity()) == 60) {
                pref_sync_data_threshold.setSummary(getString(R.string.sync_data_threshold_summary, new Object[]{getString(R.string.one_hour)}));
            } else if (BatterySettings.getSyncDataThreshold(getActivity()) == 30) {
                pref_sync_data_threshold.setSummary(getString(R.string.sync_data_threshold_summary, new Object[]{getString(R.string.thirty_mins)}));
            }
            handled = true;
        }

        return handled;
    }
}
