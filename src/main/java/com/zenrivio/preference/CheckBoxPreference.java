/*
 * Extends the framework check-box preference with a feature flag and with on and off summaries
 * taken from resource references. The shorter constructors reach the three-argument one, which
 * builds a FeaturesUri from the featureUri attribute and then runs initPref. The three isFeature*
 * queries delegate to that FeaturesUri, and onAttachedToActivity uses its enable answer to grey
 * the item out.
 */
package com.zenrivio.preference;

import android.content.Context;
import android.content.wrapper.TypedArrayWrapper;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.zenrivio.license.FeaturesUri;
import com.zenrivio.resources.R;

/**
 * A convenient wrapper of android.preference.CheckBoxPreference.
 */
public class CheckBoxPreference extends android.preference.CheckBoxPreference implements FeaturePreference {

	/**
	 * Final and set once in the constructor, so every isFeature* call asks this same object.
	 */
	private final FeaturesUri mFeaturesUri;
	
	public CheckBoxPreference(Context context) {
        this(context, null);
    }

    public CheckBoxPreference(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.checkBoxPreferenceStyle);
    }

	public CheckBoxPreference(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);		
		
		final TypedArray array = TypedArrayWrapper.wrap(context.obtainStyledAttributes(attrs, R.styleable.FeaturePreference, defStyle, 0));
		mFeaturesUri = new FeaturesUri(context, array.getString(R.styleable.FeaturePreference_featureUri));		
        array.recycle();

		initPref(this, context, attrs, defStyle);
	}
	
	/**
	 * Public and static so the same setup can be applied to any framework CheckBoxPreference. It
	 * runs Preference.initPref first, then reads summaryOn and summaryOff. getResourceId returns 0
	 * for an absent or literal value, so only a resource reference is applied and otherwise the
	 * existing summary is kept.
	 */
	public static final void initPref(android.preference.CheckBoxPreference pref, Context context, AttributeSet attrs, int defStyle) {
		Preference.initPref(pref, context, attrs, defStyle);
		
		final TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.CheckBoxPreference, defStyle, 0);
    	int editTextResId = array.getResourceId(R.styleable.CheckBoxPreference_android_summaryOn, 0);
    	if (editTextResId != 0) pref.setSummaryOn(editTextResId);
    	editTextResId = array.getResourceId(R.styleable.CheckBoxPreference_android_summaryOff, 0);
    	if (editTextResId != 0) pref.setSummaryOff(editTextResId);
		array.recycle();
	}
	
    /* (non-Javadoc)
	 * @see com.zenrivio.preference.FeaturePreference#isFeatureEnable()
	 */
	@Override
	public boolean isFeatureEnable(){
		return mFeaturesUri.isEnable();
	}
	
    /* (non-Javadoc)
	 * @see com.zenrivio.preference.FeaturePreference#isFeaturePremium()
	 */
	@Override
	public boolean isFeaturePremium(){
		return mFeaturesUri.isPremium();
	}

	 /* (non-Javadoc)
	 * @see com.zenrivio.preference.FeaturePreference#isFeatureVisible()
	 */
	@Override
	public boolean isFeatureVisible(){
		return mFeaturesUri.isVisible();
	}
	
	/**
	 * Only ever disables: a feature that is off turns the item off on attach, but an enabled
	 * feature does not re-enable an item disabled elsewhere.
	 */
	@Override
	protected void onAttachedToActivity() {
		super.onAttachedToActivity();
		if(!isFeatureEnable()) {
			setEnabled(false);
		}
	}

}
