/*
 * Switch preference, annotated for API 14 and up, carrying the shared feature descriptor. Its
 * static initPref first runs Preference.initPref for title, summary, key and dependency. It then
 * applies the on and off summaries and switch texts the same way, each only when given as a
 * resource id. Construction runs the base class, then reads featureUri, then calls initPref.
 * Attach disables the switch when its feature is off.
 */
package com.zenrivio.preference;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.wrapper.TypedArrayWrapper;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;

import com.zenrivio.license.FeaturesUri;
import com.zenrivio.resources.R;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class SwitchPreference extends android.preference.SwitchPreference implements FeaturePreference {

	private final FeaturesUri mFeaturesUri;
	
	public SwitchPreference(Context context) {
		this(context, null);
	}

	public SwitchPreference(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.switchPreferenceStyle);
	}

	public SwitchPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray typedarray = TypedArrayWrapper.wrap(context.obtainStyledAttributes(attrs,
				R.styleable.FeaturePreference, defStyle, 0));
		mFeaturesUri = new FeaturesUri(context, typedarray.getString(R.styleable.FeaturePreference_featureUri));
		typedarray.recycle();
		
		initPref(this, context, attrs, defStyle);
	}

	/**
	 * Takes an Android SwitchPreference so the switch-specific setters are reachable; callers with
	 * such a base can reuse it.
	 */
	public static final void initPref(android.preference.SwitchPreference preference, Context context, AttributeSet attrs, int defStyle) {
		// Common attributes are applied first and the switch texts after, on the same preference.
		Preference.initPref(preference, context, attrs, defStyle);
		
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SwitchPreference, defStyle, 0);
        // Each value is a resource id or 0. A 0 means the attribute was absent or not a reference,
        // so the setter is skipped and the base class value stays.
        int value = a.getResourceId(R.styleable.SwitchPreference_android_summaryOn, 0);
        if (value != 0) {
        	preference.setSummaryOn(value);
        }
        value = a.getResourceId(R.styleable.SwitchPreference_android_summaryOff, 0);
        if (value != 0) {
        	preference.setSummaryOff(value);
        }
        value = a.getResourceId(R.styleable.SwitchPreference_android_switchTextOn, 0);
        if (value != 0) {
        	preference.setSwitchTextOn(value);
        }
        value = a.getResourceId(R.styleable.SwitchPreference_android_switchTextOff, 0);
        if (value != 0) {
        	preference.setSwitchTextOff(value);
        }
        // Released only after all four switch attributes have been read.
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
        
        if (!isFeatureEnable()) {
        	this.setEnabled(false);
        }
    }
}
