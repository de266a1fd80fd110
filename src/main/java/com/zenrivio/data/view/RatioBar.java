/*
 * A horizontal bar made of two child views whose widths follow a given split through layout
 * weights; one child is drawn gray and the other blue, with rounded corners. setRatio clamps a
 * split with both parts non-zero to between 5 and 95 and sets the weights. After layout, a posted
 * runnable derives the corner radius from the height and styles whichever child sits further left
 * as gray and the other as blue. init gives both children weight 5, so the bar is split in half
 * until setRatio is called.
 */
package com.zenrivio.data.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.zenrivio.resources.R;

public class RatioBar extends LinearLayout
{
    private View mFirstView;
    private View mSecondView;
    private LinearLayout.LayoutParams mLeftLayoutParams;
    private LinearLayout.LayoutParams mRightLayoutParams;

    public RatioBar(Context context)
    {
        super(context);
        init();
    }

    public RatioBar(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    @SuppressLint("NewApi")
    public RatioBar(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Converts a value in dp to pixels for the current display.
     * 
     * @param dipValue value in dp
     * @return value in pixels
     */
    private float convertDp2Pix(float dipValue)
    {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue,
                getResources().getDisplayMetrics());
    }

    /**
     * An explicit positive height from the layout params wins. MATCH_PARENT and WRAP_CONTENT are
     * negative, so they fall back to 20 dp.
     */
    private int getDefaultHeight()
    {
        int defHeight = -1;
        ViewGroup.LayoutParams layoutParams = getLayoutParams();
        if ((layoutParams != null) && (layoutParams.height > 0))
        {
            defHeight = layoutParams.height;
        }
        else
        {
            defHeight = (int) convertDp2Pix(20);
        }
        return defHeight;
    }

    /**
     * A plain View measured with an AT_MOST spec takes the full given size, so the radius is half
     * the bar height; for example, a 40 px bar gives a 20 px radius.
     */
    private int getRadius()
    {
        int height = getMeasuredHeight();
        if (height <= 0)
        {
            height = getDefaultHeight();
        }

        int measureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST);
        mFirstView.measure(measureSpec, measureSpec);
        return mFirstView.getMeasuredHeight() / 2;
    }

    private void init()
    {
        setOrientation(LinearLayout.HORIZONTAL);

        mFirstView = new View(getContext());
        mSecondView = new View(getContext());
        mLeftLayoutParams = new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.MATCH_PARENT, 5);
        mRightLayoutParams = new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.MATCH_PARENT, 5);

        addView(mFirstView, mLeftLayoutParams);
        addView(mSecondView, mRightLayoutParams);
    }

    /**
     * Gray background. The radii pairs run top-left, top-right, bottom-right, bottom-left. When
     * isSingle is true, only the left corners are rounded so the inner edge meets the blue part
     * flat; otherwise all four corners are rounded. setCornerRadii overrides the single
     * setCornerRadius call.
     */
    private void setLeftStyle(boolean isSingle, int radius, View view)
    {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setStroke((int) convertDp2Pix(3), Color.parseColor("black"));
        drawable.setColor(Color.parseColor("#ff999999"));
        drawable.setCornerRadius(radius);
        float[] radii;
        if (isSingle)
        {
            radii = new float[]
            {
                    radius, radius, 0, 0, 0, 0, radius, radius
            };
        }
        else
        {
            radii = new float[]
            {
                    radius, radius, radius, radius, radius, radius, radius, radius
            };
        }
        drawable.setCornerRadii(radii);

        view.setBackgroundDrawable(drawable);
    }

    /**
     * Blue background from resources; when isSingle is true, only the right corners are rounded,
     * mirroring setLeftStyle.
     */
    private void setRightStyle(boolean isSingle, int radius, View view)
    {
        GradientDrawable drawable = new GradientDrawable();
        float[] radii;
        drawable.setStroke((int) convertDp2Pix(3), Color.parseColor("black"));
        drawable.setColor(getResources().getColor(R.color.dm_color_text_blue));
        drawable.setCornerRadius(radius);

        if (isSingle)
        {
            radii = new float[]
            {
                    0, 0, radius, radius, radius, radius, 0, 0
            };
        }
        else
        {
            radii = new float[]
            {
                    radius, radius, radius, radius, radius, radius, radius, radius
            };
        }
        drawable.setCornerRadii(radii);

        view.setBackgroundDrawable(drawable);
    }

    /**
     * The clamp runs only when both parts are non-zero. For example, 1:99 (ratio 0.01) becomes
     * 5:95 and 200:3 (ratio about 0.985) becomes 95:5, so a small part stays visible. A zero on
     * either side is kept, so the other part fills the bar.
     */
    public void setRatio(int left, int right)
    {
        // Check if min or max ? 0:100 or 100:0
        if (left != 0 && right != 0)
        {
            float total = left + right;
            float ratio = left / total;

            if (ratio < 0.05)
            {
                left = 5;
                right = 95;
            }
            else if (ratio > 0.95)
            {
                left = 95;
                right = 5;
            }
        }
        mLeftLayoutParams.weight = left;
        mRightLayoutParams.weight = right;
        requestLayout();

        final int rightWeight = right;
        final int leftWeight = left;
        // Make the setBackground run after layout
        post(new Runnable()
        {
            @Override
            public void run()
            {
                final int radius = getRadius();
                int[] location = new int[2];
                mFirstView.getLocationInWindow(location);
                int location1 = location[0];

                mSecondView.getLocationInWindow(location);
                int location2 = location[0];

                // Styling follows on-screen order rather than child order, so if the first child
                // is laid out to the right of the second, it gets the blue style.
                if (location1 < location2)
                {
                    // The gray part gets a flat inner edge only when the blue part has weight;
                    // with a right weight of 0 it fills the bar and keeps all corners rounded.
                    setLeftStyle(rightWeight != 0, radius, mFirstView);
                    setRightStyle(leftWeight != 0, radius, mSecondView);
                }
                else
                {
                    setRightStyle(rightWeight != 0, radius, mFirstView);
                    setLeftStyle(leftWeight != 0, radius, mSecondView);
                }
            }
        });
    }
}
