/*
 * Extends the framework dialog preference with a feature flag and with dialog title, message and
 * button labels taken from resource references. The three-argument constructor, which the shorter
 * ones reach, reads featureUri into a FeaturesUri before calling initPref. The isFeature* methods
 * delegate to that FeaturesUri, and onAttachedToActivity disables the item when its feature is not
 * enabled.
 */
package com.zenrivio.preference;

import android.content.Context;
import android.content.wrapper.TypedArrayWrapper;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.zenrivio.license.FeaturesUri;
import com.zenrivio.resources.R;

public class DialogPreference extends android.preference.DialogPreference implements FeaturePreference {

	/**
	 * Final, so every feature query goes to the object built in the constructor.
	 */
	private final FeaturesUri mFeaturesUri;
	
	public DialogPreference(Context context) {
        this(context, null);
    }

    public DialogPreference(Context context, AttributeSet attrs) {
        // Falls back to the platform's dialogPreferenceStyle attribute, so a theme can style this
        // preference.
        this(context, attrs, android.R.attr.dialogPreferenceStyle);
    }

	public DialogPreference(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		
		final TypedArray array = TypedArrayWrapper.wrap(context.obtainStyledAttributes(attrs, R.styleable.FeaturePreference, defStyle, 0));
		mFeaturesUri = new FeaturesUri(context, array.getString(R.styleable.FeaturePreference_featureUri));		
        array.recycle();

		initPref(this, context, attrs, defStyle);
	}
	
	/**
	 * Public and static so it can configure any framework DialogPreference. After
	 * Preference.initPref, each of the four attributes is applied only when getResourceId finds a
	 * resource reference. A literal or absent value yields 0 and leaves what the superclass
	 * constructor set. For example, dialogTitle set to a string resource calls setDialogTitle with
	 * that id, while a plain literal title is skipped here.
	 */
	public static final void initPref(android.preference.DialogPreference pref, Context context, AttributeSet attrs, int defStyle) {
		Preference.initPref(pref, context, attrs, defStyle);
		
		final TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.DialogPreference, defStyle, 0);
    	int editTextResId = array.getResourceId(R.styleable.DialogPreference_android_dialogTitle, 0);
    	if (editTextResId != 0) pref.setDialogTitle(editTextResId);
    	editTextResId = array.getResourceId(R.styleable.DialogPreference_android_dialogMessage, 0);
    	if (editTextResId != 0) pref.setDialogMessage(editTextResId);
    	editTextResId = array.getResourceId(R.styleable.DialogPreference_android_positiveButtonText, 0);
    	if (editTextResId != 0) pref.setPositiveButtonText(editTextResId);
    	editTextResId = array.getResourceId(R.styleable.DialogPreference_android_negativeButtonText, 0);
    	if (editTextResId != 0) pref.setNegativeButtonText(editTextResId);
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
	 * Disable-only: an enabled feature never re-enables an item turned off elsewhere.
	 */
	@Override
	protected void onAttachedToActivity() {
		super.onAttachedToActivity();
		if(!isFeatureEnable()) {
			setEnabled(false);
		}
	}
}
