package com.zenrivio.quicktour.extensions;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zenrivio.quicktour.adapter.IconTabsAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The quick tour's indicator row holds one tab per page; a tab click shows its page, and the
 * arrows follow the page shown (none left of the first, none right of the last).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FixedTabsViewTest {

    @Test
    public void tabsFollowThePager() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ViewPager pager = new ViewPager(activity);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return 3;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                View v = new View(container.getContext());
                container.addView(v);
                return v;
            }
        });
        ImageView left = new ImageView(activity);
        ImageView right = new ImageView(activity);
        FixedTabsView tabs = new FixedTabsView(activity);
        tabs.setAdapter(new IconTabsAdapter(activity, 3, left, right), 0);
        tabs.setViewPager(pager, 0);

        assertEquals(3, tabs.getChildCount());
        assertEquals(View.INVISIBLE, left.getVisibility());
        assertEquals(View.VISIBLE, right.getVisibility());

        tabs.getChildAt(2).performClick();
        assertEquals(2, pager.getCurrentItem());
        assertEquals(3, tabs.getChildCount());
        assertEquals(View.VISIBLE, left.getVisibility());
        assertEquals(View.INVISIBLE, right.getVisibility());
    }
}
