/*
 * A platform AutoCompleteTextView subclass. The static initWidget first applies the shared
 * TextView attribute handling, then reads a completion hint from this library's styleable, so the
 * same setup can be applied to any platform instance.
 */
package com.zenrivio.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.zenrivio.resources.R;

public class AutoCompleteTextView
	extends android.widget.AutoCompleteTextView
{
	public AutoCompleteTextView(Context context)
	{
		this(context, null);
	}
	
	public AutoCompleteTextView(Context context, AttributeSet attrs)
	{
		this(context, attrs, android.R.attr.autoCompleteTextViewStyle);
	}
	
	public AutoCompleteTextView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		initWidget(this, context, attrs, defStyle);
	}
	
	public static final void initWidget(android.widget.AutoCompleteTextView widget, Context context, AttributeSet attrs, int defStyle)
	{
		TextView.initWidget(widget, context, attrs, defStyle);
		
		TypedArray a = context.getTheme().obtainStyledAttributes(
				attrs, R.styleable.AutoCompleteTextView, defStyle, 0);
		
		// The hint is set only when the attribute names a string resource; a value of 0 means
		// there is no resource reference and the platform hint is left as it is.
		int resId = a.getResourceId(R.styleable.AutoCompleteTextView_android_completionHint, 0);
		if ( resId != 0 )
			widget.setCompletionHint(context.getText(resId));
		
		a.recycle();
	}
}
