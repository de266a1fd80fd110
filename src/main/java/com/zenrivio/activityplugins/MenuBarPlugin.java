/*
 * Moves the options-menu items of one group onto a MenuBar widget. After creation it finds the bar
 * in the activity or installs a default one into an ActivityDecor layer, then registers itself as
 * the bar's click listener and forces the menu to be prepared again. Each prepare pass hides the
 * group's items from the normal menu and feeds them to the bar. Clicks on the bar go back to the
 * activity's own menu handling first.
 */
package com.zenrivio.activityplugins;

import android.app.Activity;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;

import com.intel.android.log.Logger;
import com.zenrivio.activitydecor.ActivityDecor;
import com.zenrivio.app.BaseActivityPlugin;
import com.zenrivio.resources.R;
import com.zenrivio.utils.CompatibilityUtils;
import com.zenrivio.utils.ReflectUtils;
import com.zenrivio.widget.MenuBar;

import java.lang.ref.WeakReference;

/**
 * This is a MenuBar support plugin
 */
public class MenuBarPlugin extends BaseActivityPlugin implements MenuBar.OnMenuClickListener {
    private static final String TAG = "MenuBarPlugin";

    /**
     * Held weakly so the plugin does not keep a destroyed activity alive; a cleared reference is
     * handled in onMenuItemClick.
     */
    private WeakReference <Activity> mActivity;
    private final int mGroupId;
    private MenuBar mMenuBar;

    public MenuBarPlugin (int groupId) {
        mGroupId = groupId;
    }

    @Override
    public void onCreate(Activity activity, Bundle savedInstanceState) {
        mActivity = new WeakReference<Activity> (activity);
    }

    @Override
    public void onDestroy(Activity activity) {
        if (null != mMenuBar) {
            mMenuBar.setOnMenuClickListener(null);
        }
    }

    @Override
    public void onMenuItemClick(MenuItem item) {
        final Activity activity = mActivity.get();
        // When the activity is gone or does not handle the item, the item's own invoke method is
        // called reflectively as a fallback; any failure there is only logged.
        if ((null == activity) || ! activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item)) {
            try {
                ReflectUtils.invokeMethod(item, "invoke", null);
            } catch (Exception e) {
                Logger.warn(TAG, "onMenuItemClick()", e);
            }
        }
    }

    @Override
    public void onPostCreate(Activity activity, Bundle savedInstanceState) {
        if (activity instanceof ActivityDecor) {
            View menuBar = activity.findViewById(R.id.menubar);
            if (null == menuBar) {
                // default menu bar configuration
                TypedArray typedArray =
                        activity.getResources().obtainTypedArray(R.array.menubar_cfg);
                // These are fallbacks used when the array lacks an entry: layer 2, which is the
                // bottom banner layer in ActivityDecorHelper's order, and the bottom-aligned menu
                // bar layout.
                final int layerIndex = typedArray.getInt(0, 2);
                final int layoutResId = typedArray.getResourceId(1, R.layout.menubar_bottomalign);
                typedArray.recycle();
                ((ActivityDecor) activity).setLayerView(layerIndex, layoutResId);
                // The view is looked up again because it exists only after the layout has been
                // inflated into the layer.
                menuBar = activity.findViewById(R.id.menubar);
            }
            if ((null != menuBar) && (menuBar instanceof MenuBar)) {
                mMenuBar = (MenuBar) menuBar;
                mMenuBar.setOnMenuClickListener(this);
                // Invalidating triggers onPrepareOptionsMenu, which fills the bar that has just
                // been attached.
                CompatibilityUtils.invalidateOptionsMenu(activity);
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Activity activity, Menu menu) {
        if (null != mMenuBar) {
            mMenuBar.beginPrepareMenu();
            for (int k = 0 ; k < menu.size() ; k++) {
                MenuItem item = menu.getItem(k);
                if (item.getGroupId() == mGroupId) {
                    // The item is hidden from the standard menu and handed to the bar, so it
                    // appears in only one place.
                    item.setVisible(false);
                    mMenuBar.prepareMenu(item);
                }
            }
            int count = mMenuBar.endPrepareMenu();
            // The bar is hidden entirely when endPrepareMenu reports that no items were added.
            mMenuBar.setVisibility((0 == count) ? View.GONE : View.VISIBLE);
        }
        return false;
    }

}
