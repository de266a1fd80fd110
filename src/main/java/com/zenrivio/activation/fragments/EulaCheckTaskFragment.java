/*
 * Holds start-up until the EULA is accepted. If it is not yet accepted, the fragment opens
 * WelcomeActivity for a result, passing on the launching extras. Any result other than OK for
 * REQUEST_CODE_EULA closes every tracked activity and kills the process.
 */
package com.zenrivio.activation.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.zenrivio.activation.WelcomeActivity;
import com.zenrivio.activitystack.ActivitySelectors;
import com.zenrivio.activitystack.ActivityStackDelegate;
import com.zenrivio.fragment.toolkit.TaskFragment;
import com.zenrivio.registration.storage.RegPolicyManager;

public class EulaCheckTaskFragment extends TaskFragment {
	public static final int REQUEST_CODE_EULA = 100001;

	@Override
	public void execute() {
		Activity activity = getActivity();
		// in case activity has been destroyed by the time the framework comes to run the fragment
		if(activity == null) {
			finish();
			return;
		}

		RegPolicyManager mgr = RegPolicyManager.getInstance(activity);
		// A null manager is treated the same as an accepted EULA, so start-up continues.
		if(mgr == null || mgr.hasEULABeenAccepted()) {
			finish();
		}
		else {
			Intent intent = new Intent(activity.getApplicationContext(), WelcomeActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

			final Bundle extras = activity.getIntent().getExtras();
			if(extras != null) {
				intent.putExtras(extras);
			}

			startActivityForResult(intent, REQUEST_CODE_EULA);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancel, any other result code, or a different request code all take the shutdown path.
		if(requestCode == REQUEST_CODE_EULA && resultCode == Activity.RESULT_OK ) {
			finish();
		}
		else {
			Activity activity = getActivity();
			if(activity != null) {
			 	// Closes all stacked activities before the kill; the kill runs even when the
			 	// activity is already gone.
			 	new ActivityStackDelegate(activity.getApplicationContext()).finishActivities(ActivitySelectors.Any);
			}
			android.os.Process.killProcess(android.os.Process.myPid());
		}
	}
}
