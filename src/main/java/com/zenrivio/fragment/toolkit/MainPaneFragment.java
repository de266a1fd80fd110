/*
 * Finds the child group inflated with the id paneEntries and forwards entry lookup and selection
 * to it. Until that group has been found, counts are 0, lookups return null and selection returns
 * false.
 */
package com.zenrivio.fragment.toolkit;

import com.zenrivio.fragment.FragmentHolder;
import com.zenrivio.resources.R;

public class MainPaneFragment extends PaneFragment {

    /**
     * Set only when the paneEntries child is a SelectableGroupFragment.
     */
    protected SelectableGroupFragment mMainGroup;

    public int getEntriesCount() {
        return (mMainGroup != null) ? mMainGroup.getChildCount() : 0;
    }

    public FragmentHolder getEntryAt(int pos) {
        return (mMainGroup != null) ? mMainGroup.getChildAt(pos) : null;
    }

    public FragmentHolder getEntryByName(String name) {
        return (mMainGroup != null) ? mMainGroup.getChildByName(name) : null;
    }

    @Override
    protected void onFragmentInfalted(FragmentHolder fragment) {
        super.onFragmentInfalted(fragment);
        // Every inflated child passes through here; only the one with the paneEntries id is
        // considered.
        if (fragment.getId() == R.id.paneEntries) {
            Object fObj = fragment.get();
            if (fObj instanceof SelectableGroupFragment) {
                mMainGroup = (SelectableGroupFragment) fObj;
            }
        }
    }

    public void resetSelection() {
        if (mMainGroup != null) {
            mMainGroup.resetSelection();
        }
    }

    public boolean setSelected(int pos) {
        return (mMainGroup != null) ? mMainGroup.setSelected(pos) : false;
    }

    public boolean setSelected(String name) {
        if (mMainGroup != null) {
            // getChildPos searches from the end, so a duplicate name picks the last entry. An
            // unknown name gives -1, which is passed on to setSelected unchanged.
            int pos = mMainGroup.getChildPos(name);
            return mMainGroup.setSelected(pos);
        }
        return false;
    }
}
