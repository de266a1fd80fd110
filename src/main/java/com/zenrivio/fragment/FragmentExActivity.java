/*
 * Replaces each positive request code with a small id of its own, both for codes passed to
 * startActivityForResult and for codes used when a fragment starts an activity. It remembers the
 * original code and the starting fragment. onActivityResult pops that entry and delivers the
 * original code to the fragment, or to onCustomActivityResult when no fragment started it. Pending
 * entries survive recreation through saved instance state, where each fragment is identified by
 * its private who string, read and resolved by reflection.
 */
package com.zenrivio.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.SparseArray;

import com.zenrivio.dsf.threat.ActivityResultBroker;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

@SuppressLint("Registered")
public class FragmentExActivity extends FragmentActivity {
	
	/**
	 * One pending result: the caller's own request code and the fragment to receive it, null when
	 * the activity itself started the request.
	 */
	private static class Request {
		public int requestCode;
		public Fragment fragment;
		
		Request(int rc, Fragment fragment) {
			this.requestCode = rc;
			this.fragment = fragment;
		}
	}
	
	private static final String SAVED_IDS = "mfe:fxa:savedIds";
	private static final String SAVED_CODES = "mfe:fxa:savedCodes";
	private static final String SAVED_WHOS = "mfe:fxa:savedWhos";
	
	/**
	 * Reflection handles cached for all instances and set lazily under the class lock.
	 */
	private static Method FRAGMENTMANAGER_FINDFRAGMENTBYWHO = null;
	private static Field FRAGMENT_WHO = null;
	
	private final SparseArray<Request> mWaitingRequests = new SparseArray<FragmentExActivity.Request>();
	
	/**
	 * Looks up a fragment by who through a non-public method of the support manager; any failure,
	 * including a missing method, gives null.
	 */
	private Fragment getFragmentByWho(final String who) {
		Fragment f = null;
		try {
			synchronized (FragmentExActivity.class) {
				if (FRAGMENTMANAGER_FINDFRAGMENTBYWHO == null) {
					FRAGMENTMANAGER_FINDFRAGMENTBYWHO = getSupportFragmentManager().getClass().getDeclaredMethod( //
							"findFragmentByWho", //
							String.class);
					FRAGMENTMANAGER_FINDFRAGMENTBYWHO.setAccessible(true);
				}
			}
			f = (Fragment) FRAGMENTMANAGER_FINDFRAGMENTBYWHO.invoke(getSupportFragmentManager(), who);
		} catch (Exception e) {
			f = null;
		}
		return f;
	}
	
	private String getFragmentWho(final Fragment fragment) {
		String who = null;
		try {
			synchronized (FragmentExActivity.class) {
				if (FRAGMENT_WHO == null) {
					FRAGMENT_WHO = Fragment.class.getDeclaredField("mWho");
					FRAGMENT_WHO.setAccessible(true);
				}
			}
			who = (String) FRAGMENT_WHO.get(fragment);
		} catch (Exception e) {
			who = null;
		}
		return who;
	}
	
	/**
	 * Removing the entry means each result is routed once; a second result with the same id goes
	 * to super.
	 */
	private Request popRequest(final int id) {
 		synchronized (this) {
 			final Request r = mWaitingRequests.get(id);
 			if (r != null) mWaitingRequests.remove(id);
 			return r;
 		}
	}
	
	/**
	 * Picks the smallest positive id not in use; keys are kept ascending. Keys {1,2,4} give 3, and keys
	 * {2,3} give 1.
	 */
	private int pushRequest(final int rc, final Fragment fragment) {
		synchronized (this) {
			// Select the next id which can be used.
			int id = 1, size = mWaitingRequests.size();
			// Keys are distinct, positive and ascending, so id matches each key in turn until the
			// first gap; the loop stops there or after the last key.
			for (int i = 0; (i < size) && (id >= mWaitingRequests.keyAt(i)); i++, id++) {}
			mWaitingRequests.put(id, new Request(rc, fragment));
			return id;
		}
	}
	
