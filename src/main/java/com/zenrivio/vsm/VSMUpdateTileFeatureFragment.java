/*
 * Describes the same security tile as the scan-info tile, but builds its activation extras at
 * click time rather than during attribute initialisation. When the feature is premium and
 * disabled, the icon switches to ic_scaninfo_pro and the ic_pro background is added. onClick fills
 * mAttrExtras, hands the click to the base tile and then reports a "Scan Info" feature click to
 * analytics.
 */
package com.zenrivio.vsm;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.zenrivio.analytics.FeatureAnalytics;
import com.zenrivio.fragment.toolkit.FeatureCategory;
import com.zenrivio.fragment.toolkit.TileFeatureFragment;
import com.zenrivio.resources.R;

public class VSMUpdateTileFeatureFragment extends TileFeatureFragment{
	@Override public boolean requiresPremium() {
		return false;
	}

	@Override protected void onInitializeAttributes(Context context)
	{
		super.onInitializeAttributes(context);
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
		// The pro icon needs both conditions; a premium feature that is enabled keeps the plain
		// ic_scaninfo icon.
		if(isPremiumFeature() && !isFeatureEnable())
		return R.drawable.ic_scaninfo_pro;
		else return R.drawable.ic_scaninfo;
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
		return (!isFeatureEnable() && isPremiumFeature()) ? R.drawable.ic_pro : 0;
	}
	@Override
    public void onClick(View view) {
    	// The bundle is stored in mAttrExtras before super.onClick(view), so anything the base
    	// click handling reads from mAttrExtras sees this click's bundle and not a stale one.
    	Bundle bundle = buildActivationBundle("SCAN_INFO","mcafee.intent.action.main.av");
		bundle.putBoolean("true", true);
		mAttrExtras = bundle;
		super.onClick(view);
    	// The analytics report runs only after the base click handling has returned.
    	FeatureAnalytics analytics = new FeatureAnalytics(); 
    	 analytics.reportFeatureClick(getActivity(),"Scan Info");
	}
}
