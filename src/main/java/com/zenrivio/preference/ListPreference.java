/*
 * Extends the framework list preference with a feature flag, entries from array resources,
 * resource-backed string defaults and a dialog that outside taps do not close. The two-argument
 * constructor reads featureUri into a FeaturesUri with no default style and then runs initPref
 * with style 0. The isFeature* methods read that FeaturesUri, and onAttachedToActivity disables
 * the item when its feature is off.
 */
package com.zenrivio.preference;

import android.content.Context;
import android.content.wrapper.TypedArrayWrapper;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;

import com.zenrivio.license.FeaturesUri;
import com.zenrivio.resources.R;

/**
 * A convenient wrapper of android.preference.ListPreference.
 */
public class ListPreference extends android.preference.ListPreference implements FeaturePreference {

	private final FeaturesUri mFeaturesUri;
	
	public ListPreference(Context context) {
        this(context, null);
    }

	public ListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

		// Both style arguments are 0 here, so featureUri can come only from the XML attributes or
		// the theme, not from a default style.
		final TypedArray array = TypedArrayWrapper.wrap(context.obtainStyledAttributes(attrs, R.styleable.FeaturePreference, 0, 0));
		mFeaturesUri = new FeaturesUri(context, array.getString(R.styleable.FeaturePreference_featureUri));
        array.recycle();

        initPref(this, context, attrs, 0);
	}

	/**
	 * Public and static so it can set up any framework ListPreference. After Preference.initPref,
	 * entries and entryValues are set only when they reference a resource; getResourceId returns 0
	 * otherwise, and the superclass values are kept.
	 */
	public static final void initPref(android.preference.ListPreference pref, Context context, AttributeSet attrs, int defStyle) {
		Preference.initPref(pref, context, attrs, defStyle);
		
		final TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.ListPreference, defStyle, 0);
    	int resId = array.getResourceId(R.styleable.ListPreference_android_entries, 0);
    	if (resId != 0) pref.setEntries(resId);
    	resId = array.getResourceId(R.styleable.ListPreference_android_entryValues, 0);
    	if (resId != 0) pref.setEntryValues(resId);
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
	 * Disable-only: an enabled feature does not undo a setEnabled(false) made elsewhere.
	 */
	@Override
	protected void onAttachedToActivity() {
		super.onAttachedToActivity();
		if(!isFeatureEnable()) {
			setEnabled(false);
		}
	}

	@Override
	protected View onCreateDialogView() {
		View v = super.onCreateDialogView();
		return v;
	}
	

	/**
	 * A default given as a string resource reference is loaded as that string; a literal value
	 * gives 0 and falls through to the superclass.
	 */
	@Override
	protected Object onGetDefaultValue(TypedArray array, int index) {
		int defaultValueId = array.getResourceId(index, 0);
		if(defaultValueId != 0) {
			return getContext().getString(defaultValueId);
		}
		return super.onGetDefaultValue(array, index);
	}

	/**
	 * Runs after super has created and shown the dialog, and stops outside taps from dismissing
	 * it.
	 */
	@Override
	protected void showDialog(Bundle state) {
		super.showDialog(state);
		getDialog().setCanceledOnTouchOutside(false);
	}
}
