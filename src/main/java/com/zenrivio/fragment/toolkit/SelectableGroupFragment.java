/*
 * Tracks which child of a list group is selected and keeps the children's selected and activated
 * flags in step with that choice. After inflation it registers itself as the click observer of
 * each clickable child and applies the stored index to every child. A child click then clears the
 * previous child's selected flag and marks the clicked one. The index is saved in the
 * instance-state bundle and read back in onActivityCreated. setSelected selects a child from code
 * by simulating a click, and resetSelection clears the choice.
 */
package com.zenrivio.fragment.toolkit;

import android.os.Bundle;
import android.util.Log;

import com.intel.android.log.Logger;
import com.zenrivio.fragment.FragmentEx;
import com.zenrivio.fragment.FragmentHolder;

public class SelectableGroupFragment extends ListGroupFragment implements CapabilityClickable.OnClickObserver {
    private static final String SAVED_SELECTED = "mfe:selectable:savedSelected";
    private static final String TAG = "SelectableGroupFragment";
    
    /**
     * -1 means nothing is selected; otherwise this is the position from getChildPos, used both to
     * deselect the previous child and to mark children after inflation.
     */
    private int mSelected = -1;
    
    /**
     * Applies one activated value to every child with the activable capability; other children are
     * skipped.
     */
    private void setChildrenActivated(boolean activated) {
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            Object child = getChildAt(i).get();
            if (child instanceof CapabilityActivable) {
                ((CapabilityActivable) child).setActivated(activated);
            }
        }
    }
    
    public int getSelected() {
        return mSelected;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        if (null != savedInstanceState) {
            // Restored before the superclass call so whatever that call triggers already sees the
            // saved index; with no saved key the current value is kept.
            mSelected = savedInstanceState.getInt(SAVED_SELECTED, mSelected);
            if (Logger.isLoggable("SelectableGroupFragment", Log.DEBUG)) {
                Logger.d(TAG, "Restored: selected = " + Integer.toString(mSelected));
            }
        }
        
        super.onActivityCreated(savedInstanceState);
    }
    
    @Override
    public boolean onClick(FragmentHolder holder) {
        // On the first selection there is nothing to deselect, but every activable child is
        // switched on; later clicks only clear the previous child's selected flag and leave
        // activation as it is.
        if (-1 == mSelected) {
            setChildrenActivated(true);
        }
        else {
            FragmentHolder preHolder = getChildAt(mSelected);
            // The stored index may no longer map to a holder, so a missing holder is simply
            // skipped.
            if ((null != preHolder) && (preHolder.get() instanceof CapabilitySelectable)) {
                ((CapabilitySelectable) preHolder.get()).setSelected(false);
            }
        }
        
        Object fragment = holder.get();
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.d(TAG, "onClick(" + fragment.toString() + "), (pre) selected = " + Integer.toString(mSelected));
        }
        // The clicked child's position becomes the new index; for example, clicking the third
        // child after the first changes mSelected from 0 to 2.
        mSelected = getChildPos(holder);
        if (fragment instanceof CapabilitySelectable) {
            ((CapabilitySelectable) fragment).setSelected(true);
        }
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.d(TAG, "onClick(), (post) selected = " + Integer.toString(mSelected));
        }
        
        return false;
    }
    
    @Override
    protected void onPostInflation(boolean savedInstanceState) {
        super.onPostInflation(savedInstanceState);
        
        int count = getChildCount();
        // Clickable children report clicks here, a selectable child is marked only if its position
        // equals the index, and activable children are activated whenever any selection exists;
        // for example, with index 1 and three capable children, child 1 is selected and all three
        // are activated.
        for (int i = 0; i < count; i++) {
            FragmentHolder holder = getChildAt(i);
            Object child = holder.get();
            if (child instanceof CapabilityClickable) {
                ((CapabilityClickable) child).setOnClickObserver(this);
            }
            if (child instanceof CapabilitySelectable) {
                ((CapabilitySelectable) child).setSelected(i == mSelected);
            }
            if (child instanceof CapabilityActivable) {
                ((CapabilityActivable) child).setActivated(-1 != mSelected);
            }
        }
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        outState.putInt(SAVED_SELECTED, mSelected);
    }
    
    public void resetSelection() {
        // Does nothing when nothing is selected; otherwise it deselects the child, resets the
        // index to -1 and deactivates all children, undoing the first-click activation.
        if (-1 != mSelected) {
            FragmentHolder holder = getChildAt(mSelected);
            if ((null != holder) && (holder.get() instanceof CapabilitySelectable)) {
                ((CapabilitySelectable) holder.get()).setSelected(false);
            }
            
            mSelected = -1;
            setChildrenActivated(false);
        }
    }
    
    /**
     * Goes through the child's own click() rather than writing mSelected directly. Returns true
     * only when the holder exists, holds a clickable child that is not a hidden FragmentEx, and
     * that child reports isClickable; every other case logs and returns false.
     */
    public boolean setSelected(int index) {
        FragmentHolder holder = getChildAt(index);
        if ((null != holder) && (holder.get() instanceof CapabilityClickable)) {
            Object obj = holder.get();
            if ((obj instanceof FragmentEx) && ((FragmentEx) obj).isHidden()) {
                return false; // Hidden fragment cannot be selected.
            }
            if (((CapabilityClickable) obj).isClickable()) {
                ((CapabilityClickable) obj).click();
                if (Logger.isLoggable(TAG, Log.DEBUG)) {
                    Logger.d(TAG, "setSelected(" + Integer.toString(index) + ") succeeded");
                }
                return true;
            }
        }
        
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.d(TAG, "setSelected(" + Integer.toString(index) + ") failed");
        }
        return false;
    }
}
