/*
 * Shows a floating assistant panel with a horizontal row of item views built from an adapter, plus
 * positive, negative and more-info buttons. updateList loads data on a background executor.
 * startLoadData posts startLoad to the UI thread, which shows the loading panel and disables the
 * list and the two main buttons. The subclass hook initListAdapter then fills the adapter, and
 * endLoadData posts endLoad, which rebuilds the row and restores the controls. Update requests
 * that arrive during a load collapse into one follow-up load, and mIsCreated (true between
 * onCreate and onDestroy) decides whether the posted UI steps touch any views.
 */
package com.zenrivio.assistant.ui;

import android.content.Context;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.intel.android.concurrent.AsyncExecutor;
import com.intel.android.concurrent.UiThreadUtils;
import com.intel.android.log.Logger;
import com.zenrivio.floatingwindow.AbstractBaseAssistantView;
import com.zenrivio.resources.R;

import java.util.concurrent.atomic.AtomicBoolean;

public class BODetailsWindowBase extends AbstractBaseAssistantView implements
View.OnClickListener {

	/**
	 * Layout resource inflated into this view by the constructor; onInitializeAttributes sets it.
	 */
	protected int mLayout;
	protected BaseAdapter mHListAdapter;
	private LinearLayout mHListView;
	private View mListEmptyView;
	private View mListLoadingView;

	public static final int BUTTON_TYPE_POSITIVE = 0;
	public static final int BUTTON_TYPE_NEGATIVE = 1;
	public static final int BUTTON_TYPE_MORE_INFO = 2;

	private static final String TAG = "DetailsWindow";
	/**
	 * Set in onCreate and cleared in onDestroy; the UI steps posted by a load only run while it is
	 * true.
	 */
	private AtomicBoolean mIsCreated = new AtomicBoolean(false);
	/**
	 * True from the moment a load is scheduled until endLoadData's UI-thread step clears it.
	 */
	private AtomicBoolean mIsUpdating = new AtomicBoolean(false);
	/**
	 * Records that updateList was called during a load, so endLoadData starts exactly one more
	 * load.
	 */
	private AtomicBoolean mNeedUpdate = new AtomicBoolean(false);

	public BODetailsWindowBase(Context context) {
		this(context, null);
	}

	public BODetailsWindowBase(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public BODetailsWindowBase(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Must run before inflate so that mLayout holds a layout id; subclasses override
		// onInitializeAttributes to pick another layout.
		onInitializeAttributes();

		final LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(mLayout, this);
	}

	/**
	 * Rebuilds the whole row on each load, passing a null convertView so every item gets a new
	 * view. Each child's listener reports its captured position and the adapter's item id to
	 * onListChildClick.
	 */
	private void addSensorsView() {
		mHListView.removeAllViews();
		for (int i = 0; i < mHListAdapter.getCount(); i++) {
			View child = mHListAdapter.getView(i, null, mHListView);
			mHListView.addView(child);
			final int position = i;
			child.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onListChildClick(mHListView, v, position,
							mHListAdapter.getItemId(position));
				}
			});
		}
	}

	/**
	 * Runs on the UI thread after every load, whether it failed or not. endLoad is skipped once
	 * the window is destroyed, but mIsUpdating is still cleared so that later updateList calls can
	 * start.
	 */
	private void endLoadData() {
		UiThreadUtils.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mIsCreated.get()) {
					endLoad();
				}
				mIsUpdating.set(false);
				if (mNeedUpdate.get()) {
					mNeedUpdate.set(false);
					updateList();
				}
			}
		});
	}

	private void initListView() {
		mHListView = (LinearLayout) findViewById(R.id.HorizontalList);
		mListEmptyView = findViewById(R.id.empty_panel);
		mListLoadingView = findViewById(R.id.loading_panel);
		// Starts the first load as soon as the list views are found.
		this.updateList();
	}

	private void startLoadData() {
		UiThreadUtils.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mIsCreated.get()) {
					startLoad();
				}
			}
		});
	}

	/*
	 * Called when loadData end
	 */
	protected void endLoad() {
		Logger.debug(TAG, "endLoad");
		addSensorsView();
		// An empty adapter shows the empty panel and leaves the list disabled, as startLoad left
		// it.
		if (mHListAdapter.getCount() <= 0) {
			mListEmptyView.setVisibility(View.VISIBLE);
		} else {
			mHListView.setEnabled(true);
		}
		mListLoadingView.setVisibility(View.GONE);
		setEnable(BUTTON_TYPE_POSITIVE, true);
		setEnable(BUTTON_TYPE_NEGATIVE, true);
		updateViewLayout();
	}

	protected void initListAdapter() {
	}

	/**
	 * Compares the touch's raw screen coordinates with the view's on-screen bounds. For example, a
	 * view at (100, 200) with size 50x40 covers x 100–149 and y 200–239, because Rect.contains
	 * excludes the right and bottom edges.
	 */
	protected boolean isContainInView(MotionEvent ev, View Deleteview) {
		Rect outRect = new Rect();
		int[] location = new int[2];
		Deleteview.getLocationOnScreen(location);
		outRect.set(location[0], location[1], location[0]
				+ Deleteview.getWidth(), location[1] + Deleteview.getHeight());
		if (outRect.contains((int) ev.getRawX(), (int) ev.getRawY())) {
			return true;
		}
		return false;
	}

	public void onButtonClick(int id) {
	}

	/**
	 * onCreate registers this as the listener of all three buttons; this method maps each id to
	 * its BUTTON_TYPE constant for onButtonClick and ignores any other id.
	 */
	@Override
	public void onClick(View v) {
		int i = v.getId();
		if (i == R.id.negative) {
			onButtonClick(BUTTON_TYPE_NEGATIVE);
		} else if (i == R.id.positive) {
			onButtonClick(BUTTON_TYPE_POSITIVE);
		} else if (i == R.id.moreinfo) {
			onButtonClick(BUTTON_TYPE_MORE_INFO);
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set before initListView starts the first load, so that load's posted startLoad and
		// endLoad are not skipped.
		mIsCreated.set(true);
		initListView();
		this.setNegative(getResources().getString(R.string.assistant_keep_all),
				this);
		this.setPositive(getResources().getString(R.string.assistant_remove_all),
				this);
		this.setMoreInfo(getResources().getText(R.string.assistant_more_info),
				this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mIsCreated.set(false);
		// Cleared after mIsCreated is false; endLoad, which reads the adapter, only runs while
		// mIsCreated is true.
		mHListAdapter = null;
	}

	protected void onInitializeAttributes() {
		mLayout = R.layout.assistant_bo_sliding_down_panel;
	}

	@Override
	public void onLicenseChanged() {
	}

	public void onListChildClick(LinearLayout hListView, View v, int position,
			long id) {
	}

	public void setButtonGone(int type) {
		if (type == BUTTON_TYPE_NEGATIVE) {
			findViewById(R.id.negative).setVisibility(View.GONE);
		} else if (type == BUTTON_TYPE_MORE_INFO) {
			findViewById(R.id.moreinfo).setVisibility(View.GONE);
		} else if (type == BUTTON_TYPE_POSITIVE) {
			findViewById(R.id.positive).setVisibility(View.GONE);
		}
	}

	public void setButtonText(int type, int id) {
		if (type == BUTTON_TYPE_NEGATIVE) {
			((Button) findViewById(R.id.negative)).setText(id);
		} else if (type == BUTTON_TYPE_MORE_INFO) {
			((TextView) findViewById(R.id.moreinfo)).setText(id);
		} else if (type == BUTTON_TYPE_POSITIVE) {
			((Button) findViewById(R.id.positive)).setText(id);
		}
	}

	public void setButtonVisible(int type) {
		if (type == BUTTON_TYPE_NEGATIVE) {
			findViewById(R.id.negative).setVisibility(View.VISIBLE);
		} else if (type == BUTTON_TYPE_MORE_INFO) {
			findViewById(R.id.moreinfo).setVisibility(View.VISIBLE);
		} else if (type == BUTTON_TYPE_POSITIVE) {
			findViewById(R.id.positive).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Handles only the positive and negative buttons; BUTTON_TYPE_MORE_INFO or any other value
	 * changes nothing.
	 */
	protected void setEnable(int type, boolean enabled) {
		View v = null;
		if (type == BUTTON_TYPE_POSITIVE) {
			v = findViewById(R.id.positive);
		} else if (type == BUTTON_TYPE_NEGATIVE) {
			v = (Button) findViewById(R.id.negative);
		}
		if (v != null) {
			v.setEnabled(enabled);
		}
	}

	public void setListTitleText(int strRes) {
		((TextView) findViewById(R.id.list_title)).setText(strRes);
	}

	public void setListTitleVisible(int visibility) {
		((TextView) findViewById(R.id.list_title)).setVisibility(visibility);
	}

	public void setMoreInfo(CharSequence text,
			android.view.View.OnClickListener listener) {
		TextView moreInfo = (TextView) findViewById(R.id.moreinfo);
		// Null or empty text hides the view instead of showing a blank label; setNegative and
		// setPositive follow the same rule.
		if (TextUtils.isEmpty(text)) {
			moreInfo.setVisibility(View.GONE);
		} else {
			moreInfo.setVisibility(View.VISIBLE);
			moreInfo.setText(text);
			moreInfo.setOnClickListener(listener);
		}
	}

	public void setNegative(String text,
			android.view.View.OnClickListener listener) {
		Button negative = (Button) findViewById(R.id.negative);
		if (TextUtils.isEmpty(text)) {
			negative.setVisibility(View.GONE);
		} else {
			negative.setVisibility(View.VISIBLE);
			negative.setText(text);
			negative.setOnClickListener(listener);
		}
	}

	public void setPositive(String text,
			android.view.View.OnClickListener listener) {
		Button positive = (Button) findViewById(R.id.positive);
		if (TextUtils.isEmpty(text)) {
			positive.setVisibility(View.GONE);
		} else {
			positive.setVisibility(View.VISIBLE);
			positive.setText(text);
			positive.setOnClickListener(listener);
		}
	}

	public void setText(String strRes) {
		((TextView) findViewById(R.id.panel)).setText(strRes);
	}

	protected void startLoad() {
		Logger.debug(TAG, "startLoad");
		mHListView.setEnabled(false);
		mListEmptyView.setVisibility(View.GONE);
		mListLoadingView.setVisibility(View.VISIBLE);
		setEnable(BUTTON_TYPE_POSITIVE, false);
		setEnable(BUTTON_TYPE_NEGATIVE, false);
		updateViewLayout();
	}

	/**
	 * If a load is already running, this only records that another is needed. Otherwise it marks a
	 * load as running and runs it on AsyncExecutor. The running flag is only cleared in
	 * endLoadData on the UI thread.
	 */
	public void updateList() {
		if (mIsUpdating.get()) {
			mNeedUpdate.set(true);
		} else {
			mIsUpdating.set(true);
			AsyncExecutor.execute(new Runnable() {
				@Override
				public void run() {
					// Cleared here because this load reads current data, which makes any earlier
					// pending request redundant.
					mNeedUpdate.set(false);
					startLoadData();
					// Exceptions from initListAdapter are logged and swallowed. The finally block
					// makes sure endLoadData always runs, so the running flag is reset and the
					// panel leaves its loading state.
					try {
						initListAdapter();
					} catch (Exception e) {
						Logger.debug(TAG, "exception happened when load data ", e);
					} finally {
						endLoadData();
					}
				}
			}, 1);
		}

	}
}
