/*
 * Base list fragment that inflates a list-with-progress layout and switches between a progress
 * view and the list. showProgressView shows the progress view and disables the list while work
 * runs. hideProgressView hides it again, re-enables the list and refreshes the options menu.
 * Subclasses choose the layout through getContentViewResourceId, which onInitializeAttributes
 * copies into mAttrLayout.
 */
package com.zenrivio.csf.fragments;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.intel.android.log.Logger;
import com.zenrivio.fragment.toolkit.SubPaneFragment;
import com.zenrivio.resources.R;

public class ProgressListFragment extends SubPaneFragment {
	public static final String INTENT_EXTRA_SUBTITLE = "subTitle";
	public static final String HELP_CONTEXT = "CSF";
	public static final String TUTORIAL_CONTEXT = "CSF";
	private static final String TAG = "ProgressListFragment";

	/**
	 * Walks the whole view tree recursively, descending only into ViewGroups. EditText fields also
	 * lose focusability, so a disabled field cannot take focus from touch or keys.
	 */
	private static final void dispatchSetEnabled(View v, boolean enabled) {
		v.setEnabled(enabled);
		if (v instanceof EditText) {
			v.setFocusable(enabled);
			v.setFocusableInTouchMode(enabled);
		} else {
			if (v instanceof ViewGroup) {
				ViewGroup parent = (ViewGroup) v;
				for (int i = 0; i < parent.getChildCount(); i++) {
					dispatchSetEnabled(parent.getChildAt(i), enabled);
				}
			}
		}
	}

	protected void disableMainView() {
		// Requires the fragment view to exist, because getView() is dereferenced directly; a
		// layout without csf_main_view is silently ignored.
		View mainView = getView().findViewById(R.id.csf_main_view);
		if (null != mainView) {
			dispatchSetEnabled(mainView, false);
		}
	}

	protected void enableMainView() {
		View mainView = getView().findViewById(R.id.csf_main_view);
		if (null != mainView) {
			dispatchSetEnabled(mainView, true);
		}
	}

	protected int getContentViewResourceId() {
		Logger.d(TAG, "getContentViewResourceId () ========");
		return R.layout.csf_list_with_progress;
	}

	protected ListAdapter getListAdapter() {
		ListView listView = getListView();
		return (null != listView) ? listView.getAdapter() : null;
	}

	protected ListView getListView() {
		View v = getView();
		// Returns null before the view is created; the cast requires the android.R.id.list view to
		// be a ListView.
		return (null != v) ? (ListView) v.findViewById(android.R.id.list)
				: null;
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	protected void hideProgressView() {
		View progressView = getView().findViewById(R.id.csf_progress_view);
		if (null != progressView) {
			progressView.setVisibility(View.GONE);
		}

		ListView listView = getListView();
		if (null != listView) {
			listView.setEnabled(true);
		}

		// invalidateOptionsMenu exists only from API 11, so older devices skip the menu refresh;
		// the TargetApi annotation covers this call.
		if (Build.VERSION.SDK_INT >= 11) {
			getActivity().invalidateOptionsMenu();
		}
	}

	@Override
	protected void onInitializeAttributes(Context context) {
		super.onInitializeAttributes(context);
		// Calls the possibly overridden getContentViewResourceId, so subclasses choose the
		// inflated layout here.
		mAttrLayout = getContentViewResourceId();
	}

	protected void setEmptyViewText(CharSequence inText) {
		View emptyView = getView().findViewById(android.R.id.empty);
		if (null != emptyView && emptyView instanceof TextView) {
			TextView textView = (TextView) emptyView;
			textView.setText(inText);
			if (Logger.isLoggable(TAG, android.util.Log.DEBUG)) {
				Logger.d(TAG, "setEmptyViewText () :" + inText);
			}
		}
	}

	protected void setListAdapter(ListAdapter adapter) {
		ListView listView = getListView();
		if (null != listView) {
			listView.setAdapter(adapter);
		}
	}

	protected void showProgressView() {
		View progressView = getView().findViewById(R.id.csf_progress_view);
		if (null != progressView) {
			progressView.setVisibility(View.VISIBLE);
		}

		ListView listView = getListView();
		if (null != listView) {
			listView.setEnabled(false);
		}
	}
}