	public final FragmentManagerEx getFragmentManagerEx() {
		final FragmentManager fm = getSupportFragmentManager();
    	return (fm != null) ? new FragmentManagerEx(fm) : null;
	}
	
	/**
	 * Ids never created here go to super, including non-positive codes that were passed through
	 * unchanged.
	 */
	@Override
	protected final void onActivityResult(final int requestCode, final int resultCode, Intent data) {
		final Request r = popRequest(requestCode);
		if (r != null) {
			if (r.fragment != null) {
				r.fragment.onActivityResult(r.requestCode, resultCode, data);
			} else {
				onCustomActivityResult(r.requestCode, resultCode, data);
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	@Override
	public final void onAttachFragment(Fragment fragment) {
		onAttachFragment(new FragmentHolder(fragment));
	}
	
	/**
	 * Subclasses override this form; calling super reaches FragmentActivity's own handling.
	 */
	public void onAttachFragment(final FragmentHolder fragment) {
		super.onAttachFragment((Fragment) fragment.get());
	}
	
	protected void onCustomActivityResult(int requestCode, int resultCode, Intent data) {
		// A threat action started from here (dsf.threat.Action) waits for its result there.
		ActivityResultBroker.getInstance().onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		
		super.onRestoreInstanceState(savedInstanceState);
		
		synchronized (this) {
			final int[] ids = savedInstanceState.getIntArray(SAVED_IDS);
			final int[] codes = savedInstanceState.getIntArray(SAVED_CODES);
			final String[] whos = savedInstanceState.getStringArray(SAVED_WHOS);
			// Entries are restored only when all three arrays are present and of equal length;
			// otherwise none come back, and their results go to super.
			if ((ids != null) && (codes != null) && (whos != null) && (ids.length == codes.length) && (ids.length == whos.length)) {
				for (int i = 0; i < ids.length; i++) {
					final String who = whos[i];
					// A zero-length who, which onSaveInstanceState writes for activity requests,
					// restores an entry with no fragment. Any other value must resolve to a live
					// fragment, or the entry is dropped.
					if ((who == null) || (who.length() != 0)) {
						final Fragment f = getFragmentByWho(whos[i]);
						if (f != null) mWaitingRequests.put(ids[i], new Request(codes[i], f));
					} else {
						mWaitingRequests.put(ids[i], new Request(codes[i], null));
					}
				}
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		synchronized (this) {
			final int count = mWaitingRequests.size();
			// Nothing is written when no request is pending, and restore treats that the same as
			// missing arrays.
			if (count > 0) {
				final int[] ids = new int[count];
				final int[] codes = new int[count];
				final String[] whos = new String[count];
				for (int i = 0; i < count; i++) {
					Request r = mWaitingRequests.valueAt(i);
					ids[i] = mWaitingRequests.keyAt(i);
					codes[i] = r.requestCode;
					whos[i] = (r.fragment != null) ? getFragmentWho(r.fragment) : "";
				}
				outState.putIntArray(SAVED_IDS, ids);
				outState.putIntArray(SAVED_CODES, codes);
				outState.putStringArray(SAVED_WHOS, whos);
			}
		}
	}
	
	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		// Zero and negative codes pass through unchanged and are not tracked. A positive code is
		// swapped for a new id; for example, code 42 with ids 1 and 2 pending is sent as 3.
		super.startActivityForResult(intent, //
				(requestCode > 0) ? pushRequest(requestCode, null) : requestCode);
	}
	
	// The support library's fragments start activities through this form (with options).
	@Override
	public void startActivityFromFragment(Fragment fragment, Intent intent, int requestCode, Bundle options) {
		// The fragment is stored so its result returns to that fragment's onActivityResult with
		// the original code.
		super.startActivityForResult(intent, //
				(requestCode > 0) ? pushRequest(requestCode, fragment) : requestCode, options);
	}
	
}
