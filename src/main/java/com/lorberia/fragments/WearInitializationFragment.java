/*
 * Runs a one-time wearable check as a task step: only while the stored state says no watch has
 * ever connected does it start a connected-node lookup through AsyncExecutor, finishing once that
 * call returns; otherwise it finishes at once.
 */
package com.lorberia.fragments;

import com.intel.android.concurrent.AsyncExecutor;
import com.zenrivio.fragment.toolkit.TaskFragment;
import com.zenrivio.wsstorage.StateManager;
import com.lorberia.sync.WearSyncManager;

public class WearInitializationFragment extends TaskFragment {
    @Override
    public void execute() {
        StateManager stateManager = StateManager.getInstance(getActivity());
        boolean isConnectedOnce = stateManager.isWearConnectedOnce();
        if (!isConnectedOnce) {
            AsyncExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    WearSyncManager.getInstance().checkConnectedNodes(getActivity());
                    WearInitializationFragment.this.finish();
                }
            });
        } else {
            finish();
        }

    }
}
