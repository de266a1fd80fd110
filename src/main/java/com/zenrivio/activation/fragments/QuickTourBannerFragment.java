/*
 * Shows a quick-tour banner card that cannot be dismissed, until the welcome screen has been shown
 * and as long as forced registration is not configured. updateFragment decides the banner's
 * visibility. It runs on resume, on license changes and on every notification from the shared
 * QuickTourBannerTimer; the last two go through the activity onto the UI thread. The banner stays
 * visible while it would be the only visible card in its PrioritizedFragment parent; otherwise it
 * follows the timer's alternating show and hide phases. The fragment subscribes to the timer in
 * onResume, and unsubscribes and stops it in onPause.
 */
package com.zenrivio.activation.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.intel.android.log.Logger;
import com.zenrivio.fragment.toolkit.BannerFragment;
import com.zenrivio.fragment.toolkit.PrioritizedFragment;
import com.zenrivio.license.LicenseObserver;
import com.zenrivio.registration.storage.RegPolicyManager;
import com.zenrivio.resources.R;
import com.zenrivio.riskrating.RiskLevel;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.ConfigManager.Configuration;

import java.util.Observable;
import java.util.Observer;

public class QuickTourBannerFragment extends BannerFragment implements
        LicenseObserver {

    private static final String TAG = "OneClickDownloadBannerFragment";
    /**
     * One runnable shared by timer notifications and license changes, so both run the same
     * visibility update on the UI thread.
     */
    private final Runnable mUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            updateFragment();
        }
    };

    /**
     * Timer notifications are dropped once the fragment has no activity; otherwise the update is
     * posted to the UI thread through the activity.
     */
    private final Observer mTimerObserver = new Observer() {

        @Override
        public void update(Observable observable, Object data) {
            Activity activity = getActivity();
            if (null != activity)
                activity.runOnUiThread(mUpdateRunnable);
        }
    };

    private void updateFragment() {
        Activity activity = getActivity();
        if (null != activity) {
            // Starts as hidden, so the banner stays hidden when the welcome screen was already
            // shown, registration is forced, or the parent is not a PrioritizedFragment.
            boolean hidden = true;
            if (!RegPolicyManager.getInstance(activity).haveShownWelcomeScreen()
                    && !ConfigManager.getInstance(activity).getBooleanConfig(Configuration.FORCE_REGISTRATION)) {
                
                // The timer is started only while the banner is eligible; its phase then decides
                // visibility whenever other cards are showing.
                final QuickTourBannerTimer timer = QuickTourBannerTimer.getInstance();
                timer.start();

                final Object parent = getParentFragmentEx().get();
                if (parent instanceof PrioritizedFragment) {
                    final PrioritizedFragment prioritized = (PrioritizedFragment) parent;
                    int expNumOfVisibleCards = prioritized.getVisibleChildCount();
                    // While this banner is hidden, one is added so the count includes the banner
                    // as if it were shown. For example, hidden with 0 other visible cards gives 1,
                    // so the banner appears regardless of the timer phase.
                    expNumOfVisibleCards = isHidden() ? expNumOfVisibleCards + 1 : expNumOfVisibleCards;

                    // Display the banner if it is the only card showing,
                    // or while the timer is in its showing phase
                    if (1 == expNumOfVisibleCards || !timer.isHidden()) {
                        hidden = false;
                    }

                }

            }

            // setHidden is called only when the target differs from the current state.
            if (hidden != isHidden())
                setHidden(hidden);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle inState) {
        View banner = super.onCreateView(inflater, container, inState);
        Logger.d(TAG, "onCreateView");

        setStatus(RiskLevel.Upsell);
        // The indicator is hidden and the summary cleared, so only the title set in
        // onInitializeAttributes is displayed.
        mIndicator.setVisibility(View.GONE);
        setSummary(null);
        
        return banner;
    }

    @Override
    protected void onInitializeAttributes(Context context) {
        super.onInitializeAttributes(context);

        mAttrTitle = context.getText(R.string.qt_banner_text);
        mAttrLayout = R.layout.quicktour_banner;
        // Not closeable, so visibility changes come only from updateFragment.
        mAttrCloseable = false;
        mAttrIntent = "com.ixsarix.show_quicktour";
    }

    @Override
    public void onLicenseChanged() {
        Activity activity = getActivity();
        if (null != activity)
            activity.runOnUiThread(mUpdateRunnable);
    }

    @Override
    public void onPause() {
        super.onPause();

        // The observer is removed before stop(), so the hide notification that stopping produces
        // is not delivered here. Stopping also leaves the timer hidden, so the next start() begins
        // with a fresh showing phase.
        QuickTourBannerTimer.getInstance().deleteObserver(mTimerObserver);
        QuickTourBannerTimer.getInstance().stop();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Subscribing before updateFragment lets this fragment receive the notification that
        // timer.start() triggers.
        QuickTourBannerTimer.getInstance().addObserver(mTimerObserver);
        updateFragment();
    }
}
