/*
 * Builds a fragment's child fragments from the <fragment> elements of its own layout resource, in
 * two separate passes over the same layout. In onActivityCreated the layout is inflated with this
 * object as the inflater factory: each <fragment> element is matched to an existing child by tag
 * or id, or instantiated and queued on a child transaction, while every view is swallowed by a
 * throwaway DummyView, and the transaction is committed once parsing ends. onCreateView inflates
 * the layout again for display, turning each <fragment> element into an empty FrameLayout
 * container. Children that report hidden changes are then shown or hidden through their container
 * view.
 */
package com.zenrivio.fragment.toolkit;

import android.app.Activity;
import android.content.Context;
import android.content.wrapper.TypedArrayWrapper;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.intel.android.log.Logger;
import com.zenrivio.fragment.FragmentHolder;
import com.zenrivio.fragment.FragmentInstantiater;
import com.zenrivio.fragment.FragmentManagerEx;
import com.zenrivio.fragment.FragmentTransactionEx;
import com.zenrivio.resources.R;

public class NestedFragment extends BaseFragment implements LayoutInflater.Factory,
		CapabilityVisible.OnHiddenChangedObserver {
	private static final String TAG = "NestedFragment";
	private static final String TAG_FRAGMENT = "fragment";

	/**
	 * These four fields are set only while onActivityCreated runs its parsing pass and are cleared
	 * in its finally block; the factory callback and createFragment rely on them being non-null at
	 * that time.
	 */
	private FragmentManagerEx mFragmentManager;
	private FragmentTransactionEx mTransaction;
	private Bundle mSavedInstanceState;
	private DummyView mDummyView;
	
	/**
	 * Returned by the factory for every element during the parsing pass; its add and layout-param
	 * overrides do nothing, so the inflater's attempts to attach children or apply params build no
	 * view tree.
	 */
	private static final class DummyView extends ViewGroup {
		public DummyView(Context context) {
			super(context);
		}

		/* (non-Javadoc)
		 * @see android.view.ViewGroup#onLayout(boolean, int, int, int, int)
		 */
		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
		}

		/* (non-Javadoc)
		 * @see android.view.ViewGroup#setLayoutParams(android.view.ViewGroup.LayoutParams)
		 */
		@Override
		public void setLayoutParams(android.view.ViewGroup.LayoutParams params) {
		}

		/* (non-Javadoc)
		 * @see android.view.ViewGroup#addView(android.view.View)
		 */
		@Override
		public void addView(View child) {
		}

		/* (non-Javadoc)
		 * @see android.view.ViewGroup#addView(android.view.View, android.view.ViewGroup.LayoutParams)
		 */
		@Override
		public void addView(View child, android.view.ViewGroup.LayoutParams params) {
		}

		/* (non-Javadoc)
		 * @see android.view.ViewGroup#addView(android.view.View, int, android.view.ViewGroup.LayoutParams)
		 */
		@Override
		public void addView(View child, int index, android.view.ViewGroup.LayoutParams params) {
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		boolean succeed = false;
		
		onPreInflation(savedInstanceState);
		try {
			mFragmentManager = getChildFragmentManagerEx();
			mTransaction = mFragmentManager.beginTransaction();
			mSavedInstanceState = savedInstanceState;
			
			// parse the xml file
			mDummyView = new DummyView(getActivity());
				
			// A cloned inflater is used so that installing this object as factory leaves the
			// activity's own inflater untouched, since setFactory accepts only one factory per
			// inflater.
			LayoutInflater inflater = getActivity().getLayoutInflater().cloneInContext(getActivity());
			inflater.setFactory(this);
			inflater.inflate(mAttrLayout, mDummyView, false);
			// Commits only when something was queued, e.g. on recreation when every child is found
			// again by tag or id; an exception from inflate skips the commit.
			if (!mTransaction.isEmpty())
				mTransaction.commit();
			
			succeed = true;
		} catch (Exception e) {
			Logger.error(TAG, "onActivityCreated()", e);
		}
		finally {
			mTransaction = null;
			mFragmentManager = null;
			mSavedInstanceState = null;
			mDummyView = null;
		}
		
		onPostInflation(succeed);
	}

	protected void onPreInflation(Bundle savedInstanceState) {
	}

	protected void onPostInflation(boolean succeed) {
	}
	
	/* (non-Javadoc)
	 * @see android.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		// Cloned before setFactory so the supplied inflater is left unchanged; ViewFactory turns
		// each <fragment> element into a FrameLayout built from the same attributes, so it keeps
		// the android:id that createFragment uses as the container id.
		inflater = inflater.cloneInContext(getActivity());
		inflater.setFactory(new ViewFactory());
		return inflater.inflate(mAttrLayout, container, false);
	}

	/* (non-Javadoc)
	 * @see android.view.LayoutInflater.Factory#onCreateView(java.lang.String, android.content.Context, android.util.AttributeSet)
	 */
	/*============ BEGIN of android.view.LayoutInflater.Factory ==============*/
	@Override
	public View onCreateView(String name, Context context, AttributeSet attrs) {
		// Only <fragment> elements are handled, but every element, matched or not, gets mDummyView
		// back, so this pass creates no real views.
		if (TAG_FRAGMENT.equals(name)) {
			String fragName = attrs.getAttributeValue(null, "class");
			
			TypedArray ta =
				TypedArrayWrapper.wrap(context.obtainStyledAttributes(attrs, R.styleable.Fragment));
			if (fragName == null)
				fragName = ta.getString(R.styleable.Fragment_android_name);
			
			int id = ta.getResourceId(R.styleable.Fragment_android_id, View.NO_ID); 
			String tag = ta.getString(R.styleable.Fragment_android_tag);
			ta.recycle();
			
			// A tag or an id is needed so createFragment can find the same child again on a later
			// pass; this exception ends the pass and is logged in onActivityCreated.
			if (tag == null && View.NO_ID == id) {
				throw new IllegalArgumentException(attrs.getPositionDescription() +
						": Must specify unique android:id or android:tag");
			}
			
			FragmentHolder holder = createFragment(fragName, context, attrs, id, tag);
			onFragmentInfalted(holder);
		}
		return mDummyView;
	}
	/*============ END of android.view.LayoutInflater.Factory ==============*/
	protected void onFragmentInfalted(FragmentHolder holder) {
		if (holder.get() instanceof CapabilityVisible)
			((CapabilityVisible)holder.get()).setOnHiddenChangedObserver(this);
	}

	private FragmentHolder createFragment(String fragName, Context context, AttributeSet attrs, int frameId, String tag) {
		FragmentHolder holder = null; 

		if (tag != null)
			holder = mFragmentManager.findFragmentByTag(tag);
		else
			holder = mFragmentManager.findFragmentById(frameId);
		
		if (holder == null) {
			holder = FragmentInstantiater.instantiate(context, fragName);
			
			Object frag = holder.get();
			if (frag instanceof CapabilityInflatable) {
				((CapabilityInflatable) frag).onInflate2(
						(Activity) context, attrs, null);
				} else {
				if (Logger.isLoggable(TAG, Log.WARN)) {
					Logger.warn(TAG, "Inflating an non-CapabilityInflatable fragment - " + fragName);
				}
			}
			
			// -1 is View.NO_ID, allowed above when only a tag is given; such a child is added at
			// this fragment's own id instead of a container from the layout.
			int id = (-1 == frameId ? getId() : frameId);
			
			mTransaction.add(id, frag, tag);
		} else {
			Object frag = holder.get();
			if (frag instanceof CapabilityInflatable) {
				((CapabilityInflatable)frag).onInflate2(
						(Activity) context, attrs, mSavedInstanceState);
			} else if (Logger.isLoggable(TAG, Log.WARN)) {
				Logger.warn(TAG, "Re-inflating a non-CapabilityInflatable fragment - " + fragName);
			}
		}
		
		return holder;
	}
	
	private static final class ViewFactory implements LayoutInflater.Factory {
		public View onCreateView(String name, Context context, AttributeSet attrs) {
			if (TAG_FRAGMENT.equals(name)) {
				return new FrameLayout(context, attrs);
			}
			return null;
		}
	}
	
	public void onHiddenChanged(FragmentHolder holder) {
		// Skips empty holders and children whose id equals this fragment's id, such as tag-only
		// children added at getId().
		if (holder == null || holder.get() == null || holder.getId() == getId())
			return ;
		
		View thisView =  getView();
		if (thisView == null)
			return ;
		
		View fragView =  thisView.findViewById(holder.getId());
		if (fragView != null)
			fragView.setVisibility(holder.isHidden() ? View.GONE : View.VISIBLE);
	}
}
