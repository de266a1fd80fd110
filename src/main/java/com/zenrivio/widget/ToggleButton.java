/*
 * Platform ToggleButton subclass that runs the shared TextView and View setup and then applies
 * textOn and textOff from string resources. Its static initWidget builds on the TextView one, so
 * any platform ToggleButton can get the same setup.
 */
package com.zenrivio.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.zenrivio.resources.R;

public class ToggleButton extends android.widget.ToggleButton {
	public ToggleButton(Context context) {
		this(context, null);
	}

	public ToggleButton(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.buttonStyleToggle);
	}

	public ToggleButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initWidget(this, context, attrs, defStyle);
	}

	public static final void initWidget(android.widget.ToggleButton view,
			Context context, AttributeSet attrs, int defStyle) {
		TextView.initWidget(view, context, attrs, defStyle);

		final TypedArray a = context.getTheme().obtainStyledAttributes(attrs,
				R.styleable.ToggleButton, defStyle, 0);

		// As with text, only resource references are applied; getText keeps any styling in the
		// string resource.
		int resId = a.getResourceId(R.styleable.ToggleButton_android_textOn, 0);
		if (resId != 0) {
			view.setTextOn(context.getText(resId));
		}

		resId = a.getResourceId(R.styleable.ToggleButton_android_textOff, 0);
		if (resId != 0) {
			view.setTextOff(context.getText(resId));
		}

		a.recycle();
	}
}
