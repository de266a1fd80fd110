/*
 * A platform ExpandableListView subclass. initWidget runs the shared ListView attribute setup and
 * then sets the group and child indicator drawables from this library's styleable.
 */
package com.zenrivio.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.zenrivio.resources.R;

public class ExpandableListView
	extends android.widget.ExpandableListView
{
	public ExpandableListView(Context context)
	{
		// This constructor calls super directly, so no attributes are read through initWidget.
		super(context);
	}

	public ExpandableListView(Context context, AttributeSet attrs)
	{
		this(context, attrs, android.R.attr.expandableListViewStyle);
	}

	public ExpandableListView(Context context, AttributeSet attrs,
			int defStyle)
	{
		super(context, attrs, defStyle);
		initWidget(this, context, attrs, defStyle);
	}
	
	public static final void initWidget(android.widget.ExpandableListView widget, Context context, AttributeSet attrs, int defStyle)
	{
		ListView.initWidget(widget, context, attrs, defStyle);
		
		TypedArray a = context.getTheme().obtainStyledAttributes(
				attrs, R.styleable.ExpandableListView, defStyle, 0);
		
		// Each indicator is replaced only when its attribute names a drawable resource; 0 leaves
		// the platform indicator in place.
		int resId = a.getResourceId(R.styleable.ExpandableListView_android_groupIndicator, 0);
		if ( resId != 0 )
			widget.setGroupIndicator(context.getResources().getDrawable(resId));
		
		resId = a.getResourceId(R.styleable.ExpandableListView_android_childIndicator, 0);
		if ( resId != 0 )
			widget.setChildIndicator(context.getResources().getDrawable(resId));
		
		a.recycle();
	}
}
