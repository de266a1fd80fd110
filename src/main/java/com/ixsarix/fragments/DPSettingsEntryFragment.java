/*
 * Settings entry that keeps its feature visible only for registered users and tells a hosting
 * SettingsActivity whenever it becomes hidden.
 */
package com.ixsarix.fragments;

import android.app.Activity;

import com.zenrivio.app.SettingsActivity;
import com.zenrivio.fragment.toolkit.MonoFeatureFragment;
import com.zenrivio.provider.User;

public class DPSettingsEntryFragment extends MonoFeatureFragment {

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		
		final Activity activity = this.getActivity();
		if ((activity instanceof SettingsActivity) && hidden) {
			((SettingsActivity) activity).onChildHiddenChange();
		}
	}
	
	@Override
	public void onLicenseChanged() {
		final Activity activity = this.getActivity();
		
		// An unregistered user gets a hidden entry instead of the normal license handling.
		if (User.getBoolean(activity, "user_registered")) {
			super.onLicenseChanged();
		} else {
			this.setHidden(true);
		}
	}
}
