/*
 * Lists the threats found by a scan so the user can select some and then remove or keep them one
 * after another. On creation it collects threats for the infected objects on a background
 * executor, sorts them by recorded time and posts them to the UI thread. It also registers as a
 * threat observer, so added, changed and removed callbacks keep mThreatList and the selection in
 * step. Remove or Keep sets mActionRunning and starts ActionRunner, which passes one selected
 * threat at a time to the threat manager. Each finished action calls back into the runner for the
 * next threat until none remain or the flag is cleared.
 */
package com.zenrivio.vsmandroid;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.intel.android.concurrent.AsyncExecutor;
import com.intel.android.log.Logger;
import com.zenrivio.app.AlertDialog;
import com.zenrivio.app.ToastUtils;
import com.zenrivio.dsf.common.ActionType;
import com.zenrivio.dsf.common.ContentType;
import com.zenrivio.dsf.scan.core.Threat;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportManager;
import com.zenrivio.report.ReportManagerDelegate;
import com.zenrivio.report.builder.ReportBuilder;
import com.zenrivio.resources.R;
import com.zenrivio.share.manager.ShareManager;
import com.zenrivio.vsm.VSMGlobalObserver;
import com.zenrivio.vsm.common.ThreatParser;
import com.zenrivio.vsm.config.Customization;
import com.zenrivio.vsm.sdk.ThreatMgr;
import com.zenrivio.vsm.sdk.VirusScanMgr;
import com.zenrivio.vsmandroid.sysbase.ActivityEx;
import com.ixsarix.utils.CommonPhoneUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class ThreatListView extends ActivityEx implements ThreatMgr.ThreatObserver {
	
	private static final String TAG = "ThreatListView";
	protected Context mContext = null;
	protected int mScanStatus = 0;
	/**
	 * True while a keep or remove batch runs. It is set by the Remove/Keep buttons and cleared by
	 * ActionRunner.clean, onDestroy and the back key. While it is true, button and row clicks are
	 * ignored and Keep/Remove stay disabled.
	 */
	protected final AtomicBoolean mActionRunning = new AtomicBoolean(false);
	/**
	 * True from onCreate until the background load hands its results to the UI. While it is true,
	 * updateUI shows the loading panel instead of the banner and button bar.
	 */
	protected boolean mIsLoadingThreats = false;
	private static final String REMOVE_CLICKED = "remove_click";
	/**
	 * Rows shown by the adapter, which reads it directly. The load and the observer callbacks
	 * change it inside runOnUiThread.
	 */
	protected final List<Threat> mThreatList = new ArrayList<Threat>();
	/**
	 * Selected threats in the order they were added, which is also the order ActionRunner
	 * processes them. contains and remove rely on Threat equality.
	 */
	protected final ConcurrentLinkedQueue<Threat> mSelectedThreatList = new ConcurrentLinkedQueue<Threat>();
	private ThreatListViewAdapter mThreatViewAdapter = null;
	private ListView mThreatListView = null;
	private ThreatMgr mThreatMgr;
	/**
	 * If a subclass sets this before the background load runs, only these objects are listed
	 * instead of every infected object the threat manager reports.
	 */
	protected List<String> mInfectedObjsUri;
	
	private static final int DIALOG_ID_HELP = 1;
	private View mLoadingPanel;
	private View mTopBanner;
	private View mBtnPannel;
	/**
	 * While paused, updateUI returns at once and the observer callbacks change the lists without
	 * redrawing. onResume calls updateUI to catch up.
	 */
	private boolean mIsPaused = false;

	/**
	 * The handler for handling the action listen.
	 */
	private InfectedObjActionListener mActionListener = new InfectedObjActionListener() {
		// Called when the threat manager finishes the action on mActionRunner.mCurrItem. On
		// failure it picks a toast by action type. Then it calls doAction again in every case, so
		// the batch moves on to the next selected threat.
		@Override
		public void onActionFinished(String actionType, boolean result)
		{
			super.onActionFinished(actionType, result);
			int fbMsgId = 0;
			if (result == false)
			{
				if (actionType.equals(ActionType.Delete
						.getTypeString()))
				{
					fbMsgId = R.string.vsm_str_fail_to_remove_threat;
				}
				else if (actionType.equals(ActionType.Trust
						.getTypeString()))
				{
					// A failed Trust on a Suspicious or PUP threat gets the keep-failed message.
					// Any other type gets the keep-invalid message.
					if (mActionRunner.mCurrItem.getType().equals(
							Threat.Type.Suspicious)
							|| mActionRunner.mCurrItem.getType().equals(
									Threat.Type.PUP))
					{
						fbMsgId = R.string.vsm_str_keep_infected_fail;                        
					}
					else
					{
						fbMsgId = R.string.vsm_str_keep_infected_invalid;
					}
				}
			}
			// fbMsgId stays 0 on success, and for action types other than Delete and Trust, so no
			// toast is shown then.
			if (fbMsgId > 0)
			{
				showResultToast(mContext, mActionRunner.mCurrItem, fbMsgId);
			}
			// This call drives the batch forward: each finished item leads to the next doAction.
			// No further button press is needed until the snapshot runs out.
			mActionRunner.doAction(actionType);
		}
	};
	
	private final ActionRunner mActionRunner = new ActionRunner();
	
	/**
	 * Walks a snapshot of the selection, taking one threat per doAction call. An mProcessIndex of
	 * 0 marks the start of a batch, and SYNC_LIST makes doAction calls run one at a time.
	 */
	private class ActionRunner {

		private String mActionType = null;
		private Threat mCurrItem = null;
		private Object SYNC_LIST = new Object();
		private List<Threat> mProcessList = null;
		private int mProcessIndex = 0;
		
		/**
		 * Example with three selected threats: the button's call takes item 0, and each finish
		 * callback takes items 1 and 2. The fourth call finds nothing, so clean resets the state,
		 * clears mActionRunning and updateUI re-enables the buttons. If the flag was cleared
		 * meanwhile by the back key or onDestroy, the next call also cleans up and drops the item
		 * it fetched.
		 */
		public void doAction(String actionType) {
			synchronized (SYNC_LIST) {
				mCurrItem = findCurrent();
				if (mCurrItem != null && mActionRunning.get()) {
					mActionType = actionType;
					// Redrawing here, while mActionRunning is true, shows Keep and Remove as
					// disabled for the whole batch.
					updateUI();	
					// Only Delete and Trust are handed to the threat manager.
					if (actionType.equals(ActionType.Delete
							.getTypeString())
							|| actionType
									.equals(ActionType.Trust
											.getTypeString())) {
						mActionListener.UpdateActionListener(mContext, mCurrItem);
						if( mThreatMgr != null) {
							mThreatMgr.processThreat(mActionType, mCurrItem, ThreatListView.this, mActionListener);
						}
					}
				} else {
					clean();
					updateUI();
				}
			}
		}
		
		/**
		 * At index 0 it copies the selected queue into a new list, so selection changes during a
		 * batch do not affect it. Later calls read from that copy by index. It returns null when
		 * the copy is exhausted or the selection was empty at the start.
		 */
		private Threat findCurrent() {
			Threat currItem = null;
			if (mProcessIndex == 0) {
				mProcessList = new LinkedList<Threat>(mSelectedThreatList);
				if (mProcessList.size() > 0) {
					currItem = mProcessList.get( mProcessIndex++ );
				}
			} else {
				if (mProcessIndex < mProcessList.size()) {
					currItem = mProcessList.get(mProcessIndex++);
				}
			}
			return currItem;
		}
		
		/**
		 * Resetting mProcessIndex to 0 makes the next batch take a fresh snapshot. Clearing
		 * mActionRunning unblocks clicks and lets refreshButtonBar enable Keep/Remove again.
		 */
		private void clean() {
			mActionType = null;
			mCurrItem = null;
			mProcessList = null;
			mProcessIndex = 0;
			mActionRunning.set( false );
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The application context is used for the threat manager lookup, toasts, reports and the
		// global observer.
		mContext = getApplicationContext();
		mIsLoadingThreats = true;
		if (null != mContext) {
			// The threat manager is looked up by name and may be null. Each later use in this
			// class checks for that.
			mThreatMgr = (ThreatMgr) VirusScanMgr.getInstance(mContext).getVsmMgr("sdk:ThreatMgr");
		}
		setContentView(R.layout.vsm_threat_listview);
		ImageView imageView = (ImageView) findViewById(R.id.id_banner_help);
		if (null != imageView) {
			imageView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					showDialog(DIALOG_ID_HELP);
				}
			});
		}

		mThreatListView = (ListView) findViewById(R.id.id_threat_listview);
		mThreatViewAdapter = new ThreatListViewAdapter();
		mThreatListView.setAdapter(mThreatViewAdapter);
		mThreatListView.setOnItemClickListener(new ListItemOnClickListener());
		// Selection itself is tracked in mSelectedThreatList through the row checkboxes.
		mThreatListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

		Button btnCommon = (Button) findViewById(R.id.id_btn_close);
		btnCommon.setOnClickListener(new ButtonOnClickListener(
				ButtonOnClickListener.CMD_CLOSE));

		btnCommon = (Button) findViewById(R.id.btn_selectall);
		btnCommon.setOnClickListener(new ButtonOnClickListener(
				ButtonOnClickListener.CMD_SELECT_ALL));

		btnCommon = (Button) findViewById(R.id.btn_keep);
		btnCommon.setOnClickListener(new ButtonOnClickListener(
				ButtonOnClickListener.CMD_KEEP));

		btnCommon = (Button) findViewById(R.id.btn_remove);
		btnCommon.setOnClickListener(new ButtonOnClickListener(
				ButtonOnClickListener.CMD_REMOVE));

		// The loading panel is shown and the banner and button bar hidden until the load finishes
		// and updateUI swaps them.
		mLoadingPanel = findViewById(R.id.loading_container);
		mLoadingPanel.setVisibility(View.VISIBLE);

		mTopBanner = findViewById(R.id.id_infection_banner);
		mBtnPannel = findViewById(R.id.btn_bar);
		mTopBanner.setVisibility(View.GONE);
		mBtnPannel.setVisibility(View.GONE);

		if (null != mThreatMgr) {
			// Registered here and unregistered in onDestroy. Changes arrive through changed, added
			// and removed.
			mThreatMgr.registerThreatChangeObserver(this);
		}
		
		if (Customization.getInstance(this).isFeatureEnabled(Customization.CustomizedFeature.FEATURE_SHOW_SUB_TITLE)) {
			String summatyString = getString(R.string.vsm_str_title_ods_summary);
			CharSequence titleString = getTitle();
			setTitle(titleString + " :: " + summatyString);
		}

		// The load runs in the background. The screen report is sent once per creation.
		initThreatList();
		if (null != mContext)
			reportScreenThreatList(mContext);

		Logger.d(TAG, "onCreate finished");
	}
	
	/**
	 * Runs on AsyncExecutor so the per-object threat queries stay off the UI thread. Only the
	 * final append to mThreatList is posted back to the UI thread.
	 */
	private void initThreatList() {
		AsyncExecutor.getInstance().post(new Runnable() {
			
			@Override
			public void run() {
				
				List<String> allInfectedObjs = (mThreatMgr == null)? null:
					mThreatMgr.getAllInfectedObjList();
				// A list supplied by a subclass takes priority. The threat manager's full list is
				// still fetched first either way.
				if (mInfectedObjsUri == null) {
					loadInfectedObjs(allInfectedObjs);
				} else {
					loadInfectedObjs(mInfectedObjsUri);
				}
			}
			
			// Appends to mThreatList rather than replacing it, then clears the loading flag and
			// redraws on the UI thread.
			private void loadThreatList(final List<Threat> threats) {
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						mThreatList.addAll(threats);
						mIsLoadingThreats = false;
						updateUI();
					}
				});
			}
			
			private void loadInfectedObjs(final List<String> infectedObjs) {
				// A null list (for example, when no threat manager exists) still clears the
				// loading flag. The empty state then shows instead of a permanent loading panel.
				if (infectedObjs == null) {
					mIsLoadingThreats = false;
					// With the flag cleared, updateUI posts its view changes with runOnUiThread
					// even though this runs on the executor thread.
					updateUI();
				} else {
					List<Threat> list = new LinkedList<Threat>();
					for (String infectedObj : infectedObjs) {
						List<Threat> threats = (mThreatMgr == null)? null:
							mThreatMgr.getThreatInObject(infectedObj);
						if (threats != null) {
							list.addAll(threats);
						}
					}
					
					// Sorts ascending by the RecordedTime meta value. A missing or non-numeric
					// value fails to parse and counts as 0, so it sorts first. Example: "200",
					// missing, "100" becomes missing, 100, 200. Collections.sort is stable, so
					// ties keep their gathering order.
					Collections.sort(list, new Comparator<Threat>() {
						@Override
						public int compare(Threat t1, Threat t2) {
							long time1 = 0L;
							try {
								time1 = Long.parseLong(t1.getMeta("ThreatMeta.RecordedTime"));
							} catch (Exception e) {
							}
							long time2 = 0L;
							try {
								time2 = Long.parseLong(t2.getMeta("ThreatMeta.RecordedTime"));
							} catch (Exception e) {
							}
							if (time1 < time2) {
								return -1;
							} else if (time1 > time2) {
								return 1;
							}
							return 0;
						}
					});
					
					loadThreatList(list);
				}
			}
		});
	}
	
	/**
	 * A row tap opens the threat details, but only while no batch runs. Selection is handled by
	 * the row checkbox instead.
	 */
	private class ListItemOnClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			if (Logger.isLoggable(TAG, android.util.Log.DEBUG)) Logger.d(TAG,
					"onItemClick " + parent + ", view " + view + ", " + position
					+ ", " + id);

			if (mActionRunning.get() == false) {
				Threat item = (Threat) parent.getItemAtPosition(position);
				AlertDetails.show(ThreatListView.this, item);
			}
		}

	};

	/**
	 * Backed directly by mThreatList, so callers must call notifyDataSetChanged after changing it.
	 * Item ids are just positions.
	 */
	private class ThreatListViewAdapter extends BaseAdapter {
		public ThreatListViewAdapter() {
		}

		@Override
		public int getCount() {
			return mThreatList.size();
		}

		@Override
		public Object getItem(int position) {
			return getThreat(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * There is a single view type, so any recycled row can be reused for any position.
		 */
		@Override
		public int getItemViewType(int position) {
			return 0;
		}

		/**
		 * Rows are recycled. The checkbox listener is created once per inflated view, so it looks
		 * up the threat through the holder's position, which is updated on every reuse.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final ThreatItemViewHolder newHolder;
			if (convertView == null) {
				convertView = LayoutInflater.from(ThreatListView.this).inflate(
						R.layout.vsm_alert_item, null);
				newHolder = new ThreatItemViewHolder();

				newHolder.m_iPosition = position;
				newHolder.m_ratingBar = convertView
						.findViewById(R.id.app_rating_bar);
				newHolder.m_checkBox = (CheckBox) convertView
						.findViewById(R.id.listview_checkbox);
				newHolder.m_checkBox
						.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

							@Override
							public void onCheckedChanged(
									CompoundButton buttonView,
									boolean isChecked) {

								// Reads the holder's current position rather than the one at
								// inflation, so a recycled row acts on the threat it now shows.
								Threat threat = getThreat(newHolder.m_iPosition);

								if (isChecked) {
									// The contains check keeps a threat from being queued twice,
									// which would make ActionRunner process it twice.
									if (mSelectedThreatList
											.contains(threat) == false) {
										mSelectedThreatList.add(threat);
									}
								} else {
									mSelectedThreatList.remove(threat);
								}

								refreshButtonBar();
							}
						});
				newHolder.m_imageInfected = (ImageView) convertView
						.findViewById(R.id.listview_image_icon);
				newHolder.m_viewObjectName = (TextView) convertView
						.findViewById(R.id.id_alert_object);
				newHolder.m_viewVirus = (TextView) convertView
						.findViewById(R.id.id_alert_virus);
				newHolder.m_imageDetail = (ImageView) convertView
						.findViewById(R.id.details);

				convertView.setTag(newHolder);
			} else {
				newHolder = (ThreatItemViewHolder) convertView.getTag();
				newHolder.m_iPosition = position;
			}

			// refresh UI content.
			Threat threat = getThreat(position);

			if (threat != null) {
				// setChecked can fire the listener above, but it sets the state the selection
				// already has, so the add or remove there changes nothing. It only refreshes the
				// button bar.
				newHolder.m_checkBox.setChecked(mSelectedThreatList
						.contains(threat));

				setItemText(threat, newHolder.m_ratingBar,
						newHolder.m_imageInfected, newHolder.m_viewObjectName,
						newHolder.m_viewVirus);
			}

			// The background depends on the row's place in the list. Example with three rows:
			// position 0 gets first, 1 gets mid and 2 gets last. A lone row gets single.
			if (getCount() == 1) {
				convertView.setBackgroundResource(R.drawable.bg_entry_single);
			} else if (position == 0) {
				convertView.setBackgroundResource(R.drawable.bg_entry_first);
			} else if (position == (getCount() - 1)) {
				convertView.setBackgroundResource(R.drawable.bg_entry_last);
			} else {
				convertView.setBackgroundResource(R.drawable.bg_entry_mid);
			}

			return convertView;
		}

		public class ThreatItemViewHolder {
			CheckBox m_checkBox;
			int m_iPosition;
			View m_ratingBar;
			ImageView m_imageInfected;
			TextView m_viewObjectName;
			TextView m_viewVirus;
			ImageView m_imageDetail;
		}
	}

	@Override
	protected void onResume() {
		mIsPaused = false;
		super.onResume();

		if( mThreatMgr != null ) {
			Runnable action = new Runnable() {
				@Override
				public void run() {
					mThreatMgr.getAllInfectedObjList();
				}
			};
			AsyncExecutor.getInstance().post(action);
		}

		// Redraws anything the observer callbacks skipped while the screen was paused.
		updateUI();

	}
	
	@Override
	protected void onPause() {
		mIsPaused = true;
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		if (Logger.isLoggable(TAG, android.util.Log.DEBUG)) Logger.d(TAG, getClass().getName() + " onDestroy " + this);

		// Clearing the flag makes any pending finish callback's doAction clean up instead of
		// starting another item.
		mActionRunning.set(false);

		if( mThreatMgr != null ) {
			mThreatMgr.unregisterThreatChangeObserver(this);
		}

		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back stops a running batch after its current item, because the next doAction sees the
		// flag cleared.
		if( keyCode == KeyEvent.KEYCODE_BACK ) {
			mActionRunning.set(false);
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Used by the Close button and by unknown button commands. Subclasses may override it.
	 */
	protected void onBack() {
		finish();
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
	}

	/**
	 * Returns early while paused. The loading branch changes views directly. The other branch
	 * wraps its work in runOnUiThread, which runs at once when already on the UI thread.
	 */
	protected void updateUI() {
		if (mIsPaused) {
			return;
		}
		if (mIsLoadingThreats) {
			mLoadingPanel.setVisibility(View.VISIBLE);
			mTopBanner.setVisibility(View.GONE);
			mBtnPannel.setVisibility(View.GONE);
		} else {
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					if (mThreatViewAdapter != null) {
						mThreatViewAdapter.notifyDataSetChanged();
					}
					mLoadingPanel.setVisibility(View.GONE);
					mTopBanner.setVisibility(View.VISIBLE);
					mBtnPannel.setVisibility(View.VISIBLE);
					refreshBanner();
					refreshButtonBar();	
				}
			});
		}		
	}

	/**
	 * Chooses the title by count. With 0 it shows the safe title, icon and banner and attaches the
	 * empty view. With 1 it shows the single-threat text. Otherwise the count goes into the plural
	 * string, for example 3 becomes vsm_str_detected_threats with 3. The subtitle is hidden only
	 * when the list is empty.
	 */
	protected void refreshBanner() {
		final ImageView infectedIcon = (ImageView) findViewById(R.id.id_banner_image);
		final View barView = findViewById(R.id.id_infection_banner);
		final TextView countView = (TextView) findViewById(R.id.id_banner_title);
		final TextView countViewSub = (TextView) findViewById(R.id.id_banner_summary);

		int iResId = R.drawable.ic_risk_hl;
		int iBarResId = R.drawable.bg_banner_risk;

		final int iCount = mThreatList.size();

        if (iCount == 0) {
            countView.setText(getResources().getString(R.string.vsm_str_scan_summary_title_safe));
            countViewSub.setVisibility(View.GONE);
            setEmptyViewText(getString(R.string.vsm_str_threat_list_empty));
            View emptyView = findViewById(android.R.id.empty);
            getListView().setEmptyView(emptyView);
            iResId = R.drawable.ic_safe_hl;
            iBarResId = R.drawable.bg_banner_safe;
        } else if (iCount == 1){
            countView.setText(getResources().getString(R.string.vsm_str_detected_one_threat));
            countViewSub.setText(getResources().getString(R.string.vsm_str_detected_threats_description));
            countViewSub.setVisibility(View.VISIBLE);
        } else{
            countView.setText(getResources().getString(R.string.vsm_str_detected_threats, iCount));
            countViewSub.setText(getResources().getString(R.string.vsm_str_detected_threats_description));
            countViewSub.setVisibility(View.VISIBLE);
        }
		
		infectedIcon.setImageResource(iResId);
		barView.setBackgroundResource(iBarResId);
	}

	/**
	 * An empty list hides the bar and shows Close. Otherwise Select All reads as Clear All
	 * whenever something is selected, and Keep/Remove are enabled only when something is selected
	 * and no batch runs.
	 */
	protected void refreshButtonBar() {
		final View buttonBar = findViewById(R.id.btn_bar);
		final Button btnKeep = (Button) findViewById(R.id.btn_keep);
		final Button btnRemove = (Button) findViewById(R.id.btn_remove);
		final Button btnSelectAll = (Button) findViewById(R.id.btn_selectall);
		final Button btnClose = (Button) findViewById(R.id.id_btn_close);

		if (mThreatList.isEmpty()) {
			buttonBar.setVisibility(View.GONE);

			btnClose.setVisibility(View.VISIBLE);
		} else {
			buttonBar.setVisibility(View.VISIBLE);

			btnClose.setVisibility(View.GONE);

			if (mSelectedThreatList.isEmpty()) {
				btnSelectAll.setText(R.string.vsm_str_btn_selectall);

				btnKeep.setEnabled(false);
				btnRemove.setEnabled(false);
			} else {
				btnSelectAll.setText(R.string.vsm_str_btn_clearall);

				if (mActionRunning.get() == true) {
					btnKeep.setEnabled(false);
					btnRemove.setEnabled(false);
				} else {
					btnKeep.setEnabled(true);
					btnRemove.setEnabled(true);
				}
			}
		}
	}

	protected ListView getListView() {
        return (ListView)findViewById(R.id.id_threat_listview);
    }

	/**
	 * Returns null for a position at or past the end, which getView checks before filling a row.
	 */
	protected Threat getThreat(int position) {
		return position < mThreatList.size() ? mThreatList.get(position) : null;
	};
	
	/**
	 * bgView is the row's rating bar view, coloured to match the text. The threat type is mapped
	 * to a label string, and types outside the switch are logged and labelled as malware.
	 */
	private void setItemText(Threat threat, View bgView, ImageView infectedIcon,
			TextView objectTV, TextView virusTV) {
		Resources resources = getResources();

		Drawable drawable = ThreatParser.getIcon(mContext, threat);
		if (null != drawable)
		{
			infectedIcon.setImageDrawable(drawable);
		}

		// Set the background color.
		bgView.setBackgroundColor(resources.getColor(R.color.text_risk));

		// Set the object name.
		objectTV.setText(threat.getInfectedObjName());

		int infoType;
		// Set the threat type for the infected threat.
		switch (threat.getType()) {
		case Malware:
			infoType = R.string.vsm_infection_type_malware;
			break;
		case Spam:
			infoType = R.string.vsm_infection_type_spam;
			break;
		case PUP:
			infoType = R.string.vsm_infection_type_pup;
			break;
		case Phishing:
			infoType = R.string.vsm_infection_type_phishing;
			break;
		case Virus:
			infoType = R.string.vsm_infection_type_virus;
			break;
		case Trojan:
			infoType = R.string.vsm_infection_type_trojan;
			break;
		case Exploit:
			infoType = R.string.vsm_infection_type_exploit;
			break;
		case Suspicious:
			infoType = R.string.vsm_infection_type_suspicious;
			break;
		default:
			if (Logger.isLoggable(TAG, android.util.Log.DEBUG)) {
				Logger.d(TAG, "info type is " + threat.getType().getTypeString() );
			}
			infoType = R.string.vsm_infection_type_malware;
			break;
		}

		// The text, colour and cleared drawables set here are defaults. Both branches below set
		// the text again.
		String formattedStr = resources.getString(R.string.vsm_str_infected_by,
				threat.getName(), getString(infoType));
		virusTV.setText(formattedStr);
		virusTV.setTextColor(resources.getColor(R.color.text_risk));
		virusTV.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		// For apps, the McRepRating meta value decides the text. A rating of 4 gives high-risk
		// colour, icon and text, and 3 gives the medium reminder style. A missing rating or any
		// other value falls back to the type label, in reminder colour for PUP and Suspicious and
		// risk colour otherwise.
		if(threat.getInfectedObjType().equals(ContentType.APP.getTypeString())) {
            int textColor = 0;
            int drawableId = 0;
            String toSetText = null;
            String rating = threat.getMeta("ThreatMeta.McRepRating");
            // The default of 4 does not mark the app as rated, because isRated is set only when a
            // rating value is present.
            int ratingS = 4;
            boolean isRated = false;
            if(rating != null) {
                ratingS = Integer.parseInt(rating);
                if(ratingS == 4 || ratingS == 3) {
                    isRated = true;
                }
            }
            if (isRated) {
                if (ratingS == 4) {
                    textColor = R.color.text_risk;
                    drawableId = R.drawable.ic_risk_square;

                    toSetText = resources.getString(R.string.app_risk_rating_high);
                } else {
                    textColor = R.color.text_reminder;
                    drawableId = R.drawable.ic_reminder_square;
                    toSetText = resources.getString(R.string.app_risk_rating_medium);
                }
            } else {
                if (threat.getType().equals(Threat.Type.PUP)
                        || threat.getType().equals(Threat.Type.Suspicious)) {
                    textColor = R.color.text_reminder;
                } else {
                    textColor = R.color.text_risk;
                }
                drawableId = 0;
                toSetText = resources
                        .getString(R.string.vsm_str_infected_by_app,
                                getString(infoType));
    
            }
            virusTV.setText(toSetText);
            if (textColor != 0 ) {
                bgView.setBackgroundColor(resources.getColor(textColor));
                virusTV.setTextColor(resources.getColor(textColor));
            }
            if( drawableId != 0 ) {
                CommonPhoneUtils.setCompoundDrawablesWithIntrinsicBounds(virusTV, drawableId, 0, 0, 0);
                virusTV.setCompoundDrawablePadding(10);
            } else {
                CommonPhoneUtils.setCompoundDrawablesWithIntrinsicBounds(virusTV, 0, 0, 0, 0);
            }
        }else{
        	// Objects that are not apps use ThreatParser's virus name instead of threat.getName,
        	// replacing the default text set above.
        	formattedStr = resources.getString( R.string.vsm_str_infected_by, ThreatParser.getVirusName(threat), getString(infoType) );
            virusTV.setText(formattedStr);
            virusTV.setTextColor(resources.getColor(R.color.text_risk));
            CommonPhoneUtils.setCompoundDrawablesWithIntrinsicBounds(virusTV, 0, 0, 0, 0);
        }
	}

	/**
	 * Static helper that formats the removal failure message with the infected object's ID rather
	 * than its name.
	 */
	public static void showFailMessage(Context context, Threat threat) {
        Resources resources = context.getResources();
        String message = resources.getString(
                R.string.vsm_str_fail_to_remove_threat,
                threat.getInfectedObjID());
        ToastUtils.makeText(context, message, Toast.LENGTH_SHORT).show();
    }
	
	/**
	 * To show the UI for the result of the action.
	 * 
	 * @param context    the context of this application.
	 * @param infectedItem the InfectedItem need to show.
	 * @param resId the resource Id of result.
	 */
	private void showResultToast(final Context context,final Threat infectedItem,
			final int resId)
	{
		// Shows nothing for resId 0 or while paused. The toast goes through runOnUiThread so it
		// can be called from any thread.
		if( resId != 0 && !mIsPaused ) {
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					Resources resources = context.getResources();
					String message = resources.getString(resId,
							infectedItem.getInfectedObjName());
					ToastUtils.makeText(context, message,
							Toast.LENGTH_SHORT).show();					
				}
			});
		}
	}

	@Override
	public List<String> getCaredContentTypes() {
		return null;
	}

	@Override
	public void changed(final Threat oldThreat, final Threat newThreat) {
		// The change is applied on the UI thread because mThreatList backs the adapter. The new
		// threat is appended at the end, not put at the old threat's position.
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				mThreatList.remove(oldThreat);
				mThreatList.add(newThreat);
		
				// remove returns true only if the old threat was selected. Only then is newThreat
				// added in its place, so the selection state carries over and no new selection is made.
				if (mSelectedThreatList.remove(oldThreat)) {
					mSelectedThreatList.add(newThreat);
				}
				// While paused, only the data changes. onResume's updateUI redraws it later.
				if (!mIsPaused) {
					if (null != mThreatViewAdapter) {
						mThreatViewAdapter.notifyDataSetChanged();
					}
					refreshBanner();
					refreshButtonBar();
				}				
			}
		});
	}

	@Override
	public void added(final Threat object) {
		// The new threat is appended on the UI thread, and a redraw follows only when the screen
		// is not paused.
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				mThreatList.add(object);
				if (!mIsPaused) {
					if (null != mThreatViewAdapter) {
						mThreatViewAdapter.notifyDataSetChanged();
					}
					refreshBanner();
					refreshButtonBar();
				}
			}
		});
	}

	@Override
	public void removed(final Threat object) {
		// Also drops the threat from the selection so a running or later batch does not act on it.
		// It tells the global observer, and offers the share popup once the list is empty.
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				mThreatList.remove(object);
				mSelectedThreatList.remove(object);
				VSMGlobalObserver vsmGlobalObserver = VSMGlobalObserver
						.getInstance(mContext);
				vsmGlobalObserver.handleRemovingThreat(object);
				showSharePopup();
				if( !mIsPaused ) {
					if( null != mThreatViewAdapter) {
						mThreatViewAdapter.notifyDataSetChanged();
					}
					refreshBanner();
					refreshButtonBar();
				}				
			}
		});
	}
	
	/**
	 * Built once through onCreateDialog. The close button dismisses the dialog by id, so the
	 * managed dialog can be shown again.
	 */
	private Dialog createHelpDialog() {
    	LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.vsm_threat_list_dialog, null);
        
        Button button = (Button) layout.findViewById(R.id.btn_close);
        button.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
            	dismissDialog(DIALOG_ID_HELP);            	
            }
        });
        
        AlertDialog.Builder builder = new AlertDialog.Builder(this);       
		builder.setView(layout);
        
        return builder.create();
	}
    
	private void reportScreenThreatList(Context context) {
		// Passes true as the user-initiated value when isUserInitiated returns true, and null
		// otherwise. Subclasses can override the screen name and this flag.
		ReportBuilder.reportScreen(context, getReportScreenName(), "Security", null, isUserInitiated()? true: null, null);
		Logger.d("REPORT", "reportScreenThreatList");
	}

	protected String getReportScreenName() {
		return "Security Scan - Threat List";
	}

	protected boolean isUserInitiated() {
		return true;
	}

	/**
	 * Unlike the row checkbox listener, it adds without a contains check and redraws nothing.
	 * List.get throws for a position outside mThreatList.
	 */
	protected void setChecked(int position, boolean checked) {
		Threat threat = mThreatList.get(position);
		if( checked == true ) {
			mSelectedThreatList.add(threat);
		} else {
			mSelectedThreatList.remove(threat);
		}
	}

	/**
	 * One instance per button, each fixed to a command at construction.
	 */
	private class ButtonOnClickListener implements View.OnClickListener {
		public static final int CMD_CLOSE = 0;
		public static final int CMD_SELECT_ALL = 1;
		public static final int CMD_REMOVE = 2;
		public static final int CMD_KEEP = 3;

		private int mCmd = CMD_CLOSE;

		public ButtonOnClickListener(int cmd) {
			mCmd = cmd;
		}

		@Override
		public void onClick(View v) {

			if (Logger.isLoggable(TAG, android.util.Log.DEBUG)) {
				Logger.d(TAG, "ButtonOnClickListener " + mCmd);
			}

			// All buttons, Close included, are ignored while a batch runs.
			if (mActionRunning.get() == true) {
				return;
			}

			switch (mCmd) {
			case CMD_CLOSE:
				onBack();
				break;
			case CMD_SELECT_ALL:
				// Works as a toggle: with nothing selected it selects every listed threat,
				// otherwise it clears the selection. This matches the label refreshButtonBar sets.
				if (mSelectedThreatList.isEmpty() == true) {
					mSelectedThreatList.clear();
					mSelectedThreatList.addAll(mThreatList);
				} else {
					mSelectedThreatList.clear();
				}
				updateUI();
				break;
			case CMD_REMOVE:
			case CMD_KEEP:
				String actionType = null;
				// Remove registers each selected object's URI with the global observer as being
				// removed, and Keep unregisters them. The report is sent first and records the
				// selection size.
				if (CMD_REMOVE == mCmd) {
					actionType = ActionType.Delete.getTypeString();
					if (mContext != null) {
						reportEventRemoveMany(mContext);
					}
					addRemovingThreats();
				} else if (CMD_KEEP == mCmd) {
					actionType = ActionType.Trust.getTypeString();
					if (mContext != null) {
						reportEventKeepAll(mContext);
					}
					removeRemovingThreats();
				}

				if (actionType != null) {
					// The flag must be set before doAction, which otherwise cleans up at once and
					// processes nothing.
					mActionRunning.set(true);
					mActionRunner.doAction(actionType);
				}
				break;
			default:
				onBack();
				break;
			}
		}

	}
	
	/**
	 * Registers the URI of every currently selected threat with the global observer, once per
	 * queue entry.
	 */
	private void addRemovingThreats() {
		if (mSelectedThreatList != null) {
			VSMGlobalObserver vsmGlobalObserver = VSMGlobalObserver
					.getInstance(mContext);
			if (vsmGlobalObserver != null) {
				Iterator<Threat> it = mSelectedThreatList.iterator();
				while(it.hasNext()) {
					Threat threat = it.next();
					vsmGlobalObserver.addRemovingThreat(threat
							.getInfectedObjUri());
				}
			}
		}
	}
	
	/**
	 * Unregisters the URI of every currently selected threat from the global observer.
	 */
	private void removeRemovingThreats() {
		if (mSelectedThreatList != null) {
			VSMGlobalObserver vsmGlobalObserver = VSMGlobalObserver
					.getInstance(mContext);
			if (vsmGlobalObserver != null) {
				Iterator<Threat> it = mSelectedThreatList.iterator();
				while (it.hasNext()) {
					Threat threat = it.next();
					vsmGlobalObserver.removeRemovingThreat(threat.getInfectedObjUri());
				}
			}
		}
	}
	
    /**
     * The event is built and sent only when the report manager is available. Its trigger field
     * carries the number of selected threats.
     */
    private void reportEventKeepAll(Context context) {
        ReportManager mReportMgr = new ReportManagerDelegate(context);
        if(mReportMgr.isAvailable()) {
            Report event = ReportBuilder.build("event");
            event.putField("event", "security_scan_keep_all");
            event.putField("category", "Security Scan");
            event.putField("action", "Keep All Selected");            
            event.putField("feature", "Security");
            event.putField("trigger", String.valueOf(mSelectedThreatList.size()));
            event.putField("interactive", "true");
            event.putField("userInitiated", "true");
            mReportMgr.report(event);
            Logger.d("REPORT", "ThreatListView reportEventKeepAll");
        }
    }
    
    /**
     * Same fields as the keep event, with a different event name and action and an extra desired
     * field.
     */
    private void reportEventRemoveMany(Context context) {
        ReportManager mReportMgr = new ReportManagerDelegate(context);
        if(mReportMgr.isAvailable()) {
            Report event = ReportBuilder.build("event");
            event.putField("event", "security_scan_remove_many");
            event.putField("category", "Security Scan");
            event.putField("action", "Remove Many");            
            event.putField("feature", "Security");
            event.putField("trigger", String.valueOf(mSelectedThreatList.size()));
            event.putField("interactive", "true");
            event.putField("userInitiated", "true");
            event.putField("desired", "true");
            mReportMgr.report(event);
            Logger.d("REPORT", "ThreatListView reportEventRemoveMany");
        }
    }
    
    /**
     * The text is set only when the empty view exists and is a TextView.
     */
    protected void setEmptyViewText(CharSequence text) {
        View emptyView = findViewById(android.R.id.empty);
        if (emptyView != null && emptyView instanceof TextView) {
            ((TextView) emptyView).setText(text);
        }
    }
    
    /**
     * Only the help dialog id is handled. Any other id returns null.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
        case DIALOG_ID_HELP:
            dialog = createHelpDialog();
            break;
        }
        return dialog;
    }
    
    /**
     * The share popup is offered only once no threats remain and the share manager reports the
     * vsm_share trigger.
     */
    private void showSharePopup(){
    	
    	if( mThreatList.size() == 0) {
    		ShareManager mgr = ShareManager.getInstance(mContext);
    		if(mgr.isTriggered("vsm_share")){
    			VSMSharePopup.showPopup(mContext);
    		}else{
    			Logger.d(TAG, "vsm threat is NOT trigger");
    		}
    		
    	}else{
    		Logger.d(TAG, "threat list is NOT empty");
    	}
    }

}
