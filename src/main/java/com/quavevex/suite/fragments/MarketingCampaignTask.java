/*
 * Task step that tries to open a purchase page from the host activity's launch intent. If
 * BuyIntentHandler reports the page was launched, the activity is finished in place of the task;
 * otherwise, or on any exception, finish() marks the task itself done.
 */
package com.quavevex.suite.fragments;

import android.app.Activity;
import android.content.Intent;

import com.intel.android.log.Logger;
import com.zenrivio.fragment.toolkit.TaskFragment;
import com.ixsarix.campaign.BuyIntentHandler;

public class MarketingCampaignTask extends TaskFragment {

    @Override
    public void execute() {
        Activity activity = getActivity();
        boolean finish = true;
        if (activity != null) {
            try {
                Intent buyIntent = activity.getIntent();
                if (BuyIntentHandler.launchBuyPage(activity, buyIntent)) {
                    activity.finish();
                    finish = false;
                }
            } catch (Exception e) {
                Logger.warn("MarketingCampaignTask", "execute()", e);
            }
        }

        if (finish) {
            finish();
        }
    }
}
