/*
 * Task step that, when StateManager.isWelcomeScreenShown() returns true, starts the welcome screen
 * with an empty PIN extra and finishes the host activity in place of the task. When detached, when
 * that call returns false, or when starting throws, the task calls finish() itself.
 */
package com.quavevex.suite.fragments;

import android.app.Activity;

import com.intel.android.log.Logger;
import com.zenrivio.fragment.toolkit.TaskFragment;
import com.zenrivio.wsstorage.StateManager;
import com.ixsarix.utils.QuaveVexIntents;

public class ShowWelcomeTask extends TaskFragment {
    @Override
    public void execute() {
        Activity activity = getActivity();
        boolean finish = true;
        if ((activity != null) && (StateManager.getInstance(activity).isWelcomeScreenShown())) {
            try {
                Logger.debug("ShowWelcomeTask", " show welcome screen after oobe ");
                startActivity(QuaveVexIntents.SHOW_WELCOME.toIntent(activity).putExtra(QuaveVexIntents.SHOW_WELCOME_PIN_EXTRA.toString(), ""));
                activity.finish();
                finish = false;
            } catch (Exception e) {
                Logger.warn("ShowWelcomeTask", "execute()", e);
            }
        }

        if (finish) {
            finish();
        }
    }
}
