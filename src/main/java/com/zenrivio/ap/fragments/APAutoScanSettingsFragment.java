/*
 * Backs the auto-scan preference screen and keeps its checkbox in step with the privacy manager:
 * the box is seeded from the manager's current setting, and each toggle is written back to it.
 */
package com.zenrivio.ap.fragments;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.support.v4.app.FragmentActivity;

import com.intel.android.log.Logger;
import com.zenrivio.ap.managers.AppPrivacyManager;
import com.zenrivio.fragment.toolkit.PreferenceFragment;
import com.zenrivio.resources.R;

public class APAutoScanSettingsFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener {

    @Override
    protected void onCreatePreferences(Bundle savedInstanceState) {
        super.onCreatePreferences(savedInstanceState);

        // Any failure while inflating or seeding, such as findPreference returning null for a
        // missing key, is logged, and the screen still shows.
        try {
            addPreferencesFromResource(R.xml.preference_ap_popup);
            final CheckBoxPreference pref = (CheckBoxPreference)findPreference("ap_pref_key_realtimescan");
            final boolean isOn = AppPrivacyManager.getInstance(this.getActivity()).isAutoScanOn();
            pref.setChecked(isOn);
            pref.setOnPreferenceChangeListener(this);
        }
        catch (Exception e) {
            Logger.warn("APAutoScanSettingsFragment", "onCreatePreferences failed!", e);
        }

    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        final FragmentActivity activity = this.getActivity();
        if (activity != null) {
            AppPrivacyManager.getInstance(activity).setAutoScan( (Boolean)newValue );
        }
        // Returning true lets the checkbox keep the new value even when no activity was attached
        // to store it.
        return true;
    }

}
