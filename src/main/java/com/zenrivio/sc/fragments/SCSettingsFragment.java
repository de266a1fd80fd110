/*
 * Shows the storage cleaner settings from sc_preference_settings with one low-storage threshold
 * list. The threshold's summary starts from the value StorageCleanManager reports and is then
 * refreshed from each choice the user makes. onPreferenceChange passes only
 * sc_storage_low_threshold on to onSCPreferenceChange, which subclasses can override to handle
 * further keys.
 */
package com.zenrivio.sc.fragments;

import android.content.Context;
import android.os.Bundle;
import android.preference.Preference;
import android.support.v4.app.FragmentActivity;

import com.zenrivio.fragment.toolkit.PreferenceFragment;
import com.zenrivio.preference.ListPreference;
import com.zenrivio.resources.R;
import com.zenrivio.sc.StorageCleanManager;

public class SCSettingsFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener {

    @Override
    protected void onInitializeAttributes(Context context)
    {
        super.onInitializeAttributes(context);
        settingsId = "so";
        preferencesResId = R.xml.sc_preference_settings;
        title = context.getString(R.string.sc_settings_title);
    }

    @Override
    protected void onPreferencesCreated(Bundle savedInstanceState)
    {
        super.onPreferencesCreated(savedInstanceState);
        initStorageThreshold();
    }

    private void initStorageThreshold() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            ListPreference storageThreshold = (ListPreference) findPreference("sc_storage_low_threshold");
            if (storageThreshold != null) {
                // 30 is only the default value. The summary shows the threshold actually stored in
                // StorageCleanManager.
                int threshold = Integer.valueOf("30");
                storageThreshold.setDefaultValue(threshold);
                storageThreshold.setOnPreferenceChangeListener(this);
                storageThreshold.setSummary(getString(R.string.sc_settings_storage_low_summary,
                        StorageCleanManager.getStorageLowThreshold(activity)+"\uFF05"));
            }
        }
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        String key = preference.getKey();
        FragmentActivity activity = getActivity();
        if (activity != null) {
            // Any other key, or no activity, returns false, so the framework keeps the old value.
            boolean change = false;
            if ("sc_storage_low_threshold".equals(key)) {
                change = true;
            }
            if (change) {
                return onSCPreferenceChange(activity, key, preference, newValue);
            }
        }
        return false;
    }

    public boolean onSCPreferenceChange(Context contextApp, String who, Preference pref,
        Object value) {
        // Returns true for every key, so a chosen threshold is always kept; only the summary is
        // updated here, from the chosen string.
        boolean bSuccess = true;
        if ("sc_storage_low_threshold".equals(who)) {
            if (pref instanceof ListPreference && value instanceof String) {
                ListPreference spf = (ListPreference) pref;
                String item = (String) value;
                spf.setSummary(getString(R.string.sc_settings_storage_low_summary, item+"\uFF05"));
            }
        }
        return bSuccess;
    }
}
