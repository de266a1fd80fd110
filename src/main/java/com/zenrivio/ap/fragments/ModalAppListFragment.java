/*
 * Shows a plain list of apps whose adapter is rebuilt in a task submitted to AsyncExecutor each
 * time the fragment resumes, and opens a details screen plus an analytics event when a row is
 * tapped. updateUI schedules a task that calls startLoad, updateAdapter and endLoad in order; the
 * first and last post view changes to the UI thread, while the adapter is built inside the task. A
 * busy flag and a pending flag, shared between those threads, keep rebuilds from overlapping and
 * queue one follow-up rebuild. Subclasses supply the adapter and implement riskyAppItemClicked.
 */
package com.zenrivio.ap.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ListView;
import android.widget.TextView;

import com.intel.android.concurrent.AsyncExecutor;
import com.intel.android.log.Logger;
import com.zenrivio.ap.data.AppData;
import com.zenrivio.ap.managers.AppPrivacyManager;
import com.zenrivio.app.InternalIntent;
import com.zenrivio.fragment.FragmentExActivity;
import com.zenrivio.fragment.FragmentManagerEx;
import com.zenrivio.fragment.toolkit.ListFragmentEx;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportManager;
import com.zenrivio.report.ReportManagerDelegate;
import com.zenrivio.report.builder.ReportBuilder;
import com.zenrivio.resources.R;

import java.util.HashSet;
import java.util.Set;

/**
 * Subclasses must supply createAppAdapter and riskyAppItemClicked; loading state, click navigation
 * and reporting are handled here.
 */
public abstract class ModalAppListFragment extends ListFragmentEx implements ListChangeObservable {

    private final static String TAG = "ModalAppListFragment";

    /**
     * Back stack name used when the details fragment is placed into the sub pane.
     */
    public static final String STACKNAME_MD_ENTRY_AP_APP_DETAILS = "md_entry_ap_app_details";

    /**
     * The view fields are assigned in onViewCreated and are null before that; loading starts from
     * onResume, which follows it in the lifecycle.
     */
    protected ListView mListPanel;

    protected View mLoadingPanel;

    protected View mListEmptyPanel;

    protected TextView mLoadingText;

    /**
     * Assigned only by updateAdapter, after the new adapter is initialised; it reaches the list
     * view only in onLoadEnd.
     */
    protected AppListAdapter mListAdapter;

    protected OnListChangeObserver mListChangeListener;

    /**
     * Set by updateUI when it schedules a rebuild and cleared only in endLoad; while set, updateUI
     * just marks a pending request.
     */
    private boolean mIsUpdating = false;

    /**
     * Marks that updateUI ran during a rebuild; endLoad then rebuilds again rather than showing
     * the list, so several calls collapse into one extra rebuild.
     */
    private boolean mHasPendingUpdateRequest = false;

    /**
     * Called from updateAdapter inside the submitted task, once per rebuild, with the current
     * activity; init is called on the result there.
     */
    protected abstract AppListAdapter createAppAdapter(Activity activity);

    protected abstract void riskyAppItemClicked(String pkgName, boolean isRisky, int risk);

    /**
     * The activity is re-read inside the task, and the locale check is skipped if the fragment has
     * detached by then.
     */
    protected void checkLocale() {
        AsyncExecutor.submit(new Runnable() {
            @Override
            public void run() {
                FragmentActivity f = getActivity();
                if (null == f) {
                    return;
                }

                AppPrivacyManager.getInstance(f).checkLocale();
            }
        }, 1);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        mListPanel = (ListView) view.findViewById(android.R.id.list);
        mLoadingPanel = view.findViewById(R.id.loading_container);
        mListEmptyPanel = view.findViewById(R.id.list_empty_panel);
        // The list view shows this panel whenever its adapter has no items.
        mListPanel.setEmptyView(mListEmptyPanel);
        mLoadingText = (TextView) view.findViewById(R.id.loading_tip);

        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.debug(TAG, "onResume");
        // Each resume rebuilds the list; a rebuild already in progress turns this into a queued
        // request.
        updateUI();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        // The item is read through the ListView's getItemAtPosition rather than mListAdapter, so
        // it comes from whatever adapter the view currently holds.
        AppData appData = (AppData) l.getItemAtPosition(position);
        // A null item or an empty package name ends the click with no navigation and no report.
        if (appData == null || TextUtils.isEmpty(appData.pkgName)) {
            return;
        }

        Activity activity = getActivity();
        if (activity != null) {
            if (activity.findViewById(R.id.subPane) != null) {
                // when there is subPane, then it will directly start the details
                // fragment in this activity
                Bundle args = new Bundle();
                args.putSerializable("App_Data", appData);
                startFragment(activity, "com.zenrivio.ap.fragments.AppDetailsFragment",
                        R.id.subPane, null, STACKNAME_MD_ENTRY_AP_APP_DETAILS, args);
            } else {
                // In a single-pane layout the details open as their own activity, with the AppData
                // under the same "App_Data" key used by the fragment path.
                Intent intent = InternalIntent.get(activity, "mcafee.intent.action.ap.appdetails");
                intent.putExtra("App_Data", appData);
                startActivity(intent);
            }
        }
        // Runs whichever navigation path was taken; the report method returns early by itself when
        // activity is null.
        reprotEventDetailsSelected(activity, appData);
    }

