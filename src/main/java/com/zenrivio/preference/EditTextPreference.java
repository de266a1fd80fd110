/*
 * Extends the framework edit-text preference with a feature flag, resource-backed default values
 * and a dialog that ignores outside touches. The constructor builds a FeaturesUri from featureUri
 * and then calls Preference.initPref, and the isFeature* methods read that FeaturesUri. When the
 * dialog view is assembled, a container carrying this library's edittext_container id is given the
 * framework's internal id before the superclass places the EditText.
 */
package com.zenrivio.preference;

import android.content.Context;
import android.content.wrapper.TypedArrayWrapper;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;

import com.zenrivio.license.FeaturesUri;
import com.zenrivio.resources.R;

import java.lang.reflect.Field;

/**
 * A convenient wrapper of android.preference.EditTextPreference.
 */
public class EditTextPreference extends android.preference.EditTextPreference implements FeaturePreference {

	private final FeaturesUri mFeaturesUri;
	
	public EditTextPreference(Context context) {
        this(context, null);
    }

    public EditTextPreference(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.editTextPreferenceStyle);
    }

	public EditTextPreference(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);		
		final TypedArray array = TypedArrayWrapper.wrap(context.obtainStyledAttributes(attrs, R.styleable.FeaturePreference, defStyle, 0));
		mFeaturesUri = new FeaturesUri(context, array.getString(R.styleable.FeaturePreference_featureUri));		
        array.recycle();

		Preference.initPref(this, context, attrs, defStyle);		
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
	 * Static cache for the id found by reflection; 0 means not yet found, so a failed lookup
	 * leaves 0 and is tried again the next time a dialog is built.
	 */
	private static int ANDROID_INTERNAL_R_ID_EDITTEXT_CONTAINER = 0;
	@Override
	protected void onAddEditTextToDialogView(View dialogView,
			EditText editText) {
		// Without such a container the relabelling is skipped and the superclass handles the
		// layout as it is.
		View edittextContainer = dialogView.findViewById(R.id.edittext_container);
		if(edittextContainer != null) {
			// Give the container the framework's internal id so the superclass can find it
			try {
				// Class.forName loads the nested id class and getField reads its public static
				// int. Any reflection failure is swallowed by the catch below, and the container
				// keeps its own id.
				if(ANDROID_INTERNAL_R_ID_EDITTEXT_CONTAINER == 0) {
					Class<?> innerR = Class.forName("com.android.internal.R$id");				
					Field field = innerR.getField("edittext_container");
					ANDROID_INTERNAL_R_ID_EDITTEXT_CONTAINER = (Integer) field.get(null);
				}
				edittextContainer.setId(ANDROID_INTERNAL_R_ID_EDITTEXT_CONTAINER);
			} catch (Exception e) {
			}
		}
		super.onAddEditTextToDialogView(dialogView, editText);

	}
	
	/**
	 * Only ever disables when the feature is off; it never re-enables the item.
	 */
	@Override
	protected void onAttachedToActivity() {
		super.onAttachedToActivity();
		if(!isFeatureEnable()) {
			setEnabled(false);
		}
	}

	/**
	 * When android:defaultValue is a resource reference, getResourceId returns its id and the text
	 * is loaded from it; a string resource default yields that string's text. A literal default
	 * gives 0 and is handled by the superclass.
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
	 * super.showDialog creates and shows the dialog first, so getDialog() returns it here; from
	 * then on, taps outside it do not dismiss it.
	 */
	@Override
	protected void showDialog(Bundle state) {
		super.showDialog(state);
		getDialog().setCanceledOnTouchOutside(false);
	}
	
	


}
