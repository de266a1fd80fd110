/*
 * Shows or hides a feature entry for the trusted list, depending on whether the trusted-threat
 * manager holds any trusted items. Each resume fetches the manager, registers for trusted-list
 * changes and runs update. Change callbacks post the same update to the UI thread, and onPause
 * unregisters the observer. isFeatureVisible also requires the superclass's enable check.
 */
package com.zenrivio.vsmandroid;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenrivio.fragment.toolkit.FeatureFragment;
import com.zenrivio.resources.R;
import com.zenrivio.vsm.sdk.TrustedThreatMgr;
import com.zenrivio.vsm.sdk.VirusScanMgr;

public class VsmTrustedList extends FeatureFragment
	implements TrustedThreatMgr.OnTrustedChangeObserver {

	private TrustedThreatMgr mTrustedMgr = null;

	private final Runnable mRefreshRunnable = new Runnable() {
		@Override
		public void run() {
			update();
		}
	};

	private boolean shouldDisplay() {
		// False when the manager is missing or when its list is null or empty.
		if (mTrustedMgr != null &&
			mTrustedMgr.getAllTrusted() != null &&
			!mTrustedMgr.getAllTrusted().isEmpty()) return true;
		else return false;
	}

	private void update() {
		Activity activity = getActivity();
		if (activity != null) {
			boolean currentStateShown = shouldDisplay();
			// When isHidden equals shouldDisplay, the current state is wrong (for example, items
			// exist but the entry is hidden), so setHidden is called only on a real change.
			if (currentStateShown == isHidden()) {
				setHidden(!currentStateShown);
			}
		}
	}

	@Override
	protected boolean isFeatureVisible() {
		return super.isFeatureEnable() && shouldDisplay();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	protected void onInitializeAttributes(Context context) {
		super.onInitializeAttributes(context);
		mAttrTitle = context.getString(R.string.vsm_str_trusted_list_title);
		mAttrSummary = context.getString(R.string.vsm_str_trusted_list_desc);
		mAttrIcon = R.drawable.vsm_pup;
	}

	@Override
	public void onPause() {
		super.onPause();
		// sdk handling

		if (mTrustedMgr != null) {
			mTrustedMgr.unregisterTrustedChangeObserver(this);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Fetched again on every resume; a null manager makes shouldDisplay false, so the entry is
		// hidden.
		mTrustedMgr = (TrustedThreatMgr) VirusScanMgr.getInstance(
			getActivity().getApplicationContext()).
			getVsmMgr("sdk:TrustedThreatMgr");
		if (mTrustedMgr != null) {
			mTrustedMgr.registerTrustedChangeObserver(this);
		}
		update();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onTrustedAppChange() {
		Activity activity = getActivity();
		if (activity != null) {
			activity.runOnUiThread(mRefreshRunnable);
		}
	}
}
