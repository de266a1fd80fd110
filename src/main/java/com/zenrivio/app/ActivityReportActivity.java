/*
 * Hosts the activity report screen and records a first-run timestamp on creation. A back press
 * goes through the fragment back stack, or, when that is empty, opens the main screen with a
 * home_screen extra.
 */
package com.zenrivio.app;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.zenrivio.actionbar.ActionBarBackNavigation;
import com.intel.android.log.Logger;
import com.zenrivio.resources.R;
import com.zenrivio.wsstorage.StateManager;

public class ActivityReportActivity extends BaseActivity implements ActionBarBackNavigation {

    private static final String TAG = ActivityReportActivity.class.getSimpleName();

    private void recordFirstRun() {
        StateManager config = StateManager.getInstance(this);
        long firstRunTime =  config.getFirstRunTime();
        // 0 means not yet recorded, so only the first run sets the time and later launches leave
        // it unchanged.
        if ( firstRunTime == 0 ) {
            config.setFirstRunTime(System.currentTimeMillis());
        }
    }

    @Override
    protected boolean onCustomBackPressed() {
        boolean bRet = true;
        // With at least one back stack entry the base class handles the press and its result is
        // returned; otherwise true is returned after this activity finishes.
        if ( ( getFragmentManagerEx() != null ) && ( getFragmentManagerEx().getBackStackEntryCount() >= 1 ) ) {
            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.debug ( TAG, "back stack count-> " + getFragmentManagerEx().getBackStackEntryCount() );
            }
            bRet = super.onCustomBackPressed();
        } else {
            // Nothing left on the back stack: return to the home screen
            Intent homeIntent = new Intent ( InternalIntent.get(this, "mcafee.intent.action.mainscreen") );
            homeIntent.putExtra("main_screen_action", "home_screen");
            startActivity(homeIntent);
            finish();
        }
        return bRet;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        recordFirstRun();
        setContentView(R.layout.activity_report_layout);
    }
}
