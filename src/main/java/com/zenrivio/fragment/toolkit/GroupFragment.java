/*
 * Keeps an ordered list of holders for the child fragments in the order inflation reports them,
 * and answers lookups by position, by name or by fragment identity. Names only come from children
 * that implement CapabilityNamed. A failed inflation discards the list.
 */
package com.zenrivio.fragment.toolkit;

import com.zenrivio.fragment.FragmentHolder;

import java.util.ArrayList;
import java.util.Iterator;

public class GroupFragment extends NestedFragment {

    /**
     * Order is inflation order; subclasses rely on these positions.
     */
    private final ArrayList<FragmentHolder> mManagedFragments;

    /**
     * Constructor
     */
    public GroupFragment() {
        mManagedFragments = new ArrayList<FragmentHolder>();
    }

    /**
     * An out-of-range position, such as -1 or the size, yields null rather than an exception.
     */
    public FragmentHolder getChildAt(int pos) {
        if ((pos >= 0) && (pos < mManagedFragments.size())) {
            return mManagedFragments.get(pos);
        }
        return null;
    }

    /**
     * Returns the first match from the front. Children without a name are skipped, and name must
     * not be null.
     */
    public FragmentHolder getChildByName(String name) {
        for (Iterator<FragmentHolder> i = mManagedFragments.iterator(); i.hasNext();) {
            FragmentHolder fh = i.next();
            Object fObj = fh.get();
            if (fObj instanceof CapabilityNamed) {
                String tagName = ((CapabilityNamed) fObj).getName();
                if (name.equals(tagName)) {
                    return fh;
                }
            }
        }
        return null;
    }

    public int getChildCount() {
        return mManagedFragments.size();
    }

    /**
     * Compares the wrapped fragments by identity, not the holders, so a different holder for the
     * same fragment still matches.
     */
    public int getChildPos(FragmentHolder fragment) {
        // Check last fragment first.
        Object target = fragment.get();
        for (int i = mManagedFragments.size() - 1; i >= 0; i--) {
            if (mManagedFragments.get(i).get() == target) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Searches from the end, so with duplicate names it returns the last one, while getChildByName
     * returns the first.
     */
    public int getChildPos(String name) {
        for (int i = mManagedFragments.size() - 1; i >= 0; i--) {
            FragmentHolder fh = mManagedFragments.get(i);
            Object fObj = fh.get();
            if (fObj instanceof CapabilityNamed) {
                if (name.equals(((CapabilityNamed) fObj).getName())) {
                    return i;
                }
            }
        }
        return -1;
    }

    @Override
    protected void onFragmentInfalted(FragmentHolder fragment) {
        super.onFragmentInfalted(fragment);
        mManagedFragments.add(fragment);
    }

    /**
     * @see com.zenrivio.fragment.toolkit.NestedFragment#onPostInflation(boolean)
     */
    @Override
    protected void onPostInflation(boolean succeeded) {
        // After a failed inflation the list is emptied, so getChildCount returns 0.
        if (!succeeded) {
            mManagedFragments.clear();
        }
    }
}
