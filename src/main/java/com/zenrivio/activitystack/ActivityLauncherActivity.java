/*
 * Trampoline activity that starts the Intent packed in its launching intent from its own Activity
 * context, then finishes at once. ActivityStackImpl routes service-originated launches through it
 * when no main task is tracked.
 */
package com.zenrivio.activitystack;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.intel.android.log.Logger;

public class ActivityLauncherActivity extends Activity {
    private static final String EXTRA_PACKED_INTENT = "ala:pack_intent";

    private static final String TAG = "ActivityLauncherActivity";

    /**
     * Packs launch as a parcelable extra in an explicit intent for this class; the caller adds any
     * task flags it needs.
     */
    static final Intent getIntent(Context context, Intent launch) {
        Intent intent = new Intent(context, ActivityLauncherActivity.class);
        intent.putExtra(EXTRA_PACKED_INTENT, launch);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = this.getIntent();

        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.debug(TAG, "onCreate(" + intent.toString() + ")");
        }

        Intent launch = intent.getParcelableExtra(EXTRA_PACKED_INTENT);
        if (null != launch) {
            // A failed launch is only logged, so finish() below still runs and the trampoline
            // never lingers.
            try {
                this.startActivity(launch);
            } catch (Exception e) {
                Logger.warn(TAG, "onCreate()", e);
            }
        }
        this.finish();
    }
}
