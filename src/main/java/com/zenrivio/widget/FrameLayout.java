/*
 * A platform FrameLayout subclass. initWidget applies the shared View attribute setup and then the
 * foreground drawable from this library's styleable.
 */
package com.zenrivio.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.zenrivio.resources.R;

public class FrameLayout
	extends android.widget.FrameLayout
{
	public FrameLayout(Context context)
	{
		super(context);
	}

	public FrameLayout(Context context, AttributeSet attrs)
	{
		// A default style of 0 means only the XML attributes and the theme supply values.
		this(context, attrs, 0);
	}

	public FrameLayout(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		initWidget(this, context, attrs, defStyle);
	}

	public static final void initWidget(android.widget.FrameLayout widget, Context context, AttributeSet attrs, int defStyle)
	{
		View.initWidget(widget, context, attrs, defStyle);
		
		TypedArray a = context.getTheme().obtainStyledAttributes(
				attrs, R.styleable.FrameLayout, defStyle, 0);
		
		// The foreground is set only for a resource reference; otherwise the platform foreground
		// stays.
		int resId = a.getResourceId(R.styleable.FrameLayout_android_foreground, 0);
		if ( resId != 0 )
			widget.setForeground(context.getResources().getDrawable(resId));
		
		a.recycle();
	}
}
