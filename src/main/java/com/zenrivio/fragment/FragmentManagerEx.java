/*
 * Wraps a support-library FragmentManager and forwards each call to it. Returned fragments are
 * wrapped in FragmentHolder, back stack entries in BackStackEntry and transactions in
 * FragmentTransactionEx, and null is passed back as null. The constructor is package-private, so
 * instances come from the Ex fragment and activity classes in this package.
 */
package com.zenrivio.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import java.io.FileDescriptor;
import java.io.PrintWriter;

public final class FragmentManagerEx {
	
	/**
	 * Extends the support interface so a listener of this type can be handed straight to the
	 * wrapped manager.
	 */
	public interface OnBackStackChangedListener extends FragmentManager.OnBackStackChangedListener {
	}
	
	/**
	 * Forwards every query to the wrapped entry; its private constructor lets only
	 * getBackStackEntryAt create one.
	 */
	public static class BackStackEntry implements FragmentManager.BackStackEntry {
		private final FragmentManager.BackStackEntry mBackStack;
		private BackStackEntry(final FragmentManager.BackStackEntry bs) {
			mBackStack = bs;
		}
		@Override public CharSequence getBreadCrumbShortTitle() {
			return mBackStack.getBreadCrumbShortTitle();
		}
		@Override public int getBreadCrumbShortTitleRes() {
			return mBackStack.getBreadCrumbShortTitleRes();
		}
		@Override public CharSequence getBreadCrumbTitle() {
			return mBackStack.getBreadCrumbTitle();
		}
		@Override public int getBreadCrumbTitleRes() {
			return mBackStack.getBreadCrumbTitleRes();
		}
		@Override public int getId() {
			return mBackStack.getId();
		}
		@Override public String getName() {
			return mBackStack.getName();
		}
	}
	
	public static final int POP_BACK_STACK_INCLUSIVE = FragmentManager.POP_BACK_STACK_INCLUSIVE;
	
	/**
	 * Static and global: the setting affects every support FragmentManager, not just the one this
	 * wrapper holds.
	 */
	public static void enableDebugLogging(final boolean enable) {
		FragmentManager.enableDebugLogging(enable);
	}
	
	private final FragmentManager mFragmentManager;
	
	FragmentManagerEx(final FragmentManager fm) {
		mFragmentManager = fm;
	}
	
	public void addOnBackStackChangedListener(final OnBackStackChangedListener l) {
		mFragmentManager.addOnBackStackChangedListener(l);
	}
	
	public FragmentTransactionEx beginTransaction() {
		final FragmentTransaction ft = mFragmentManager.beginTransaction();
		return (ft != null) ? new FragmentTransactionEx(ft) : null;
	}
	
	public void dump(final String prefix, final FileDescriptor fd, final PrintWriter writer, final String[] args) {
		mFragmentManager.dump(prefix, fd, writer, args);
	}
	
	/**
	 * Any exception is swallowed, and false is then returned.
	 */
	public boolean executePendingTransactions() {
		boolean isValid = false;
		try {
			isValid = mFragmentManager.executePendingTransactions();
		} catch (Exception e) {
		}
		return isValid;
	}
	
	public FragmentHolder findFragmentById(int id) {
		final Fragment f = mFragmentManager.findFragmentById(id);
		return f != null ? new FragmentHolder(f) : null;
	}

	public FragmentHolder findFragmentByTag(String tag) {
		final Fragment f = mFragmentManager.findFragmentByTag(tag);
		return f != null ? new FragmentHolder(f) : null;
	}

	/**
	 * index is expected to be from 0 to getBackStackEntryCount() - 1, with 0 as the bottom of the
	 * stack.
	 */
	public BackStackEntry getBackStackEntryAt(final int index) {
		final FragmentManager.BackStackEntry bs = mFragmentManager.getBackStackEntryAt(index);
		return (bs != null) ? new BackStackEntry(bs) : null;
	}
	
	public int getBackStackEntryCount() {
		return mFragmentManager.getBackStackEntryCount();
	}
	
	public FragmentHolder getFragment(final Bundle bundle, final String key) {
		final Fragment f = mFragmentManager.getFragment(bundle, key);
		return (f != null) ? new FragmentHolder(f) : null;
	}
	
	/**
	 * Queues the pop, so the stack changes only after pending transactions run. The Immediate
	 * forms pop at once and report whether anything was popped.
	 */
	public void popBackStack() {
		mFragmentManager.popBackStack();
	}
	
	public void popBackStack(final int id, final int flags) {
		mFragmentManager.popBackStack(id, flags);
	}
	
	public void popBackStack(final String name, final int flags) {
		mFragmentManager.popBackStack(name, flags);
	}
	
	public boolean popBackStackImmediate() {
		return mFragmentManager.popBackStackImmediate();
	}
	
	public boolean popBackStackImmediate(final int id, final int flags) {
		return mFragmentManager.popBackStackImmediate(id, flags);
	}
	
	public boolean popBackStackImmediate(final String name, final int flags) {
		return mFragmentManager.popBackStackImmediate(name, flags);
	}
	
	/**
	 * f must be a Fragment, such as the object FragmentHolder.get returns; any other object fails
	 * the cast with a ClassCastException.
	 */
	public void putFragment(final Bundle bundle, final String key, final Object f) {
		mFragmentManager.putFragment(bundle, key, (Fragment) f);
	}
	
	public void removeOnBackStackChangedListener(final OnBackStackChangedListener l) {
		mFragmentManager.removeOnBackStackChangedListener(l);
	}
	
	/**
	 * f follows the same cast rule as in putFragment.
	 */
	public Fragment.SavedState saveFragmentInstanceState(final Object f) {
		return mFragmentManager.saveFragmentInstanceState((Fragment) f);
	}
	
}
