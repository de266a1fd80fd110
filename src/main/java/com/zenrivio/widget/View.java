/*
 * Platform View subclass whose static initWidget applies a background given as a resource
 * reference; the TextView and ToggleButton setup in this package builds on it. The one-argument
 * constructor has no attributes and skips initWidget.
 */
package com.zenrivio.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.zenrivio.resources.R;

public class View extends android.view.View {
    public View(Context context) {
        super(context);
    }

    public View(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public View(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initWidget(this, context, attrs, defStyle);
    }

    public static final void initWidget(android.view.View view,
            Context context, AttributeSet attrs, int defStyle) {
        final TypedArray a = context.getTheme().obtainStyledAttributes(attrs,
                R.styleable.View, defStyle, 0);

        final int id = a.getResourceId(R.styleable.View_android_background, 0);
        if (id != 0) {
            // Padding is saved first because setting a background can replace the view's padding
            // with the drawable's padding, and restoring it keeps the padding from the layout. A
            // background given as a literal colour value has no resource id and is skipped.
            final int paddingTop = view.getPaddingTop();
            final int paddingBottom = view.getPaddingBottom();
            final int paddingLeft = view.getPaddingLeft();
            final int paddingRight = view.getPaddingRight();

            view.setBackgroundResource(id);
            view.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
        }

        a.recycle();
    }
}
