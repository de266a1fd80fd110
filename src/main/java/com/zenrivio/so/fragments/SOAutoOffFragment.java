/*
 * Shows one on/off preference that mirrors the auto-extend setting kept by BaConfigSettings.
 * onCreatePreferences inflates it, checks it from the stored value and registers this fragment as
 * its listener, and onPreferenceChange writes each Boolean the user picks back to the store.
 */
package com.zenrivio.so.fragments;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;

import com.zenrivio.batteryadvisor.storage.BaConfigSettings;
import com.zenrivio.fragment.toolkit.PreferenceFragment;
import com.zenrivio.preference.OnOffPreference;
import com.zenrivio.resources.R;

/**
 * Fragment holding the "Auto extend" preference.
 */
public class SOAutoOffFragment extends PreferenceFragment implements
        OnPreferenceChangeListener {
    private boolean getAutoExtend() {
        return BaConfigSettings.getAutoExtend(getActivity());
    }

    @Override
    protected void onCreatePreferences(Bundle savedInstanceState) {
        super.onCreatePreferences(savedInstanceState);
        
        try {
            // An exception while inflating or casting the preference is swallowed, and then no
            // change listener is attached.
            addPreferencesFromResource(R.layout.auto_extend_preference);
            OnOffPreference pref = (OnOffPreference) findPreference("so_pref_auto_extend");
            pref.setChecked(getAutoExtend());
            pref.setOnPreferenceChangeListener(this);
        }
        catch (Exception e) {
        }
    }
    
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // A null input returns false, which rejects the change so the preference keeps its old
        // value.
        if (null == preference || null == newValue) {
            return false;
        }
        
        if (preference.getKey().equals("so_pref_auto_extend")
                && newValue instanceof Boolean) {
            BaConfigSettings.setAutoExtend(getActivity(), (Boolean) newValue);
        }
        
        // Returns true for other keys and non-Boolean values as well, so the change is accepted
        // even though nothing is stored.
        return true;
    }
}
