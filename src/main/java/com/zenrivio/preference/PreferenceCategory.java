/*
 * Preference category that carries the same feature descriptor as the other preference types and
 * filters its children by feature visibility. Construction reads featureUri, then applies the
 * shared Preference.initPref attribute handling. Children that implement FeaturePreference and
 * report themselves invisible are refused when added. The category itself disables on attach when
 * its own feature is off.
 */
package com.zenrivio.preference;

import android.content.Context;
import android.content.wrapper.TypedArrayWrapper;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.zenrivio.license.FeaturesUri;
import com.zenrivio.resources.R;

public class PreferenceCategory extends android.preference.PreferenceCategory implements FeaturePreference {

	private final FeaturesUri mFeaturesUri;
	
	public PreferenceCategory(Context context) {
		this(context, null);
	}

	public PreferenceCategory(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.preferenceCategoryStyle);
	}

	public PreferenceCategory(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray typedarray = TypedArrayWrapper.wrap(context.obtainStyledAttributes(attrs,
				R.styleable.FeaturePreference, defStyle, 0));
		mFeaturesUri = new FeaturesUri(context, typedarray.getString(R.styleable.FeaturePreference_featureUri));
		typedarray.recycle();
		
		// Shares the title, {0} summary substitution, key and dependency handling of plain
		// preferences.
		Preference.initPref(this, context, attrs, defStyle);
	}

	@Override
	public boolean isFeatureEnable() {
		return mFeaturesUri.isEnable();
	}

	@Override
	public boolean isFeaturePremium() {
		return mFeaturesUri.isPremium();
	}

	@Override
	public boolean isFeatureVisible() {
		return mFeaturesUri.isVisible();
	}

    @Override
    protected void onAttachedToActivity()
    {
        super.onAttachedToActivity();
        
        if (!isFeatureEnable()) {
        	this.setEnabled(false);
        }
    }
	
	@Override
	protected boolean onPrepareAddPreference(android.preference.Preference preference) {
		// Only feature preferences can be hidden; other preferences are always added
		if (preference instanceof FeaturePreference) {
			if (!((FeaturePreference)preference).isFeatureVisible()) {
				// Returning false tells the base class not to add the child, so a hidden feature
				// is dropped rather than shown disabled.
				return false;
			}
		}
		return super.onPrepareAddPreference(preference);
	}

}
