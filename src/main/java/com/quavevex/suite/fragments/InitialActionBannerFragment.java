/*
 * Info-level banner announcing the initial scan, shown once for five seconds and hidden
 * afterwards. The title depends on which initial scans are enabled. The fragment observes license
 * changes between onStart and onStop. onResume and every license change call onLicenseChanged,
 * which shows the banner only if the shared preference "mms:KEY_SHOWN_BEFORE" is still false, at
 * least one initial scan is enabled and the license has the "vsm" or "aa" feature. It then sets
 * the flag, unhides the banner and hides it again after 5000 ms; every other outcome hides it.
 */
package com.quavevex.suite.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.intel.android.concurrent.UiThreadUtils;
import com.zenrivio.ap.managers.AppPrivacyManager;
import com.zenrivio.fragment.toolkit.BannerFragment;
import com.zenrivio.license.LicenseManager;
import com.zenrivio.license.LicenseManagerDelegate;
import com.zenrivio.license.LicenseObserver;
import com.zenrivio.resources.R;
import com.zenrivio.riskrating.RiskLevel;
import com.zenrivio.utils.VsmInitScan;

/**
 * This fragment is responsible for showing the initial action banner
 */
public class InitialActionBannerFragment extends BannerFragment implements
        LicenseObserver {

    @Override
    protected void onInitializeAttributes(Context context) {
        super.onInitializeAttributes(context);
        // The default title covers both scans, and the banner cannot be closed by the user.
        mAttrTitle = context.getText(R.string.initial_scan);
        mAttrCloseable = false;
    }

    /**
     * Updates the initial scan banner title
     *
     * @param isVsmEnabled whether the VSM initial scan is enabled
     * @param isApEnabled whether the app privacy initial scan is enabled
     */
    public void updateTitle(boolean isVsmEnabled, boolean isApEnabled) {
        Activity activity = getActivity();
        if (activity != null) {
            // With neither scan enabled, the title keeps its previous value but is still applied.
            if (isVsmEnabled && isApEnabled) {
                mAttrTitle = activity.getText(R.string.initial_scan);
            } else if (isVsmEnabled) {
                mAttrTitle = activity.getText(R.string.initial_scan_vsm);
            } else if (isApEnabled) {
                mAttrTitle = activity.getText(R.string.initial_scan_ap);
            }

            setTitle(mAttrTitle);

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        setStatus(RiskLevel.Info);
        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Register listener for license changes
        FragmentActivity activity = getActivity();
        // A fresh delegate is created here and another in onStop to unregister.
        LicenseManager lm = new LicenseManagerDelegate(activity);
        lm.registerLicenseObserver(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Unregister license change listener
        FragmentActivity activity = getActivity();
        LicenseManager lm = new LicenseManagerDelegate(activity);
        lm.unregisterLicenseObserver(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        FragmentActivity activity = getActivity();
        if (activity != null) {
            boolean bHiden = false;
            SharedPreferences sp = PreferenceManager
                    .getDefaultSharedPreferences(activity);
            bHiden = sp.getBoolean("mms:KEY_SHOWN_BEFORE", false);
            // Once the flag is set, the banner stays hidden without consulting the license.
            if (bHiden) {
                setHidden(bHiden);
            } else {
                onLicenseChanged();
            }
        }
    }

    @Override
    public void onLicenseChanged() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            boolean isVsmeInitialScanEnabled = VsmInitScan.getInstance(
                    activity).isEnable();
            boolean isApInitialScanEnabled = AppPrivacyManager
                    .getInstance(activity).isInitialScanEnable();
            updateTitle(isVsmeInitialScanEnabled, isApInitialScanEnabled);
            SharedPreferences sp = PreferenceManager
                    .getDefaultSharedPreferences(activity);
            // The flag is committed synchronously before showing. For example, the first resume
            // with the VSM scan enabled and "vsm" licensed shows the banner, and the next resume
            // hides it.
            if (!sp.getBoolean("mms:KEY_SHOWN_BEFORE", false)
                    && (isApInitialScanEnabled || isVsmeInitialScanEnabled)) {
                LicenseManager lm = new LicenseManagerDelegate(activity);
                if (lm.isFeatureEnabled("vsm")
                        || lm.isFeatureEnabled("aa")) {
                    sp.edit()
                            .putBoolean("mms:KEY_SHOWN_BEFORE", true)
                            .commit();
                    setHidden(false);
                    // After 5s hide the banner again.
                    UiThreadUtils.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            setHidden(true);
                        }
                    }, 5000L);
                    return;
                }
            }
        }

        // Reached when detached, already shown, no scan enabled, or neither feature licensed.
        setHidden(true);
    }
}
