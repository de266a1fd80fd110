/*
 * Base class for the toolkit's fragments. It reads a name, a layout and a feature URI from XML
 * attributes, and gives subclasses one hook to set defaults before those attributes are read. It
 * inflates the layout, or a hidden placeholder when there is none. Observers registered through
 * weak references are told when the fragment detaches or its hidden state changes. startFragment
 * lets subclasses hide what is in a container, create a new fragment by class name, run its
 * inflate logic without XML and commit the add.
 */
package com.zenrivio.fragment.toolkit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.intel.android.util.SnapshotList;
import com.zenrivio.fragment.FragmentHolder;
import com.zenrivio.fragment.FragmentInstantiater;
import com.zenrivio.fragment.FragmentManagerEx;
import com.zenrivio.fragment.FragmentTransactionEx;
import com.zenrivio.license.FeaturesUri;
import com.zenrivio.resources.R;
import com.zenrivio.utils.PermissionsChecker;

import java.lang.ref.WeakReference;

public abstract class BaseFragment extends DialogicFragment
		implements CapabilityNamed, CapabilityInflatable, CapabilityVisible, PermissionsChecker {

	/** Name string */
	protected String mAttrName = "";

	/** The attribute for layout */
	protected int mAttrLayout = 0;

	/** Feature URI in string */
	protected String mAttrFeature = "";

	/** Whether the attributes have been initialized at runtime. */
	private boolean mHasInitializedAttributes = false;

	/** The feature URI. */
	private FeaturesUri mFeaturesUri = FeaturesUri.Default;

	/**
	 * The observer list.
	 */
	private final SnapshotList<WeakReference> mDetachObserver = new SnapshotList<WeakReference>(1);

	/**
	 * Observers are held weakly, so registering does not keep them alive; cleared ones are skipped
	 * during notification.
	 */
	private final SnapshotList<WeakReference> mHiddenChangedObserver = new SnapshotList<WeakReference>(1);

	/**
	 * Makes sure fragment attributes are initialized before accessing them at
	 * runtime.
	 *
	 * @param context
	 *            the context.
	 */
	private final void makesureAttributesInitialized(final Context context) {
		// Called from both onAttach and onInflate2, whichever comes first. The flag makes
		// onInitializeAttributes run just once per instance.
		if (!mHasInitializedAttributes) {
			onInitializeAttributes(context);
			mHasInitializedAttributes = true;
		}
	}

	@Override
	public String getName() {
		return mAttrName;
	}

	@Override
	public String[] getPermissions() {
		return null;
	}

	@Override
	public String getTrigger() {
		return null;
	}

	protected boolean isFeatureEnable() {
		return mFeaturesUri.isEnable();
	}

	protected boolean isFeaturePremium() {
		return mFeaturesUri.isPremium();
	}

	/** Same as isFeaturePremium(), under the name the tile and scan fragments call. */
	public boolean isPremiumFeature() {
		return isFeaturePremium();
	}

	protected boolean isFeatureVisible() {
		return mFeaturesUri.isVisible();
	}

	@Override
	public void onAttach(final Activity activity) {
		super.onAttach(activity);

		makesureAttributesInitialized(activity);
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		onCustomActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Called with the result of an activity this fragment started.
	 */
	public void onCustomActivityResult(final int requestCode, final int resultCode, final Intent data) {
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		View root;

		// A layout of 0 yields a GONE placeholder view, so getView is still non-null for fragments
		// without a layout.
		if (mAttrLayout != 0) {
			root = inflater.inflate(mAttrLayout, container, false);
		} else {
			root = new View(getActivity().getApplicationContext());
			root.setVisibility(View.GONE);
		}

		return root;
	}

	@Override
	public void onDetach() {
		super.onDetach();

		// Notify detach
		for (final WeakReference item : mDetachObserver.getObservers()) {
			final OnDetachObserver observer = (OnDetachObserver) item.get();
			if (observer == null) {
				continue;
			}
			// A new FragmentHolder is made for each observer, so observers must compare the
			// wrapped objects, not the holders.
			observer.OnDetach(new FragmentHolder(this));
		}
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);

		// Notify hidden changed
		for (final WeakReference item : mHiddenChangedObserver.getObservers()) {
			final OnHiddenChangedObserver observer = (OnHiddenChangedObserver) item.get();
			if (observer == null) {
				continue;
			}
			observer.onHiddenChanged(new FragmentHolder(this));
		}

		// Notify visibility changed
		final View view = getView();
		if (view != null) {
			final int visibility = view.getVisibility();
			// onVisibilityChanged fires only when the view's own visibility agrees with the new
			// hidden state: hidden with a view that is not VISIBLE, or shown with a VISIBLE view.
			// Example: hidden true with a GONE view gives false != true, so GONE is reported;
			// hidden true with a VISIBLE view reports nothing.
			if ((visibility == View.VISIBLE) != hidden) {
				onVisibilityChanged(visibility);
			}
		}
	}

	@Override
	public void onInflate(final Context context, final AttributeSet attrs, final Bundle savedInstanceState) {
		super.onInflate(context, attrs, savedInstanceState);
		// Attribute parsing lives in onInflate2 so that startFragment can run it for fragments
		// created in code.
		onInflate2(context, attrs, savedInstanceState);
	}

	@Override
	public void onInflate2(final Context context, final AttributeSet attrs, final Bundle savedInstanceState) {
		// Subclass defaults are set before the XML is read, so any attribute present in XML
		// overrides them.
		makesureAttributesInitialized(context);

		final TypedArray a = android.content.wrapper.TypedArrayWrapper.wrap(context.obtainStyledAttributes(attrs, R.styleable.BaseFragment));
		final int N = a.getIndexCount();
		for (int i = 0; i < N; ++i) {
			final int index = a.getIndex(i);
			if (index == R.styleable.BaseFragment_name) {
				mAttrName = a.getString(index);
			} else if (index == R.styleable.BaseFragment_layout) {
				mAttrLayout = a.getResourceId(index, 0);
			} else if (index == R.styleable.BaseFragment_featureUri) {
				mAttrFeature = a.getString(index);
			}
		}
		a.recycle();

		// Create feature URI instance.
		mFeaturesUri = new FeaturesUri(context, mAttrFeature);
	}

	/**
	 * Override this to initialize the attributes from xml at runtime.
	 *
	 * @param context
	 *            the context.
	 */
	protected void onInitializeAttributes(final Context context) {
	}

	/**
	 * Called when the visibility of the view is changed.
	 *
	 * @param visibility
	 *            the new visibility.
	 */
	protected void onVisibilityChanged(final int visibility) {
	}

	@Override
	public void setOnDetachObserver(final OnDetachObserver observer) {
		mDetachObserver.add(new WeakReference(observer));
	}

	@Override
	public void setOnHiddenChangedObserver(OnHiddenChangedObserver observer) {
		mHiddenChangedObserver.add(new WeakReference(observer));
	}

	@Override
	public void setVisibility(final int visibility) {
		final View view = getView();
		// Does nothing when there is no view or the visibility is unchanged, so
		// onVisibilityChanged is only called on a real change.
		if (view == null || visibility == view.getVisibility()) {
			return;
		}

		view.setVisibility(visibility);
		onVisibilityChanged(visibility);
	}

	protected final FragmentHolder startFragment(final FragmentManagerEx fragmentManager,
			final String instantiateClass, final int containerViewId, final String tag,
			final Bundle args, final String stack) {
		FragmentHolder current = null;
		// A non-null tag finds the current fragment by tag; otherwise whatever occupies the
		// container id is used.
		if (tag != null) {
			current = fragmentManager.findFragmentByTag(tag);
		} else {
			current = fragmentManager.findFragmentById(containerViewId);
		}

		final FragmentTransactionEx transaction = fragmentManager.beginTransaction();

		if (current != null) {
			// The current fragment is hidden, not removed, in the same transaction as the add.
			transaction.hide(current.get());
		}

		final FragmentActivity activity = getActivity();
		final FragmentHolder fragment = FragmentInstantiater.instantiate(
				activity, instantiateClass);

		if (args != null) {
			fragment.setArguments(args);
		}

		final Object f = fragment.get();
		// The new fragment's onInflate2 runs with null attributes and null state, in place of XML
		// inflation.
		if (f instanceof CapabilityInflatable) {
			// simulate inflate a fake Fragment
			// if we don't want the fake Fragment be found by
			// FragmentManager.findFragmentByTag(), we must omit the "tag"
			((CapabilityInflatable)f).onInflate2(activity, null, null);
		}
		transaction.add(containerViewId, f, tag);
		// A null stack name adds the fragment without a back-stack entry.
		if (stack != null) {
			transaction.addToBackStack(stack);
		}
		// The commit is not executed here; ActionFragment runs executePendingTransactions after
		// calling this.
		transaction.commit();

		return fragment;
	}

}

/*
 * File: BaseFragment.java
 *
 * Description: BaseFragment is superclass for other Fragment
 */
