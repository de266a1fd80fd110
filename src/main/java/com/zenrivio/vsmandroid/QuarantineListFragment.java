/*
 * Shows quarantined applications in a multi-select list and lets the user restore or delete the
 * checked ones. Loading, restoring and deleting each run as a QuarantineListTask, whose hooks
 * raise and lower a shared running-task counter under mLock and show a progress view while any
 * task runs. Change notifications from QuarantineManager, observed between onStart and onStop, set
 * a dirty flag. The list reloads at once when no task is running, or else when the last running
 * task finishes. After a restore, the restored package names are queued for a device rescan on a
 * background executor.
 */
package com.zenrivio.vsmandroid;

import android.app.Activity;
import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.intel.android.concurrent.AsyncExecutor;
import com.zenrivio.app.ToastUtils;
import com.zenrivio.dsf.common.ActionType;
import com.zenrivio.dsf.common.ContentType;
import com.zenrivio.dsf.scan.core.ContentEnumerator;
import com.zenrivio.dsf.scan.core.ObjectScanner;
import com.zenrivio.dsf.scan.impl.ApplicationEnumerator;
import com.zenrivio.dsf.scan.impl.CloudAppScanner;
import com.zenrivio.dsf.scan.impl.McsObjectScanner;
import com.zenrivio.dsf.threat.quarantine.QuarantineManager;
import com.zenrivio.dsf.threat.quarantine.QuarantinedApplication;
import com.zenrivio.fragment.toolkit.SubPaneFragment;
import com.zenrivio.resources.R;
import com.zenrivio.utils.ChangeObserver;
import com.zenrivio.utils.LogUtils;
import com.zenrivio.vsm.core.scan.VsmScanRequest;
import com.zenrivio.vsm.sdk.DeviceScanMgr;
import com.zenrivio.vsm.sdk.ThreatMgr;
import com.zenrivio.vsm.sdk.VirusScanMgr;
import com.zenrivio.vsm.storage.VSMConfigSettings;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class QuarantineListFragment extends SubPaneFragment
	implements View.OnClickListener, AdapterView.OnItemClickListener, ChangeObserver {

	/**
	 * Guards mRunningTask and mDataSetChanged, which are read and written both from task callbacks
	 * and from onChanged.
	 */
	private final Object mLock = new Object();
	private Context mContext = null;
	
	private View mProgressView;
	private TextView mEmptyView;
	private ListView mListView;
	private QuarantineListAdapter mListAdapter;
	private Button mSelectButton;
	private Button mRestoreButton;
	private Button mUninstallButton;
	
	/**
	 * Number of tasks between onPreExecute and onPostExecute; the progress view stays visible
	 * while this is above zero.
	 */
	private int mRunningTask = 0;
	/**
	 * Set on every quarantine change and cleared when a list reload begins, so changes that arrive
	 * while other tasks run lead to a single reload once they all finish.
	 */
	private boolean mDataSetChanged = false;

	@Override
	protected void onInitializeAttributes(Context context) {
		super.onInitializeAttributes(context);
		mAttrLayout = R.layout.vsm_quarantined;
		mAttrFeature = context.getString(R.string.feature_vsm);
		// sendRescanRequest uses this application context rather than the activity, and it runs
		// off the UI thread.
		mContext = context.getApplicationContext();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		TextView tv = (TextView) view.findViewById(R.id.pageTitle);
		tv.setText(R.string.vsm_str_quarantined_list_title);
		tv = (TextView) view.findViewById(R.id.pageSummary);
		tv.setText(R.string.vsm_str_quarantined_list_summary);
		mProgressView = view.findViewById(R.id.progress_view);
		
		mListAdapter = new QuarantineListAdapter(getActivity());
		// Reapplies adapter state saved by onSaveInstanceState before any data is loaded.
		mListAdapter.restoreState(savedInstanceState);
		// Each adapter data-set change re-evaluates which buttons are enabled.
		mListAdapter.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				refreshButtonBar();
			}
		});
		
		mListView = (ListView) view.findViewById(android.R.id.list);
		mEmptyView = (TextView) view.findViewById(android.R.id.empty);
		mListView.setEmptyView(mEmptyView);
		mListView.setAdapter(mListAdapter);
		mListView.setOnItemClickListener(this);
		
		mSelectButton = (Button) view.findViewById(R.id.btn_selectall);
		mSelectButton.setOnClickListener(this);
		
		mRestoreButton = (Button) view.findViewById(R.id.btn_restore);
		mRestoreButton.setOnClickListener(this);
		
		mUninstallButton = (Button) view.findViewById(R.id.btn_uninstall);
		mUninstallButton.setOnClickListener(this);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Registering before the reload means a change made during the first load still marks the
		// list dirty.
		QuarantineManager.getInstance(getActivity()).addObserver(this);
		refreshList();
	}

	@Override
	public void onStop() {
		super.onStop();
		// No change notifications arrive while stopped; onStart reloads the list on return anyway.
		QuarantineManager.getInstance(getActivity()).removeObserver(this);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mListAdapter.saveState(outState);
	}

	/**
	 * Called from each task's onPreExecute. Passing true clears the dirty flag, because the task
	 * about to run fetches the current list.
	 */
	private final void onTaskBegin(boolean dataset_changed) {
		synchronized (mLock) {
			++mRunningTask;
			if (dataset_changed) {
				mDataSetChanged = false;
			}
			// The empty message is blanked while loading so it does not show before data arrives.
			mEmptyView.setText(R.string.empty);
			mProgressView.setVisibility(View.VISIBLE);
		}
	}
	
	private final void onTaskEnd() {
		synchronized (mLock) {
			// Only the last running task to finish does this: a pending change starts another
			// reload, and the empty message is restored.
			if (--mRunningTask == 0) {
				if (mDataSetChanged) {
					refreshList();
				}
				mEmptyView.setText(R.string.vsm_str_quarantined_list_empty);
				mProgressView.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Restore and delete need at least one checked item, and select-all needs a non-empty list.
	 * For example, with 3 of 3 items checked the button reads clear-all, and with 2 of 3 checked
	 * it reads select-all.
	 */
	private final void refreshButtonBar() {
		int total = mListAdapter.getCount();
		int choices = mListAdapter.getCheckedItemCount();
		mRestoreButton.setEnabled(choices != 0);
		mUninstallButton.setEnabled(choices != 0);
		mSelectButton.setEnabled(total != 0);
		mSelectButton.setText((total != 0 && total == choices) ? R.string.vsm_str_btn_clearall : R.string.vsm_str_btn_selectall);
	}

	/**
	 * Does nothing once the fragment is detached. The task overrides both hooks without calling
	 * super, so it calls onTaskBegin(true) and onTaskEnd itself; the adapter gets the new data
	 * before the counter drops.
	 */
	private final void refreshList() {
		if (!isDetached()) {
			new QuarantineListTask<Boolean, Boolean, List<QuarantinedApplication>>() {
				
				@Override
				protected void onPreExecute() {
					onTaskBegin(true);
				}
				
				@Override
				protected List<QuarantinedApplication> doInBackground(Boolean... params) {
					return QuarantineManager.getInstance(QuarantineListFragment.this.getActivity()).getQuarantinedList();
				}
				
				@Override
				protected void onPostExecute(List<QuarantinedApplication> result) {
					QuarantineListFragment.this.mListAdapter.setData(result);
					onTaskEnd();
				}
			}.execute(true);
		}
	}

	/**
	 * ChangeObserver callback. The dirty flag is always set, but a reload is posted to the UI
	 * thread only when no task is running. The posted runnable checks both conditions again,
	 * because a task may start, or a reload may already happen, before it runs. If a task is
	 * running, onTaskEnd performs the reload.
	 */
	@Override
	public void onChanged() {
		Activity activity = getActivity();
		if (activity == null) return;
		
		synchronized (mLock) {
			mDataSetChanged = true;
			if (mRunningTask == 0) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						synchronized (mLock) {
							if (mRunningTask == 0) {
								if (mDataSetChanged) {
									refreshList();
								}								
							}
						}
					}
				});
			}
		}
	}

	/**
	 * Base for every task in this fragment: it brackets execution with onTaskBegin(false) and
	 * onTaskEnd so the counter and progress view stay in step. Subclasses that override either
	 * hook must call it or the matching method themselves.
	 */
	private abstract class QuarantineListTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

		@Override
		protected void onPreExecute() {
			onTaskBegin(false);
		}
		
		@Override
		protected void onPostExecute(Result result) {
			onTaskEnd();
		}
	}
	
	/**
	 * Items are compared by application label and keyed by package name through the
	 * MultipleChoicesListAdapter hooks.
	 */
	private static class QuarantineListAdapter extends MultipleChoicesListAdapter<QuarantinedApplication, String> {
		private final LayoutInflater mInflater;
		
		/**
		 * Caches a row's child views in its tag so recycled rows skip findViewById.
		 */
		private static class ViewHolder {
			public ImageView icon;
			public TextView label;
			public CheckBox checkbox;
		}
		
		public QuarantineListAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int compare(QuarantinedApplication object1, QuarantinedApplication object2) {
			return object1.applicationLabel.compareTo(object2.applicationLabel);
		}
		
		@Override
		public String getItemKey(QuarantinedApplication item) {
			return item.packageName;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			ViewHolder holder;
			View view = convertView;			
			if (view == null) {
				view = mInflater.inflate(R.layout.vsm_quarantined_item, parent, false);
				holder = new ViewHolder();
				holder.icon = (ImageView) view.findViewById(R.id.icon);
				holder.label = (TextView) view.findViewById(R.id.title);
				holder.checkbox = (CheckBox) view.findViewById(R.id.checkbox);
				view.setTag(holder);
			} else {
				holder = (ViewHolder)view.getTag();
			}
			
			// Background level selects the first, middle, last or single-item shape
			Drawable drawable = view.getBackground();
			// For example, 3 items give levels 1, 0 and 2, while a single item gets level 3.
			int maxPos = getCount() - 1;
			if (position == 0) {
				drawable.setLevel(maxPos > 0 ? 1 : 3);
			} else if (position < maxPos) {
				drawable.setLevel(0);
			} else {
				drawable.setLevel(2);
			}
			
			QuarantinedApplication item = (QuarantinedApplication) getItem(position);
			holder.icon.setImageDrawable(item.applicationIcon);
			holder.label.setText(item.applicationLabel);
			holder.checkbox.setChecked(isItemChecked(position));
			return view;
		}	
	}

	/**
	 * Clicking anywhere on a row toggles its check.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		mListAdapter.toggleItemChecked(position);		
	}
	
	/**
	 * Deletes each checked app on a worker thread and publishes an (app, success) pair for each
	 * one, so the UI thread can toast failures and log every result. The checked items are copied
	 * into an array when the task starts.
	 */
	private final void removeSelected() {		
		new QuarantineListTask<QuarantinedApplication[], Object, Boolean>() {

			@Override
			protected void onProgressUpdate(Object... values) {
				Activity activity = QuarantineListFragment.this.getActivity();
				if ((Boolean) values[1] == false) {									
	            	if (activity != null) {
	            	// show text
	        		ToastUtils.makeText(activity, activity.
	        				getString(R.string.vsm_str_fail_to_remove_quarantined_threat, ((QuarantinedApplication)values[0]).applicationLabel), 0).show();
	        		LogUtils.logDeleteQuarantineFail(activity, ((QuarantinedApplication)values[0]).applicationLabel);																
	            	}
				} else {
					if(activity != null) {                
						LogUtils.logDeleteQuarantineSucc(activity, ((QuarantinedApplication)values[0]).applicationLabel);
					}
				}
			}

			@Override
			protected Boolean doInBackground(QuarantinedApplication[]... apps) {
				QuarantinedApplication[] checkedItems = apps[0];
				for (QuarantinedApplication app : checkedItems) {
					publishProgress(app, removeQuarantinedApplication(app));
				}
				
				return Boolean.TRUE;
			}
		}.execute(mListAdapter.getCheckedItems(new QuarantinedApplication[mListAdapter.getCheckedItemCount()]));
	}
	
	private final boolean removeQuarantinedApplication(final QuarantinedApplication app) {
        // ThreatMgr deletes the app, which is addressed as the APP content type string followed by
        // "://" and the package name. The method returns false when no manager is available.
        ThreatMgr threatMgr = (ThreatMgr)(VirusScanMgr.getInstance(getActivity()).getVsmMgr("sdk:ThreatMgr"));
        if (threatMgr != null) {
        	String info = ContentType.APP.getTypeString() + "://" + app.packageName;
        	return threatMgr.processExternalObj(ActionType.Delete.getTypeString(), info, getActivity());
        }
        
        return false;
	}
	
	/**
	 * Restores each checked app the same way removeSelected deletes them and collects the restored
	 * package names in list. onProgressUpdate and onPostExecute both run on the UI thread, so list
	 * needs no lock.
	 */
	private final void restoreSelected() {	
		final List<String> list = new ArrayList<String>();
		new QuarantineListTask<QuarantinedApplication[], Object, Boolean>() {

			@Override
			protected void onProgressUpdate(Object... values) {
				Activity activity = QuarantineListFragment.this.getActivity();
				if ((Boolean) values[1] == false) {
					if (activity != null) {
						// show text
						ToastUtils.makeText(activity, activity.
								getString(R.string.vsm_str_fail_to_restore_quarantined_threat, ((QuarantinedApplication)values[0]).applicationLabel), 0).show();
						LogUtils.logRestoreQuarantineFail(activity, ((QuarantinedApplication)values[0]).applicationLabel);						
					}
				} else {
					list.add(((QuarantinedApplication)values[0]).packageName);
					LogUtils.logRestoreQuarantineSucc(activity, ((QuarantinedApplication)values[0]).applicationLabel);
				}
			}

			@Override
			protected Boolean doInBackground(QuarantinedApplication[]... apps) {
				QuarantinedApplication[] checkedItems = apps[0];
				for (QuarantinedApplication app : checkedItems) {
					publishProgress(app, restoreQuarantinedApplication(app));
				}
				
				return Boolean.TRUE;
			}
			
            // super runs onTaskEnd first; then, if anything was restored, a rescan of those
            // packages is queued off the UI thread.
            protected void onPostExecute(Boolean result) {
            	super.onPostExecute(result);
            	
            	if (list.size() > 0) {
	            	AsyncExecutor.execute(new Runnable() {
	    				@Override
	    				public void run() {
	    					sendRescanRequest(list);
	    				}
	            	});
            	}
    		}
		}.execute(mListAdapter.getCheckedItems(new QuarantinedApplication[mListAdapter.getCheckedItemCount()]));
	}
	
	private final boolean restoreQuarantinedApplication(final QuarantinedApplication app) {    	
    	return QuarantineManager.getInstance(getActivity()).restoreApplication(app.packageName);
	}
	
	private final void selectAll() {
		mListAdapter.checkAll();
	}
	
	private final void unselectAll() {
		mListAdapter.clearChoices();
	}	
	
	/**
	 * Builds a scan limited to the given packages, using the cloud scanner and an MCS scanner
	 * whose clean and silent detection come from config (defaults false and true). The scan is
	 * queued only if DeviceScanMgr is available.
	 */
	private final void sendRescanRequest(final List<String> listRestoreRequest) {
		List<ObjectScanner> listObjectScanner=new LinkedList<ObjectScanner>();
		listObjectScanner.add(new CloudAppScanner(mContext));
		McsObjectScanner mcsObjectScanner = new McsObjectScanner(mContext);
		mcsObjectScanner.detectClean(VSMConfigSettings.getBoolean(mContext, "enable_mcs_clean_detection", false));
		mcsObjectScanner.detectSilent(VSMConfigSettings.getBoolean(mContext, "enable_mcs_silent_detection", true));
		listObjectScanner.add(mcsObjectScanner);
		
		List<ContentEnumerator> listContentEnumerator=new LinkedList<ContentEnumerator>();
		
		listContentEnumerator.add(new ApplicationEnumerator(mContext,listRestoreRequest));

		VsmScanRequest pc=new VsmScanRequest("QuarantineRestoreScan",null,listObjectScanner,listContentEnumerator,false);

		DeviceScanMgr dsMgr = (DeviceScanMgr)VirusScanMgr.getInstance(mContext).getVsmMgr("sdk:DeviceScanMgr");
		if(dsMgr != null)
		{
			dsMgr.queueDeviceScan(pc, null);
		}
	}
	
	@Override
	public void onClick(View v) {
		int viewId = v.getId();
		if (R.id.btn_restore == viewId) {
			restoreSelected();
		} else if (R.id.btn_uninstall == viewId) {
			removeSelected();
		} else if (R.id.btn_selectall == viewId) {
			// When every item is already checked, the select-all button clears the choices
			// instead.
			if (mListAdapter.getCheckedItemCount() == mListAdapter.getCount()) {
				unselectAll();
			} else {
				selectAll();
			}
		}
	}
}