    protected void updateUI() {
        Logger.debug(TAG, "updateUI()");
        // Without an activity nothing can be built or posted, so the request is dropped and not
        // queued.
        if (getActivity() == null) {
            return;
        }

        if (mIsUpdating) {
            Logger.debug(TAG, "mIsUpdating is true, just return now");
            mHasPendingUpdateRequest = true;
        } else {
            mIsUpdating = true;
            AsyncExecutor.submit(new Runnable() {
                @Override
                public void run() {
                    // Set before submitting and cleared only in endLoad, so rebuilds do not
                    // overlap; starting one also clears any pending request.
                    mHasPendingUpdateRequest = false;

                    try {
                        // first, start load
                        startLoad();

                        // then, rebuild the adapter
                        updateAdapter();
                    } finally {
                        // last, end the load
                        endLoad();
                    }
                }
            }, 1);
        }
    }

    /**
     * Synchronized on the fragment so save, rebuild and swap cannot interleave between callers.
     * Example: three checked entries in the old adapter are copied into the set, restored on the
     * new adapter, and only then does the new adapter replace mListAdapter.
     */
    private synchronized void updateAdapter() {
        FragmentActivity f = getActivity();
        if (null == f) {
            return;
        }

        // carry the checked state of the old adapter over to the new one
        Set<String> tempCheckedList = null;
        if (null != mListAdapter) {
            tempCheckedList = new HashSet<String>();
            mListAdapter.saveCheckedArray(tempCheckedList);
        }

        Logger.debug(TAG, "updateAdapter()  createAppAdapter");
        AppListAdapter adapter = createAppAdapter(f);
        Logger.debug(TAG, "updateAdapter()  adapter.init ++");
        adapter.init();
        Logger.debug(TAG, "updateAdapter()  adapter.init --");

        // An empty set means nothing was checked, so restore is skipped.
        if (null != tempCheckedList && tempCheckedList.size() > 0) {
            adapter.restoreCheckedArray(tempCheckedList);
        }
        mListAdapter = adapter;
    }

