/*
 * Hosts the settings screen on the two-pane layout and opens the main-pane entry named by the last
 * dotted segment of the launching intent's action. onCreate and onNewIntent store that name.
 * onStart selects it and keeps it in mOrginalSubAction, and onChildHiddenChange shows the default
 * sub pane in two-pane mode once that entry is gone or hidden. mSwitchedSubPane counts sub-pane
 * fragments as they attach, is saved across recreation, and lets allowBack decide when back should
 * pop a level instead of closing the screen.
 */
package com.zenrivio.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.intel.android.log.Logger;
import com.zenrivio.fragment.FragmentEx;
import com.zenrivio.fragment.FragmentHolder;
import com.zenrivio.fragment.toolkit.CapabilityNamed;
import com.zenrivio.report.builder.ReportBuilder;
import com.zenrivio.resources.R;

public class SettingsActivity extends TwoPaneActivity {
    public static final String DONT_COUNT_LEVEL = "DONT_COUNT_LEVEL_PREF";
    /**
     * Back stack depth at or below this counts as the top level, so allowBack needs at least two
     * entries from the back stack alone.
     */
    private static final int MAX_LEVEL = 1;
    private static final String SAVED_SWITCH_SUBPANE = "mfe:settings:switch_sub";

    private String mSubAction;
    private String mOrginalSubAction;
    /**
     * Counted sub-pane attaches. onStart sets it to -1 before an intent-chosen selection, so one
     * counted attach brings it back to 0.
     */
    private int mSwitchedSubPane = 0;

    private void sendReport() {
        ReportBuilder.reportScreen(this, "Settings - Main Screen",
                "General",
                null, Boolean.TRUE,
                null);
        Logger.debug("REPORT", "Settings - Main Screen");
    }

    @Override
    protected boolean allowBack() {
        // In one-pane mode any counted sub-pane switch allows back; otherwise back needs more than
        // MAX_LEVEL back stack entries, e.g. 2 > 1 allows it and 1 does not.
        return ((!isTwoPane() && (mSwitchedSubPane > 0)) || (getFragmentManagerEx()
                .getBackStackEntryCount() > MAX_LEVEL));
    }

    protected String getSubAction(Intent intent) {
        String action = intent.getAction();
        String subAction = null;

        // Example: action "x.y.network" yields "network"; an action with no dot leaves subAction
        // null, so nothing is preselected.
        int pos = action.lastIndexOf('.');

        if (pos >= 0) {
            subAction = action.substring(pos + 1);
        }

        return subAction;
    }

    public void onChildHiddenChange() {
        if (mOrginalSubAction != null && isTwoPane()) {
            FragmentHolder fragment = getMainEntryByName(mOrginalSubAction);
            // A missing or hidden original entry means the requested pane is no longer shown, so
            // the first selectable entry takes its place once and the name is dropped.
            if (fragment == null || ((FragmentEx)fragment.get()).isHidden()) {
                showDefaultSubPane();
                mOrginalSubAction = null;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.settings_screen);

        View tv = findViewById(R.id.pageTitle);
        if (tv != null) {
            if (tv instanceof TextView) {
                ((TextView) tv).setText(R.string.menu_settings);
            }
        }

        // Only the first creation reads the launching intent; a recreated activity does not
        // re-apply it.
        if (savedInstanceState == null) {
            mSubAction = getSubAction(getIntent());
        }
        sendReport();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
		mSubAction = getSubAction(intent);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (isTwoPane() && !isShowingSubPane()) {
            View subPane = findViewById(R.id.subPane);
            if (subPane != null) {
                subPane.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The current value is the default, so a bundle without the key leaves the counter
        // unchanged.
        mSwitchedSubPane = savedInstanceState.getInt(SAVED_SWITCH_SUBPANE, mSwitchedSubPane);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(SAVED_SWITCH_SUBPANE, mSwitchedSubPane);
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (mSubAction != null) {
            FragmentHolder fragment = getMainEntryByName(mSubAction);
            if (fragment != null) {
                // With -1, the attach caused by this selection brings the counter to 0, so an
                // intent-chosen pane alone does not enable back in one-pane mode.
                mSwitchedSubPane = -1;
                setSelected(mSubAction);
            }

            // Kept even when no entry matched, so onChildHiddenChange then falls back to the
            // default sub pane; clearing mSubAction stops a later onStart from selecting again.
            mOrginalSubAction = mSubAction;
            mSubAction = null;
        }
    }

    @Override
    protected void onSubPaneFragmentAttach(FragmentHolder holder) {
        super.onSubPaneFragmentAttach(holder);

        if (holder != null) {
            FragmentEx fragment = (FragmentEx)holder.get();
            if (fragment instanceof CapabilityNamed) {
                String name = ((CapabilityNamed) fragment).getName();
                // Fragments named DONT_COUNT_LEVEL open without adding a level, so back from them
                // is decided by the back stack count.
                if (!DONT_COUNT_LEVEL.equals(name)) {
                    mSwitchedSubPane++;
                }
            }
        }
    }
}
