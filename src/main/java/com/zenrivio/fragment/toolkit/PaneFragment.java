/*
 * Tracks the child laid out with id paneMenus and shows or hides it along with this fragment's
 * menu visibility, refreshing the options menu when this fragment is hidden or shown.
 */
package com.zenrivio.fragment.toolkit;

import com.zenrivio.fragment.FragmentHolder;
import com.zenrivio.fragment.FragmentTransactionEx;
import com.zenrivio.resources.R;
import com.zenrivio.utils.CompatibilityUtils;

public class PaneFragment extends GroupFragment {
	private Object mMenuGroup;
	
	@Override
	protected void onFragmentInfalted(FragmentHolder holder) {
		super.onFragmentInfalted(holder);

		if (holder.getId() == R.id.paneMenus)
			mMenuGroup = holder.get();
	}
	
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);

		if (mMenuGroup != null)
			CompatibilityUtils.invalidateOptionsMenu(getActivity());
	}
	
	/* (non-Javadoc)
	 * @see android.app.Fragment#setMenuVisibility(boolean)
	 */
	@Override
	public void setMenuVisibility(boolean visible) {
		// Runs only when a menu child was found and this fragment is added, so the child fragment
		// manager is usable.
		if (mMenuGroup != null && isAdded()) {
			FragmentTransactionEx tran = getChildFragmentManagerEx().beginTransaction();
			if (visible)
				tran.show(mMenuGroup);
			else
				tran.hide(mMenuGroup);
			tran.commitAllowingStateLoss();
		}
		super.setMenuVisibility(visible);
	}
}
