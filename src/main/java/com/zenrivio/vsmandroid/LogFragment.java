/*
 * Fragment that lists log records in the reverse of the order the log iterator yields them. A
 * background LogLoadThread fills a shared list guarded by a static lock. It then installs the
 * adapter or the empty view on the UI thread and refreshes the options menu. Clear All, enabled
 * only while records exist, empties the list, sets it to null and removes the log file. onDestroy
 * drops the list the same way, which also stops a loader that is still running. Tapping the page
 * title a set number of times toggles a separate detection log stored as SETTINGS/SeparateLog.
 */
package com.zenrivio.vsmandroid;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.intel.android.log.Logger;
import com.intel.android.debug.Tracer;
import com.zenrivio.app.ToastUtils;
import com.zenrivio.fragment.toolkit.SubPaneFragment;
import com.zenrivio.report.builder.ReportBuilder;
import com.zenrivio.resources.R;
import com.zenrivio.utils.LogHelper;
import com.zenrivio.utils.LogUtils;
import com.zenrivio.vsm.config.VsmConfig;
import com.zenrivio.vsm.config.VsmGlobal;
import com.zenrivio.wsstorage.StateManager;

import java.util.LinkedList;
import java.util.List;

public class LogFragment extends SubPaneFragment
{

	/**
	 * Static lock held by the loader thread, cleanLog and onDestroy around every change to
	 * m_logRecords. A null list under this lock tells the loader to stop.
	 */
	private static final Object SYNC_OBJ_LOG_RECORDS = new Object();
	private static final int LOG_MENUITEM_ID_CLEAR_ALL = 1;
	/**
	 * Title taps needed to turn the separate detection log off (2) while it is on, or on (7) while
	 * it is off. The count resets when the action fires, when the menu is built or prepared, and
	 * on pause.
	 */
	private static final int DISABLE_SEPARATE_LOG = 2;
	private static final int ENABLE_SEPARATE_LOG = 7;

	/**
	 * Dialog id for the record details dialog, opened by item clicks in single-line style.
	 */
	private final int ID_ALERT_DIALOG_LOG_DETAILS = 1;

	// Whether the log contents are shown in a single line; details are then shown in a dialog
	private boolean m_useSingleLineStyle = false;

	private View m_emptyView = null;

	protected void clearEmptyView()
	{
		m_listview.setEmptyView(null);
	}

	protected void setEmptyView()
	{
		// Only a TextView empty view is installed; otherwise the list is left with no empty view.
		if (m_emptyView != null && m_emptyView instanceof TextView) {
			m_listview.setEmptyView(m_emptyView);
		}

	}

	private ListView m_listview = null;
	/**
	 * The loader inserts each record at index 0, so the list holds records in reverse iterator
	 * order. It is null after cleanLog or onDestroy.
	 */
	private List<LogHelper.LogRecord> m_logRecords = new LinkedList<LogHelper.LogRecord>();

	/* Record the current log record's position */
	private int m_curPos = -1;

	private class LogRecordsListView extends BaseAdapter
	{

		protected class LogRecordViewHolder
		{
			TextView m_viewTime, m_viewContents;
		}

		@Override
		public int getCount()
		{
			return m_logRecords.size();
		}

		@Override
		public Object getItem(int position)
		{
			return position;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public int getItemViewType(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			Activity activity = getActivity();
			// Returns no row once the fragment is detached from its activity.
			if (activity == null) {
				convertView = null;
				return convertView;
			}

			LogRecordViewHolder holder;
			if (convertView == null) {
				LayoutInflater layoutInflater = activity.getLayoutInflater();
				holder = new LogRecordViewHolder();

				convertView = layoutInflater.inflate(R.layout.vsm_log_record, parent, false);
				holder.m_viewTime = (TextView) convertView.findViewById(R.id.id_log_record_time);
				holder.m_viewContents = (TextView) convertView
						.findViewById(R.id.id_log_record_contents);

				if (m_useSingleLineStyle) {
					holder.m_viewContents.setSingleLine();
				}

				convertView.setTag(holder);
			}
			else {
				holder = (LogRecordViewHolder) convertView.getTag();
			}

			LogHelper.LogRecord record = m_logRecords.get(position);
			// A row's texts are set only when the record and its contents are non-null.
			if (record != null && record.m_contents != null) {
				holder.m_viewTime.setText(record.m_time);
				holder.m_viewContents.setText(record.m_contents);
			}
			int recordsCnt = getCount();

			// The background drawable level picks the row shape: 3 for a lone row, 1 for the first
			// of several, 0 for every later row. With 4 records, row 0 gets level 1 and rows 1 to
			// 3 get level 0.
			Drawable tmp = convertView.getBackground();
			if (position == 0) {
				if (recordsCnt == 1) {
					tmp.setLevel(3);
				}
				else {
					tmp.setLevel(1);
				}
			}
			else {
				tmp.setLevel(0);
			}

			return convertView;
		}

	}

	private class LogLoadThread extends Thread
	{
		private Activity m_activity = null;

