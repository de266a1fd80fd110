/*
 * Linear bar that mirrors a set of menu items as inflated child views, with a fixed divider view
 * at each end. Callers run a refresh cycle. beginPrepareMenu increments a generation counter and
 * creates the two end dividers on first use. prepareMenu is then called for each item to update or
 * insert its view in order. endPrepareMenu removes every item view not stamped with the current
 * generation, then shows or hides the end dividers. Each item view carries its menu item and
 * generation in its tag, and click handling reads that tag to notify the listener.
 */
package com.zenrivio.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MenuItem;

import com.zenrivio.resources.R;

public class MenuBar extends android.widget.LinearLayout implements android.view.View.OnClickListener {

	/**
	 * Tag stored on each item view, holding the generation the view was last refreshed in and the
	 * menu item it currently shows.
	 */
	private static class ManagedMenu {
		int mExpectedModCount;

		MenuItem mMenuItem;

		ManagedMenu(MenuItem menuItem, int expectedModCount) {
			mMenuItem = menuItem;
			mExpectedModCount = expectedModCount;
		}
	}

	/**
	 * Bit flags combined in the itemShowDividers attribute: the beginning and end flags control
	 * the two fixed dividers, and the middle flag adds a divider view between item views.
	 */
	public static final int SHOW_DIVIDER_BEGINNING = 0x0001;
	public static final int SHOW_DIVIDER_END = 0x0004;
	public static final int SHOW_DIVIDER_MIDDLE = 0x0002;

	private Context mContext = null;

	private android.view.View mBeginningDivider = null;
	private android.view.View mEndDivider = null;
	private Drawable mDividerDrawable = null;

	private int mItemLayout;
	private int mShowDividers;
	/**
	 * Generation counter, raised once per refresh cycle; any item view whose stamp differs from it
	 * at endPrepareMenu is removed.
	 */
	private int mModCount = 0;

	private MenuBar.OnMenuClickListener mMenuClickListener = null;

	public interface OnMenuClickListener {
		void onMenuItemClick(MenuItem item);
	}

	public MenuBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public MenuBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	/**
	 * A view that is itself an image view gets only the icon, and a text view gets only the title.
	 * Any other view is searched for children with the icon and title ids, and a child that is not
	 * found is skipped.
	 */
	private void bindItem(android.view.View view, MenuItem menuItem) {
		android.widget.ImageView itemIcon = null;
		android.widget.TextView itemText = null;

		if (view instanceof android.widget.ImageView) {
			itemIcon = (android.widget.ImageView) view;
		} else if (view instanceof android.widget.TextView) {
			itemText = (android.widget.TextView) view;
		} else {
			itemIcon = (android.widget.ImageView) view.findViewById(R.id.icon);
			itemText = (android.widget.TextView) view.findViewById(R.id.title);
		}

		if (itemIcon != null) {
			itemIcon.setImageDrawable(menuItem.getIcon());
			itemIcon.setContentDescription(menuItem.getTitle());
		}

		if (itemText != null) {
			itemText.setText(menuItem.getTitle());
		}
	}

	private android.view.View createDivider() {
		android.widget.ImageView imgDivider = new android.widget.ImageView(this.mContext);
		if (this.getOrientation() == android.widget.LinearLayout.HORIZONTAL) {
			imgDivider.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
		} else {
			imgDivider.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		}
		imgDivider.setClickable(false);
		imgDivider.setScaleType(android.widget.ImageView.ScaleType.FIT_XY);
		if (this.mDividerDrawable != null) {
			imgDivider.setImageDrawable(this.mDividerDrawable);
		}
		return imgDivider;
	}

