/*
 * Extends the status feature fragment with a progress pane. It swaps in the progress layout during
 * attribute setup, caches the pane's views once the view exists, and lets callers update the bar,
 * title, summary and pane visibility.
 */
package com.zenrivio.fragment.toolkit;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenrivio.resources.R;

public class ProgressStatusFeatureFragment extends StatusFeatureFragment {
	private ProgressBar progress;
	private View progressPane;
	protected View mCancelBtn;
	private TextView progressTitle,progressSummary;

	/* (non-Javadoc)
	 * @see com.zenrivio.fragment.toolkit.StatusFeatureFragment#onInitializeAttributes(android.content.Context)
	 */
	@Override
	protected void onInitializeAttributes(Context context) {
		super.onInitializeAttributes(context);
		
		// Set after super so it replaces any layout the superclass chose.
		mAttrLayout = R.layout.progress_feature_fragment;
	}

	/* (non-Javadoc)
	 * @see com.zenrivio.fragment.toolkit.StatusFeatureFragment#onViewCreated(android.view.View, android.os.Bundle)
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		progress = (ProgressBar)view.findViewById(R.id.progress_bar);
		progressPane = view.findViewById(R.id.scanPane);
		progressTitle = (TextView) view.findViewById(R.id.scanDesc);
		progressSummary = (TextView) view.findViewById(R.id.scanCount);
		mCancelBtn = view.findViewById(R.id.cancel_button);
	}
    /**
     * These setters do nothing until onViewCreated has found the views, or when the layout lacks
     * them.
     */
    public void setProgress(int max, int prog) {
    	if (progress!=null) {
			// Max is set first because ProgressBar clamps progress to the current max; e.g. prog
			// 150 with old max 100 and new max 200 would otherwise end at 100.
			progress.setMax(max);
			progress.setProgress(prog);
		}
	}
	public void setProgressSummay(CharSequence idx) {
		if(progressSummary!=null )
			progressSummary.setText(idx);
	}
	public void setProgressTitle(CharSequence idx) {
		if(progressTitle!=null) {
			progressTitle.setText(idx);
		}
	}
	public void setProgressVisibility(int visibility) {
		if (progressPane!=null) {
			progressPane.setVisibility(visibility);
		}
	}
}
