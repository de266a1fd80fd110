/*
 * Base activity for screens with a main list pane and a sub pane. The panes sit side by side when
 * the layout contains twoPaneIndicator, and show one at a time otherwise. It tracks the main-pane
 * fragment as it attaches and detaches, hides the main pane in one-pane mode when a sub pane
 * attaches, and keeps only the top sub-pane fragment visible. Back pops the fragment back stack,
 * showing the main pane again before the last pop in one-pane mode, and finishes the activity when
 * nothing can be popped. Subclasses hook sub-pane attaches and detaches and override allowBack.
 */
package com.zenrivio.app;

import android.os.Bundle;

import com.zenrivio.fragment.FragmentHolder;
import com.zenrivio.fragment.FragmentManagerEx;
import com.zenrivio.fragment.FragmentTransactionEx;
import com.zenrivio.fragment.toolkit.CapabilityInflatable;
import com.zenrivio.fragment.toolkit.MainPaneFragment;
import com.zenrivio.resources.R;
import com.zenrivio.utils.CompatibilityUtils;

public class TwoPaneActivity extends BaseActivity implements CapabilityInflatable.OnDetachObserver {

    /**
     * Recomputed on each onContentChanged, so it is only meaningful after setContentView.
     */
    private boolean mTwoPane;
    /**
     * Null until a MainPaneFragment attaches to mainPane and again after it detaches; the helpers
     * below then do nothing.
     */
    protected MainPaneFragment mMainPane;

    protected boolean allowBack() {
        return getFragmentManagerEx().getBackStackEntryCount() > 0;
    }

    protected FragmentHolder getMainEntryAt(int i) {
        return (mMainPane == null ? null : mMainPane.getEntryAt(i));
    }

    protected FragmentHolder getMainEntryByName(String name) {
        return (mMainPane == null ? null : mMainPane.getEntryByName(name));
    }

    public boolean isShowingSubPane() {
        boolean showing = false;

        FragmentHolder fragment = getFragmentManagerEx().findFragmentById(R.id.subPane);
        if (fragment != null) {
            // A fragment counts as showing only while it sits in subPane and is added.
            showing = fragment.isAdded();
        }
        return showing;
    }

    protected boolean isTopSubPane(FragmentHolder fragment) {
        FragmentHolder top = getFragmentManagerEx().findFragmentById(R.id.subPane);
        // Compares the wrapped fragment objects by identity; the argument must not be null.
        return (top != null && top.get() == fragment.get());
    }

    public boolean isTwoPane() {
        return mTwoPane;
    }

    @Override
    public void OnDetach(FragmentHolder holder) {
        // Dispatches by container id: a sub-pane detach goes to the subclass hook, and a main-pane
        // detach clears mMainPane.
        int id = holder.getId();
        if (id == R.id.subPane) {
            onSubPaneFragmentDetach(holder);
        } else if (id == R.id.mainPane) {
            mMainPane = null;
        }
    }

    @Override
    public void onAttachFragment(FragmentHolder holder) {
        super.onAttachFragment(holder);

        int id = holder.getId();
        if (id == R.id.subPane) {
            onSubPaneFragmentAttach(holder);
        } else if (id == R.id.mainPane) {
            onMainPaneFragmentAttach(holder);
        }
    }

    @Override
    public void onContentChanged() {
        super.onContentChanged();
        // Layout variants signal two-pane mode by including a view with this id.
        mTwoPane = (findViewById(R.id.twoPaneIndicator) != null);
    }

    @Override
    public boolean onCustomBackPressed() {
        // If the base class handled back, nothing is popped here.
        if (!super.onCustomBackPressed()) {
            if (!allowBack()) {
                finish();
            } else {
                FragmentManagerEx fragmentManager = getFragmentManagerEx();
                // Example: one-pane mode with a single entry left; popping it returns to the list,
                // so the main pane is shown first.
                if (!isTwoPane() && fragmentManager.getBackStackEntryCount() == 1) {
                    setMainPaneVisiblity(true);
                }

                // When nothing could be popped, the activity finishes instead.
                if (!fragmentManager.popBackStackImmediate()) {
                    finish();
                }
            }
        }
        // Back always counts as handled, whether it popped a level or finished the activity.
        return true;
    }

    protected void onMainPaneFragmentAttach(FragmentHolder holder) {
        if (holder.get() instanceof MainPaneFragment) {
            mMainPane = ((MainPaneFragment) holder.get());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Runs pending transactions so isShowingSubPane sees fragments added during creation.
        this.getFragmentManagerEx().executePendingTransactions();

        boolean showTwoPanes = isTwoPane();
        boolean showingSubPane = isShowingSubPane();

        // The main pane stays visible in two-pane mode, or in one-pane mode when no sub pane is
        // showing; an empty sub pane in two-pane mode gets the first selectable entry.
        setMainPaneVisiblity(showTwoPanes || !showingSubPane);
        if (showTwoPanes && !showingSubPane) {
            showDefaultSubPane();
        }
    }

    protected void onSubPaneFragmentAttach(FragmentHolder holder) {
        if (holder.get() instanceof CapabilityInflatable) {
            ((CapabilityInflatable) holder.get()).setOnDetachObserver(this);
        }

        // Only the top fragment of the sub pane container stays visible. Others attached there are
        // hidden. A fragment being added is attached before it is in the added list (the support
        // library's transitions), and it is the one that goes on top.
        if (holder.isAdded() && !isTopSubPane(holder) && !holder.isHidden()) {
            this.getFragmentManagerEx().beginTransaction().hide(holder.get()).commit();
        }

        // In one-pane mode a sub pane replaces the list, so the main pane is hidden.
        if (!isTwoPane()) {
            setMainPaneVisiblity(false);
        }
    }

    protected void onSubPaneFragmentDetach(FragmentHolder holder) {
        // A sub-pane fragment leaving can change the menu items, so the options menu is rebuilt.
        CompatibilityUtils.invalidateOptionsMenu(this);
    }

    protected void resetSelection() {
        if (mMainPane != null) {
            mMainPane.resetSelection();
        }
    }

    protected void setMainPaneVisiblity(boolean visible) {
        // visible == isHidden() means the pane is not yet in the wanted state, so a transaction
        // runs only when there is something to change; commitAllowingStateLoss lets it run after
        // state has been saved without throwing.
        if (mMainPane != null && visible == mMainPane.isHidden()) {
            FragmentTransactionEx transaction = getFragmentManagerEx().beginTransaction();
            if (visible) {
                transaction.show(mMainPane);
            } else {
                transaction.hide(mMainPane);
            }
            transaction.commitAllowingStateLoss();
        }
    }

    protected void setSelected(int pos) {
        if (mMainPane != null) {
            mMainPane.setSelected(pos);
        }
    }

    protected void setSelected(String name) {
        if (mMainPane != null) {
            mMainPane.setSelected(name);
        }
    }

    protected void showDefaultSubPane() {
        if (mMainPane != null) {
            // Tries entries in order and stops at the first whose selection succeeds; if none
            // accepts, nothing is selected.
            for (int i = 0; i < mMainPane.getEntriesCount(); i++) {
                if (mMainPane.setSelected(i)) {
                    break;
                }
            }
        }
    }
}
