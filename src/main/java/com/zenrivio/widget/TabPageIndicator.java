/*
 * Shows a horizontally scrolling row of text tabs, one per page of a bound ViewPager, and keeps
 * the highlighted tab and the pager's current page in step. setViewPager makes this object the
 * pager's page change listener and calls notifyDataSetChanged, which rebuilds one TabItemView per
 * adapter page using the styling read in the constructor. A tab click moves the pager, and the
 * pager's onPageSelected calls setCurrentItem. That call marks the matching tab selected and posts
 * a runnable that scrolls the tab to the centre. Page events are passed on to a listener set
 * through setOnPageChangeListener, because this indicator takes the pager's own listener slot.
 */
package com.zenrivio.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenrivio.resources.R;

public class TabPageIndicator extends HorizontalScrollView implements IPageIndicator {

    /**
     * Called when the user taps the tab of the page that is already showing, so a tap that changes
     * nothing in the pager can still be handled.
     */
    public interface OnTabReselectedListener {
        public void onTabReselected(int position);
    }

    private static final CharSequence EMPTY_STRING = "";

    private static final int TEXT_STYLE_NORMAL = 0;
    private static final int TEXT_STYLE_BOLD = 1;
    private static final int TEXT_STYLE_ITALIC = 2;

    private final OnClickListener mTabClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            TabItemView tabView = (TabItemView) view;
            // The current page is read before setCurrentItem so that a tap on the tab already
            // showing can be told apart from one that changes the page.
            final int oldSelected = mViewPager.getCurrentItem();
            final int newSelected = tabView.getIndex();
            mViewPager.setCurrentItem(newSelected);
            if (oldSelected == newSelected && mTabReselectedListener != null) {
                mTabReselectedListener.onTabReselected(newSelected);
            }
        }
    };

    private OnTabReselectedListener mTabReselectedListener;
    private final LinearLayout mTabContainer;
    private ViewPager mViewPager;
    private ViewPager.OnPageChangeListener mListener;
    /**
     * Last index passed to setCurrentItem; notifyDataSetChanged clamps it to the new tab count and
     * onMeasure reuses it to recentre.
     */
    private int mTabSelectedIndex;
    private int mTabBackgroundResId;
    private int mTabTextApperenceResId;
    private int mTabMaxLines;
    private int mTabTextSize;
    private int mTabTextStyleNormal = TEXT_STYLE_NORMAL;
    private int mTabTextStyleSelected = TEXT_STYLE_BOLD;
    private int mTabPaddingLeft;
    private int mTabPaddingRight;
    private int mTabPaddingTop;
    private int mTabPaddingBottom;
    /**
     * Width cap used by TabItemView.onMeasure and recomputed on every measure pass of the
     * indicator; zero or less disables the cap.
     */
    private int mTabMaxWidth;

    /**
     * Pending scroll-to-tab runnable, or null once it has run; it is kept so a newer selection can
     * cancel it and so it can be reposted or removed as the view attaches and detaches.
     */
    private Runnable mTabSelectAction;

    /**
     * Takes its styling from the indicator's fields when it is built, so existing tabs keep their
     * old style until notifyDataSetChanged rebuilds them.
     */
    private class TabItemView extends TextView {
        private int mIndex;

        public TabItemView(Context context) {
            super(context, null, 0);

            if (mTabBackgroundResId != -1) {
                setBackgroundResource(mTabBackgroundResId);
            }

            setGravity(Gravity.CENTER);
            setPadding(mTabPaddingLeft, mTabPaddingTop, mTabPaddingRight,
                    mTabPaddingBottom);
            setTextSize(TypedValue.COMPLEX_UNIT_PX, mTabTextSize);
            setMaxLines(mTabMaxLines);
            // The text appearance is applied after the size, so a text size defined in that
            // appearance replaces mTabTextSize.
            if (mTabTextApperenceResId != -1) {
                setTextAppearance(context, mTabTextApperenceResId);
            }
        }

        public int getIndex() {
            return mIndex;
        }

        @Override
        public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);

            // Re-measure if we went beyond our maximum size.
            if (mTabMaxWidth > 0 && getMeasuredWidth() > mTabMaxWidth) {
                // Measuring again with an exact width makes the text fit inside the cap; for
                // example a 200px tab with a 160px cap ends up exactly 160px wide.
                super.onMeasure(MeasureSpec.makeMeasureSpec(mTabMaxWidth,
                        MeasureSpec.EXACTLY), heightMeasureSpec);
            }
        }

        @Override
        public void setSelected(boolean selected) {
            super.setSelected(selected);

            // changeTextStyle maps the style codes from the attributes; with the defaults the
            // selected tab turns bold and the others are normal.
            if (selected) {
                setTypeface(null, changeTextStyle(mTabTextStyleSelected));
            } else {
                setTypeface(null, changeTextStyle(mTabTextStyleNormal));
            }
        }
    }

    public TabPageIndicator(Context context) {
        this(context, null);
    }

    public TabPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);

        setHorizontalScrollBarEnabled(false);

        // A missing background or text appearance attribute gives -1, and then none is applied;
        // tabs default to one line, normal text and bold when selected.
        TypedArray a = context
                .obtainStyledAttributes(attrs, R.styleable.TabPagerIndicator);
        mTabBackgroundResId = a.getResourceId(
                R.styleable.TabPagerIndicator_tabBackground, -1);
        mTabPaddingLeft = a.getDimensionPixelSize(
                R.styleable.TabPagerIndicator_tabPaddingLeft, 0);
        mTabPaddingRight = a.getDimensionPixelSize(
                R.styleable.TabPagerIndicator_tabPaddingRight, 0);
        mTabPaddingTop = a.getDimensionPixelSize(
                R.styleable.TabPagerIndicator_tabPaddingTop, 0);
        mTabPaddingBottom = a.getDimensionPixelSize(
                R.styleable.TabPagerIndicator_tabPaddingBottom, 0);
        mTabTextApperenceResId = a.getResourceId(
                R.styleable.TabPagerIndicator_tabTextAppearance, -1);
        mTabMaxLines = a.getInteger(
                R.styleable.TabPagerIndicator_tabMaxLines, 1);
        mTabTextSize = a.getDimensionPixelSize(
                R.styleable.TabPagerIndicator_tabTextSize, -1);
        mTabTextStyleNormal = a.getInt(
                R.styleable.TabPagerIndicator_tabTextStyleNormal,
                TEXT_STYLE_NORMAL);
        mTabTextStyleSelected = a.getInt(
                R.styleable.TabPagerIndicator_tabTextStyleSelected,
                TEXT_STYLE_BOLD);
        a.recycle();

        // This single child of the scroll view holds the tabs; its wrap_content width lets the row
        // grow past the indicator's width and scroll.
        mTabContainer = new LinearLayout(context);
        addView(mTabContainer, new ViewGroup.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    private void addTab(int index, CharSequence text, int iconResId) {
        TabItemView tabView = new TabItemView(getContext());
        tabView.mIndex = index;
        tabView.setFocusable(true);
        tabView.setOnClickListener(mTabClickListener);
        tabView.setText(text);
        if (iconResId != 0) {
            tabView.setCompoundDrawablesWithIntrinsicBounds(iconResId, 0, 0, 0);
        }
        // A width of 0 with weight 1 shares spare width evenly between tabs when onMeasure turns
        // on fillViewport.
        mTabContainer.addView(tabView, new LinearLayout.LayoutParams(0,
                LayoutParams.MATCH_PARENT, 1f));
    }

    /**
     * Posting defers the scroll until after the pending layout pass, when the tab's getLeft and
     * getWidth reflect the new row. Any earlier pending scroll is dropped, so only the latest
     * selection takes effect.
     */
    private void animateToTab(final int position) {
        final View tabView = mTabContainer.getChildAt(position);
        if (mTabSelectAction != null) {
            removeCallbacks(mTabSelectAction);
        }
        mTabSelectAction = new Runnable() {
            @Override
            public void run() {
                // Centres the tab: for a 300px wide indicator and a 100px tab at left 400,
                // scrollPos is 400 - (300 - 100) / 2 = 300, which puts the tab at 100..200 on
                // screen.
                final int scrollPos = tabView.getLeft()
                        - (getWidth() - tabView.getWidth()) / 2;
                smoothScrollTo(scrollPos, 0);
                mTabSelectAction = null;
            }
        };
        post(mTabSelectAction);
    }

    /**
     * Turns an attribute style code into a Typeface style; any code other than the three known
     * ones gives Typeface.NORMAL.
     */
    private static int changeTextStyle(int oldStyle) {
        int newStyle = Typeface.NORMAL;
        if (TEXT_STYLE_NORMAL == oldStyle) {
            newStyle = Typeface.NORMAL;
        } else if (TEXT_STYLE_BOLD == oldStyle) {
            newStyle = Typeface.BOLD;
        } else if (TEXT_STYLE_ITALIC == oldStyle) {
            newStyle = Typeface.ITALIC;
        }
        return newStyle;
    }

    @Override
    public void notifyDataSetChanged() {
        mTabContainer.removeAllViews();
        PagerAdapter adapter = mViewPager.getAdapter();
        final int count = adapter.getCount();
        for (int i = 0; i < count; i++) {
            // A page with no title still gets a tab, shown with empty text, so tab indexes keep
            // matching page positions.
            CharSequence title = adapter.getPageTitle(i);
            if (title == null) {
                title = EMPTY_STRING;
            }
            addTab(i, title, 0);
        }
        // Keeps the selection inside the new range: with three pages and a stored index of 5, the
        // last tab, index 2, is selected.
        if (count > 0 && mTabSelectedIndex >= count) {
            mTabSelectedIndex = count - 1;
        }
        setCurrentItem(mTabSelectedIndex);
        requestLayout();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        // A scroll that was cancelled when the view was detached is posted again when it is
        // reattached.
        if (mTabSelectAction != null) {
            post(mTabSelectAction);
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (mTabSelectAction != null) {
            removeCallbacks(mTabSelectAction);
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int mode = MeasureSpec.getMode(widthMeasureSpec);
        // Only an exact width lets the tab row stretch to fill the indicator; otherwise the row
        // keeps its natural width.
        final boolean lockedExpanded = (mode == MeasureSpec.EXACTLY);
        setFillViewport(lockedExpanded);

        final int childCount = mTabContainer.getChildCount();
        if (childCount > 1 && (mode == MeasureSpec.EXACTLY || mode == MeasureSpec.AT_MOST)) {
            // Caps each tab at 40% of the given width when there are three or more tabs (400px out
            // of 1000px, for example) and at half when there are two; a single tab or an
            // unspecified width removes the cap.
            if (childCount > 2) {
                mTabMaxWidth = (int) (MeasureSpec.getSize(widthMeasureSpec) * 0.4f);
            } else {
                mTabMaxWidth = MeasureSpec.getSize(widthMeasureSpec) / 2;
            }
        } else {
            mTabMaxWidth = -1;
        }

        // Comparing the width before and after measuring detects a resize, after which the
        // selected tab's centred scroll position is out of date.
        final int oldWidth = getMeasuredWidth();
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        final int newWidth = getMeasuredWidth();

        if (lockedExpanded && oldWidth != newWidth) {
            // Recenter the tab display if we're at a new (scrollable) size.
            setCurrentItem(mTabSelectedIndex);
        }
    }

    /**
     * These callbacks arrive because setViewPager registers this indicator with the pager; here
     * they are only relayed.
     */
    @Override
    public void onPageScrollStateChanged(int arg0) {
        if (mListener != null) {
            mListener.onPageScrollStateChanged(arg0);
        }
    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {
        if (mListener != null) {
            mListener.onPageScrolled(arg0, arg1, arg2);
        }
    }

    @Override
    public void onPageSelected(int arg0) {
        // The tabs are updated before the outside listener hears of the change.
        setCurrentItem(arg0);
        if (mListener != null) {
            mListener.onPageSelected(arg0);
        }
    }

    @Override
    public void setCurrentItem(int item) {
        // Throws until setViewPager has run.
        if (mViewPager == null) {
            throw new IllegalStateException("ViewPager has not been bound.");
        }
        mTabSelectedIndex = item;
        // Also moves the pager, so callers changing the selection do not have to do it separately.
        mViewPager.setCurrentItem(item);

        final int tabCount = mTabContainer.getChildCount();
        for (int i = 0; i < tabCount; i++) {
            final View child = mTabContainer.getChildAt(i);
            final boolean isSelected = (i == item);
            child.setSelected(isSelected);
            // Only the selected tab triggers a scroll; if item matches no tab, nothing scrolls.
            if (isSelected) {
                animateToTab(item);
            }
        }
    }

    @Override
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mListener = listener;
    }

    public void setOnTabReselectedListener(OnTabReselectedListener listener) {
        mTabReselectedListener = listener;
    }

    @Override
    public void setViewPager(ViewPager view) {
        // Rebinding the same pager does nothing, so the tabs are not rebuilt.
        if (mViewPager == view) {
            return;
        }

        final PagerAdapter adapter = view.getAdapter();
        if (adapter == null) {
            throw new IllegalStateException(
                    "ViewPager does not have adapter instance.");
        }

        if (mViewPager != null) {
            // The old pager stops reporting to this indicator before the new one is wired in.
            mViewPager.setOnPageChangeListener(null);
        }

        mViewPager = view;
        view.setOnPageChangeListener(this);
        notifyDataSetChanged();
    }

    @Override
    public void setViewPager(ViewPager view, int initialPosition) {
        setViewPager(view);
        // If this pager is already bound, setViewPager returns early and only the position
        // changes.
        setCurrentItem(initialPosition);
    }
}
