/*
 * Wraps a support-library Fragment and forwards a fixed set of state queries and setArguments to
 * it, handing out the fragment itself only as an Object through get. Every other method reads the
 * fragment directly, so a holder built around null fails on any call except get.
 */
package com.zenrivio.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

public final class FragmentHolder {
	
	private final Fragment mFragment;
	
	public FragmentHolder(final Fragment f) {
		mFragment = f;
	}
	
	/**
	 * Callers cast the result back to Fragment, as FragmentExActivity.onAttachFragment does;
	 * FragmentManagerEx.putFragment and saveFragmentInstanceState take such an Object.
	 */
	public Object get() {
		return mFragment;
	}
	
	public int getId() {
        return mFragment.getId();
    }
	
	public String getTag() {
		return mFragment.getTag();
	}
	
	public View getView() {
		return mFragment.getView();
	}
	
	public boolean isAdded() {
        return mFragment.isAdded();
    }

    public boolean isDetached() {
        return mFragment.isDetached();
    }
    
    public boolean isHidden() {
        return mFragment.isHidden();
    }

	public boolean isInLayout() {
		return mFragment.isInLayout();
	}
    
    public boolean isRemoving() {
        return mFragment.isRemoving();
    }
    
    public boolean isResumed() {
        return mFragment.isResumed();
    }
    
    public boolean isVisible() {
        return mFragment.isVisible();
    }

	public void setArguments(Bundle args) {
		mFragment.setArguments(args);
    }
}
