/*
 * Gives Android preferences a feature descriptor read from the optional featureUri attribute, and
 * re-applies title, summary, key and dependency from the app's own styleable. The constructor
 * builds the FeaturesUri first and then calls the static initPref, which the sibling preference
 * types also reuse. On attach to an activity the preference disables itself when its feature is
 * not enabled. Visibility and premium status are only reported through FeaturePreference, for
 * containers to act on.
 */
package com.zenrivio.preference;

import android.content.Context;
import android.content.wrapper.TypedArrayWrapper;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.zenrivio.license.FeaturesUri;
import com.zenrivio.provider.Product;
import com.zenrivio.resources.R;

public class Preference extends android.preference.Preference implements FeaturePreference {
	
	/**
	 * Built once in the constructor; every FeaturePreference query delegates to it.
	 */
	private final FeaturesUri mFeaturesUri;
	
	public Preference(Context context) {
		this(context, null);
	}

	public Preference(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.preferenceStyle);
	}

	public Preference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// The wrapped array is recycled as soon as its one string is read, so it is not held past
		// construction.
		TypedArray typedarray = TypedArrayWrapper.wrap(context.obtainStyledAttributes(attrs,
				R.styleable.FeaturePreference, defStyle, 0));
		mFeaturesUri = new FeaturesUri(context, typedarray.getString(R.styleable.FeaturePreference_featureUri));
		typedarray.recycle();
		
		initPref(this, context, attrs, defStyle);
	}

	/**
	 * Static so preference types with other Android bases can share it. Each attribute is applied
	 * only when it names a resource id, so a literal or missing value leaves whatever the base
	 * class already set.
	 */
	public static final void initPref(android.preference.Preference preference, Context context, AttributeSet attrs, int defStyle) {
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Preference, defStyle, 0);
		int value = a.getResourceId(R.styleable.Preference_android_title, 0);
		if (value != 0) {
			preference.setTitle(value);
		}
		value = a.getResourceId(R.styleable.Preference_android_summary, 0);
		if (value != 0) {
			String summary = context.getString(value);
			// A summary containing {0} gets the product name spliced in: for "Protect {0} now" and
			// product "App", start is 8 and the result is "Protect " + "App" + " now". Only the
			// first {0} is replaced.
			int start = summary.indexOf("{0}");
			if (-1 == start) {
				preference.setSummary(value);
			} else {
				String product = Product.getString(context, "product_name");
				preference.setSummary(
						summary.subSequence(0, start) + product + summary.substring(start + 3));
			}
		}
		value = a.getResourceId(R.styleable.Preference_android_key, 0);
		if (value != 0) {
			String key = context.getString(value);
			preference.setKey(key);
		}
		value = a.getResourceId(R.styleable.Preference_android_dependency, 0);
		if (value != 0) {
			// Any exception from setDependency is swallowed, so the rest of construction still
			// completes.
			try
			{
				String dependency = context.getString(value);
				preference.setDependency(dependency);
			} catch (Exception e) {
			}
		}
		a.recycle();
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
        
        // This only ever disables; it never re-enables a preference, even when its feature is
        // enabled.
        if (!isFeatureEnable()) {
        	this.setEnabled(false);
        }
    }
	
}
