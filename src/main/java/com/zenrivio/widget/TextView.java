/*
 * Platform TextView subclass whose constructors and static initWidget apply the background, text,
 * hint and digits attributes from resource references after the platform constructor has run.
 * initWidget is static so that subclasses of other platform text views, such as the ToggleButton
 * here, can run the same steps; it first delegates to View.initWidget for the background.
 */
package com.zenrivio.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.method.DigitsKeyListener;
import android.util.AttributeSet;

import com.zenrivio.resources.R;

public class TextView extends android.widget.TextView {
    public TextView(Context context) {
        this(context, null);
    }

    public TextView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public TextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initWidget(this, context, attrs, defStyle);
    }

    public static final void initWidget(android.widget.TextView view,
            Context context, AttributeSet attrs, int defStyle) {
        View.initWidget(view, context, attrs, defStyle);

        // Attributes are resolved through the theme with defStyle, so values from the default
        // style count as well as those in the layout.
        final TypedArray a = context.getTheme().obtainStyledAttributes(attrs,
                R.styleable.TextView, defStyle, 0);

        // Only resource references give a nonzero id; literal text in the layout gives 0 here and
        // is left as the platform constructor set it.
        int resId = a.getResourceId(R.styleable.TextView_android_text, 0);
        if (resId != 0) {
            view.setText(resId);
        }

        resId = a.getResourceId(R.styleable.TextView_android_hint, 0);
        if (resId != 0) {
            view.setHint(resId);
        }

        resId = a.getResourceId(R.styleable.TextView_android_digits, 0);
        if (resId != 0) {
            CharSequence text = a.getText(R.styleable.TextView_android_inputMethod);
            // An explicit inputMethod attribute takes precedence, so digits only become a
            // DigitsKeyListener when no input method is given.
            if (text == null) {
                view.setKeyListener(DigitsKeyListener.getInstance(context.getString(resId)));
            }
        }

        a.recycle();
    }
}
