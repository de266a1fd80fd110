/*
 * A platform GridLayout subclass that only applies the shared View attribute setup, for Ice Cream
 * Sandwich and later.
 */
package com.zenrivio.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class GridLayout
	extends android.widget.GridLayout
{
	public GridLayout(Context context)
	{
		super(context);
	}

	public GridLayout(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}
	
	public GridLayout(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		// GridLayout has no attributes of its own here, so the shared View setup is all that is
		// applied.
		View.initWidget(this, context, attrs, defStyle);
	}
}
