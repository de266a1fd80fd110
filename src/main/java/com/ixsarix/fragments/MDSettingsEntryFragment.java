/*
 * Hides this settings entry after a license change unless the user is registered, in which case
 * the base handling runs. When it becomes hidden inside a SettingsActivity, that activity is
 * notified.
 */
package com.ixsarix.fragments;

import android.support.v4.app.FragmentActivity;

import com.zenrivio.app.SettingsActivity;
import com.zenrivio.fragment.toolkit.MonoFeatureFragment;
import com.zenrivio.provider.User;

public class MDSettingsEntryFragment extends MonoFeatureFragment {
	@Override
	public void onHiddenChanged(boolean hidden) {
	    super.onHiddenChanged(hidden);
	    FragmentActivity activity = getActivity();
	    if (activity != null && activity instanceof SettingsActivity) {
	        if (hidden) ((SettingsActivity) activity).onChildHiddenChange();
	    }
	}
	
	@Override
    public void onLicenseChanged() {
		if (User.getBoolean(getActivity(), "user_registered"))
			super.onLicenseChanged();
		else setHidden(true);
    }
}
