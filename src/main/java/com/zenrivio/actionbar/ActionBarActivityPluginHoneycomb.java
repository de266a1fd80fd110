/*
 * API 11+ variant that uses the platform ActionBar with the actionbar layout as its custom view.
 * It listens to the custom view's layout so the divider shows only when the view stops short of
 * its parent's width. Actionbar-group menu items are forced to always show as actions and are
 * visible only when enabled. The layout listener is added in onCreate and removed in onDestroy.
 */
package com.zenrivio.actionbar;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewParent;
import android.view.Window;

import com.zenrivio.resources.R;

@TargetApi(11)
public class ActionBarActivityPluginHoneycomb extends ActionBarActivityPluginBase implements
        View.OnLayoutChangeListener {

    /**
     * Non-null only when the custom view contains a divider. onDestroy uses it as the sign that a
     * listener was registered.
     */
    private View mCustomTitle = null;
    private View mDivider = null;

    @Override
    public void onCreate(Activity activity, Bundle savedInstanceState) {
        ActionBar actbar = activity.getActionBar();
        if (null != actbar) {
            actbar.setCustomView(R.layout.actionbar);
            // Setting DISPLAY_SHOW_CUSTOM alone clears the other display options, so only the
            // custom view is shown.
            actbar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            View view = actbar.getCustomView();
            if (null != view) {
                mDivider = view.findViewById(R.id.actionbar_divider);
                // The listener is attached only when the divider exists, so onLayoutChange reaches
                // mDivider only after it was found.
                if (null != mDivider) {
                    mCustomTitle = view;
                    mCustomTitle.addOnLayoutChangeListener(this);
                }
            }
        }
        super.onCreate(activity, savedInstanceState);
    }

    @Override
    public void onDestroy(Activity activity) {
        if (null != mCustomTitle) {
            mCustomTitle.removeOnLayoutChangeListener(this);
            mCustomTitle = null;
            mDivider = null;
        }
        super.onDestroy(activity);
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft,
            int oldTop, int oldRight, int oldBottom) {
        ViewParent parent = v.getParent();
        if (null != parent && (parent instanceof View)) {
            // For example, with a parent 720 px wide, right = 600 shows the divider and right =
            // 720 hides it.
            int visibility = (right < ((View) parent).getWidth()) ? View.VISIBLE : View.GONE;
            if (visibility != mDivider.getVisibility()) {
                mDivider.setVisibility(visibility);
                // The relayout is posted rather than requested inside this layout callback. The
                // null check covers onDestroy clearing mDivider before the post runs.
                mDivider.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (null != mDivider) {
                            mDivider.requestLayout();
                        }
                    }
                }, 0);
            }
        }
    }

    @Override
    public void onPreCreate(Activity activity, Bundle savedInstanceState) {
        // Must be requested before content is set, hence onPreCreate.
        activity.requestWindowFeature(Window.FEATURE_ACTION_BAR);
        super.onPreCreate(activity, savedInstanceState);
    }

    @Override
    public boolean onPrepareOptionsMenu(Activity activity, Menu menu) {
        for (int i = 0; i < menu.size(); ++i) {
            final MenuItem item = menu.getItem(i);
            if (R.id.actionbar_menugroup == item.getGroupId()) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                // Disabled group items are hidden rather than shown greyed out.
                item.setVisible(item.isEnabled());
            }
        }
        return super.onPrepareOptionsMenu(activity, menu);
    }
}
