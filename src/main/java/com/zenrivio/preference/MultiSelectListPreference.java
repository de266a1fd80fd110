/*
 * Extends the framework multi-select list preference, API 11 and up, with a feature flag,
 * array-resource entries and defaults read from a string array. The constructor reads featureUri
 * into a FeaturesUri without a default style, then runs initPref. The isFeature* methods delegate
 * to that FeaturesUri, and onAttachedToActivity disables the item when the feature is off.
 * onGetDefaultValue turns an array resource into the set of strings this preference type stores.
 */
package com.zenrivio.preference;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.wrapper.TypedArrayWrapper;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.zenrivio.license.FeaturesUri;
import com.zenrivio.resources.R;

import java.util.HashSet;
import java.util.Set;

/**
 * A convenient wrapper of android.preference.MultiSelectListPreference.
 */
@TargetApi(11)
public class MultiSelectListPreference extends android.preference.MultiSelectListPreference implements FeaturePreference {

	private final FeaturesUri mFeaturesUri;
	
	public MultiSelectListPreference(Context context) {
        this(context, null);
    }

	public MultiSelectListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

		// Style arguments are 0, so featureUri comes only from the XML attributes or the theme.
		final TypedArray array = TypedArrayWrapper.wrap(context.obtainStyledAttributes(attrs, R.styleable.FeaturePreference, 0, 0));
		mFeaturesUri = new FeaturesUri(context, array.getString(R.styleable.FeaturePreference_featureUri));
        array.recycle();

        initPref(this, context, attrs, 0);
	}

	/**
	 * Public and static for any framework MultiSelectListPreference. After Preference.initPref,
	 * entries and entryValues are applied only when they are resource references, because
	 * getResourceId returns 0 for anything else.
	 */
	public static final void initPref(android.preference.MultiSelectListPreference pref, Context context, AttributeSet attrs, int defStyle) {
		Preference.initPref(pref, context, attrs, defStyle);

		final TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.MultiSelectListPreference, defStyle, 0);
    	int resId = array.getResourceId(R.styleable.MultiSelectListPreference_android_entries, 0);
    	if (resId != 0) pref.setEntries(resId);
    	resId = array.getResourceId(R.styleable.MultiSelectListPreference_android_entryValues, 0);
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
	 * Only disables; an enabled feature leaves any earlier disabled state in place.
	 */
	@Override
	protected void onAttachedToActivity() {
		super.onAttachedToActivity();
		if(!isFeatureEnable()) {
			setEnabled(false);
		}
	}

	/**
	 * When android:defaultValue references an array, each item's text goes into a HashSet. An
	 * array of "a", "b", "a" yields the set {"a", "b"}, so duplicates collapse and order is lost.
	 * A non-reference value goes to the superclass.
	 */
	@Override
	protected Object onGetDefaultValue(TypedArray array, int index) {
		int defaultValueId = array.getResourceId(index, 0);
		if(defaultValueId != 0) {
			CharSequence[] items = getContext().getResources().getTextArray(defaultValueId);
			Set<String> result = new HashSet<String>();
			for(CharSequence item:items) {
				result.add(item.toString());
			}
			return result;
		}
		return super.onGetDefaultValue(array, index);
	}
}
