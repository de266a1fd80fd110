/*
 * Shows at most one CapabilityVisible child at a time: the first one, in child order, whose holder
 * is not hidden. The chosen index is kept in mVisibleFragment, saved and restored across
 * recreation, and applied to the children after inflation. onHiddenChanged recomputes it whenever
 * a child's hidden state changes and hides this fragment itself when no child is left to show.
 */
package com.zenrivio.fragment.toolkit;

import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.intel.android.log.Logger;
import com.zenrivio.fragment.FragmentHolder;

public class PrioritizedFragment extends GroupFragment {
	private static final String TAG = "PrioritizedFragment";
	private static final String SAVED_VISIBLE_FRAGMENT = "mfe:prioitized:savedVisibieFragment";

	protected int mVisibleFragment = 0;	// Last visible index
	protected int mVisibleCount = 0;
	protected boolean mIsHidden = false;

	/* (non-Javadoc)
	 * @see android.app.Fragment#onActivityCreated(android.os.Bundle)
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			// Falls back to -1 when the key is missing, which shows no child in onPostInflation;
			// it is restored before super.onActivityCreated so the index is set when
			// onPostInflation applies it.
			mVisibleFragment = savedInstanceState.getInt(SAVED_VISIBLE_FRAGMENT, -1);
			
			if (Logger.isLoggable(TAG, Log.DEBUG))
				Logger.debug(TAG, "Restored: visibleIndex = " + String.valueOf(mVisibleFragment));
		}

		super.onActivityCreated(savedInstanceState);
	}

	/*============= BEGIN of GroupFragment ==============*/
	/* (non-Javadoc)
	 * @see com.zenrivio.fragment.toolkit.GroupFragment#onPostInflation(boolean)
	 */
	@Override
	protected void onPostInflation(boolean succeed) {
		super.onPostInflation(succeed);

		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			Object frag = getChildAt(i).get();
			if (frag instanceof CapabilityVisible) {
				((CapabilityVisible)frag).setVisibility(i == mVisibleFragment ? View.VISIBLE : View.GONE);
			}
		}
	}
	/* (non-Javadoc)
	 * @see com.zenrivio.fragment.toolkit.GroupFragment#onHiddenChanged(com.zenrivio.fragment.FragmentHolder)
	 */
	@Override
	public void onHiddenChanged(FragmentHolder holder) {
		super.onHiddenChanged(holder);

		final int count = getChildCount();

		mVisibleCount = 0;
		// Example: children [hidden A, shown B, shown C] end with A and C GONE and B VISIBLE,
		// mVisibleFragment 1 and mVisibleCount 2; when no child is shown, the index ends at count.
		for (mVisibleFragment = 0; mVisibleFragment < count; mVisibleFragment++) {
			FragmentHolder h = getChildAt(mVisibleFragment);
			Object frag = h.get();

			if (frag instanceof CapabilityVisible) {
				if (!h.isHidden()) {
					((CapabilityVisible)frag).setVisibility(View.VISIBLE);
					mVisibleCount++;
					break;
				} else {
					((CapabilityVisible)frag).setVisibility(View.GONE);
				}
			}
		}
		
		for (int i = mVisibleFragment + 1; i < count; i++) {
			FragmentHolder h = getChildAt(i);
			Object frag = getChildAt(i).get();

			if (frag instanceof CapabilityVisible) {
				if (!h.isHidden())
					mVisibleCount++;
				((CapabilityVisible)frag).setVisibility(View.GONE);
			}
		}
		
		// setHidden runs only when the group's hidden state disagrees with the result, e.g. no
		// visible child while isHidden() is false, so an unchanged state is not applied again.
		boolean visible = (mVisibleCount != 0);
		// visibility is compared against the hidden flags: equal values mean the hidden state is out of date
		if (visible == mIsHidden || visible == isHidden()) {
			setHidden(!visible);
			mIsHidden = !visible;
		}
		
		if (Logger.isLoggable(TAG, Log.DEBUG))
			Logger.debug(TAG, "onHiddenChanged(" + holder.get().toString() + ", " + holder.isHidden() + 
					"), mVisibleCount = " + String.valueOf(mVisibleCount) + ", visibleIndex = " + String.valueOf(mVisibleFragment));
	}
	/*============= END of GroupFragment =============*/

	/*============= BEGIN of OnSaveInstanceState ==============*/
	/* (non-Javadoc)
	 * @see android.app.Fragment#onSaveInstanceState(android.os.Bundle)
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(SAVED_VISIBLE_FRAGMENT, mVisibleFragment);
	}
	/*============= END of OnSaveInstanceState ==============*/
	
	public int getVisibleChildCount() {
		return this.mVisibleCount;
	}
}
