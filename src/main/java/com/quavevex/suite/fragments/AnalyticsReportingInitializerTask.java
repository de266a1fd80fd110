/*
 * Task fragment that, when attached to an activity, increments the stored user-engagement count
 * right away, reports an app session on a background thread, and then finishes.
 */
package com.quavevex.suite.fragments;

import android.support.v4.app.FragmentActivity;

import com.intel.android.concurrent.AsyncExecutor;
import com.zenrivio.fragment.toolkit.TaskFragment;
import com.zenrivio.report.builder.ReportBuilder;
import com.zenrivio.wsstorage.StateManager;

public class AnalyticsReportingInitializerTask extends TaskFragment {

    @Override
    public void execute() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            StateManager mState = StateManager.getInstance(activity);
            mState.incrementUserEngagementCount();
            AsyncExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    // Re-reads the activity inside the background task because the fragment may
                    // have detached by the time it runs.
                    FragmentActivity activity = getActivity();
                    if (activity != null) ReportBuilder.reportAppSession(activity);
                }
            });
        }
        // finish runs whether or not an activity was present, and does not wait for the session
        // report.
        finish();
    }
}
