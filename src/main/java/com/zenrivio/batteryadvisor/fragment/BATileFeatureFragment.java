/*
 * Describes the battery booster tile in the performance category: its feature name, title, icon,
 * background, feature key, disabled text and permission tutorial text. The tile is free and
 * local-only, and refreshes automatically. The icon and background switch to their pro variants
 * only when isPremiumFeature() is true and isFeatureEnable() is false. A click attaches an
 * activation bundle, runs the superclass click handling, and then reports the click to
 * FeatureAnalytics.
 */
package com.zenrivio.batteryadvisor.fragment;

import android.content.Context;
import android.view.View;

import com.zenrivio.analytics.FeatureAnalytics;
import com.zenrivio.fragment.toolkit.FeatureCategory;
import com.zenrivio.fragment.toolkit.TileFeatureFragment;
import com.zenrivio.resources.R;
import com.zenrivio.utils.PermissionTutorial;

public class BATileFeatureFragment extends TileFeatureFragment {
    @Override
    public String getFeatureName() {
        return "Battery Booster";
    }

    @Override
    protected void onInitializeAttributes(Context context) {
        super.onInitializeAttributes(context);

        autoRefresh = true;
    }

    @Override
    public boolean requiresPremium() {
        return false;
    }

    @Override
    public boolean isLocalOnly() {
        return true;
    }

    @Override
    public String getDisabledIntent(Context context) {
        return context.getString(R.string.feature_bo);
    }

    @Override
    public CharSequence getTitle(Context context) {
        return context.getString(R.string.bo_page_title);
    }

    @Override
    public int getIconRes(Context context) {
        return (isPremiumFeature() && !isFeatureEnable()) ? R.drawable.ic_battery_booster_pro : R.drawable.ic_battery_booster;
    }

    @Override
    public FeatureCategory getCategory() {
        return FeatureCategory.FEATURE_CATEGORY_PERFORMANCE;
    }

    @Override
    public String getFeatureKey(Context context) {
        return "mcafee.intent.action.main.bo";
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public int getBackgroundRes(Context context){
        // 0 is not a valid resource id, so it means no background drawable.
        if(!(isFeatureEnable()) && isPremiumFeature()) {
            return R.drawable.ic_pro;
        }
        else {
            return 0;
        }
    }

    @Override
    public void onClick(View view) {
        // The activation bundle is set before super.onClick runs, and analytics is reported only
        // after it returns.
        mAttrExtras = buildActivationBundle("BATTERY_BOOSTER", "mcafee.intent.action.main.bo");
        super.onClick(view);
        new FeatureAnalytics().reportFeatureClick(getActivity(), "Battery Booster");
    }

    @Override
    public PermissionTutorial.Info createTileInfo() {
        // The button label "Optimize" is a literal string, unlike the localized title and
        // description.
        return new PermissionTutorial.Info(
                getString(R.string.permission_tutorial_title_battery),
                getString(R.string.permission_tutorial_description_battery_one),
                "Optimize");
    }
}
