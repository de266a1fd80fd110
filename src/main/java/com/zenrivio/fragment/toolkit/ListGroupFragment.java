/*
 * Gives each visible child of a vertical group a background level that matches its position:
 * first, middle, last, or single when it stands alone. The levels are recomputed when the group
 * starts and whenever a child's hidden state changes. They go only to children that implement
 * CapabilityLevelBackground. The adjustItemBackground layout attribute can switch the behaviour
 * off; it is on by default.
 */
package com.zenrivio.fragment.toolkit;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.util.AttributeSet;

import com.zenrivio.fragment.FragmentHolder;
import com.zenrivio.resources.R;

/**
 * A specialized container fragment that is designed for showing multiple child
 * views in a vertical list. In addition to showing all the children fragments,
 * this fragment can also load default background for children if
 * <code>adjustItemBackground</code> is set to true.
 */
public class ListGroupFragment extends GroupFragment {

    /**
     * Constants used to indicate the background image level.
     */
    public final static int BACKGROUND_LEVEL_MID   = 0;
    public final static int BACKGROUND_LEVEL_FIRST = 1;
    public final static int BACKGROUND_LEVEL_LAST  = 2;
    public final static int BACKGROUND_LEVEL_SINGLE = 3;

    /**
     * Attributes
     */
    protected boolean mAttrAdjustItemBackgroud;

    public ListGroupFragment() {
        super();
        mAttrAdjustItemBackgroud = true;
    }

    /**
     * Walks the children in order and skips hidden ones. Every capable visible child first gets
     * MID, then the first and last are overridden. Example: visible A, B, C become FIRST, MID,
     * LAST; if only B is visible it becomes SINGLE; with none visible nothing is set. Hidden
     * children keep their previous level. A visible child without the capability still counts as
     * first or last, so in that case no child receives that level.
     */
    private void updateChildrenBackground() {
        if (mAttrAdjustItemBackgroud) {
            Object firstObj = null;
            Object lastObj = null;
            int childrenCount = getChildCount();
            for (int i = 0; i < childrenCount; i++) {
                FragmentHolder holder = getChildAt(i);
                if (!holder.isHidden()) {
                    Object child = holder.get();
                    if (firstObj == null) {
                        firstObj = child;
                    }
                    lastObj = child;
                    if (child instanceof CapabilityLevelBackground) {
                        ((CapabilityLevelBackground) child).setBackgroundLevel(BACKGROUND_LEVEL_MID);
                    }
                }
            }

            if (lastObj != null) {
                if (lastObj == firstObj) {
                    if (firstObj instanceof CapabilityLevelBackground) {
                        ((CapabilityLevelBackground) firstObj).setBackgroundLevel(BACKGROUND_LEVEL_SINGLE);
                    }
                } else {
                    if (firstObj instanceof CapabilityLevelBackground) {
                        ((CapabilityLevelBackground) firstObj).setBackgroundLevel(BACKGROUND_LEVEL_FIRST);
                    }
                    if (lastObj instanceof CapabilityLevelBackground) {
                        ((CapabilityLevelBackground) lastObj).setBackgroundLevel(BACKGROUND_LEVEL_LAST);
                    }
                }
            }
        }
    }

    /**
     * @see com.zenrivio.fragment.toolkit.GroupFragment#onHiddenChanged(com.zenrivio.fragment.FragmentHolder)
     */
    @Override
    public void onHiddenChanged(FragmentHolder fragment) {
        super.onHiddenChanged(fragment);
        // Recomputed after the superclass has handled the change.
        updateChildrenBackground();
    }

    /**
     * @see com.zenrivio.fragment.toolkit.GroupFragment#onInflate2(android.content.Context,
     *      android.util.AttributeSet, android.os.Bundle)
     */
    @Override
    public void onInflate2(Context context, AttributeSet attrs, Bundle savedInstanceState) {
        super.onInflate2(context, attrs, savedInstanceState);
        // The current field value, true by default, serves as the fallback when the attribute is
        // absent.
        TypedArray a = android.content.wrapper.TypedArrayWrapper.wrap(context.obtainStyledAttributes(attrs,
                R.styleable.ListGroupFragment));
        mAttrAdjustItemBackgroud = a.getBoolean(R.styleable.ListGroupFragment_adjustItemBackground,
            mAttrAdjustItemBackgroud);
        // Recycled once read, as TypedArray requires.
        a.recycle();
    }

    /**
     * @see com.zenrivio.fragment.toolkit.GroupFragment#onStart()
     */
    @Override
    public void onStart() {
        super.onStart();
        // Levels are set when the group starts.
        updateChildrenBackground();
    }
}
