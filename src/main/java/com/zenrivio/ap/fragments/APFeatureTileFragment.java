/*
 * Describes the privacy-check tile: its title, feature key, category and icon. It is marked as a
 * pro item only when it is a premium feature that is not enabled. A click attaches a premium
 * bundle and reports the click to analytics.
 */
package com.zenrivio.ap.fragments;

import android.content.Context;
import android.view.View;

import com.zenrivio.analytics.FeatureAnalytics;
import com.zenrivio.fragment.toolkit.FeatureCategory;
import com.zenrivio.fragment.toolkit.TileFeatureFragment;
import com.zenrivio.resources.R;

public class APFeatureTileFragment extends TileFeatureFragment {

    @Override
    public boolean requiresPremium() {
        return false;
    }

    @Override
    protected void onInitializeAttributes(Context ctx) {
        super.onInitializeAttributes(ctx);
    }

    @Override
    public String getDisabledIntent(Context context) {
        return context.getString(R.string.feature_aa);
    }

    @Override
    public CharSequence getTitle(Context context) {
        return context.getText(R.string.tile_app_privacy);
    }

    @Override
    public int getIconRes(Context context) {
        // The pro icon here and the pro background below test the same condition, so both switch
        // together.
        if (isPremiumFeature() && !isFeatureEnable()) {
            return R.drawable.ic_appprivacy_pro;
        } else {
            return R.drawable.ic_appprivacy;
        }
    }

    @Override
    public FeatureCategory getCategory() {
        return FeatureCategory.FEATURE_CATEGORY_PRIVACY;
    }

    @Override
    public String getFeatureKey(Context context) {
        return "mcafee.intent.action.main.ap";
    }

    @Override
    public String[] getPermissions() {
        return null;
    }

    @Override
    public int getBackgroundRes(Context context) {
        if(!isFeatureEnable() && isPremiumFeature()) {
            return R.drawable.ic_pro;
        }

        // 0 means no background resource, used when the feature is enabled or not premium.
        return 0;
    }

    @Override
    public void onClick(View v) {
        // The extras are set before super.onClick runs, and the analytics report is sent only
        // after it returns.
        mAttrExtras = buildPremiumBundle("APP_PRIVACY");
        super.onClick(v);

        new FeatureAnalytics().reportFeatureClick(getActivity(), "Privacy Check");
    }
}
