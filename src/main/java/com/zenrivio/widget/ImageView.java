/*
 * Subclass of the platform image view whose constructors all pass into one static initializer.
 * That initializer applies the shared view attributes and then the android:src attribute, taken
 * from XML or the given default style. Because it accepts any platform image view, other code can
 * reuse the same attribute handling without subclassing.
 */
package com.zenrivio.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.zenrivio.resources.R;

public class ImageView extends android.widget.ImageView
{
	/***
	 * {@inheritDoc}
	 */
	public ImageView(Context context)
	{
		this(context, null);
	}
	
	/***
	 * {@inheritDoc}
	 */
	public ImageView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}
	
	/***
	 * {@inheritDoc}
	 */
	public ImageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		initWidget(this, context, attrs, defStyle);
	}
	
	/***
	 * init ImageView, parse attributes and apply to ImageView
	 * @param view
	 * @param context
	 * @param attrs
	 * @param defStyle
	 */
	public final static void initWidget(android.widget.ImageView view, Context context, AttributeSet attrs, int defStyle)
	{
		com.zenrivio.widget.View.initWidget(view, context, attrs, defStyle);

		TypedArray typedArray = null;
		typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.ImageView, defStyle, 0);

		// ImageView Source
		int src = typedArray.getResourceId(com.zenrivio.resources.R.styleable.ImageView_android_src, 0);
		// A zero id means the source attribute is absent or is not a resource reference, so any
		// image already on the view is left unchanged.
		if(0 !=src)
		{
			view.setImageResource(src);
		}
		
		if( typedArray != null )
		{
			typedArray.recycle();
		}
	}
}
