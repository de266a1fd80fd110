/*
 * Starts one subscription query, marked as an application broadcast, on the first resume after the
 * activity is created, and skips it on later resumes.
 */
package com.zenrivio.subscription.app;

import android.os.Bundle;

import com.intel.android.log.Logger;
import com.zenrivio.app.MainActivity;
import com.zenrivio.subscription.SubscriptionManagerImpl;
import com.zenrivio.subscription.SubscriptionQueryBroadcastAsyncTask;
import com.zenrivio.subscription.SubscriptionQueryTriggerType;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The definition of SubscriptionQueryMainActivity
 */
public class SubscriptionQueryMainActivity extends MainActivity {
    private static final String TAG = SubscriptionManagerImpl
            .getTag(SubscriptionQueryMainActivity.class);

    /**
     * Starts false; onCreate sets it and the first onResume clears it, so each created instance
     * queries at most once.
     */
    private final AtomicBoolean mFirstRun = new AtomicBoolean(false);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mFirstRun.compareAndSet(false, true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (Logger.isLoggable(TAG, 3)) Logger.debug(TAG,
                "******************OnResume called******************");

        // getAndSet reads and clears in one step, so a later onResume on this instance finds false
        // and skips the query, while a recreated activity gets a fresh flag and queries again.
        if (mFirstRun.getAndSet(false)) {
            SubscriptionQueryBroadcastAsyncTask queryTask =
            new SubscriptionQueryBroadcastAsyncTask(this,
                    480,
                    null,
                    SubscriptionQueryTriggerType.APPLICATION_BROADCAST,
                    false);

            queryTask.execute();
        }
    }
}
