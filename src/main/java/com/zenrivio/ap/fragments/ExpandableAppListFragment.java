/*
 * Shows a flat-position list of apps inside expandable groups and rebuilds its adapter in a task
 * submitted to AsyncExecutor on every resume. Tapping a child row opens a details screen and sends
 * an analytics event. updateUI schedules a task that calls startLoad, updateAdapter and endLoad in
 * that order. startLoad and endLoad post their view work to the UI thread, while updateAdapter
 * builds the subclass's adapter inside the task. Two flags shared between those threads keep
 * rebuilds from overlapping and queue one more rebuild when a request arrives mid-run.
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
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.intel.android.concurrent.AsyncExecutor;
import com.intel.android.log.Logger;
import com.zenrivio.ap.data.AppData;
import com.zenrivio.ap.managers.AppPrivacyManager;
import com.zenrivio.app.InternalIntent;
import com.zenrivio.fragment.FragmentExActivity;
import com.zenrivio.fragment.FragmentManagerEx;
import com.zenrivio.fragment.toolkit.ExpandableListFragment;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportManager;
import com.zenrivio.report.ReportManagerDelegate;
import com.zenrivio.report.builder.ReportBuilder;
import com.zenrivio.resources.R;

import java.util.HashSet;
import java.util.Set;

/**
 * Concrete subclasses supply the adapter through createAppAdapter; everything else, including
 * loading state and click handling, lives here.
 */
public abstract class ExpandableAppListFragment extends ExpandableListFragment implements ListChangeObservable {

    private final static String TAG = "ExpandableAppListFragment";

    /**
     * Back stack name used when the details fragment is placed into the sub pane.
     */
    public static final String STACKNAME_MD_ENTRY_AP_APP_DETAILS = "md_entry_ap_app_details";

    /**
     * The view fields are looked up in onViewCreated and stay null before it; onResume, which
     * starts loading, comes later in the fragment lifecycle.
     */
    protected ExpandableListView mListPanel;

    protected View mLoadingPanel;

    protected View mListEmptyPanel;

    protected TextView mLoadingText;

    /**
     * Replaced by updateAdapter only after the new adapter is initialised and its checked state
     * restored; it is attached to the view only in onLoadEnd.
     */
    protected ExpandableAppListAdapter mListAdapter;

    protected OnListChangeObserver mListChangeListener;

    /**
     * True from the moment updateUI schedules a rebuild until endLoad's UI-thread step clears it;
     * while true, updateUI only sets mHasPendingUpdateRequest.
     */
    private boolean mIsUpdating = false;

    /**
     * Set when updateUI is called during a rebuild; endLoad then starts one more rebuild instead
     * of showing the list, and several such calls collapse into that one extra rebuild.
     */
    private boolean mHasPendingUpdateRequest = false;

    /**
     * Called from updateAdapter inside the submitted task, once per rebuild, with the current
     * activity; updateAdapter calls init on the result before using it.
     */
    protected abstract ExpandableAppListAdapter createAppAdapter(Activity activity);

