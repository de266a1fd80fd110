/*
 * Task fragment that runs MessageFunctionalityManager.init on a background executor while its
 * activity is still attached. It calls finish whether or not the activity was there.
 */
package com.zenrivio.vsmandroid;

import android.support.v4.app.FragmentActivity;

import com.intel.android.concurrent.AsyncExecutor;
import com.zenrivio.fragment.toolkit.TaskFragment;

public class MessageFunctionalityCheckTaskFragment extends TaskFragment {

	@Override
	public void execute() {
		AsyncExecutor.execute(new Runnable() {
			@Override
			public void run() {
				FragmentActivity activity = getActivity();
				if (activity != null) {
					MessageFunctionalityManager manager = 
							MessageFunctionalityManager.getInstance(activity);
					manager.init();
				}
				finish();
			}
		});
	}

}
