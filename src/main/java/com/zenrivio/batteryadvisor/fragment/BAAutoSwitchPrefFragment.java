/*
 * A settings fragment with one on/off switch for auto extend. onCreate inflates the preference
 * XML, listens for changes and shows the value from BaConfigSettings. onPreferenceChange writes
 * each real change to "auto_extend" in the "ba.cfg" storage.
 */
package com.zenrivio.batteryadvisor.fragment;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.support.v4.app.FragmentActivity;

import com.zenrivio.batteryadvisor.storage.BaConfigSettings;
import com.zenrivio.batteryadvisor.storage.BaStorageAgent;
import com.zenrivio.fragment.toolkit.PreferenceFragment;
import com.zenrivio.preference.OnOffPreference;
import com.zenrivio.resources.R;

public class BAAutoSwitchPrefFragment extends PreferenceFragment implements OnPreferenceChangeListener {

    public static final String KEY_BA_AUTOSWITCH = "pre_auto_extend";

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        try {
            addPreferencesFromResource(R.xml.ba_settings_autoswitch_popup);

        }
        catch (Exception e) {
        }

        OnOffPreference mTxvAutoSwitch = (OnOffPreference) findPreference(KEY_BA_AUTOSWITCH);
        mTxvAutoSwitch.setOnPreferenceChangeListener(this);

        // initialize the "real" value for each item.
        mTxvAutoSwitch.setChecked(BaConfigSettings.getAutoExtend(getActivity()));
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            // Without an activity there is no context to write with, so the change is refused.
            return false;
        }
        if (KEY_BA_AUTOSWITCH.equalsIgnoreCase(preference.getKey())) {
            boolean b = (Boolean) newValue;
            boolean autoExtend = BaConfigSettings.getAutoExtend(activity);
            // An unchanged value returns false, which leaves the switch alone and skips the write.
            if (autoExtend == b) {
            	return false;
            }
            if (b) {
                BaStorageAgent.setBoolean(activity, "ba.cfg", "auto_extend", true);
            }
            else {
                BaStorageAgent.setBoolean(activity, "ba.cfg", "auto_extend", false);
            }
        }

        // Returning true lets the preference take the new value, also for keys other than auto
        // extend.
        return true;
    }
}
