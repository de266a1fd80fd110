/*
 * Base for assistant icons gated by one licensed feature: each subclass supplies the feature URI,
 * and whenever onLicenseChanged runs the view rechecks that feature on the UI thread, shows or
 * hides itself and its table dividers, and asks the host window to resize.
 */
package com.zenrivio.floatingwindow;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.intel.android.concurrent.UiThreadUtils;
import com.zenrivio.license.FeaturesUri;

public abstract class AbsFeatureIconView extends AssistantIconView {
	private boolean mFeatureEnabled = true;
	private String mFeatureUri;
	
	public AbsFeatureIconView(Context context) {
		super(context);
		mFeatureUri = getFeatureURI();
	}

	public AbsFeatureIconView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mFeatureUri = getFeatureURI();
	}

	public AbsFeatureIconView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mFeatureUri = getFeatureURI();
	}

	protected abstract String getFeatureURI();
	
	protected boolean isFeatureEnabled() {
		return mFeatureEnabled;
	}
	
	@Override
	public void onLicenseChanged() {
		UiThreadUtils.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				updateEnabledState();
			}
		});
	}

	protected void updateEnabledState() {
		FeaturesUri featuresUri = new FeaturesUri(getContext(), mFeatureUri);
		// Both flags must hold; either one false hides the icon.
		boolean enabled = featuresUri.isEnable() && featuresUri.isVisible();
		// mFeatureEnabled starts true, so nothing changes until the feature first reads as off.
		if (mFeatureEnabled != enabled) {
			mFeatureEnabled = enabled;
			setAssistantEnabled(mFeatureEnabled);
			setVisibility(mFeatureEnabled ? View.VISIBLE : View.GONE);
			// Runs after setVisibility because the divider pass reads each sibling's visibility.
			refreshTableRowDivider();
			updateViewLayout();
		}
	}
}
