/*
 * Decides whether opening the main menu must first pass a PIN check. When PIN features are enabled
 * and the PIN menu activity is present, it starts the PIN prompt and finishes the hosting
 * activity. Otherwise it only finishes this task. A detached fragment does nothing.
 */
package com.ixsarix.fragments;

import android.app.Activity;
import android.content.Intent;

import com.zenrivio.app.InternalIntent;
import com.zenrivio.fragment.toolkit.TaskFragment;
import com.zenrivio.pinmanager.MainMenuPinActivity;
import com.ixsarix.dataStorage.PolicyManager;
import com.ixsarix.utils.QuaveVexIntents;

public class PINCheckTaskFragment extends TaskFragment {

    @Override
    public void execute() {

        final Activity activity = getActivity();

        if (null != activity) {
            PolicyManager policyManager = PolicyManager.sharedInstance(activity);
            boolean isPinEnabled = policyManager.arePINFeaturesEnabled();
            boolean isPresent = MainMenuPinActivity.isActivityPresent();
            if (isPinEnabled && isPresent) {
                final Intent intent = InternalIntent.get(activity, QuaveVexIntents.SHOW_MAIN_MENU_ASK_PIN.toString());
                startActivity(intent);
                activity.finish();
            }
            else {
                finish();
            }
        }

    }

}
