/*
 * Shows, for the device id passed in the arguments, the apps with access to that device, each with
 * an allow checkbox, plus a block-all switch and header counts. Each resume registers this
 * fragment as a DeviceControlMgr observer and starts AsyncRefreshTask, which loads the access map
 * and sorted list off the UI thread, then updates the headers and re-attaches the adapter.
 * Checkbox clicks and observer callbacks write through DeviceControlMgr on background threads,
 * then call refreshList again. mRefreshInProgress stops a new task from starting while one is
 * running, and onPause removes the observer.
 */
package com.zenrivio.devicecontrol.fragments;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;

import com.intel.android.concurrent.AsyncExecutor;
import com.intel.android.log.Logger;
import com.zenrivio.devicecontrol.DcToastShower;
import com.zenrivio.devicecontrol.DeviceControlUtils;
import com.zenrivio.devicecontrol.sdk.AppAccessInfo;
import com.zenrivio.devicecontrol.sdk.AppAccessInfoComparator;
import com.zenrivio.devicecontrol.sdk.DeviceControlMgr;
import com.zenrivio.fragment.toolkit.SubPaneFragment;
import com.zenrivio.resources.R;
import com.zenrivio.utils.AppIconHelper;
import com.zenrivio.widget.ImageView;
import com.zenrivio.widget.TextView;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public class DeviceGroupMainFragment extends SubPaneFragment implements DeviceControlMgr.DeviceControlObserver {
    private static String TAG = "DeviceGroupMainFragment";

    /**
     * Stays 0 until onActivityCreated reads the "deviceId" argument, and every DeviceControlMgr
     * call below is keyed by it.
     */
    private int mDeviceId = 0;
    /**
     * Read from the arguments, but refreshViews overwrites it with the size of mAccessMap.
     */
    private int mAppCount = 0;
    private String mDeviceDisplayName = null;
    /**
     * Maps package name to access status. The refresh task replaces the whole map, and click
     * runnables change single entries from the executor thread.
     */
    private Map<String, Integer> mAccessMap = null;
    private List<AppAccessInfo> mAppAccessList;

    private FragmentActivity mActivity = null;
    private PackageManager mPackageManager = null;

    private View mView = null;
    private ListView mAppListView = null;
    private View mLoadingPanel = null;
    /**
     * Set in onPreExecute and cleared in onPostExecute, so refreshList does nothing while a load
     * is running.
     */
    private AtomicBoolean mRefreshInProgress = new AtomicBoolean(false);

    /**
     * Runs on AsyncExecutor via ToggleBlockAll, and only when blocking does it also init the toast
     * shower.
     */
    private final Runnable mEnableBlockAllRunnable = new Runnable() {
        @Override
        public void run() {
            DeviceControlMgr.getInstance(mActivity)
                    .setBlockAllStatus(mDeviceId, true);
            (DcToastShower.getInstance(mActivity)).init();
        }
    };

    private final Runnable mDisableBlockAllRunnable = new Runnable() {
        @Override
        public void run() {
            DeviceControlMgr.getInstance(mActivity)
                    .setBlockAllStatus(mDeviceId, false);
        }
    };

    /**
     * One listener is shared by every row checkbox, and it finds the package through the tag that
     * getView sets.
     */
    private final View.OnClickListener mAppAccessClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            CheckBox checkBox = (CheckBox) v;
            final String pkgName = (String) checkBox.getTag();
            // On a click, isChecked already holds the state the user just chose, so checked means
            // the user allowed access.
            final boolean enable = checkBox.isChecked();

            AsyncExecutor.runAsync(new Runnable() {
                @Override
                public void run() {
                    // access status: 4 = allowed, 2 = blocked
                    if (enable) {
                        DeviceControlMgr.getInstance(mActivity).
                                enableDeviceAccess(mDeviceId, pkgName);
                        // Keeps the cached map in step with the change, since refreshList below
                        // skips its reload if a refresh is already running.
                        mAccessMap.put(pkgName, 4);
                    } else {
                        DeviceControlMgr.getInstance(mActivity).
                                disableDeviceAccess(mDeviceId, pkgName);
                        mAccessMap.put(pkgName, 2);
                        (DcToastShower.getInstance(mActivity)).init();
                    }
                    // Called from the executor thread, and refreshList posts the task to the UI
                    // thread itself.
                    refreshList();
                }
            });
        }
    };

    /**
     * Sends the block-all change to a background thread; true blocks all apps for the device,
     * false lifts that block.
     */
    private void ToggleBlockAll(boolean isBlock) {
        if (isBlock) {
            AsyncExecutor.runAsync(mEnableBlockAllRunnable);
        } else {
            AsyncExecutor.runAsync(mDisableBlockAllRunnable);
        }
    }

    private final BaseAdapter mAppListAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return (mAppAccessList != null) ? mAppAccessList.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            // Rows don't use getItem, because getView reads mAppAccessList by position.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            // A recycled row is reused as it is, and every field below is reset so no value is
            // left over from its last package.
            if (v == null) {
                v = View.inflate(mActivity, R.layout.dc_app_list_item, null);
            }

            String pkgName = mAppAccessList.get(position).pkgName;

            ImageView iconImg = (ImageView) v.findViewById(R.id.icon);
            try {
                iconImg.setImageDrawable(AppIconHelper.getAppIcon(mActivity, pkgName));
            } catch (Exception ex) {
                // If the icon can't be loaded, the image is cleared so a recycled row shows no
                // icon from another package.
                iconImg.setImageBitmap(null);
            }

            TextView appName = (TextView) v.findViewById(R.id.name);
            appName.setText(mAppAccessList.get(position).labelName);

            CheckBox box = (CheckBox) v.findViewById(R.id.allow);
            boolean allowed = false;
            // While block-all is on, every box is disabled and unchecked, whatever its status in
            // mAccessMap.
            if (DeviceControlMgr.getInstance(mActivity).getBlockAllStatus(mDeviceId)) {
                box.setEnabled(false);
            } else {
                box.setEnabled(true);
                try {
                    // Any status other than 2 counts as allowed. A package missing from mAccessMap
                    // makes intValue throw, which logs both collections and then throws.
                    allowed = (mAccessMap.get(pkgName).intValue() != 2);
                } catch (Exception e) {
                    dumpMapAndList();
                    throw new NullPointerException("please check log...");
                }
            }
            box.setChecked(allowed);
            box.setTag(pkgName);

            box.setOnClickListener(mAppAccessClickListener);

            return v;
        }

        // Writes each map entry and each list item to the debug log, so a mismatch between
        // mAccessMap and mAppAccessList can be found.
        private void dumpMapAndList() {
            Set<Map.Entry<String, Integer>> entrys = mAccessMap.entrySet();
            for (Map.Entry<String, Integer> entry : entrys) {
                if (entry.getValue() == null) {
                    Logger.debug("CZOUNULL", entry.getKey() + " has no value.");
                } else {
                    Logger.debug("CZOUNULL", entry.getKey() + ":" + entry.getValue());
                }
            }

            for (AppAccessInfo info : mAppAccessList) {
                Logger.debug("CZOUNULL", info.pkgName + info.accessStatus);
            }
        }
    };

    @Override
    protected void onInitializeAttributes(Context context) {
        super.onInitializeAttributes(context);
        // Gives the superclass the layout that its onCreateView inflates into mView.
        mAttrLayout = R.layout.dc_group_main;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mActivity = getActivity();

        mPackageManager = mActivity.getPackageManager();

        Bundle args = getArguments();

        mDeviceId = args.getInt("deviceId");
        mAppCount = args.getInt("appCount", 0);

        mDeviceDisplayName = DeviceControlUtils.getInstance(mActivity).getDeviceNameById(mDeviceId);

        // mView was set in onCreateView, which the fragment lifecycle runs before
        // onActivityCreated.
        mAppListView = (ListView) mView.findViewById(R.id.app_list);
        mLoadingPanel = mView.findViewById(R.id.loading_container);

        CheckBox box = (CheckBox) mView.findViewById(R.id.switchBlockAll);
        box.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckBox checkBox = (CheckBox) v;
                // The switch shows "allowed", not "blocked". For example, when a checked switch is
                // tapped it becomes unchecked, so isBlockAllChecked is true and block-all is
                // turned on.
                boolean isBlockAllChecked = !checkBox.isChecked();
                ToggleBlockAll(isBlockAllChecked);
            }
        });

        // Shown inverted for the same reason: checked means the device is not blocked.
        box.setChecked(!DeviceControlMgr.getInstance(mActivity).getBlockAllStatus(mDeviceId));
        mActivity.supportInvalidateOptionsMenu();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = super.onCreateView(inflater, container, savedInstanceState);
        return mView;
    }

    @Override
    public void onDeviceAccessDenied(int deviceId, String appName) {
    }

    @Override
    public void onAppsAccessDeviceChanged(List<Integer> deviceIdList) {
        // Callbacks for other devices are ignored.
        if (deviceIdList.contains(mDeviceId)) {
            refreshList();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with the registration in onResume, so callbacks arrive only while the fragment is
        // resumed.
        DeviceControlMgr.getInstance(mActivity).unregisterDeviceControlObserver(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        DeviceControlMgr.getInstance(mActivity).registerDeviceControlObserver(this);
        // Each resume reloads, picking up changes made while the fragment was paused.
        refreshList();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("deviceId", mDeviceId);
    }

    /**
     * onPreExecute shows placeholders, doInBackground fetches the map and list from
     * DeviceControlMgr, and onPostExecute redraws on the UI thread.
     */
    private class AsyncRefreshTask extends
            AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.debug(TAG, "AsyncActionTask doInBackground.");
            }
            // Assigns new collections instead of filling the old ones, so the adapter sees them
            // once the task has finished.
            mAccessMap = DeviceControlMgr.getInstance(mActivity)
                    .getAccessStatusOfDevice(mDeviceId);
            mAppAccessList = DeviceControlMgr.getInstance(mActivity)
                    .getSortedAppAccessList(mDeviceId);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.debug(TAG, "AsyncActionTask onPostExecute.");
            }
            // Headers are filled in before the list is shown again.
            refreshViews();
            showLoading(false);
            // Cleared before the adapter is re-attached, so callbacks from then on can start a
            // fresh refresh.
            mRefreshInProgress.set(false);
            // here we reset list view.
            mAppListView.setAdapter(null);
            // The adapter is attached only here, after doInBackground has set mAppAccessList,
            // which getView reads without a null check; getCount counts a null list as empty.
            mAppListView.setAdapter(mAppListAdapter);
            mAppListAdapter.notifyDataSetChanged();
        }

        @Override
        protected void onPreExecute() {
            mRefreshInProgress.set(true);
            initRefresh();
            showLoading(true);
        }

    }

    /**
     * Sets the headers to zero counts while the list loads. It returns early if the fragment has
     * no activity or isn't attached, because getString needs a context.
     */
    private void initRefresh() {
        if (mActivity == null) {
            return;
        }

        if (!isAdded()) {
            return;
        }

        TextView tv = (TextView) mView.findViewById(R.id.pageTitle);
        // Produces the count followed by the singular text, for example "0 " plus the access
        // string.
        tv.setText(String.format("%s %s", 0, getString(
                R.string.app_access_device,
                mDeviceDisplayName)));

        tv = (TextView) mView.findViewById(R.id.pageBlocked);
        tv.setText(getString(R.string.app_blocked, 0));

        TextView tvDeviceDesc = (TextView) mView.findViewById(R.id.pageSummary);
        String summary = DeviceControlUtils.getInstance(mActivity)
                .getDeviceDescById(mDeviceId, false);
        if (summary != null) {
            tvDeviceDesc.setText(summary);
            tvDeviceDesc.setVisibility(View.VISIBLE);
        } else {
            tvDeviceDesc.setVisibility(View.GONE);
        }
    }

    /**
     * May be called from any thread. The task is created and executed on the UI thread because
     * AsyncTask requires that.
     */
    private void refreshList() {
        Logger.debug(TAG, "refreshList.");

        if (mActivity == null) {
            return;
        }

        if (mRefreshInProgress.get() == false) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The passed values are not used, since doInBackground ignores its parameters.
                    new AsyncRefreshTask().execute(new Void[]{null, null, null});
                }
            });
        }
    }

    private void refreshViews() {
        Logger.debug(TAG, "refreshViews");
        if ((getActivity() == null) || (!isAdded())) {
            return;
        }

        // The count is the number of packages in the map, not the number of rows that had a label.
        mAppCount = (mAccessMap != null) ? mAccessMap.size() : 0;

        TextView tv = (TextView) mView.findViewById(R.id.pageTitle);
        // The plural string is used only above 1, so both 0 and 1 use the singular text.
        tv.setText(String.format("%s %s", mAppCount, (mAppCount > 1 ? getString(
                R.string.apps_access_device,
                mDeviceDisplayName) : getString(
                R.string.app_access_device,
                mDeviceDisplayName))));

        CheckBox box = (CheckBox) mView.findViewById(R.id.switchBlockAll);
        // Under block-all, every app in the map is shown as blocked.
        boolean blocked = DeviceControlMgr.getInstance(mActivity).getBlockAllStatus(mDeviceId);
        box.setChecked(!blocked);

        tv = (TextView) mView.findViewById(R.id.pageBlocked);
        if (blocked) {
            tv.setText(mAppCount > 1 ? getString(R.string.apps_blocked, mAppCount) :
                    getString(R.string.app_blocked, mAppCount));
        } else {
            // Counts entries with status 2. For example, {a:4, b:2, c:2} gives 2, which selects
            // the plural string.
            int blockCount = 0;
            if (mAccessMap != null) {
                for (Integer i : mAccessMap.values()) {
                    blockCount = (i.intValue() == 2) ? (blockCount + 1) :
                            blockCount;
                }
            }
            tv.setText(blockCount > 1 ? getString(R.string.apps_blocked, blockCount) :
                    getString(R.string.app_blocked, blockCount));
        }

        TextView tvDeviceDesc = (TextView) mView.findViewById(R.id.pageSummary);
        String summary = DeviceControlUtils.getInstance(mActivity)
                .getDeviceDescById(mDeviceId, mAppCount > 1);
        if (summary != null) {
            tvDeviceDesc.setText(summary);
            tvDeviceDesc.setVisibility(View.VISIBLE);
        } else {
            tvDeviceDesc.setVisibility(View.GONE);
        }
    }

    /**
     * Shows either the list or the loading panel, never both.
     */
    private void showLoading(boolean show) {
        mAppListView.setVisibility(show ? View.GONE : View.VISIBLE);
        mLoadingPanel.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Builds one AppAccessInfo per map entry, using the label from PackageManager. It returns
     * null, not an empty list, for a null or empty map, and depends on mPackageManager set in
     * onActivityCreated.
     */
    public List<AppAccessInfo> getSortedAppAccessList(Map<String, Integer> accessMap) {
        if (accessMap != null && accessMap.size() > 0) {
            List<AppAccessInfo> list = new LinkedList<>();

            Set<Map.Entry<String, Integer>> entrySet = accessMap.entrySet();
            for (Map.Entry<String, Integer> entry : entrySet) {
                String packageName = entry.getKey();
                int status = entry.getValue();
                String packageLabelName = "";
                try {
                    ApplicationInfo applicationInfo = mPackageManager.getApplicationInfo(packageName, 0);
                    packageLabelName = applicationInfo
                            .loadLabel(mPackageManager).toString();
                } catch (Exception e) {
                    // Packages whose info or label can't be loaded are left out, so the list can
                    // be shorter than the map.
                    continue;
                }

                AppAccessInfo item = new AppAccessInfo(packageName, packageLabelName,
                        status);
                list.add(item);
            }

            // Rows are ordered by AppAccessInfoComparator.
            Collections.sort(list, new AppAccessInfoComparator());
            return list;
        }

        return null;
    }
}
