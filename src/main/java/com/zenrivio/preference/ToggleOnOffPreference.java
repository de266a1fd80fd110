/*
 * Shows a checkable preference whose title is followed by an on or off state text. The constructor
 * reads the state texts, colors and title format from styled attributes. Every change of checked
 * state or dependency goes back through setTitle, which rebuilds the shown title from the stored
 * plain title. While enabled, the state text is colored through HTML; while disabled, it is
 * appended as plain text; with no state text, the plain title stands alone.
 */
package com.zenrivio.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.zenrivio.resources.R;

public class ToggleOnOffPreference extends CheckBoxPreference {
    /**
     * Arguments are title, color as six hex digits, then state text; e.g. a color 0xFF4CAF50
     * masked with 0xFFFFFF gives 0x4CAF50 and renders as #4CAF50.
     */
    private String toggleTitleFormat = "<font>%s</font><font color=\"#%06X\"> %s</font>";
    private String disabledTitleFormat = "%s %s";
    private String toggleOnText = null;
    private String toggleOffText = null;

    private int toggleOnColor = 0;
    private int toggleOffColor = 0;

    /**
     * Plain title without state text, kept so setChecked and onDependencyChanged can rebuild the
     * shown title.
     */
    private String title;
    
    public ToggleOnOffPreference(Context context) {
        this(context, null);
    }
    
    public ToggleOnOffPreference(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.toggleOnOffPreferenceStyle);
    }
    
    public ToggleOnOffPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray a = android.content.wrapper.TypedArrayWrapper.wrap(context.obtainStyledAttributes(
                attrs, R.styleable.ToggleOnOffPreference, defStyle, 0));
        
        // Only attributes actually set override the field defaults, and getColor falls back to the
        // current field value.
        int attrCount = a.getIndexCount();
        for (int i = 0; i < attrCount; i++) {
            int attr = a.getIndex(i);
            if (attr == R.styleable.ToggleOnOffPreference_toggleTitleFormat) {
                toggleTitleFormat = a.getString(attr);
            } else if (attr == R.styleable.ToggleOnOffPreference_toggleOnText) {
                toggleOnText = a.getString(attr);
            } else if (attr == R.styleable.ToggleOnOffPreference_toggleOffText) {
                toggleOffText = a.getString(attr);
            } else if (attr == R.styleable.ToggleOnOffPreference_toggleOnColor) {
                toggleOnColor = a.getColor(attr, toggleOnColor);
            } else if (attr == R.styleable.ToggleOnOffPreference_toggleOffColor) {
                toggleOffColor = a.getColor(attr, toggleOffColor);
            }
        }
        a.recycle();
        // Reformats the title the superclass already holds, now that texts and colors are loaded.
        setTitle(getTitle());
    }

    @Override
    public void onDependencyChanged(android.preference.Preference dependency,
            boolean disableDependent) {
        super.onDependencyChanged(dependency, disableDependent);
        // The enabled state may have changed, which switches between the colored and plain
        // formats.
        setTitle(title);
    }

    @Override
    public void setChecked(boolean checked) {
        super.setChecked(checked);
        setTitle(title);
    }

    @Override
    public void setTitle(CharSequence title) {
        // A null title is treated as empty, so the state text can still be appended.
        if (title == null) {
            title = "";
        }
        this.title = title.toString();
        boolean checked = isChecked();
        // Disabled titles skip HTML and color, so only the appended word tells the state.
        if (!isEnabled()) {
            if (checked && !TextUtils.isEmpty(toggleOnText)) {
                super.setTitle(String.format(disabledTitleFormat, title, toggleOnText));
            } else if (!checked && !TextUtils.isEmpty(toggleOffText)){
                super.setTitle(String.format(disabledTitleFormat, title, toggleOffText));
            } else {
                super.setTitle(title);
            }
        } else if (checked && !TextUtils.isEmpty(toggleOnText)) {
            super.setTitle(Html.fromHtml(String.format(toggleTitleFormat, 
                    title, toggleOnColor & 0xFFFFFF, toggleOnText)));
        } else if (!checked && !TextUtils.isEmpty(toggleOffText)) {
            super.setTitle(Html.fromHtml(String.format(toggleTitleFormat, 
                    title, toggleOffColor & 0xFFFFFF, toggleOffText)));
        } else {
            super.setTitle(title);
        }
    }

    
}