    /**
     * The activity is re-read inside the task because the fragment may have detached by the time
     * it runs, in which case the locale check is skipped.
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

        mListPanel = (ExpandableListView) view.findViewById(android.R.id.list);
        mLoadingPanel = view.findViewById(R.id.loading_container);
        mListEmptyPanel = view.findViewById(R.id.list_empty_panel);
        // The list view swaps in this panel whenever its adapter has no items.
        mListPanel.setEmptyView(mListEmptyPanel);
        mLoadingText = (TextView) view.findViewById(R.id.loading_tip);
        // Child taps go to onChildClick below, which turns them into flat-position onListItemClick
        // calls.
        mListPanel.setOnChildClickListener(this);

        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.debug(TAG, "onResume");
        // Every resume rebuilds the list; if a rebuild is already running, the request is queued
        // instead of starting a second one.
        updateUI();
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
            int childPosition, long id) {
        // getPosition turns the group and child indexes into the single position that
        // mListAdapter.getItem expects, so the shared click handling works for grouped rows;
        // returning true marks the click as handled.
        onListItemClick(parent, v, mListAdapter.getPosition(groupPosition, childPosition), id);
        return true;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        AppData appData = (AppData) mListAdapter.getItem(position);
        // A null item or one with an empty package name stops here, with no navigation and no
        // report.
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
                // Without a sub pane the details open as a separate activity, carrying the same
                // AppData under the same "App_Data" key as the fragment path.
                Intent intent = InternalIntent.get(activity, "mcafee.intent.action.ap.appdetails");
                intent.putExtra("App_Data", appData);
                startActivity(intent);
            }
        }
        // Runs after navigation whichever path was taken; the report method returns early on its
        // own if activity is null.
        reprotEventDetailsSelected(activity, appData);
    }

    protected void updateUI() {
        Logger.debug(TAG, "updateUI()");
        // A detached fragment cannot build an adapter or post to the UI thread, so the request is
        // dropped rather than queued.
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
                    // The busy flag is set before submitting and cleared only in endLoad, so one
                    // rebuild runs at a time; a request taken here also clears any earlier
                    // pending flag.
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
     * Synchronized on the fragment so two callers cannot interleave saving, rebuilding and
     * swapping. For example, if the old adapter had two checked entries, both land in the set and
     * are restored on the new adapter before it replaces mListAdapter.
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
        ExpandableAppListAdapter adapter = createAppAdapter(f);
        Logger.debug(TAG, "updateAdapter()  adapter.init ++");
        adapter.init();
        Logger.debug(TAG, "updateAdapter()  adapter.init --");

        // An empty set means nothing was checked, so the restore step is skipped.
        if (null != tempCheckedList && tempCheckedList.size() > 0) {
            adapter.restoreCheckedArray(tempCheckedList);
        }
        mListAdapter = adapter;
    }

    /**
     * View changes are posted to the UI thread; getActivity is checked again inside because the
     * fragment may detach before the post runs.
     */
    protected void startLoad() {
        final Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() != null) {
                        getExpandableListView().setChoiceMode(ListView.CHOICE_MODE_NONE);
                        onLoadStart();
                    }
                }
            });
        }
    }

    /**
     * Runs from the finally block, so it happens even if the rebuild throws. On the UI thread it
     * clears the busy flag first, then either rebuilds again or attaches the adapter. Example: a
     * second resume during a rebuild sets the pending flag; this step starts another rebuild, and
     * only that one's endLoad reaches onLoadEnd.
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
            // With no activity there is no UI thread to post to, so the busy flag is cleared
            // directly and a later updateUI is not blocked.
            mIsUpdating = false;
        }
    }

    /**
     * Sends the count returned by mListAdapter; onLoadEnd calls this right after attaching that
     * adapter.
     */
    protected void notifyListChangeListener() {
        if (mListChangeListener != null) {
            mListChangeListener.onListChange(mListAdapter.getCount());
        }
    }

    /**
     * Lint's NewApi check is suppressed because invalidateOptionsMenu is guarded by the API level
     * test below.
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
            // invalidateOptionsMenu exists only from API 11, so older devices skip the menu
            // refresh.
            if (Build.VERSION.SDK_INT >= 11) {
                activity.invalidateOptionsMenu();
            }
            Logger.debug("ModalAppListFragment", "onLoadEnd --------");
        }
    }

    /**
     * Reached on the UI thread through startLoad; the old adapter is detached and the list
     * disabled so taps cannot reach it while the new one is built.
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
     * Returns false when name is null or any step throws, such as a ClassCastException when the
     * activity is not a FragmentExActivity. The inner overload takes args before stackName.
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
            // Forces queued transactions to run now, so the details fragment is in place when this
            // method returns.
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
     * Sends one analytics event for opening an app's details. Nothing is sent when the report
     * manager is unavailable or the package is not installed, since the version lookup then
     * throws.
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
            r.putField("screen", "Privacy - Data Exposure - All");
            // Rating codes map to labels: 1 Good, 2 Low, 3 Medium, 4 High, 0 Not Rated. For
            // example, appRating 3 gives label "Medium", while any other value, such as 5, leaves
            // the label field out.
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
