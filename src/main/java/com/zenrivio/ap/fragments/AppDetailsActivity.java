/*
 * Hosts AppDetailsFragment for the app in the intent's App_Data extra and closes itself once that
 * app's privacy reputation is removed.
 */
package com.zenrivio.ap.fragments;

import android.os.Bundle;

import com.zenrivio.AppPrivacy.reputation.PrivacyReputationChangedListener;
import com.zenrivio.AppPrivacy.sdk.AppPrivacyMgr;
import com.zenrivio.ap.data.AppData;
import com.zenrivio.app.BaseActivity;
import com.zenrivio.cloudscan.mc20.PrivacyReputation;

import java.util.List;

/**
 * Launch AppDetailsFragment by AppDetailsActivity
 */
public class AppDetailsActivity extends BaseActivity implements
		PrivacyReputationChangedListener {
	public static final String START_ACTION = "mcafee.intent.action.ap.appdetails";
	private String mBlockedApp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		if (getIntent() == null) {
			return;
		}
		super.onCreate(savedInstanceState);
		AppData appData = (AppData) getIntent().getSerializableExtra(
				"App_Data");
		mBlockedApp = appData.pkgName;
		// Adds the fragment only on a fresh start; after recreation the fragment manager restores
		// it, and adding again would stack a duplicate.
		if (savedInstanceState == null) {
			AppDetailsFragment frag = new AppDetailsFragment();
			// Passes all intent extras, including App_Data, on to the fragment.
			frag.setArguments(getIntent().getExtras());
			getFragmentManagerEx().beginTransaction()
					.add(android.R.id.content, frag).commit();
		}
		// Paired with the unregister call in onDestroy.
		AppPrivacyMgr.getInstance(this).registerReputationChangedListener(this);
	}

	@Override
	protected void onDestroy() {
		AppPrivacyMgr.getInstance(this).unregisterReputationChangedListener( this);
		super.onDestroy();
	}

	@Override
	public void onPrivacyReputationChanged( List<PrivacyReputation> privacyReputation) {
	}

	@Override
	public void onPrivacyReputationRemoved(List<String> removedPackageNames) {
		// Finishes only when the removed list holds the package this screen shows.
		if (removedPackageNames.contains(mBlockedApp)) {
			finish();
		}
	}
}
