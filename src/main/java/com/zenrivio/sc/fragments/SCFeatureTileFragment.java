/*
 * Describes the storage cleaner tile: its title, icon, category, feature key and the single
 * external storage write permission it needs. It never requires premium itself, yet icon and
 * background switch to their pro variants when isPremiumFeature() is true and the feature isn't
 * enabled. A click attaches a premium bundle tagged STORAGE_CLEANER before the base class handles
 * it, then reports the click to analytics.
 */
package com.zenrivio.sc.fragments;

import android.Manifest;
import android.content.Context;
import android.os.Build;
import android.view.View;

import com.zenrivio.analytics.FeatureAnalytics;
import com.zenrivio.fragment.toolkit.FeatureCategory;
import com.zenrivio.fragment.toolkit.TileFeatureFragment;
import com.zenrivio.resources.R;
import com.zenrivio.utils.PermissionTutorial;

public class SCFeatureTileFragment extends TileFeatureFragment {

    @Override
    public boolean supportsCustomView() {
        // Custom view is offered only on Android 8.0, API 26, and above.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    @Override
    public boolean requiresPremium() {
        return false;
    }

    @Override
    public PermissionTutorial.Info createTileInfo() {
        return new PermissionTutorial.Info(getString(R.string.permission_tutorial_title_optimize), getString(R.string.permission_tutorial_description_ba_one), "Optimize");
    }

    @Override
    public String getFeatureName() {
        return "Storage Cleaner";
    }

    @Override
    public String getDisabledIntent(Context context) {
        return context.getString(R.string.feature_sc);
    }

    @Override
    public CharSequence getTitle(Context context) {
        return context.getText(R.string.sc_tile_tile);
    }
    @Override
    public int getIconRes(Context context) {
        return (isPremiumFeature() && (!isFeatureEnable())) ? R.drawable.ic_storage_clean_pro : R.drawable.ic_storage_clean;
    }
    
    @Override
    public FeatureCategory getCategory() {
        return FeatureCategory.FEATURE_CATEGORY_PERFORMANCE;
    }

    @Override
    public String getFeatureKey(Context context) {
        return "mcafee.intent.action.main.sc";
    }
	@Override
	public String[] getPermissions() {
			return new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE };
	}

    @Override
    public int getBackgroundRes(Context context) {
        // 0 means no background drawable unless the pro case applies.
        return (!isFeatureEnable() && isPremiumFeature()) ? R.drawable.ic_pro : 0;
    }
    @Override
    public void onClick(View v) {
        // Set before super.onClick so the extras are in place when the base class handles the
        // click.
        mAttrExtras = buildPremiumBundle("STORAGE_CLEANER");
        super.onClick(v);
        new FeatureAnalytics().reportFeatureClick(getActivity(), "Storage Cleaner");
    }
}
