/*
 * Keeps a sub-pane behind the PIN. On each resume it compares the session start time with the last
 * successful PIN check and, when the check is older, launches PIN creation or the PIN prompt.
 * onActivityResult either records success or marks the pane to close, and finish pops the pane
 * from the fragment back stack. The asking flag and the check time are saved with the instance
 * state, so a recreated fragment does not prompt twice.
 */
package com.zenrivio.pinmanager;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;

import com.intel.android.concurrent.UiThreadUtils;
import com.intel.android.log.Logger;
import com.zenrivio.activitystack.ActivityStackDelegate;
import com.zenrivio.fragment.FragmentManagerEx;
import com.zenrivio.fragment.toolkit.SubPaneFragment;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.StateManager;
import com.ixsarix.utils.QuaveVexIntents;

public class PinProtectedSubPaneFragment extends SubPaneFragment {

    private static final String TAG = "PinProtectedSubPaneFragment";

    public static final int RC_CREATE_PIN = 5;

    public static final int PIN_RESULT_OK = 999;

    private static final String SAVED_ASKING_PIN = "mfe.pin_sp.askingPin";
    private static final String SAVED_PIN_TIMESTAMP = "mfe.pin_sp.pinTS";
    
    /**
     * True from launching a PIN screen until its result arrives, so resumes in between do not
     * launch another.
     */
    private boolean mAskingPIN = false;
    
    /** Elapsed realtime of the last successful PIN check */
    private long mLastPINChecked = 0;
    
    /**
     * Set on any result other than 3 or 999; if the pane was not resumed at that moment, it closes
     * at the next resume.
     */
    private boolean mFinishSelf = false;

    protected void finishDelayed() {
        // Posting defers the pop to a later UI-thread turn instead of running it inside the
        // current lifecycle callback; any exception is logged and ignored.
        UiThreadUtils.post(new Runnable() {
            @Override
            public void run() {
                try {
                    finish();
                } catch (Exception e) {
                    Logger.debug(TAG, "onResume()", e);
                }
            }
        });
    }
    
    private void popupPinScreen() {
        Activity activity = getActivity();

        // On the build type ConfigManager flags, an unactivated phone is sent to activation and
        // the pane closes without asking for a PIN.
        if (ConfigManager.getInstance(activity).isIntelBuild()
                && !StateManager.getInstance(activity).isActivated()) {

            startActivity(QuaveVexIntents.ACTIVATE_PHONE.toIntent(activity));
            finishDelayed();
            return;

        }

        // With no stored PIN, one must be created first (request 5); otherwise the existing PIN is
        // asked for with request 11.
        if (TextUtils.isEmpty(StateManager.getInstance(activity).getUserPIN())) { 
            startActivityForResult(QuaveVexIntents.SHOW_CREATE_PIN.toIntent(activity), RC_CREATE_PIN);
        } else {
            startActivityForResult(QuaveVexIntents.SHOW_MAIN_MENU_ASK_PIN.toIntent(activity), 11);
        }
    }

    @Override
    protected void finish() {
        FragmentManagerEx fm = getFragmentManagerEx();
        if (fm != null) {
            fm.popBackStackImmediate(1, 1);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (savedInstanceState != null) {
            mAskingPIN = savedInstanceState.getBoolean(SAVED_ASKING_PIN);
            mLastPINChecked = savedInstanceState.getLong(SAVED_PIN_TIMESTAMP);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (RC_CREATE_PIN != requestCode && 11 != requestCode) {
            return;
        }

        mAskingPIN = false;
        // Codes 3 and 999 count as passed; for example, 1 or 4 closes the pane.
        if (3 == resultCode
                || PIN_RESULT_OK == resultCode) {
            mLastPINChecked = SystemClock.elapsedRealtime();
        } else {
            mFinishSelf = true;
            if (isResumed()) {
                finish();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume(); 

        if (mFinishSelf) {
            finishDelayed();
        } else if (!mAskingPIN) {
            long tslp = new ActivityStackDelegate(getActivity()).getSessionStartTime();
            // Prompts when the session began at or after the last check. While mLastPINChecked is
            // still 0, any session time prompts; a check at 8000 suppresses prompts until a
            // session starts at 8000 or later.
            if (tslp >= mLastPINChecked) {
            
                mAskingPIN = true;
                popupPinScreen();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean(SAVED_ASKING_PIN, mAskingPIN);
        outState.putLong(SAVED_PIN_TIMESTAMP, mLastPINChecked);
    }
}
