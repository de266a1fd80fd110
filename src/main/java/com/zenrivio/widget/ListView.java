/*
 * List view subclass that reapplies the divider and entries attributes after construction, through
 * a static initializer that also works on any platform list view. The initializer first runs the
 * shared view setup and then reads the list styleable with the given default style. It sets the
 * divider drawable when one is referenced and refills an existing array adapter from the entries
 * text array. The one-argument constructor calls the parent directly, so a list built in code
 * skips this initializer.
 */
package com.zenrivio.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;

import com.zenrivio.resources.R;

/***
 * List view class
 *
 */
public class ListView extends android.widget.ListView
{

	/***
	 * {@inheritDoc}
	 */
	public ListView(Context context)
	{
		super(context);
	}

	/***
	 * {@inheritDoc}
	 */
	public ListView(Context context, AttributeSet attrs)
	{
		// Passes the platform list view style attribute as the default, so themed list defaults
		// still apply when the layout does not override them.
		this(context, attrs, android.R.attr.listViewStyle);
	}

	/***
	 * {@inheritDoc}
	 */
	public ListView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		initWidget(this, context, attrs, defStyle);
	}

	/***
	 * init list view
	 * @param view
	 * @param context
	 * @param attrs
	 * @param defStyle
	 */
	@SuppressLint("NewApi")
	public static final void initWidget(android.widget.ListView view, Context context, AttributeSet attrs, int defStyle)
	{
		com.zenrivio.widget.View.initWidget(view, context, attrs, defStyle);

		TypedArray typedArray = null;
		typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.ListView, defStyle, 0);

		/***
		 * android:divider     This drawable or color is drawn between list items.
		 * android:entries     Reference to an array resource that will populate the ListView.
		 *
		 */
		int resourceId = typedArray.getResourceId(R.styleable.ListView_android_divider, 0);
		if (0 != resourceId)
		{
			view.setDivider(context.getResources().getDrawable(resourceId));
		}

		resourceId = typedArray.getResourceId(R.styleable.ListView_android_entries, 0);
		if (0 != resourceId)
		{
		    // Entries are only applied when the view already has an ArrayAdapter; with no adapter,
		    // or an adapter of any other type, the attribute has no effect here.
		    ListAdapter listAdapter = view.getAdapter();
		    if(listAdapter != null && listAdapter instanceof ArrayAdapter)
		    {
                // The generic cast is unchecked at run time, so the adapter's real element type is
                // not verified before CharSequence items are added.
                ArrayAdapter<CharSequence> arrayAdapter = (ArrayAdapter<CharSequence>)listAdapter;

                // Clearing first makes the resource array replace the adapter's contents instead
                // of appending to them.
                arrayAdapter.clear();

                // ArrayAdapter.addAll exists only from Honeycomb on; older platforms get the same
                // result by adding the items one at a time.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    arrayAdapter.addAll(context.getResources().getTextArray(resourceId));
                }
                else {
                    CharSequence[] items = context.getResources().getTextArray(resourceId);
                    for (CharSequence item:items) {
                        arrayAdapter.add(item);
                    }
                }
		    }
		}

		if (typedArray != null)
		{
			typedArray.recycle();
		}
	}
}