	private android.view.View createItem() {
		return ((LayoutInflater) this.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(this.mItemLayout,
		        this, false);
	}

	private void init(Context context, AttributeSet attrs) {
		this.mContext = context;
		// Attributes are read with a null namespace, so they match by bare name on the layout
		// element; without itemLayout the horizontal item layout is used.
		this.mItemLayout = attrs.getAttributeResourceValue(null, "itemLayout",
		        R.layout.menubar_item_horizontal);
		this.mShowDividers = attrs.getAttributeIntValue(null, "itemShowDividers", 0);
		int dividerDrawableResId = attrs.getAttributeResourceValue(null, "itemDividerDrawable", 0);
		if (dividerDrawableResId != 0) {
			this.mDividerDrawable = context.getResources().getDrawable(dividerDrawableResId);
		}
	}

	public void beginPrepareMenu() {
		this.mModCount++;
		// The end dividers are created only when the bar is empty, so from then on the first and
		// last children are the two fixed dividers.
		if (this.getChildCount() == 0) {
			this.mBeginningDivider = createDivider();
			this.mEndDivider = createDivider();
			this.addView(this.mBeginningDivider);
			this.addView(this.mEndDivider);
		}
	}

	public int endPrepareMenu() {
		int cntItems = 0;
		// Starting at 1 and stopping before the last child skips the two fixed dividers.
		int index = 1;
		// index only advances when no view was removed at the current position
		while (index < this.getChildCount() - 1) {
			android.view.View childView = this.getChildAt(index);
			Object obj = childView.getTag();
			if (obj == null || !(obj instanceof MenuBar.ManagedMenu)) {
				++index;
				continue;
			}
			MenuBar.ManagedMenu managedMenu = (MenuBar.ManagedMenu) obj;
			if (managedMenu.mExpectedModCount != this.mModCount) {
				this.removeViewAt(index);
				if ((this.mShowDividers & SHOW_DIVIDER_MIDDLE) != 0) {
					// Example with middle dividers, [begin, A, div, B, end]: removing A at index 1
					// slides its trailing divider into index 1, and it is removed because more
					// than two children remain. Removing B at index 3 instead removes the divider
					// before it, at index 2.
					if (1 == index) {
						if (this.getChildCount() > 2) {
							this.removeViewAt(index);
						}
						continue;
					}
					this.removeViewAt(index - 1);
				}
				continue;
			}
			++cntItems;
			++index;
		}
		// Each end divider is visible only when at least one item survived and its own flag is
		// set.
		this.mBeginningDivider.setVisibility(cntItems != 0 && (this.mShowDividers & SHOW_DIVIDER_BEGINNING) != 0
		        ? android.view.View.VISIBLE
		        : android.view.View.GONE);
		this.mEndDivider.setVisibility(cntItems != 0 && (this.mShowDividers & SHOW_DIVIDER_END) != 0
		        ? android.view.View.VISIBLE
		        : android.view.View.GONE);
		return cntItems;
	}

	@Override
	public void onClick(android.view.View view) {
		if (this.mMenuClickListener != null) {
			// The tag is expected to be a ManagedMenu, since prepareMenu registers this listener
			// only on item views it tags.
			MenuBar.ManagedMenu managedMenu = (MenuBar.ManagedMenu) view.getTag();
			this.mMenuClickListener.onMenuItemClick(managedMenu.mMenuItem);
		}
	}

	public void prepareMenu(MenuItem menuItem) {
		// A disabled item is neither added nor restamped, so an existing view for it is removed at
		// the next endPrepareMenu.
		if (!menuItem.isEnabled())
			return;
		// Walks backward from the last item view. Untagged divider views are passed over. The walk
		// stops at the first item with a lower order, so the new view lands right after it; if no
		// item has a lower order, the walk ends at index 0 and the new view goes first.
		int index = this.getChildCount() - 2;
		android.view.View addedView;
		for (; index > 0; --index) {
			android.view.View childView = this.getChildAt(index);
			Object obj = childView.getTag();
			if (obj == null || !(obj instanceof MenuBar.ManagedMenu))
				continue;
			MenuBar.ManagedMenu managedMenu = (MenuBar.ManagedMenu) obj;
			if (managedMenu.mMenuItem.getItemId() == menuItem.getItemId()) {
				managedMenu.mMenuItem = menuItem;
				managedMenu.mExpectedModCount = this.mModCount;
				bindItem(childView, menuItem);
				if (menuItem.getItemId() == R.id.menu_notifications) {
					childView.setId(R.id.menu_notifications);
				}
				return;
			}
			if (managedMenu.mMenuItem.getOrder() < menuItem.getOrder())
				break;
		}
		addedView = this.createItem();
		addedView.setTag(new ManagedMenu(menuItem, this.mModCount));
		addedView.setOnClickListener(this);
		bindItem(addedView, menuItem);
		this.addView(addedView, index + 1);
		// The divider is added at index + 1, ahead of the new view, giving [item, div, new]. For a
		// view inserted first, the divider goes after it, but only if other items follow: the
		// first item ever added makes [begin, new, end], which has three children, so no divider
		// is added.
		if ((this.mShowDividers & SHOW_DIVIDER_MIDDLE) != 0) {
			if (index == 0) {
				if (this.getChildCount() > 3) {
					android.view.View divider = this.createDivider();
					this.addView(divider, index + 2);
				}
			} else {
				android.view.View divider = this.createDivider();
				this.addView(divider, index + 1);
			}
		}
	}

	public void setOnMenuClickListener(MenuBar.OnMenuClickListener listener) {
		this.mMenuClickListener = listener;
	}
}
