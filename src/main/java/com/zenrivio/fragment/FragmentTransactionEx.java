/*
 * Wraps a support-library FragmentTransaction so callers can pass fragments as plain Object values
 * and still chain calls. Each builder method casts its fragment argument to the support Fragment
 * type, forwards the call to the single wrapped transaction and returns this. commit and
 * commitAllowingStateLoss end a chain by returning the wrapped transaction's result. The constants
 * are plain transition codes that setTransition passes on unchanged.
 */
package com.zenrivio.fragment;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

public final class FragmentTransactionEx {
	public final static int TRANSIT_NONE = 0;
	/**
	 * Each code carries one of the masks below: 0x1001 & TRANSIT_ENTER_MASK gives 0x1000, FADE
	 * 0x1003 gives the same, while CLOSE 0x2002 & TRANSIT_EXIT_MASK gives 0x2000 and &
	 * TRANSIT_ENTER_MASK gives 0.
	 */
	public final static int TRANSIT_FRAGMENT_OPEN = 0x1001;
	public static final int TRANSIT_FRAGMENT_CLOSE = 0x2002;
	public static final int TRANSIT_FRAGMENT_FADE = 0x1003;

	public static final int TRANSIT_UNSET = -1;
	public final static int TRANSIT_ENTER_MASK = 0x1000;
	public final static int TRANSIT_EXIT_MASK = 0x2000;

	/**
	 * Every method acts on this one transaction, so edits made through the wrapper and through the
	 * raw transaction land in the same batch.
	 */
	private final FragmentTransaction mFragmentTransaction;

	/**
	 * Package-private, so only code in this package can wrap a transaction.
	 */
	FragmentTransactionEx(FragmentTransaction transcation) {
		mFragmentTransaction = transcation;
	}

	/**
	 * The cast throws ClassCastException when the argument is not a support Fragment. The same
	 * holds for every Object fragment parameter below.
	 */
	public FragmentTransactionEx add(int containerViewId, Object fragment) {
		mFragmentTransaction.add(containerViewId, (Fragment) fragment);
		return this;
	}

	public FragmentTransactionEx add(int containerViewId, Object fragment, String tag) {
		mFragmentTransaction.add(containerViewId, (Fragment) fragment, tag);
		return this;
	}

	public FragmentTransactionEx add(Object fragment, String tag) {
		mFragmentTransaction.add((Fragment) fragment, tag);
		return this;
	}

	public FragmentTransactionEx addToBackStack(String name) {
		mFragmentTransaction.addToBackStack(name);
		return this;
	}

	public FragmentTransactionEx attach(Object fragment) {
		mFragmentTransaction.attach((Fragment) fragment);
		return this;
	}

	/**
	 * Returns the wrapped commit's value, not this, so nothing can be chained after it.
	 */
	public int commit() {
		return mFragmentTransaction.commit();
	}

	public int commitAllowingStateLoss() {
		return mFragmentTransaction.commitAllowingStateLoss();
	}

	public FragmentTransactionEx detach(Object fragment) {
		mFragmentTransaction.detach((Fragment) fragment);
		return this;
	}

	public FragmentTransactionEx disallowAddToBackStack() {
		mFragmentTransaction.disallowAddToBackStack();
		return this;
	}

	public FragmentTransactionEx hide(Object fragment) {
		mFragmentTransaction.hide((Fragment) fragment);
		return this;
	}

	public boolean isAddToBackStackAllowed() {
		return mFragmentTransaction.isAddToBackStackAllowed();
	}

	public boolean isEmpty() {
		return mFragmentTransaction.isEmpty();
	}

	public FragmentTransactionEx remove(Object fragment) {
		mFragmentTransaction.remove((Fragment) fragment);
		return this;
	}

	public FragmentTransactionEx replace(int containerViewId, Object fragment) {
		mFragmentTransaction.replace(containerViewId, (Fragment) fragment);
		return this;
	}

	public FragmentTransactionEx replace(int containerViewId, Object fragment, String tag) {
		mFragmentTransaction.replace(containerViewId, (Fragment) fragment, tag);
		return this;
	}

	public FragmentTransactionEx setBreadCrumbShortTitle(int res) {
		mFragmentTransaction.setBreadCrumbShortTitle(res);
		return this;
	}

	public FragmentTransactionEx setBreadCrumbShortTitle(CharSequence text) {
		mFragmentTransaction.setBreadCrumbShortTitle(text);
		return this;
	}

	public FragmentTransactionEx setBreadCrumbTitle(int res) {
		mFragmentTransaction.setBreadCrumbTitle(res);
		return this;
	}

	public FragmentTransactionEx setBreadCrumbTitle(CharSequence text) {
		mFragmentTransaction.setBreadCrumbTitle(text);
		return this;
	}

	public FragmentTransactionEx setCustomAnimations(int enter, int exit) {
		mFragmentTransaction.setCustomAnimations(enter, exit);
		return this;
	}

	public FragmentTransactionEx setCustomAnimations(int enter, int exit, int popEnter, int popExit) {
		mFragmentTransaction.setCustomAnimations(enter, exit, popEnter, popExit);
		return this;
	}

	/**
	 * The value is forwarded unchanged. For example, TRANSIT_FRAGMENT_OPEN reaches the transaction
	 * as 0x1001.
	 */
	public FragmentTransactionEx setTransition(int transit) {
		mFragmentTransaction.setTransition(transit);
		return this;
	}

	public FragmentTransactionEx setTransitionStyle(int styleRes) {
		mFragmentTransaction.setTransitionStyle(styleRes);
		return this;
	}

	public FragmentTransactionEx show(Object fragment) {
		mFragmentTransaction.show((Fragment) fragment);
		return this;
	}
}