		public LogLoadThread(Activity context)
		{
			super();
			m_activity = context;
		}

		@Override
		public void run()
		{
			if (m_activity == null) {
				return;
			}

			// Measure the time spent loading the log
			long tt = Tracer.start("LogFragment");

			// mContext is the application context that onCreate sets before starting this thread.
			LogHelper.LogIterator iter = LogUtils.getIterator(mContext);
			if (iter != null) {
				LogHelper.LogRecord lr = null;
				while (true) {
					lr = iter.next();
					if (lr == null) {
						break;
					}

					synchronized (SYNC_OBJ_LOG_RECORDS) {
						if (m_logRecords != null) {
							// Adding at the front reverses the order of the iterator, one record
							// per lock hold, so cleanLog is not blocked for the whole load.
							m_logRecords.add(0, lr);
						}
						else {
							// A null list means cleanLog or onDestroy ran meanwhile, so loading
							// stops early; the iterator is still closed below.
							break;
						}
					}
				}

				iter.close();

				// Check if the logrecords-list is in cleaning
				synchronized (SYNC_OBJ_LOG_RECORDS) {
					final Activity activity = m_activity;
					if (m_logRecords != null && activity != null) {
						activity.runOnUiThread(new Runnable() {

							@SuppressLint("NewApi")
							public void run()
							{
								// Checked again on the UI thread, because onDestroy or cleanLog
								// may have cleared these after the runnable was posted.
								if (m_listview != null && m_logRecords != null) {
									if (!m_logRecords.isEmpty()) {
										// Show the lists by setting the adapter
										LogRecordsListView logRecordsListView = new LogRecordsListView();
										m_listview.setAdapter(logRecordsListView);

										// Make empty view invisible
										clearEmptyView();
									}
									else {
										setEmptyView();
									}

									// update the menu because the clear menu item will show according to
									// the state of the current display.
									if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB
											&& getActivity() != null) {
										// The version check is needed because
										// invalidateOptionsMenu only exists from Honeycomb on.
										getActivity().invalidateOptionsMenu();
									}

								}
							}

						});
					}
				}
			}

			Tracer.stop("LogFragment", tt);
		}
	}

