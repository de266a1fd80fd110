/*
 * Extends the support ListFragment with accessors that wrap its fragment managers and parent
 * fragment, returning null where the base getter does. It also adds a helper that hides or shows
 * the fragment through its own transaction.
 */
package com.zenrivio.fragment;

import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

public class ListFragmentEx extends ListFragment {
	public final FragmentManagerEx getChildFragmentManagerEx() {
		// A new wrapper is built on every call, so two calls give two different wrapper objects
		// around the same manager.
		FragmentManager fm = getChildFragmentManager();
		return fm != null ? new FragmentManagerEx(fm) : null;
	}

	public final FragmentManagerEx getFragmentManagerEx() {
		FragmentManager mgr = getFragmentManager();
		return mgr != null ? new FragmentManagerEx(mgr) : null;
	}

	public final FragmentHolder getParentFragmentEx() {
		Fragment fragment = super.getParentFragment();
		return fragment != null ? new FragmentHolder(fragment) : null;
	}

	public void setHidden(boolean isHidden) {
		try {
			// A transaction is built only when the requested state differs from isHidden(). Any
			// exception, such as a null fragment manager, is caught, and the call then changes
			// nothing.
			if (isHidden() != isHidden) {
				FragmentTransaction trans = getFragmentManager().beginTransaction();
				if (isHidden) {
					trans.hide(this);
				} else {
					trans.show(this);
				}
				trans.commit();
			}
		} catch (Exception ex) {

		}
	}
}
