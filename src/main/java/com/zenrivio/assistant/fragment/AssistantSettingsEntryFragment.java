/*
 * Supplies the enabled, visible and premium flags for the assistant settings entry by asking the
 * AssistantManager instance for the hosting activity. Each check returns false while the fragment
 * is detached and getActivity() is null.
 */
package com.zenrivio.assistant.fragment;

import android.support.v4.app.FragmentActivity;

import com.zenrivio.assistant.AssistantManager;
import com.zenrivio.fragment.toolkit.MonoFeatureFragment;

public class AssistantSettingsEntryFragment extends MonoFeatureFragment {
    @Override
    protected boolean isFeatureEnable() {
        // Starts at false so a detached fragment reports the feature as off instead of
        // dereferencing a null activity.
        boolean bEnable = false;
        FragmentActivity activity = getActivity();
        if (activity != null) {
            bEnable = AssistantManager.getInstance(activity).isFeatureEnabled();
        }
        return bEnable;
    }

    @Override
    protected boolean isFeatureVisible() {
        boolean bVisible = false;
        FragmentActivity activity = getActivity();
        if (activity != null) {
            bVisible = AssistantManager.getInstance(activity).isFeatureVisible();
        }
        return bVisible;
    }

    @Override
    protected boolean isFeaturePremium() {
        boolean bPremium = false;
        FragmentActivity activity = getActivity();
        if (activity != null) {
            bPremium = AssistantManager.getInstance(activity).isFeaturePremium();
        }
        return bPremium;
    }
}
