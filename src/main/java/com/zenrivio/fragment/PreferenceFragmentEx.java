package com.zenrivio.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.zenrivio.resources.R;

import java.lang.reflect.InvocationTargetException;

/**
 * Preference hierarchy hosted in a FragmentEx. Binding and list focus are posted to the main
 * thread.
 */
public class PreferenceFragmentEx extends FragmentEx {
	private final static int FIRST_REQUEST_CODE = 100;
	private final static int MSG_BIND_PREFERENCES = 1;
	private final static int MSG_REQUEST_FOCUS = 2;

	private final static String PREFERENCES_TAG = "mfe:preferences";

	private boolean mHavePrefs;
	private boolean mInitDone;
	private ListView mList;
	private PreferenceManagerProxy mPreferenceManagerProxy;

	/**
	 * Runs on the main looper. onDestroyView removes both messages, so the focus case never sees a
	 * cleared mList.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MSG_BIND_PREFERENCES:
					bindPreferences();
					break;
				case MSG_REQUEST_FOCUS:
					mList.focusableViewAvailable(mList);
					break;
			}
		}
	};

	private void bindPreferences() {
		final PreferenceScreen preferenceScreen = getPreferenceScreen();
		if (preferenceScreen != null) {
			preferenceScreen.bind(getListView());
		}
	}

	/**
	 * Looks up the list lazily and caches it only once the view exists. The focus request is
	 * posted once per cached list.
	 */
	private void ensureList() {
		if (mList == null) {
			View root = getView();
			if (root != null) {
				View view = root.findViewById(android.R.id.list);
				if (view != null && (view instanceof ListView)) {
					mList = (ListView) view;
					mHandler.sendEmptyMessage(MSG_REQUEST_FOCUS);
				}
			}
		}
	}

	/**
	 * Inflates the given XML resource and adds the preference hierarchy to the
	 * current preference hierarchy.
	 * 
	 * @param preferencesResId
	 *            The XML resource ID to inflate.
	 * 
	 * @throws IllegalAccessException
	 * @throws InvocationTargetException
	 */
	public void addPreferencesFromResource(int preferencesResId) throws IllegalAccessException,
					InvocationTargetException {
		// The current screen is passed as the root, so the resource is merged into the existing
		// hierarchy. Reflection errors reach the caller here, unlike other proxy calls.
		PreferenceScreen root = mPreferenceManagerProxy.inflateFromResource(getActivity(), preferencesResId,
						getPreferenceScreen());
		setPreferenceScreen(root);
	}

	/**
	 * Finds a {@link Preference} based on its key.
	 * 
	 * @param key
	 *            The key of the preference to retrieve.
	 * @return The {@link Preference} with the key, or null.
	 */
	public Preference findPreference(CharSequence key) {
		return mPreferenceManagerProxy.findPreference(key);
	}

	/**
	 * Gets the {@link ListView} used to display the preferences provided by
	 * this fragment. Returns null until the view has been created through
	 * {@link #onCreateView}.
	 * 
	 * @return The {@link ListView} used to display the preferences.
	 */
	public ListView getListView() {
		ensureList();
		return mList;
	}

	/**
	 * Returns the {@link PreferenceManager} used by this fragment.
	 * 
	 * @return The {@link PreferenceManager}.
	 */
	public PreferenceManager getPreferenceManager() {
		return mPreferenceManagerProxy.getImplement();
	}

	/**
	 * Returns the root of the preference hierarchy managed by this fragment.
	 * 
	 * @return The {@link PreferenceScreen} that is the root of the preference
	 *         hierarchy.
	 */
	public PreferenceScreen getPreferenceScreen() {
		return mPreferenceManagerProxy.getPreferenceScreen();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Preferences set before this point were not bound, so they are bound now.
		if (mHavePrefs) {
			bindPreferences();
		}

		// Set only after the direct bind. Later setPreferenceScreen calls post a bind instead.
		mInitDone = true;

		// Restored after binding, from the bundle written in onSaveInstanceState.
		if (savedInstanceState != null) {
			Bundle container = savedInstanceState.getBundle(PREFERENCES_TAG);
			if (container != null) {
				final PreferenceScreen preferenceScreen = getPreferenceScreen();
				if (preferenceScreen != null) {
					preferenceScreen.restoreHierarchyState(container);
				}
			}
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		mPreferenceManagerProxy.dispatchActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Created before super.onCreate. Any proxy-backed method called before onCreate throws
		// NullPointerException.
		mPreferenceManagerProxy = new PreferenceManagerProxy(getActivity(), FIRST_REQUEST_CODE);
		super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		final int preferenceFragmentLayout = R.layout.preference_fragment;
		return inflater.inflate(preferenceFragmentLayout, container, false);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		mPreferenceManagerProxy.dispatchActivityDestroy();
	}

	@Override
	public void onDestroyView() {
		// Cleared before the pending messages are removed, so no stale list is used afterwards.
		mList = null;

		mHandler.removeMessages(MSG_REQUEST_FOCUS);
		mHandler.removeMessages(MSG_BIND_PREFERENCES);

		super.onDestroyView();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		final PreferenceScreen preferenceScreen = getPreferenceScreen();
		if (preferenceScreen != null) {
			Bundle container = new Bundle();
			preferenceScreen.saveHierarchyState(container);
			outState.putBundle(PREFERENCES_TAG, container);
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		mPreferenceManagerProxy.dispatchActivityStop();
	}

	/**
	 * Sets the root of the preference hierarchy that this fragment is showing.
	 * 
	 * @param preferenceScreen
	 *            The root {@link PreferenceScreen} of the preference hierarchy.
	 */
	public void setPreferenceScreen(PreferenceScreen preferenceScreen) {
		// Binds only when the proxy reports a change and the screen is non-null. Before mInitDone,
		// binding is left to onActivityCreated. The hasMessages check keeps duplicate binds from
		// being queued.
		if (mPreferenceManagerProxy.setPreferences(preferenceScreen) && preferenceScreen != null) {
			mHavePrefs = true;
			if (mInitDone && !mHandler.hasMessages(MSG_BIND_PREFERENCES)) {
				mHandler.sendEmptyMessage(MSG_BIND_PREFERENCES);
			}
		}
	}
}
