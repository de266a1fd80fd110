/*
 * Task step that may launch the MLS quick tour after install or activation. It first waits briefly
 * while an upgrade-related MLS state is still pending. It launches the tour only when
 * MlsTourHelper allows it and both the serial key and the activation install ID are empty.
 * Otherwise it finishes at once; after a launch it finishes when the tour returns a result.
 */
package com.zenrivio.activation.fragments;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.intel.android.log.Logger;
import com.intel.android.storage.Storage;
import com.intel.android.storage.StorageManager;
import com.zenrivio.fragment.toolkit.TaskFragment;
import com.zenrivio.wsstorage.StateManager;
import com.ixsarix.utils.MlsTourHelper;
import com.ixsarix.utils.QuaveVexIntents;

/**
 * Task fragment for showing QuickTour Activity for first time install & activation.
 */
public class QuickTourTaskFragment extends TaskFragment {
	
	private final static String TAG = "QuickTourTaskFragment";

	public QuickTourTaskFragment() {
		super();
	}
	
	@Override
	public void execute() {
        // Polls at most 14 times at 300 ms, because ++countDownTimer < 15 fails on the 15th check,
        // so the wait is at most 4.2 s. If nothing is pending, the counter is never incremented.
        // Interruptions are ignored and polling continues.
        int countDownTimer = 0;
        StateManager sm = StateManager.getInstance(getActivity());
        while (sm.isMLSSQAPendingAfterUpgrade() && (++countDownTimer < 15)) {
        	try {
				Thread.sleep(300);
			} catch (Exception e) {
			}
        }
		
		if (MlsTourHelper.shouldShowMlsTour(getActivity())) {
            String activationInstallID  = (StateManager.getInstance(getActivity()).getActivationInstallID());
            // The default "" means the serial key is never null when trimmed.
            String serialKey = new StorageManager(getActivity()).getStorage("branding.referrer").getString("sk", "");
			if (Logger.isLoggable(TAG, Log.DEBUG)) {
				// The serial key is logged only as <empty> or <hidden>, never as its value.
				Logger.d(TAG, "MLS, activationInstallID = " + activationInstallID + ", serialKey = "
						+ (TextUtils.isEmpty(serialKey.trim()) ? "<empty>" : "<hidden>"));
			}
			// The tour is launched only when both values are blank after trimming.
			if (TextUtils.isEmpty(serialKey.trim()) && TextUtils.isEmpty(activationInstallID.trim())) {
				Logger.d(TAG, "MLS, showing MLS quick tour...");
				// The started flag is recorded before the activity is launched.
				StateManager.getInstance(getActivity()).setMLSQuickTourStarted(true);
				Intent intent = QuaveVexIntents.SHOW_MLS_QUICKTOUR.getIntent(getActivity());
				intent.putExtra("INTENT_EXTRA_MLS_TOUR", 1);
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				// The task is not finished here; it finishes in onActivityResult.
				startActivityForResult(intent, REQUEST_MLS_QUICKTOUR);
			} else {
				finish();
			}
		} else {
			finish();
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result code for this request finishes the task; other request codes are ignored.
		if (REQUEST_MLS_QUICKTOUR == requestCode) {
			finish();
		}
	}

	private static final int REQUEST_MLS_QUICKTOUR = 5051;
}