	private class LogRecordOnClickListener implements AdapterView.OnItemClickListener
	{

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3)
		{
			/* Update the current pos of log record */
			m_curPos = position;
			// m_curPos must be set before showDialog, because onCreateDialog reads the record at
			// that position.
			showDialog(ID_ALERT_DIALOG_LOG_DETAILS);

		}
	}

	@Override
	protected void onInitializeAttributes(Context context)
	{
		super.onInitializeAttributes(context);
		mAttrLayout = R.layout.vsm_log;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The application context is stored before the loader starts, since the loader and the
		// title tap handler both use it.
		mContext = getActivity().getApplicationContext();
		Thread logLoadThread = new LogLoadThread(getActivity());
		logLoadThread.setPriority(VsmGlobal.getThreadPriority());
		logLoadThread.start();

		if (mContext != null) {
			reportScreenActivityLog(mContext);
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		// Opts in to options menu callbacks, which add the Clear All item.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle b) {
		View view = super.onCreateView(inflater, container, b);

		m_listview = (ListView) view.findViewById(android.R.id.list);

		if (m_useSingleLineStyle) {
			// Item clicks open the details dialog only in single-line style, where each row shows
			// one line of its contents.
			m_listview.setOnItemClickListener(new LogRecordOnClickListener());
		}

		// Set empty view to null, we will show it according to the flag.
		m_listview.setEmptyView(null);

		m_emptyView = view.findViewById(android.R.id.empty);

		TextView pageTitle = (TextView) view.findViewById(R.id.pageTitle);
		
		if(pageTitle != null) {
			pageTitle.setText(R.string.vsm_str_menu_item_log);
			pageTitle.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					VsmConfig vsmConfig = VsmConfig.getInstance(mContext);
					
					boolean oldStatus = vsmConfig.getBoolValue(
							"SETTINGS", "SeparateLog", 
							false);
					
				    // With the log on, the second tap calls disable. With it off, the seventh tap
				    // renews the log file and calls enable. The setting is written even when
				    // getInstance returns null.
				    if(oldStatus){
				    	if(DISABLE_SEPARATE_LOG == ++mCountOfTitleClicked){
				    		mCountOfTitleClicked = 0;
				    		
				    		VsmSeparateDetectionLog separateLog 
				    			= VsmSeparateDetectionLog.getInstance(mContext);
				    		
				    		if(null != separateLog){
				    			separateLog.disable();
				    			ToastUtils.makeText(mContext, 
								"Separate detection log disabled", 
								Toast.LENGTH_SHORT).show();
				    		}
				    		
				    		vsmConfig.setValue("SETTINGS", 
				    				"SeparateLog",
				    				String.valueOf(false));
				    	}
				    }else{
				    	if(ENABLE_SEPARATE_LOG == ++mCountOfTitleClicked){
				    		mCountOfTitleClicked = 0;
				    		
				    		VsmSeparateDetectionLog separateLog 
			    			= VsmSeparateDetectionLog.getInstance(mContext);
			    		
				    		if(null != separateLog){
				    			separateLog.reNewLogFile();
				    			separateLog.enable();
				    			ToastUtils.makeText(mContext, 
								"Separate detection log enabled", 
								Toast.LENGTH_SHORT).show();
				    		}
				    		
				    		vsmConfig.setValue("SETTINGS", 
				    				"SeparateLog",
				    				String.valueOf(true));
				    	}
				    }
				}
			});
		}
		
		return view; 
	}
	
	@Override
	public void onPause(){
		// Resets the tap count so taps from one visit do not carry over to the next.
		mCountOfTitleClicked = 0;
		super.onPause();
	}

	private Context mContext = null;
	private int mCountOfTitleClicked = 0;

	private void reportScreenActivityLog(Context context)
	{

		ReportBuilder.reportScreen(context, "Security Scan - Activity Log",
				"Security", null, Boolean.TRUE, null);
		Logger.d("REPORT", "reportScreenActivityLog");
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{

		super.onCreateOptionsMenu(menu, inflater);
		MenuItem mi = menu.add(0, LOG_MENUITEM_ID_CLEAR_ALL, 0,
				getString(R.string.vsm_str_menu_item_clean_log));

		boolean bIsEnabled = false;
		// m_logRecords is null after a clean, which keeps the item disabled.
		if (m_logRecords != null && m_logRecords.size() > 0) {
			bIsEnabled = true;
		}

		mi.setEnabled(bIsEnabled).setIcon(R.drawable.ic_clear);

		mCountOfTitleClicked = 0;
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu)
	{
		super.onPrepareOptionsMenu(menu);

		boolean bIsEnabled = false;
		if (m_logRecords != null && m_logRecords.size() > 0) {
			bIsEnabled = true;
		}

		// The enabled state is evaluated again each time the menu is prepared, so it follows
		// loading and cleaning.
		MenuItem mi = menu.findItem(LOG_MENUITEM_ID_CLEAR_ALL);
		if (mi != null) {
			mi.setEnabled(bIsEnabled);
		}

		mCountOfTitleClicked = 0;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = false;
		switch (item.getItemId()) {
			case LOG_MENUITEM_ID_CLEAR_ALL: {
				cleanLog();
				result = true;
			}
				break;

			default:
				break;
		}
		return result;
	}

	private void cleanLog()
	{
		// Setting the list to null under the lock also makes a running loader stop adding records.
		synchronized (SYNC_OBJ_LOG_RECORDS) {
			if (m_logRecords != null) {
				m_logRecords.clear();
				m_logRecords = null;
			}
		}

		// The adapter is removed along with the list, since its getCount reads m_logRecords
		// directly.
		m_listview.setAdapter(null);

		// Make empty view visible
		setEmptyView();

		// remove the log-file
		LogUtils.clear(mContext);
	}

	@Override
	public void onDestroy()
	{
		synchronized (SYNC_OBJ_LOG_RECORDS) {
			if (m_logRecords != null) {
				m_logRecords.clear();
				m_logRecords = null;
			}
		}

		// m_listview stays null if onCreateView never ran.
		if (m_listview != null) {
			m_listview.setAdapter(null);
			m_listview.setOnItemClickListener(null);
			m_listview = null;
		}

		super.onDestroy();
	}

	@Override
	public Dialog onCreateDialog(int aId)
	{
		Dialog dialog = null;

		switch (aId) {
			case ID_ALERT_DIALOG_LOG_DETAILS:
				View v = LayoutInflater.from(mContext).inflate(R.layout.vsm_log_record, null);

				TextView time = (TextView) v.findViewById(R.id.id_log_record_time);
				time.setTextColor(Color.WHITE);
				time.setText(m_logRecords.get(m_curPos).m_time);

				TextView content = (TextView) v.findViewById(R.id.id_log_record_contents);
				content.setTextColor(Color.WHITE);
				content.setSingleLine(false);
				content.setText(m_logRecords.get(m_curPos).m_contents);

				// The dialog cannot be cancelled. OK calls removeDialog rather than dismissing, so
				// the next showDialog builds the dialog again for the newly chosen record.
				dialog = new AlertDialog.Builder(mContext)
						.setCancelable(false)
						.setTitle(
								StateManager.getInstance(mContext).getAppName())
						.setView(v)
						.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {

									public void onClick(DialogInterface dialog, int whichButton) {
										removeDialog(ID_ALERT_DIALOG_LOG_DETAILS);
													
									}
								})
						.setOnKeyListener(new DialogInterface.OnKeyListener() {
							public boolean onKey(DialogInterface arg0, int arg1, KeyEvent arg2) {
								// Search key events are consumed while the dialog is open; all
								// other keys pass through.
								if (arg1 == KeyEvent.KEYCODE_SEARCH) {
									return true;
								}
								return false;
							}
						}).create();
				break;

			default:
				dialog = super.onCreateDialog(aId);
				break;
		}

		return dialog;
	}
}
