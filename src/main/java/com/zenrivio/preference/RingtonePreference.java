/*
 * Ringtone preference with the shared feature descriptor and the shared attribute handling. It
 * differs from the base class only in how the default value is read: a defaultValue given as a
 * string resource reference is resolved to that string's text, and any other form falls back to
 * the Android behaviour.
 */
package com.zenrivio.preference;

import android.content.Context;
import android.content.wrapper.TypedArrayWrapper;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.zenrivio.license.FeaturesUri;
import com.zenrivio.resources.R;

public class RingtonePreference extends android.preference.RingtonePreference implements FeaturePreference {

	private final FeaturesUri mFeaturesUri;
	
	public RingtonePreference(Context context) {
		this(context, null);
	}

	public RingtonePreference(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.ringtonePreferenceStyle);
	}

	public RingtonePreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray typedarray = TypedArrayWrapper.wrap(context.obtainStyledAttributes(attrs,
				R.styleable.FeaturePreference, defStyle, 0));
		mFeaturesUri = new FeaturesUri(context, typedarray.getString(R.styleable.FeaturePreference_featureUri));
		typedarray.recycle();
		
		// Runs after featureUri is read, like the other preference types, so title, summary, key
		// and dependency are applied from resource ids.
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
        	// Disables only; an enabled feature leaves the current enabled state untouched.
        	this.setEnabled(false);
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index)
    {
        // getResourceId yields 0 when the attribute is a literal rather than a reference, and that
        // selects the fallback branch.
        int ringtoneType = a.getResourceId(index, 0);
        
        if (ringtoneType != 0) {
            return getContext().getString(ringtoneType);
        } else {
            return super.onGetDefaultValue(a, index);
        }
    }
}
