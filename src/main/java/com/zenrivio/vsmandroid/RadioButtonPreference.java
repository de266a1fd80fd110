/*
 * A preference drawn with a radio-button widget. Clicking can only turn it on, never off, and
 * binding copies the preference's checked state onto the radio view.
 */
package com.zenrivio.vsmandroid;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;

import com.zenrivio.preference.CheckBoxPreference;
import com.zenrivio.resources.R;

public class RadioButtonPreference extends CheckBoxPreference {

	public RadioButtonPreference(Context context) {
		this(context, null);
	}
	
    public RadioButtonPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWidgetLayoutResource(R.layout.vsm_preference_widget_radiobutton);
    }

    @Override
    protected void onClick() {
        // A checked radio button is not unchecked by clicking it again
    	if (!isChecked()) {
    		super.onClick();
    	}
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        // The widget is found by its layout id and updated only if it is Checkable.
        View checkboxView = view.findViewById(R.id.radio_buttom);
        if (checkboxView != null && checkboxView instanceof Checkable) {
            ((Checkable) checkboxView).setChecked(isChecked());
        }
    }
}
