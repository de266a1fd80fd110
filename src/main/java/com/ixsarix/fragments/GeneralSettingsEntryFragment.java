/*
 * A settings entry fragment that tells a hosting SettingsActivity when it becomes hidden, and
 * stays hidden until the user is registered. onLicenseChanged reads the "user_registered" flag,
 * and only when it is true does the base class decide visibility.
 */
package com.ixsarix.fragments;

import android.support.v4.app.FragmentActivity;

import com.zenrivio.app.SettingsActivity;
import com.zenrivio.fragment.toolkit.MonoFeatureFragment;
import com.zenrivio.provider.User;

public class GeneralSettingsEntryFragment extends MonoFeatureFragment {
	public GeneralSettingsEntryFragment() {
	}
	
	@Override
   	public void onHiddenChanged (boolean hidden) {
   		super.onHiddenChanged(hidden);
   		FragmentActivity a = getActivity();
   		// Only hide events are forwarded; becoming visible does not call onChildHiddenChange.
   		if(a instanceof SettingsActivity && hidden) {
   			((SettingsActivity)a).onChildHiddenChange();
   		}
   	}
	
	@Override
	public void onLicenseChanged() {
		boolean registered = User.getBoolean(getActivity(), "user_registered");
		if (registered) {
			super.onLicenseChanged();
		} else {
			// If not registered, always hidden.
			setHidden(true);
		}
	}
}
