/*
 * Base floating panel that shows a horizontal list plus up to three buttons (positive, negative
 * and more-info) and reloads the list off the UI thread. onCreate looks up the list views, wires
 * the click listeners and calls updateList. updateList runs a background task that posts startLoad
 * to the UI thread, builds the subclass adapter through initListAdapter, then posts endLoad. Three
 * atomic flags are shared between these threads: mIsCreated gates UI work on being created,
 * mIsUpdating marks a load in flight, and mNeedUpdate queues one more reload requested meanwhile.
 * Subclasses override onInitializeAttributes, initListAdapter, onButtonClick and the list click
 * hooks.
 */
package com.zenrivio.floatingwindow;

import android.content.Context;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.intel.android.concurrent.AsyncExecutor;
import com.intel.android.concurrent.UiThreadUtils;
import com.intel.android.log.Logger;
import com.zenrivio.resources.R;
import com.zenrivio.widget.HorizontalListView;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class DetailsWindow extends AbstractBaseAssistantView implements
		View.OnClickListener
{
	private static final String TAG = "DetailsWindow";
	public final static int BUTTON_TYPE_POSITIVE = 0;
	public final static int BUTTON_TYPE_NEGATIVE = 1;
	public final static int BUTTON_TYPE_MORE_INFO = 2;

	private HorizontalListView mHListView;
	protected BaseAdapter mHListAdapter;
	private View mListLoadingView;
	private View mListEmptyView;
	protected int mLayout;
	/**
	 * True between onCreate and onDestroy; startLoad and endLoad are skipped when it is false.
	 */
	private AtomicBoolean mIsCreated = new AtomicBoolean(false);
	/**
	 * Set while a load task runs; cleared on the UI thread in endLoadData after endLoad.
	 */
	private AtomicBoolean mIsUpdating = new AtomicBoolean(false);
	/**
	 * Records that updateList was called during a load; any number of such calls collapse into one
	 * extra reload.
	 */
	private AtomicBoolean mNeedUpdate = new AtomicBoolean(false);
	/**
	 * Forwards taps, together with the touch MotionEvent, to the overridable onListChildClick.
	 */
	private HorizontalListView.OnItemClickListener mOnItemSelectedListener = new HorizontalListView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id, MotionEvent me) {
			DetailsWindow.this.onListChildClick(parent, view, position, id, me);
		}
	};
	private AdapterView.OnItemLongClickListener mOnItemLongClickListener = new AdapterView.OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {
			return DetailsWindow.this.onListChildLongClick(parent, view,
					position, id);
		}
	};

	
	/**
	 * Constructor
	 * 
	 * @param context
	 *            the hosting application context
	 */
	public DetailsWindow(Context context) {
		this(context, null);
	}

	/**
	 * Constructor
	 * 
	 * @param context
	 *            the hosting application context
	 * @param attrs
	 *            the attribute set
	 */
	public DetailsWindow(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * Constructor
	 * 
	 * @param context
	 *            the hosting application context
	 * @param attrs
	 *            the attribute set
	 * @param defStyle
	 *            the style attribute
	 */
	public DetailsWindow(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		// Runs before inflation so a subclass can replace mLayout; it runs inside the
		// DetailsWindow constructor, before a subclass's own field initializers, so an override
		// must not rely on them.
		onInitializeAttributes();
		LayoutInflater.from(context).inflate(mLayout, this);
	}

	/**
	 * Initializing attributes
	 */
	protected void onInitializeAttributes() {
		mLayout = R.layout.assistant_sliding_down_panel;
	}

	/**
	 * Called from the background load task so that startLoad touches views on the UI thread;
	 * skipped once onDestroy has cleared mIsCreated.
	 */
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

	private void endLoadData() {
		UiThreadUtils.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (mIsCreated.get()) {
					endLoad();
				}
				// Cleared even when the window was destroyed, so a later updateList can start a
				// new load; a reload queued during this load starts right away.
				mIsUpdating.set(false);
				if (mNeedUpdate.get()) {
					mNeedUpdate.set(false);
					updateList();
				}
			}
		});
	}

	/**
	 * Start loading list data
	 */
	@SuppressWarnings("deprecation")
	protected void startLoad() {
		Logger.debug(TAG, "startLoad");
		// The adapter is detached while initListAdapter builds a new one on another thread; the
		// list stays disabled until endLoad finds items.
		mHListView.setAdapter(null);
		mHListView.setEnabled(false);
		mListEmptyView.setVisibility(View.GONE);
		mListLoadingView.setVisibility(View.VISIBLE);
		setEnable(BUTTON_TYPE_POSITIVE, false);
		setEnable(BUTTON_TYPE_NEGATIVE, false);
		updateViewLayout();
	}

	/**
	 * Creates the list adapter; called on a background thread while the list
	 * data are loaded
	 */
	protected abstract void initListAdapter();

	/**
	 * Called on the UI thread when loading list data has finished
	 */
	protected void endLoad() {

		Logger.debug(TAG, "endLoad");
		mHListView.setAdapter(mHListAdapter);
		// With zero items the empty panel shows and the list stays disabled from startLoad; the
		// buttons are re-enabled either way.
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

	/**
	 * Show the empty view
	 */
	public void showEmptyView() {
		if (null != mListEmptyView) {
			mListEmptyView.setVisibility(View.VISIBLE);
		}
	}

	public void setListTitleVisible(int visible) {
		TextView view = (TextView) findViewById(R.id.list_title);
		view.setVisibility(visible);
	}

	public void setListTitleText(int toResId) {
		TextView view = (TextView) findViewById(R.id.list_title);
		view.setText(toResId);
	}

	public void setText(String text) {
		TextView view = (TextView) findViewById(R.id.panel);
		view.setText(text);
	}

	/**
	 * btnID takes a BUTTON_TYPE_* value and any other value is ignored; setButtonText and
	 * setButtonVisible follow the same rule.
	 */
	public void setButtonGone(int btnID) {
		if (btnID == BUTTON_TYPE_NEGATIVE) {
			View btn = findViewById(R.id.negative);
			btn.setVisibility(View.GONE);
		} else if (btnID == BUTTON_TYPE_MORE_INFO) {
			View btn = findViewById(R.id.moreinfo);
			btn.setVisibility(View.GONE);
		} else if (btnID == BUTTON_TYPE_POSITIVE) {
			View btn = findViewById(R.id.positive);
			btn.setVisibility(View.GONE);
		}
	}

	public void setButtonText(int btnID, int textResId) {
		if (btnID == BUTTON_TYPE_NEGATIVE) {
			Button btn = (Button) findViewById(R.id.negative);
			btn.setText(textResId);
		} else if (btnID == BUTTON_TYPE_MORE_INFO) {
			TextView btn = (TextView) findViewById(R.id.moreinfo);
			btn.setText(textResId);
		} else if (btnID == BUTTON_TYPE_POSITIVE) {
			Button btn = (Button) findViewById(R.id.positive);
			btn.setText(textResId);
		}
	}

	public void setButtonVisible(int btnID) {
		if (btnID == BUTTON_TYPE_NEGATIVE) {
			View btn = findViewById(R.id.negative);
			btn.setVisibility(View.VISIBLE);
		} else if (btnID == BUTTON_TYPE_MORE_INFO) {
			View btn = findViewById(R.id.moreinfo);
			btn.setVisibility(View.VISIBLE);
		} else if (btnID == BUTTON_TYPE_POSITIVE) {
			View btn = findViewById(R.id.positive);
			btn.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onClick(View view) {
		// Maps the three button ids to BUTTON_TYPE_* values; onCreate registers this window as
		// their click listener.
		int viewId = view.getId();
		if (viewId == R.id.negative) {
			onButtonClick(BUTTON_TYPE_NEGATIVE);
		} else if (viewId == R.id.positive) {
			onButtonClick(BUTTON_TYPE_POSITIVE);
		} else if (viewId == R.id.moreinfo) {
			onButtonClick(BUTTON_TYPE_MORE_INFO);
		}
	}

	/**
	 * Does nothing by default; subclasses override it to react to a button.
	 */
	public void onButtonClick(int btnID) {

	}

	@Override
	public void onCreate() {
		super.onCreate();
		mIsCreated.set(true);

		initListView();

		// Labels come from string resources; setNegative, setPositive and setMoreInfo hide a
		// button whose label is empty.
		setNegative(getResources().getString(R.string.assistant_keep_all), this);
		setPositive(getResources().getString(R.string.assistant_remove_all),
				this);
		setMoreInfo(getResources().getText(R.string.assistant_more_info), this);
	}

	/**
	 * Initializing the list view
	 */
	private void initListView() {
		mHListView = (HorizontalListView) findViewById(R.id.HorizontalList);
		mListEmptyView = findViewById(R.id.empty_panel);
		mListLoadingView = findViewById(R.id.loading_panel);

		mHListView.setItemClickListener(mOnItemSelectedListener);
		mHListView.setOnItemLongClickListener(mOnItemLongClickListener);

		// Starts the first load only after the fields above are bound, since startLoad and endLoad
		// dereference them.
		updateList();
	}

	public void setNegative(String name, View.OnClickListener listener) {
		Button view = (Button) findViewById(R.id.negative);
		if (TextUtils.isEmpty(name)) {
			view.setVisibility(View.GONE);
		} else {
			view.setVisibility(View.VISIBLE);
			view.setText(name);
			view.setOnClickListener(listener);
		}
	}

	public void setPositive(String name, View.OnClickListener listener) {
		Button view = (Button) findViewById(R.id.positive);
		if (TextUtils.isEmpty(name)) {
			view.setVisibility(View.GONE);
		} else {
			view.setVisibility(View.VISIBLE);
			view.setText(name);
			view.setOnClickListener(listener);
		}
	}

	public void setMoreInfo(CharSequence name, View.OnClickListener listener) {
		TextView view = (TextView) findViewById(R.id.moreinfo);
		if (TextUtils.isEmpty(name)) {
			view.setVisibility(View.GONE);
		} else {
			view.setVisibility(View.VISIBLE);
			view.setText(name);
			view.setOnClickListener(listener);
		}
	}

	/**
	 * Only the positive and negative buttons are handled; the more-info view keeps its enabled
	 * state.
	 */
	protected void setEnable(int buttonType, boolean enable) {
		View view = null;

		if (buttonType == BUTTON_TYPE_POSITIVE) {
			view = findViewById(R.id.positive);
		} else if (buttonType == BUTTON_TYPE_NEGATIVE) {
			view = (Button) findViewById(R.id.negative);
		}

		if (null != view) {
			view.setEnabled(enable);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		mHListView.setItemClickListener(null);
		mHListView.setOnItemLongClickListener(null);

		mIsCreated.set(false);
		mHListAdapter = null;
	}

	/**
	 * Override this
	 */
	public void onListChildClick(AdapterView<?> parent, View view, int position,
			long id, MotionEvent me) {

	}

	/**
	 * Override this
	 */
	public boolean onListChildLongClick(AdapterView<?> adapterView, View view,
			int pos, long id) {
		return false;
	}
	
	@Override
	public void onLicenseChanged(){
		
	}

	/**
	 * Refresh list view
	 */
	public void updateList() {
		// If a load is running, only mark that another is needed; endLoadData starts it when the
		// current one finishes.
		if (mIsUpdating.get()) {
			mNeedUpdate.set(true);
		} else {
			mIsUpdating.set(true);
			// Order inside the task: show the loading state, build the adapter on this background
			// thread, then publish it on the UI thread.
			AsyncExecutor.execute(new Runnable() {

				@Override
				public void run() {
					// Cleared before the adapter is built, so requests that arrive after this
					// point trigger one more reload.
					mNeedUpdate.set(false);
					startLoadData();
					initListAdapter();
					endLoadData();
				}
			}, 1);
		}
	}

	/**
	 * Compares the event's raw screen coordinates with the view's on-screen bounds. Rect.contains
	 * includes left and top but excludes right and bottom: a 50x30 view at (100, 200) contains
	 * (149, 229) but not (150, 229).
	 */
	protected boolean isContainInView(MotionEvent ev, View view) {
		Rect rect = new Rect();
		int[] position = new int[2];
		view.getLocationOnScreen(position);
		int left = position[0];
		int right = left + view.getWidth();
		int top = position[1];
		int bottom = top + view.getHeight();
		rect.set(left, top, right, bottom);
		int x = (int) ev.getRawX();
		int y = (int) ev.getRawY();
		if (rect.contains(x, y)) {
			return true;
		} else {
			return false;
		}
	}
}
