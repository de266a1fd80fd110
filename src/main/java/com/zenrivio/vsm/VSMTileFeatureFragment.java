/*
 * Describes a security-category tile that needs no premium and has a fixed title, icon and feature
 * key. onInitializeAttributes stores a bundle in mAttrExtras whose "action_after_activation" entry
 * holds the same string that getFeatureKey returns. getBackgroundRes adds the ic_pro background
 * only when the feature is both premium and disabled.
 */
package com.zenrivio.vsm;

import android.content.Context;
import android.os.Bundle;

import com.zenrivio.fragment.toolkit.FeatureCategory;
import com.zenrivio.fragment.toolkit.TileFeatureFragment;
import com.zenrivio.resources.R;

public class VSMTileFeatureFragment extends TileFeatureFragment{
	@Override public boolean requiresPremium() {
		return false;
	}

	@Override protected void onInitializeAttributes(Context context)
	{
		super.onInitializeAttributes(context);
		Bundle bundle = new Bundle();
		bundle.putString("action_after_activation",
				"mcafee.intent.action.main.av");
		// Assigned after the super call, so this bundle replaces whatever mAttrExtras held when
		// the base initialisation returned.
		mAttrExtras = bundle;
	}

	@Override
	public String getDisabledIntent(Context context) {
		return context.getString(R.string.feature_vsm_mainpage);
	}

	@Override
	public CharSequence getTitle(Context context) {
		return context.getString(R.string.virus_update_string);
	}
	
	@Override
	public int getIconRes(Context context) {
		return R.drawable.ic_scaninfo;
	}
	
	/**
	 * Get feature category. 
	 * @return FeatureCategory.
	 */
	@Override
	public FeatureCategory getCategory() {
		return FeatureCategory.FEATURE_CATEGORY_SECURITY;
	}
	
	@Override
	public String getFeatureKey(Context context) {
		return "mcafee.intent.action.main.av";
	}
	
	
	@Override public int getBackgroundRes(Context context)
	{
		// For example, a premium feature that is disabled gets R.drawable.ic_pro; in every other
		// combination this returns 0.
		return (!isFeatureEnable() && isPremiumFeature()) ? R.drawable.ic_pro : 0;
	}
}
