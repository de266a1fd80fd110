/*
 * Shows a settings screen with one checkbox that turns memory residency on or off. When the
 * preferences are created, the checkbox is loaded from StateManager and this fragment becomes its
 * change listener. A change writes the value to the PolicyManager store and to StateManager, then
 * shows or dismisses the subscription message.
 */
package com.quavevex.suite.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.support.v4.app.FragmentActivity;

import com.zenrivio.fragment.toolkit.PreferenceFragment;
import com.zenrivio.subscription.SubscriptionManagerImpl;
import com.zenrivio.resources.R;
import com.zenrivio.wsstorage.StateManager;

public class MemoryResidentFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener{
    private CheckBoxPreference memoryResidentPref;

    @Override
    protected void onInitializeAttributes(Context context) {
        super.onInitializeAttributes(context);
        // Sets the base-class attributes that identify this screen, its title and the XML the
        // checkbox comes from.
        settingsId = "SBM";
        title = context.getText(R.string.vsm_memory_resident_title);
        preferencesResId = R.xml.settings_memoryresident;
    }

    @Override
    protected void onPreferencesCreated(Bundle savedInstanceState) {
        super.onPreferencesCreated(savedInstanceState);
        initPreferences();


        // A saved visibleState of false hides the fragment, and a missing key defaults to true,
        // which leaves it shown; with no saved state, visibility is left unchanged.
        if (savedInstanceState != null) {
            boolean isDualPane =  savedInstanceState.getBoolean("visibleState", true);
            boolean bHasFlag = !isDualPane;
            setHidden(bHasFlag);
        }
    }

    private void initPreferences() {
        FragmentActivity activity = getActivity();
        // Without an activity the preference is not looked up, so memoryResidentPref stays null.
        if(activity != null) {
            memoryResidentPref = (CheckBoxPreference) findPreference("pref_key_enable_oas_switch_memory_resident");
            memoryResidentPref.setChecked(StateManager.getInstance(activity).isMemoryResident());
            memoryResidentPref.setOnPreferenceChangeListener(this);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        return false;
    }

    private void applyMemoryResident(boolean isChecked) {
    	final SubscriptionManagerImpl impl = SubscriptionManagerImpl.getInitializedInstance(getActivity());
	    com.zenrivio.subscription.messages.MessageManager<?> msg = impl.getMessageManager();
	    // With no message manager, neither StateManager nor the message changes; the state is
	    // written only when a manager exists.
	    if(msg != null) {
	    	if(isChecked) {
	    		StateManager.getInstance(getActivity()).setMemoryResident(true);
	            msg.show(getActivity());
	    	} else {
	    		StateManager.getInstance(getActivity()).setMemoryResident(false);
	            msg.dismiss(getActivity());
	    	}
	    }
    }

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		String strPrefKey = preference.getKey();
		Activity activity = getActivity();
		boolean isChecked = false;
		boolean isCBP = false;
		com.ixsarix.dataStorage.PolicyManager store = com.ixsarix.dataStorage.PolicyManager
				.sharedInstance(activity.getApplicationContext());

		// Only this key writes the policy store and makes the method return true, which tells
		// Android to keep the new checkbox value.
		if (strPrefKey.equals("pref_key_enable_oas_switch_memory_resident")) {
			isCBP = true;
			isChecked = (Boolean) newValue;
			store.setMemoryResident(isChecked);
		}

		isChecked = (Boolean) newValue;
		memoryResidentPref.setChecked(isChecked);
		applyMemoryResident(isChecked);

		return isCBP;
	}
	
}
