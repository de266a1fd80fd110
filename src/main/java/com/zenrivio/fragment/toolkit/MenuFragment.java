/*
 * Adds menu entries to the options menu from layout attributes: either a whole menu resource, or
 * one item built from an id, group, order, icon and title. Its view is an invisible placeholder
 * that takes no space. Selecting the item whose id matches the configured item id calls
 * takeAction; any other item returns false.
 */
package com.zenrivio.fragment.toolkit;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.zenrivio.resources.R;

public class MenuFragment extends ActionFragment {

    /**
     * The resource ids use 0 to mean the attribute was not given.
     */
    protected int mAttrResId = 0;
    protected int mAttrItemId = 0;
    protected int mAttrGroupId = 0;
    protected int mAttrOrder = 0;
    protected int mAttrIcon = 0;
    protected CharSequence mAttrTitle = null;

    /**
     * @see com.zenrivio.fragment.toolkit.ActionFragment#onCreateOptionsMenu(android.view.Menu,
     *      android.view.MenuInflater)
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // A menu resource takes precedence; the single-item attributes are then ignored, except
        // that the item id still decides selection.
        if (mAttrResId != 0) {
            inflater.inflate(mAttrResId, menu);
        } else {
            // Added with an empty title, which is then replaced only when a title was configured.
            MenuItem mi = menu.add(mAttrGroupId, mAttrItemId, mAttrOrder, "");
            if (mAttrIcon != 0) {
                mi.setIcon(mAttrIcon);
            }
            if (mAttrTitle != null) {
                mi.setTitle(mAttrTitle);
            }
        }
    }

    /**
     * @see com.zenrivio.fragment.toolkit.ActionFragment#onCreateView(android.view.LayoutInflater,
     *      android.view.ViewGroup, android.os.Bundle)
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // A GONE view, built on the application context, so the fragment shows nothing.
        View view = new View(getActivity().getApplicationContext());
        view.setVisibility(View.GONE);
        return view;
    }

    /**
     * @see com.zenrivio.fragment.toolkit.ActionFragment#onInflate2(android.content.Context,
     *      android.util.AttributeSet, android.os.Bundle)
     */
    @Override
    public void onInflate2(Context context, AttributeSet attrs, Bundle savedInstanceState) {
        super.onInflate2(context, attrs, savedInstanceState);
        TypedArray a = android.content.wrapper.TypedArrayWrapper.wrap(context.obtainStyledAttributes(attrs, R.styleable.MenuFragment));
        // Iterates only the attributes present in the layout, so absent ones keep their defaults.
        int totalAttrs = a.getIndexCount();
        for (int i = 0; i < totalAttrs; i++) {
            int attr = a.getIndex(i);
            if (attr == R.styleable.MenuFragment_menuRes) {
                mAttrResId = a.getResourceId(attr, 0);
            } else if (attr == R.styleable.MenuFragment_menuId) {
                mAttrItemId = a.getResourceId(attr, 0);
            } else if (attr == R.styleable.MenuFragment_menuGroup) {
                mAttrGroupId = a.getResourceId(attr, 0);
            } else if (attr == R.styleable.MenuFragment_menuOrder) {
                // The order is read as a plain integer, not a resource id.
                mAttrOrder = a.getInt(attr, 0);
            } else if (attr == R.styleable.MenuFragment_menuIcon) {
                mAttrIcon = a.getResourceId(attr, 0);
            } else if (attr == R.styleable.MenuFragment_menuTitle) {
                mAttrTitle = a.getString(attr);
            }
        }
        a.recycle();
    }

    /**
     * Takes the action when this fragment's menu item is selected.
     */
    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == mAttrItemId) {
            return takeAction();
        }
        return false;
    }

    /**
     * @see com.zenrivio.fragment.toolkit.ActionFragment#onViewCreated(android.view.View,
     *      android.os.Bundle)
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The options menu is requested only once the view exists.
        setHasOptionsMenu(true);
    }
}
