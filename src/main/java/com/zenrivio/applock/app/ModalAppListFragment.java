package com.zenrivio.applock.app;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.intel.android.concurrent.AsyncExecutor;
import com.intel.android.concurrent.UiThreadUtils;
import com.zenrivio.fragment.toolkit.ListFragmentEx;
import com.zenrivio.resources.R;

/**
 * This class is the base of listfragments of applocks, messagelocks, emaillocks
 * etc. The main functions:
 * 
 * (1) To get installed apps list: createAppAdapter() is the abstract function.
 * 
 * (2) onListChange() callback function is called when the installed app list is
 * refreshed.
 * 
 */
public abstract class ModalAppListFragment extends ListFragmentEx {
	protected View mLoadingPanel;
	protected View mListPanel;
	protected TextView mListEmptyText;
	protected BaseAdapter mAdapter;
	private OnListDataChangeListener mListChangeListener;

	/**
	 * Implemented by subclasses to build the adapter holding the list data.
	 */
	protected abstract BaseAdapter createAppAdapter();

	/**
	 * Overrided to display progress bar while the list is loading.
	 * */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The panels are looked up before updateUI, because onLoadStart and onLoadEnd use them.
		mListPanel = getView().findViewById(android.R.id.list);
		mLoadingPanel = getView().findViewById(R.id.loading_container);
		mListEmptyText = (TextView) getView().findViewById(R.id.list_empty);
		updateUI();
	}

	protected void onLoadEnd() {
		// When detached, nothing is shown and no listener is told.
		FragmentActivity activity = getActivity();
		if (activity != null) {
			setListAdapter(mAdapter);
			
			// show the empty text only when the adapter has no items
			mListEmptyText.setVisibility((mAdapter.getCount() > 0) ? View.GONE
					: View.VISIBLE);

			mLoadingPanel.startAnimation(AnimationUtils.loadAnimation(activity,
					android.R.anim.fade_out));
			mLoadingPanel.setVisibility(View.GONE);

			mListPanel.startAnimation(AnimationUtils.loadAnimation(activity,
					android.R.anim.fade_in));
			mListPanel.setVisibility(View.VISIBLE);
			
			// notify the owner of change its UI, such as setting button state.
			// the owner should already registered its listener, or it won't
			// work here.
			notifyListChangeListener();
		}
	}

	protected void onLoadStart() {
		final Activity activity = getActivity();
		if (activity != null) {
			mListPanel.setVisibility(View.GONE);
			mLoadingPanel.setVisibility(View.VISIBLE);
			mListEmptyText.setVisibility(View.GONE);
			// No selection is allowed while the list is loading.
			getListView().setChoiceMode(ListView.CHOICE_MODE_NONE);
		}
	}

	protected void notifyListChangeListener() {
		if (mListChangeListener != null) {
			// Runs after setListAdapter, so the count matches the list now shown.
			mListChangeListener.onListChange(mAdapter.getCount());
		}
	}

	public void registerOnListChangeListener(OnListDataChangeListener l) {
		// Only one listener is kept; registering replaces the previous one.
		mListChangeListener = l;
	}

	public void unregisterOnListChangeListener() {
		mListChangeListener = null;
	}

	/**
	 * This method will call createAppAdapter(). Notice: Adapter maybe want to
	 * use application's context, so we make sure the fragment is attached to
	 * parent.
	 */
	protected void updateUI() {
		// The loading state goes to the UI thread while createAppAdapter runs on a background
		// thread; the result is applied only if the fragment is still attached.
		final Activity activity = getActivity();
		if (activity != null) {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					onLoadStart();
				}
			});

			AsyncExecutor.execute(new Runnable() {
				@Override
				public void run() {
					final BaseAdapter adapter = createAppAdapter();
					if (getActivity() != null) {
						UiThreadUtils.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// mAdapter is replaced only on the UI thread, right before
								// onLoadEnd reads it.
								mAdapter = adapter;
								onLoadEnd();
							}
						});
					}
				}
			});
		}
	}

	/**
	 * The owner create this listener to listen to the list change. It can
	 * control over the UI according to the change.
	 * */
	protected static interface OnListDataChangeListener {
		/*
		 * This method will be called when the list is changed, the parameter
		 * count means the current number of list.
		 */
		public void onListChange(final int count);
	}

}
