/*
 * Lists one row per supported device, showing how many apps access it and how many are blocked,
 * and opens a per-device pane or resets all access data. onResume rebuilds the list and registers
 * this fragment as a manager observer, and onPause unregisters it. Observer callbacks refresh the
 * list on the UI thread only when a changed device is in mControllableDevices. A reset runs as an
 * AsyncTask that shows a loading panel through the static mLoadingInProgress flag, then reloads
 * the devices and tells the manager the apps changed, on a background executor.
 */
package com.zenrivio.devicecontrol.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.intel.android.concurrent.AsyncExecutor;
import com.intel.android.concurrent.UiThreadUtils;
import com.intel.android.log.Logger;
import com.zenrivio.app.AlertDialog;
import com.zenrivio.devicecontrol.DeviceControlUtils;
import com.zenrivio.devicecontrol.sdk.DeviceControlMgr;
import com.zenrivio.fragment.FragmentExActivity;
import com.zenrivio.fragment.FragmentManagerEx;
import com.zenrivio.fragment.toolkit.SubPaneFragment;
import com.zenrivio.resources.R;
import com.zenrivio.widget.FrameLayout;
import com.zenrivio.widget.ImageView;
import com.zenrivio.widget.ListView;
import com.zenrivio.widget.TextView;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class DeviceControlMainFragment extends SubPaneFragment
		implements AdapterView.OnItemClickListener, DeviceControlMgr.DeviceControlObserver {

	public static final String TAG = "DeviceControlMainFragment";

	private static int DIALOG_ID_DISCLAIMER = 1;
	private int MENU_ID_RESET = 1;
	private int MENU_ORDER_RESET = 1000;
	/**
	 * Static, so every instance sees the same reset state. It is set in
	 * AsyncResetTask.onPreExecute and cleared in onPostExecute.
	 */
	private static boolean mLoadingInProgress = false;

	private Context mContext = null;
	private List<Integer> mControllableDevices = null;
	/**
	 * Keyed by device id, each value mapping an app key to an access status code. SparseArray
	 * keeps keys in ascending order, and list positions index straight into that order through
	 * keyAt and valueAt.
	 */
	private SparseArray<Map<String, Integer>> mGroupAccessInfo = new SparseArray<Map<String, Integer>>();

	private View mLoadingPanel = null;
	private ListView mGroupListView = null;
	private FrameLayout mPageTitle = null;
	
	/**
	 * getItem returns null, so row data is always read by position from mGroupAccessInfo.
	 */
	private final BaseAdapter mAppListAdapter = new BaseAdapter() {

		@Override
		public int getCount() {
			return mGroupAccessInfo.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			Activity activity = getActivity();
			// Returns no row while detached, since the string and icon lookups below need the
			// activity.
			if (activity == null)
				return null;

			ViewHolder holder = null;
			// Rows are inflated once, and the child views are cached in a tag holder so recycled
			// rows skip findViewById.
			if (view == null) {
				view = View.inflate(activity, R.layout.dc_group_list_item, null);
				holder = new ViewHolder();
				holder.icon = (ImageView) view.findViewById(R.id.icon);
				holder.count = (TextView) view.findViewById(R.id.count);
				holder.title = (TextView) view.findViewById(R.id.title);
				holder.summary = (TextView) view.findViewById(R.id.summary);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}

			holder.icon.setImageResource(getGroupIcon(position));
			holder.count.setText(Integer.toString(getGroupCount(position)));
			holder.title.setText(getGroupTitle(activity, position));
			holder.summary.setText(getGroupSummary(position));

			return view;
		}

		private final class ViewHolder {
			ImageView icon;
			TextView count;
			TextView title;
			TextView summary;
		}

	};

	private int getGroupCount(int position) {
		// Set app count of group
		Map<String, Integer> appList = mGroupAccessInfo.valueAt(position);
		return (appList != null) ? appList.size() : 0;
	}

	private int getGroupIcon(int position) {
		int deviceId = mGroupAccessInfo.keyAt(position);
		return DeviceControlUtils.getInstance(mContext).getDeviceIconById(deviceId);
	}

	private String getGroupSummary(int position) {
		int blockedApps = 0;
		int deviceId = mGroupAccessInfo.keyAt(position);
		Map<String, Integer> appList = mGroupAccessInfo.valueAt(position);

		// With block-all set, every app counts as blocked. Otherwise only status 2 counts:
		// statuses 2, 1, 2 give 2 blocked.
		if (appList != null) {
			if (DeviceControlMgr.getInstance(mContext).getBlockAllStatus(deviceId)) {
				blockedApps = appList.size();
			} else {
				for (Map.Entry<String, Integer> apps : appList.entrySet()) {
					// 2 marks an app whose access is denied
					if (apps.getValue() == 2) {
						blockedApps++;
					}
				}
			}
		}

		// Only counts above 1 use the plural string, so 0 and 1 both use app_blocked.
		return (blockedApps > 1) ? mContext.getString(R.string.apps_blocked, blockedApps)
				: mContext.getString(R.string.app_blocked, blockedApps);
	}

	private String getGroupTitle(Context context, int position) {
		int apps = getGroupCount(position);
		int deviceId = mGroupAccessInfo.keyAt(position);
		// Titles with 0 or 1 apps use the singular app_access_device string.
		return (apps < 2)
				? context.getString(R.string.app_access_device,
						DeviceControlUtils.getInstance(mContext).getDeviceNameById(deviceId))
				: context.getString(R.string.apps_access_device,
						DeviceControlUtils.getInstance(mContext).getDeviceNameById(deviceId));
	}

	private void initAccessInfo() {
		// Clearing first removes devices the manager no longer reports.
		mGroupAccessInfo.clear();

		mControllableDevices = DeviceControlMgr.getInstance(mContext).getSupportedDevices();
		if (mControllableDevices != null) {
			for (int dev : mControllableDevices) {
				mGroupAccessInfo.put(dev,
						DeviceControlMgr.getInstance(mContext).getAccessStatusOfDevice(dev));
			}
		} else {
			// A null list from the manager becomes empty, so the contains checks in the observer
			// callbacks have a list to search.
			mControllableDevices = new LinkedList<Integer>();
		}
	}

	private void refreshGroupList() {
		// refreshView touches views, so it is posted to the UI thread and callers on any thread
		// can use it.
		UiThreadUtils.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				refreshView();
			}

		});
	}

	private void refreshView() {
		// Also covers a refresh posted before the fragment detached.
		if (getActivity() == null || !isAdded()) {
			return;
		}

		/*
		 * Display the loading panel until data has been fetched, after
		 * which, display the available groups in list.
		 */
		if (mLoadingInProgress) {
			mGroupListView.setVisibility(View.GONE);
			mLoadingPanel.setVisibility(View.VISIBLE);

		} else {
			mLoadingPanel.setVisibility(View.GONE);
			mGroupListView.setVisibility(View.VISIBLE);

			try {
				// The adapter is detached while the array is cleared and refilled, so the list
				// never reads a half-built array.
				mGroupListView.setAdapter(null);
				initAccessInfo();
				mGroupListView.setAdapter(mAppListAdapter);
				mAppListAdapter.notifyDataSetChanged();
			} catch (Exception e) {
				Logger.d(TAG, "refreshView", e);
			}
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onAppsAccessDeviceChanged(List<Integer> deviceList) {
		Logger.d(TAG, "onAppsAccessDeviceChanged");

		if (deviceList != null && deviceList.size() > 0) {
			if (mControllableDevices == null)
				mControllableDevices = DeviceControlMgr.getInstance(mContext).getSupportedDevices();

			// One refresh is enough for any number of matching devices, so the loop returns at the
			// first match.
			for (int dev : deviceList) {
				if (mControllableDevices.contains(dev)) {
					refreshGroupList();
					return;
				}
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Activity activity = getActivity();
		if (activity == null) {
			return null;
		}

		if (id == DIALOG_ID_DISCLAIMER) {
			// The dialog cannot be cancelled, so only its button dismisses it.
			return new AlertDialog.Builder(activity)
					.setTitle(activity.getString(R.string.dc_fc_title))
					.setMessage(activity.getString(R.string.dc_fc_content)).setCancelable(false)
					.setPositiveButton(R.string.dc_btn_i_know, 1,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							})
					.create();
		}
		return null;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// An order of 1000 places reset after lower-ordered items.
		menu.add(0, MENU_ID_RESET, MENU_ORDER_RESET, R.string.dc_reset);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);

		// These views are kept for refreshView, which switches between the list and the loading
		// panel.
		mGroupListView = (ListView) view.findViewById(R.id.group_list);
		mGroupListView.setOnItemClickListener(this);

		mLoadingPanel = view.findViewById(R.id.loading_container);
		mPageTitle = (FrameLayout) view.findViewById(R.id.pageTitle);
		if (mPageTitle != null) {
			mPageTitle.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Tapping the page title reopens the disclaimer at any time.
					if (v.getId() == R.id.pageTitle)
						showDialog(DIALOG_ID_DISCLAIMER);
				}
			});
		}

		return view;
	}

	@Override
	public void onDeviceAccessDenied(int deviceType, String appId) {
		Logger.d(TAG, "onDeviceAccessDenied");
		// Events arriving before the first list load, or for devices not listed, are ignored.
		if (mControllableDevices != null && mControllableDevices.contains(deviceType)) {
			refreshGroupList();
		}
	}

	@Override
	protected void onInitializeAttributes(Context context) {
		Logger.d(TAG, "onInitializeAttributes");
		super.onInitializeAttributes(context);

		// The layout must contain group_list and loading_container, and may contain pageTitle;
		// onCreateView looks these up.
		mAttrLayout = R.layout.dc_main;

		// The application context is kept so that manager and string calls do not hold the
		// activity.
		mContext = context.getApplicationContext();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Map<String, Integer> apps = mGroupAccessInfo.valueAt(position);

		// Devices with no apps open nothing.
		if (apps != null && apps.size() > 0) {
			int deviceId = mGroupAccessInfo.keyAt(position);
			String fragmentName = "com.zenrivio.devicecontrol.fragments.DeviceGroupMainFragment";
			Bundle args = new Bundle();
			// A device id of 0 is left out of the arguments.
			if (deviceId != 0) {
				args.putInt("deviceId", deviceId);
			}
			args.putInt("appCount", apps.size());
			
			// Opens the group pane in subPane on the DcStack back stack.
			startFragment(fragmentName, R.id.subPane, (String) null, "DcStack", args);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (getActivity() != null && item.getItemId() == MENU_ID_RESET) {
			if (Logger.isLoggable(TAG, Log.DEBUG)) {
				Logger.d(TAG, "menu reset clicked.");
			}

			// A second reset is not started while one runs, but the menu item is still reported as
			// handled.
			if (!mLoadingInProgress) {
				// doInBackground ignores these three null parameters.
				new AsyncResetTask().execute(new Void[] { null, null, null });
			}
			return true;

		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		Activity activity = getActivity();
		if (activity != null) {
			// Pairs with the registration in onResume, so no callbacks arrive while paused.
			DeviceControlMgr.getInstance(activity).unregisterDeviceControlObserver(this);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		Activity activity = getActivity();
		if (activity != null) {
			// Rebuilds the list first, so changes made while paused show up.
			refreshGroupList();

			DeviceControlMgr.getInstance(activity).registerDeviceControlObserver(this);

			// Shows the full disclaimer once; the flag set right after stops it on later resumes.
			if (DeviceControlUtils.getInstance(activity).shouldShowFullDisclaimer()) {
				showDialog(DIALOG_ID_DISCLAIMER);
				DeviceControlUtils.getInstance(activity).setShowFullDisclaimerFlag(true);
			}
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedViewState) {
		// Requests the options menu so onCreateOptionsMenu adds the reset item.
		setHasOptionsMenu(true);
		super.onViewCreated(view, savedViewState);
	}

	/**
	 * Returns false for a null name, a detached fragment, or any exception, including an activity
	 * that is not a FragmentExActivity. executePendingTransactions makes the new fragment start
	 * before this returns true.
	 */
	protected boolean startFragment(String name, int containerViewId, String tag, String stack,
			Bundle data) {
		if (Logger.isLoggable(TAG, Log.DEBUG)) {
			Logger.d(TAG, "startFragment : " + name + " :" + containerViewId + " :" + tag);
		}

		if (name == null)
			return false;

		try {
			Activity activity = getActivity();
			if (activity == null)
				return false;

			FragmentManagerEx fm = ((FragmentExActivity) activity)
			        .getFragmentManagerEx();

			startFragment(fm, name, containerViewId, tag, data, stack);
			fm.executePendingTransactions();
			return true;
		} catch (Exception e) {
			if (Logger.isLoggable(TAG, Log.DEBUG)) {
				Logger.d(TAG, "startFragment(" + name + ")", e);
			}
		}
		return false;
	}

	private class AsyncResetTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			if (Logger.isLoggable(TAG, Log.DEBUG)) {
				Logger.d(TAG, "AsyncResetTask doInBackground.");
			}
			DeviceControlMgr.getInstance(mContext).reset();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (Logger.isLoggable(TAG, Log.DEBUG)) {
				Logger.d(TAG, "AsyncResetTask onPostExecute.");
			}

			// The view is not refreshed here. The list reappears on a later refreshView, such as
			// an observer callback or onResume.
			mLoadingInProgress = false;

			Runnable runnable = new Runnable() {

				@Override
				public void run() {
					// The reload and the notification run on the background executor, off the UI
					// thread.
					mControllableDevices = DeviceControlMgr.getInstance(mContext).getSupportedDevices();
					DeviceControlMgr.getInstance(mContext).notifyAppsChanged(mControllableDevices);
				}

			};
			AsyncExecutor.execute(runnable);
		}

		@Override
		protected void onPreExecute() {
			if (Logger.isLoggable(TAG, Log.DEBUG)) {
				Logger.d(TAG, "AsyncResetTask onPreExecute.");
			}

			// Set before refreshView so the loading panel replaces the list while reset runs.
			mLoadingInProgress = true;
			refreshView();
		}

	}

}
