/*
 * Flow layout that places children left to right and wraps one onto a new line when it would pass
 * the available width or when its layout params ask for a new line. onMeasure does all the
 * placement: it stores each child's line number and top-left position in its LayoutParams and each
 * line's height in mLineToThicknessesMapping. onLayout only reads these back, so it depends on a
 * measure pass having run first. Children are centred vertically within their line, and in
 * right-to-left layout direction their positions are mirrored across the content area. Each gap
 * adds a layout-wide value from the attributes to a per-child value.
 */
package com.zenrivio.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.ViewGroup;

import com.intel.android.log.Logger;
import com.zenrivio.resources.R;

public class WraperLayout extends ViewGroup {
    public static final String TAG = "WraperLayout";

    public WraperLayout(Context context) {
        super(context);
    }

    public WraperLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WraperLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.WraperLayout);
        mHorizonalGap = a.getDimensionPixelSize(
                R.styleable.WraperLayout_horizontalGap, 0);
        mVerticalGap = a.getDimensionPixelSize(
                R.styleable.WraperLayout_verticalGap, 0);
        a.recycle();
    }

    /**
     * The gap before a child on its line is the child's own layout_horizontalGap plus the layout's
     * horizontalGap; for example, 4 and 8 give 12px.
     */
    private int getHorizontalGap(LayoutParams lp) {
        return (lp.mHGap) + mHorizonalGap;
    }

    /**
     * The gap above a line comes from the first child placed on that line, added to the layout's
     * verticalGap.
     */
    private int getVerticalGap(LayoutParams lp) {
        return lp.mVGap + mVerticalGap;
    }

    /**
     * Maps a line number to the height of its tallest child; written during onMeasure and read in
     * onLayout to centre the children.
     */
    private SparseIntArray mLineToThicknessesMapping = new SparseIntArray();
    private int mHorizonalGap = 0;
    private int mVerticalGap = 0;

    /**
     * onMeasure and onLayout cast every child's params to this class's LayoutParams, so params of
     * any other type are converted through generateLayoutParams.
     */
    @Override
    protected boolean checkLayoutParams(android.view.ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateLayoutParams(
            android.view.ViewGroup.LayoutParams p) {
        // Converted params keep only width and height; the gaps stay 0 and the child does not
        // force a new line.
        return new LayoutParams(p);
    }

    @Override
    @SuppressLint("NewApi")
    public boolean isLayoutRtl() {
    	boolean result = false;
    	// Before API 17 there is no layout direction, so the layout is treated as left to right.
    	if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
        	if (getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
        		result = true;
        	}
    	}
    	return result;
    }
    
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int childcount = this.getChildCount();
        for (int i = 0; i < childcount; i++) {
            final android.view.View child = this.getChildAt(i);
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            int lineno = lp.mLineNumber;
            int thickness = mLineToThicknessesMapping.get(lineno);
            // Centres the child in its line, rounding the extra space up: a 30px line and a 21px
            // child give (30 - 21 + 1) / 2 = 5.
            int centreOffset = (thickness - child.getMeasuredHeight() + 1) / 2;
            int width = child.getMeasuredWidth();
            int heigth = child.getMeasuredHeight();

            boolean isRtl = isLayoutRtl();
            int left = lp.mStart;
            int top = lp.mTop + centreOffset;
            // Mirrors the left edge across the content area: in a 200px wide layout with no
            // padding, a 40px child stored at start 50 is placed at 200 - 50 - 40 = 110.
            if (isRtl) {
                left = getWidth() - getPaddingRight() - (lp.mStart - getPaddingLeft()) - width;
            }
            if (Logger.isLoggable(TAG, Log.DEBUG)) {
	            Logger.debug(TAG, "after child index = " + i);
	            Logger.debug(TAG, "after the left is " + left);
	            Logger.debug(TAG, "after the top is " + top);
	            Logger.debug(TAG, "after width is " + width);
	            Logger.debug(TAG, "after height is " + heigth);
            }
            child.layout(left, top, left + width, top + heigth);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Content width available for lines; the padding is removed here, but the gaps are not
        // subtracted from the size given to each child.
        int width = MeasureSpec.getSize(widthMeasureSpec) - this.getPaddingRight()
                - this.getPaddingLeft();
        int mode = MeasureSpec.getMode(widthMeasureSpec);
        int lineno = 0;
        int lastLineTotalWidth = 0;
        int y = 0;
        int maxWidthOfAllLine = 0;
        int childcount = this.getChildCount();
        int thickness = 0;
        boolean firstVisible = true;
        for (int i = 0; i < childcount; i++) {
            final android.view.View child = this.getChildAt(i);
            // Gone children take no room and do not count as the first visible child.
            if (child.getVisibility() == GONE) continue;
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            child.measure(
                    getChildMeasureSpec(widthMeasureSpec,
                            this.getPaddingLeft() + this.getPaddingRight(),
                            lp.width),
                    getChildMeasureSpec(heightMeasureSpec,
                            this.getPaddingTop() + this.getPaddingBottom(),
                            lp.height));
            int childWidth = child.getMeasuredWidth();
            int childHeight = child.getMeasuredHeight();
            int horizontalGap = getHorizontalGap(lp);
            int verticalGap = getVerticalGap(lp);
            // lastLineTotalWidth is the running width of the current line including this child,
            // and the first child has no gap before it. With a 100px content width, 10px gaps and
            // three 40px children, the totals are 40, 90 and then 140, which moves the third child
            // onto a new line.
            if (firstVisible) {
                lastLineTotalWidth = childWidth;
            } else {
            	lastLineTotalWidth += childWidth + horizontalGap;
            }

            // Start a new line when the child asks for it or no longer fits.
            boolean cross = false;
            // With an unspecified width mode, lines never wrap unless a child sets
            // layout_notAppend.
            if (!lp.mNotAppend && (mode == MeasureSpec.UNSPECIFIED
                    || lastLineTotalWidth <= width)) {
                cross = false;
            } else {
                cross = true;
            }
            if (cross) {
                if (!firstVisible) {
                    y += verticalGap + thickness;
                    lineno++;
                } else {
                    y = 0;
                }
                // A new line restarts its width at this child and its height at this child's
                // height; otherwise the line grows to fit its tallest child.
                lastLineTotalWidth = childWidth;
                thickness = childHeight;
            } else {
                thickness = Math.max(thickness, childHeight);
            }
            lp.setLineNumber(lineno);
            // The entry is rewritten for each child, so it ends up holding the full height of the
            // line.
            mLineToThicknessesMapping.put(lineno, thickness);
            // The child's left edge is where the line total stood before it: in the example above,
            // the second child starts at padding + 90 - 40 = padding + 50.
            int startPosition = this.getPaddingLeft() + lastLineTotalWidth
                    - childWidth;
            int top = this.getPaddingTop() + y;
            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.debug(TAG, "set  i " + i);
                Logger.debug(TAG, "set  left " + startPosition);
                Logger.debug(TAG, "set  top " + top);
            }
            lp.setStartTop(startPosition, top);
            firstVisible = false;
            maxWidthOfAllLine = Math.max(maxWidthOfAllLine, lastLineTotalWidth);
        }

        // The desired size is the widest line, and the bottom of the last line, plus padding;
        // resolveSize then fits it to the parent's constraints.
        int finalWidth = this.getPaddingLeft() + this.getPaddingRight()
                + maxWidthOfAllLine;
        int finalHeigth = y + thickness + this.getPaddingBottom()
                + this.getPaddingTop();

        setMeasuredDimension(resolveSize(finalWidth, widthMeasureSpec),
                resolveSize(finalHeigth, heightMeasureSpec));
    }

    /**
     * Holds the per-child gap and wrap settings from XML, plus the line number and position that
     * onMeasure computes for onLayout.
     */
    public static class LayoutParams extends ViewGroup.LayoutParams {
        private int mStart;
        private int mTop;
        private int mLineNumber = 0;
        private int mHGap = 0;
        private int mVGap = 0;
        /**
         * When true, the child starts a new line unless it is the first visible child.
         */
        private boolean mNotAppend = false;

        public void setStartTop(int left, int top) {
            this.mStart = left;
            this.mTop = top;
        }

        public void setLineNumber(int lineNumber) {
            this.mLineNumber = lineNumber;
        }

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
            TypedArray a = c.obtainStyledAttributes(attrs,
                    R.styleable.WraperLayout_Layout);
            mHGap = a.getDimensionPixelSize(
                    R.styleable.WraperLayout_Layout_layout_horizontalGap, 0);
            mVGap = a.getDimensionPixelSize(
                    R.styleable.WraperLayout_Layout_layout_verticalGap, 0);
            mNotAppend = a
                    .getBoolean(
                            R.styleable.WraperLayout_Layout_layout_notAppend,
                            false);
            a.recycle();
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }
    }
}
