/*
 * Shows a feature entry for quarantined items that opens the quarantine list fragment. The entry
 * is visible only while the quarantine manager exists and holds at least one item. Between onStart
 * and onStop, the fragment is registered with the manager as an observer. Each onChanged call then
 * recomputes visibility and hides or shows the entry. onResume asks the manager for its list on a
 * background executor, and the result is not kept here.
 */
package com.zenrivio.vsmandroid;

import android.content.Context;
import android.os.Bundle;

import com.intel.android.concurrent.AsyncExecutor;
import com.zenrivio.fragment.toolkit.FeatureFragment;
import com.zenrivio.resources.R;
import com.zenrivio.utils.ChangeObserver;
import com.zenrivio.vsm.sdk.QuarantineMgr;
import com.zenrivio.vsm.sdk.VirusScanMgr;

/**
 * QuarantineEntryFragment manages UI for access to the quarantined items.
 */
public class QuarantineEntryFragment extends FeatureFragment implements
		ChangeObserver {

	private QuarantineMgr mQm = null;

	@Override
	protected boolean isFeatureVisible() {
		return super.isFeatureVisible()
				&& mQm != null
				&& getActivity() != null
				&& (mQm.getQuarantinedCount() > 0);
	}

	@Override
	public void onChanged() {
		setHidden(!isFeatureVisible());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		VirusScanMgr mgr = VirusScanMgr.getInstance(getActivity());
		// Looks the manager up by its string key and casts it. mQm stays null if the lookup
		// returns null, and every later use checks for that.
		mQm = (QuarantineMgr) mgr.getVsmMgr("sdk:QuarantineMgr");
	}

	@Override
	protected void onInitializeAttributes(Context context) {
		super.onInitializeAttributes(context);
		mAttrFeature = context.getString(R.string.feature_vsm);
		mAttrIcon = R.drawable.vsm_quarantine;
		mAttrDisabledIcon = R.drawable.vsm_quarantine_disabled;
		mAttrTitle = context
				.getText(R.string.vsm_str_quarantined_entry_title);
		mAttrSummary = context
				.getText(R.string.vsm_str_quarantined_entry_desc);
		// The target fragment is given by class name and shown in subPane on the "VSMStack" back
		// stack.
		mAttrFragmentClass = "com.zenrivio.vsmandroid.QuarantineListFragment";
		mAttrFragmentContainerView = R.id.subPane;
		mAttrFragmentStack = "VSMStack";
	}

	@Override
	public void onResume() {
		super.onResume();

		// load the quarantined list in the background
		AsyncExecutor.execute(new Runnable() {
			@Override
			public void run() {
				if (mQm != null) {
					mQm.getQuarantinedList();
				}
			}
		});
	}

	@Override
	public void onStart() {
		super.onStart();
		if (mQm != null) {
			mQm.registerObserver(this);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		if (mQm != null) {
			mQm.unregisterObserver(this);
		}
	}
}
