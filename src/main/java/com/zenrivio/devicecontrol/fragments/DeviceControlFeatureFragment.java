/*
 * Decides whether the device control feature entry is shown. It is shown only when the manager
 * reports the feature available and the API level is below 23. onCreate and onResume re-check
 * this, and isFeatureVisible also requires the inherited enable flag.
 */
package com.zenrivio.devicecontrol.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import com.intel.android.log.Logger;
import com.zenrivio.devicecontrol.sdk.DeviceControlMgr;
import com.zenrivio.fragment.toolkit.FeatureFragment;

public class DeviceControlFeatureFragment extends FeatureFragment {
    public static final String TAG = "DeviceControlFeatureFragment";

    private boolean shouldDisplay(Context context) {
        return DeviceControlMgr.getInstance(context).isFeatureAvailable()
                && (android.os.Build.VERSION.SDK_INT < 23);
    }

    private void update() {
        Activity activity = getActivity();
        if (activity != null) {
            boolean display = shouldDisplay(activity.getApplicationContext());
            // A match means the current state is wrong: for example, display true while hidden is
            // true, so hidden is set to false; otherwise nothing changes.
            if (display == isHidden()) {
                setHidden(!display);
            }
        }
    }

    @Override
    protected boolean isFeatureVisible() {
        return super.isFeatureEnable() && shouldDisplay(getActivity());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        update();
    }

    @Override
    public void onResume() {
        super.onResume();
        update();
    }

    @Override
    public boolean takeAction() {
    	Logger.d("DCTRACK", "Tracking for main screen.");
    	return super.takeAction();
    }
}
