/*
 * Switch subclass that, when inflated from XML, uses the platform's internal switch style as its
 * default style. It then reapplies the text and on/off labels through a static initializer that
 * works on any platform switch. The style attribute id is found by reflection and cached in a
 * static field shared by all instances.
 */
package com.zenrivio.widget;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import java.lang.reflect.Field;

import com.zenrivio.resources.R;

@SuppressLint("NewApi")
@TargetApi(android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class Switch extends android.widget.Switch
{
    /***
     * com.android.internal.R.attr.switchStyle is not allowed
     */
    private static int ANDROID_INTERNAL_R_ATTR_SWITCHSTYLE = 0;

    /***
     * {@inheritDoc}
     */
    public Switch(Context context)
    {
        this(context, null);
    }

    /***
     * {@inheritDoc}
     */
    public Switch(Context context, AttributeSet attrs)
    {
        // If the lookup fails, the default style is 0, so only the theme and the layout attributes
        // apply.
        this(context, attrs, getAndroidInternalSwitchStyle());
    }

    /***
     * {@inheritDoc}
     */
    @SuppressLint("NewApi")
    public Switch(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        initWidget(this, context, attrs, defStyle);
    }

    /***
     * Looks up the internal switch style attribute by reflection and caches it
     * @return the attribute id, or 0 if it can't be found
     */
    private final static int getAndroidInternalSwitchStyle()
    {
        try
        {
            if(ANDROID_INTERNAL_R_ATTR_SWITCHSTYLE == 0)
            {
                // The internal R class is reached by name through reflection. Any failure, such as
                // a missing class or field, is swallowed and leaves the cached value at zero.
                Class<?> cls = Class.forName("com.android.internal.R$attr");
                Field fieldName = cls.getField("switchStyle");

                ANDROID_INTERNAL_R_ATTR_SWITCHSTYLE = (Integer)fieldName.get(null);
            }
        }
        catch (Exception e) {}
        return ANDROID_INTERNAL_R_ATTR_SWITCHSTYLE;
    }

    /***
     * @param view
     * @param context
     * @param attrs
     * @param defStyle
     */
    @SuppressLint("NewApi")
    public final static void initWidget(android.widget.Switch view, Context context, AttributeSet attrs, int defStyle)
    {
        // Text view attribute handling runs first; the switch-specific labels are then read from
        // the same attribute set and default style.
        TextView.initWidget(view, context, attrs, defStyle);

        TypedArray typedArray = null;
        typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.Switch, defStyle, 0);

        // text shown in the "on" state
        int resourceId = typedArray.getResourceId(com.zenrivio.resources.R.styleable.Switch_android_textOn, 0);
        // A zero id means the attribute is missing or is not a resource reference, so a label
        // given as a literal string is not applied here.
        if(resourceId != 0)
        {
            view.setTextOn(context.getText(resourceId));
        }

        // text shown in the "off" state
        resourceId = typedArray.getResourceId(com.zenrivio.resources.R.styleable.Switch_android_textOff, 0);
        if(resourceId != 0)
        {
            // The off label follows the same rule as the on label: it is set only from a resource
            // reference.
            view.setTextOff(context.getText(resourceId));
        }

        if( typedArray != null )
        {
            typedArray.recycle();
        }
    }
}