    /**
     * Posts to the UI thread for the view changes and checks getActivity again there, since the
     * fragment may detach before the post runs.
     */
    protected void startLoad() {
        final Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() != null) {
                        getListView().setChoiceMode(ListView.CHOICE_MODE_NONE);
                        onLoadStart();
                    }
                }
            });
        }
    }

    /**
     * Called from the finally block, so it runs even when the rebuild throws. The UI-thread step
     * clears the busy flag before deciding, which lets the updateUI call below start a fresh
     * rebuild; example: a resume mid-rebuild sets the pending flag, so this pass rebuilds again
     * and the next pass calls onLoadEnd.
     */
    protected void endLoad() {
        final Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    mIsUpdating = false;
                    if (getActivity() != null) {
                        if (mHasPendingUpdateRequest) {
                            Logger.debug(TAG, "exist unhandled updating request, updateUI() now");
                            updateUI();
                        } else {
                            Logger.debug(TAG, "no unhandled updating request, loadEnd now");
                            onLoadEnd();
                        }
                    }
                }
            });
        } else {
            // No activity means no UI thread to post to, so the flag is cleared here to keep later
            // updateUI calls from being blocked.
            mIsUpdating = false;
        }
    }

    /**
     * Passes the count returned by mListAdapter; onLoadEnd calls this right after attaching that
     * adapter.
     */
    protected void notifyListChangeListener() {
        if (mListChangeListener != null) {
            mListChangeListener.onListChange(mListAdapter.getCount());
        }
    }

    /**
     * NewApi lint is suppressed because the only newer call below is behind an API level check.
     */
    @SuppressLint("NewApi")
    protected void onLoadEnd() {
        Logger.debug("ModalAppListFragment", "onLoadEnd ++++++++");

        Activity activity = getActivity();
        if (activity != null) {
            mLoadingPanel.startAnimation(AnimationUtils.loadAnimation(activity,
                    android.R.anim.fade_out));
            mLoadingPanel.setVisibility(View.GONE);
            setListAdapter(mListAdapter);
            mListPanel.setEnabled(true);
            notifyListChangeListener();
            // invalidateOptionsMenu is available from API 11 onward, so older devices skip the
            // menu refresh.
            if (Build.VERSION.SDK_INT >= 11) {
                activity.invalidateOptionsMenu();
            }
            Logger.debug("ModalAppListFragment", "onLoadEnd --------");
        }
    }

    /**
     * Runs on the UI thread through startLoad; detaching the adapter and disabling the list keeps
     * taps away from the old data while the new adapter is built.
     */
    protected void onLoadStart() {
        Logger.debug("ModalAppListFragment", "onLoadStart ++++++++");

        mLoadingPanel.setVisibility(View.VISIBLE);

        mListPanel.setEnabled(false);
        setListAdapter(null);

        Logger.debug("ModalAppListFragment", "onLoadStart --------");
    }

    @Override
    public void setOnListChangeObserver(OnListChangeObserver listener) {
        mListChangeListener = listener;
    }

    /**
     * Gives false for a null name or when anything throws, for instance a ClassCastException if
     * the activity is not a FragmentExActivity. The inner overload takes args before stackName.
     */
    public boolean startFragment(Activity activity, String name, int container, String tag,
            String stackName, Bundle args) {
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.debug(TAG, "startFragment : " + name + " :" + container + " :" + tag);
        }

        if (null == name) {
            return false;
        }
        try {
            FragmentManagerEx fm = ((FragmentExActivity) activity).getFragmentManagerEx();
            startFragment(fm, name, container, tag, args, stackName);
            // Executes queued transactions immediately so the details fragment is present when
            // this returns.
            fm.executePendingTransactions();
        } catch (Exception e) {
            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.debug(TAG, "startFragment(" + name + ")", e);
            }
            return false;
        }
        return true;
    }

    /**
     * Sends one analytics event for opening app details, only when the report manager is available
     * and the package is installed; a missing package makes the version lookup throw and ends the
     * method.
     */
    private void reprotEventDetailsSelected(Activity activity, AppData appData) {
        if ((activity == null) || (appData == null)) {
            return;
        }

        ReportManager mReportManager;
        mReportManager = new ReportManagerDelegate(activity.getApplicationContext());
        if (mReportManager.isAvailable()) {
            String applicationVersion = null;
            String pkgName = appData.pkgName;
            try {
                PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(pkgName, 0);
                applicationVersion = packageInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                Logger.debug(TAG, "reprotEventDetailsSelected()", e);
                return;
            }

            String appRating = null;
            Report r = ReportBuilder.build("event");
            r.putField("event", "privacy_data_exposure_details");
            r.putField("feature", "Privacy");
            r.putField("category", "Data Exposure");
            r.putField("action", "Details Selected");
            // The screen value here names the Alerts list.
            r.putField("screen", "Privacy - Data Exposure - Alerts");
            // Codes map to labels as 1 Good, 2 Low, 3 Medium, 4 High, 0 Not Rated. For example,
            // appRating 4 gives "High", while an unmapped value such as 9 omits the label field.
            if (appData.appRating == 1) {
                appRating = "Good";
            } else if (appData.appRating == 4) {
                appRating = "High";
            } else if (appData.appRating == 3) {
                appRating = "Medium";
            } else if (appData.appRating == 2) {
                appRating = "Low";
            } else if (appData.appRating == 0) {
                appRating = "Not Rated";
            }
            if (null != appRating) {
                r.putField("label", appRating);
            }
            r.putField("interactive", "true");
            r.putField("userInitiated", "true");
            String isNotable;
            if (appData.isNotable) {
                isNotable = "Yes";
            } else {
                isNotable = "No";
            }
            // The four "&cd" fields carry the notable flag as Yes or No, the app name, the
            // installed version name and the package name.
            r.putField("&cd11", isNotable);
            r.putField("&cd13", appData.appName);
            r.putField("&cd14", applicationVersion);
            r.putField("&cd15", pkgName);
            mReportManager.report(r);
            Logger.debug("REPORT", "reprotEventDetailsSelected");
        }
    }
}
