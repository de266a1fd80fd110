/*
 * Read-only holder for one feature row's title, formatted subtitle and icon resource id, built by
 * WhatsNewActivity and read through getters.
 */
package com.zenrivio.activation;

public class WhatsNewFeature {
	
	private String featureTitle;
	private int iconResId;
	private String featureSub;

	protected WhatsNewFeature(String featureTitle,String featureSub,int iconResId) {
		this.featureTitle = featureTitle;
		this.featureSub = featureSub;
		this.iconResId = iconResId;
	}

	public int getFeatureIcon() {
		return iconResId;
	}

	public String getFeatureSub() {
		return featureSub;
	}

	public String getFeatureTitle() {
		return featureTitle;
	}
}
