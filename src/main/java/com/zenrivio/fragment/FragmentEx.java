/*
 * Gives a plain support-library Fragment accessors for its child manager, its own manager and its
 * parent fragment. Each comes back wrapped in FragmentManagerEx or FragmentHolder, or as null when
 * absent.
 */
package com.zenrivio.fragment;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

public class FragmentEx extends Fragment {
	
	public final FragmentManagerEx getChildFragmentManagerEx() {
		final FragmentManager fm = getChildFragmentManager();
		return (fm != null) ? new FragmentManagerEx(fm) : null;
	}
	
	public final FragmentManagerEx getFragmentManagerEx() {
		final FragmentManager fm = getFragmentManager();
		return (fm != null) ? new FragmentManagerEx(fm) : null;
	}
	
	/**
	 * The parent is null for a fragment added directly to its activity, which gives a null holder.
	 */
	public final FragmentHolder getParentFragmentEx() {
    	final Fragment f = super.getParentFragment();
    	return (f != null) ? new FragmentHolder(f) : null;
    }
	
	// Hides or shows this fragment in its own transaction; failures are ignored.
	public void setHidden(boolean hidden) {
		try {
			// getFragmentManager is null before the fragment is attached, and the resulting
			// exception lands in the empty catch.
			FragmentManager fragmentManager = getFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
	        if (hidden) fragmentTransaction.hide(this);
	        else fragmentTransaction.show(this);
	        fragmentTransaction.commit();
	    } catch (final Exception e) {
	    }
	}
}
