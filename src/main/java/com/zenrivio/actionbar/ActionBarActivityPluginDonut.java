/*
 * Pre-Honeycomb action bar. It requests a custom title window feature before creation and installs
 * the actionbar layout as that title after creation. Options menu items in the actionbar group are
 * mirrored into a MenuBar widget and hidden from the normal menu. A click on the bar goes to the
 * activity's onMenuItemSelected, and if that is not handled, the item's own invoke method is
 * called by reflection.
 */
package com.zenrivio.actionbar;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;

import com.intel.android.log.Logger;
import com.zenrivio.resources.R;
import com.zenrivio.utils.CompatibilityUtils;
import com.zenrivio.utils.ReflectUtils;
import com.zenrivio.widget.MenuBar;

public class ActionBarActivityPluginDonut extends ActionBarActivityPluginBase implements
        MenuBar.OnMenuClickListener {
    private static final String TAG = "ActionBarActivityPluginDonut";

    private MenuBar mMenuBar;

    @Override
    public void onDestroy(Activity activity) {
        if (null != mMenuBar) {
            mMenuBar.setOnMenuClickListener(null);
        }
    }

    @Override
    public void onMenuItemClick(MenuItem item) {
        Activity activity = mActivity.get();
        // Falls back to the item's invoke when the activity is gone or reports the item as
        // unhandled.
        if (null == activity || !activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item)) {
            try {
                ReflectUtils.invokeMethod(item, "invoke", null);
            } catch (Exception e) {
                Logger.w(TAG, "onMenuItemClick()", e);
            }
        }
    }

    @Override
    public void onPostCreate(Activity activity, Bundle savedInstanceState) {
        // Depends on the FEATURE_CUSTOM_TITLE request made in onPreCreate. This call inflates the
        // layout, which lets the following findViewById find the menu bar.
        activity.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.actionbar);
        mMenuBar = (MenuBar) activity.findViewById(R.id.actionbar_menubar);
        if (null != mMenuBar) {
            mMenuBar.setOnMenuClickListener(this);
        }
        // Invalidated now that mMenuBar exists, so onPrepareOptionsMenu runs again and fills the
        // bar.
        CompatibilityUtils.invalidateOptionsMenu(activity);
        // super runs last so the base class finds the home and title views inside the title layout
        // just installed.
        super.onPostCreate(activity, savedInstanceState);
    }

    @Override
    public void onPreCreate(Activity activity, Bundle savedInstanceState) {
        // The window feature must be requested before the activity sets its content, which is why
        // it is done in onPreCreate.
        activity.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        super.onPreCreate(activity, savedInstanceState);
    }

    @Override
    public boolean onPrepareOptionsMenu(Activity activity, Menu menu) {
        if (null != mMenuBar) {
            // Each rebuild is bracketed by begin/end, with only actionbar-group items passed to
            // the bar and hidden from the standard menu.
            mMenuBar.beginPrepareMenu();
            for (int i = 0; i < menu.size(); ++i) {
                final MenuItem item = menu.getItem(i);
                if (R.id.actionbar_menugroup == item.getGroupId()) {
                    item.setVisible(false);
                    mMenuBar.prepareMenu(item);
                }
            }
            mMenuBar.endPrepareMenu();
        }
        return super.onPrepareOptionsMenu(activity, menu);
    }
}
