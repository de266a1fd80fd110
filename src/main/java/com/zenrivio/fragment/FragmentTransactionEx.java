package com.zenrivio.fragment;

import android.support.v4.app.Fragment;
import android.support.v4.app.o;

/**
 * Thin wrapper around a transaction object. Each builder method forwards to it and returns this,
 * so calls can be chained.
 */
public final class FragmentTransactionEx {
	/**
	 * The transit values combine a mask with a low id. OPEN is 0x1001 (ENTER_MASK 0x1000 | 1),
	 * CLOSE is 0x2002 (EXIT_MASK 0x2000 | 2), and FADE is 0x1003 (ENTER_MASK | 3).
	 */
	public final static int TRANSIT_NONE = 0;
	public final static int TRANSIT_FRAGMENT_OPEN = 0x1001;
	public static final int TRANSIT_FRAGMENT_CLOSE = 0x2002;
	public static final int TRANSIT_FRAGMENT_FADE = 0x1003;

	public static final int TRANSIT_UNSET = -1;
	public final static int TRANSIT_ENTER_MASK = 0x1000;
	public final static int TRANSIT_EXIT_MASK = 0x2000;

	private final o mFragmentTransaction;

	/**
	 * Package-private, so instances come from this package only.
	 */
	FragmentTransactionEx(o transcation) {
		mFragmentTransaction = transcation;
	}

	/**
	 * Fragments are typed as Object but cast to Fragment, so any other type throws
	 * ClassCastException here.
	 */
	public FragmentTransactionEx add(int containerViewId, Object fragment) {
		mFragmentTransaction.a(containerViewId, (Fragment) fragment);
		return this;
	}

	public FragmentTransactionEx add(int containerViewId, Object fragment, String tag) {
		mFragmentTransaction.a(containerViewId, (Fragment) fragment, tag);
		return this;
	}

	public FragmentTransactionEx add(Object fragment, String tag) {
		mFragmentTransaction.a((Fragment) fragment, tag);
		return this;
	}

	public FragmentTransactionEx addToBackStack(String name) {
		mFragmentTransaction.a(name);
		return this;
	}

	public FragmentTransactionEx attach(Object fragment) {
		mFragmentTransaction.e((Fragment) fragment);
		return this;
	}

	/**
	 * Returns whatever int the wrapped transaction yields.
	 */
	public int commit() {
		return mFragmentTransaction.c();
	}

	public int commitAllowingStateLoss() {
		return mFragmentTransaction.d();
	}

	public FragmentTransactionEx detach(Object fragment) {
		mFragmentTransaction.d((Fragment) fragment);
		return this;
	}

	public FragmentTransactionEx disallowAddToBackStack() {
		mFragmentTransaction.b();
		return this;
	}

	public FragmentTransactionEx hide(Object fragment) {
		mFragmentTransaction.b((Fragment) fragment);
		return this;
	}

	public boolean isAddToBackStackAllowed() {
		return mFragmentTransaction.a();
	}

	public boolean isEmpty() {
		return mFragmentTransaction.e();
	}

	public FragmentTransactionEx remove(Object fragment) {
		mFragmentTransaction.a((Fragment) fragment);
		return this;
	}

	public FragmentTransactionEx replace(int containerViewId, Object fragment) {
		mFragmentTransaction.b(containerViewId, (Fragment) fragment);
		return this;
	}

	public FragmentTransactionEx replace(int containerViewId, Object fragment, String tag) {
		mFragmentTransaction.b(containerViewId, (Fragment) fragment, tag);
		return this;
	}

	public FragmentTransactionEx setBreadCrumbShortTitle(int res) {
		mFragmentTransaction.d(res);
		return this;
	}

	public FragmentTransactionEx setBreadCrumbShortTitle(CharSequence text) {
		mFragmentTransaction.b(text);
		return this;
	}

	public FragmentTransactionEx setBreadCrumbTitle(int res) {
		mFragmentTransaction.c(res);
		return this;
	}

	public FragmentTransactionEx setBreadCrumbTitle(CharSequence text) {
		mFragmentTransaction.a(text);
		return this;
	}

	public FragmentTransactionEx setCustomAnimations(int enter, int exit) {
		mFragmentTransaction.a(enter, exit);
		return this;
	}

	public FragmentTransactionEx setCustomAnimations(int enter, int exit, int popEnter, int popExit) {
		mFragmentTransaction.a(enter, exit, popEnter, popExit);
		return this;
	}

	public FragmentTransactionEx setTransition(int transit) {
		mFragmentTransaction.a(transit);
		return this;
	}

	public FragmentTransactionEx setTransitionStyle(int styleRes) {
		mFragmentTransaction.b(styleRes);
		return this;
	}

	public FragmentTransactionEx show(Object fragment) {
		mFragmentTransaction.c((Fragment) fragment);
		return this;
	}
}
