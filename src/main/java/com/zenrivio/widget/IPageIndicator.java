/*
 * Lists what a page indicator bound to a ViewPager offers. It extends OnPageChangeListener so the
 * indicator can receive the pager's page events.
 */
package com.zenrivio.widget;

import android.support.v4.view.ViewPager;

public interface IPageIndicator
	extends ViewPager.OnPageChangeListener
{
	void notifyDataSetChanged();
	void setCurrentItem(int item);
	void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);
	void setViewPager(ViewPager view);
	void setViewPager(ViewPager view,int initialPosition);
}
