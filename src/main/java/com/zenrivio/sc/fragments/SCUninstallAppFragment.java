/*
 * Lists the apps reported by an AppFileInfoService, lets the user tick apps, and uninstalls the
 * ticked ones one system delete screen at a time. Lifecycle and observer callbacks set the refresh
 * flags (mUpdateData, mRefreshSpinner, mRefreshButton, mDataChanged), and refresh applies and
 * clears them. updateData sorts the service data on the worker handler and binds it on the UI
 * thread. Uninstalling runs through onButtonClick, the confirmation dialog, removeApps,
 * onActivityResult once per package and finally checkAppExit; the service's check-finish event
 * comes back through update, which sums the freed size and shows it for three seconds. A static
 * counter shared by all instances stops the service when the last fragment that started it is
 * destroyed.
 */
package com.zenrivio.sc.fragments;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.intel.android.concurrent.AsyncExecutor;
import com.intel.android.concurrent.UiThreadUtils;
import com.intel.android.log.Logger;
import com.zenrivio.app.AlertDialog;
import com.zenrivio.cleaner.app.AppUsageInfo;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportManager;
import com.zenrivio.report.ReportManagerDelegate;
import com.zenrivio.report.builder.ReportBuilder;
import com.zenrivio.resources.R;
import com.zenrivio.sc.SCManager;
import com.zenrivio.sc.fileinfo.AllFilesInfoService;
import com.zenrivio.sc.fileinfo.AppFileInfoService;
import com.zenrivio.sc.fileinfo.AppFileInfoService.AppData;
import com.zenrivio.sc.fileinfo.FileInfoServiceManager;
import com.zenrivio.sc.storage.SCConfigSettings;
import com.zenrivio.sc.utils.SCUtils;
import com.zenrivio.utils.CompatibilityUtils;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

/**
 * Serves as the page's button listener for the uninstall button and as an Observer of the app file
 * info service; update posts every notification to the UI thread before handling it.
 */
public class SCUninstallAppFragment extends SCPageItemFragment implements SCPageItemFragment.ButtonClickListener, Observer
{
    private static final String TAG = "SCUninstallAppFragment";
    /**
     * Set to ask refresh to rebuild the uninstall button; refresh clears it after use.
     * mRefreshSpinner, mUpdateData and mDataChanged follow the same set-then-refresh pattern.
     */
    private boolean mRefreshButton = false;
    private boolean mRefreshSpinner = false;
    private boolean mUpdateData = false;
    private boolean mDialogListExpanded = false;
    /**
     * True from the moment a reload is requested until its sorted result is bound; while true the
     * sort spinner gets no selection listener.
     */
    private boolean mIsUpdating = false;
    /**
     * Becomes true the first time the service reports the Initilized status; until then
     * updateSpinner shows the scan animation.
     */
    private boolean mInitilized = false;
    /**
     * Set together with mInitilized on that first Initilized status so the scan result size is
     * shown once; updateSpinner clears it.
     */
    private boolean mShowScanResult = false;
    private static final int DIALOG_AUTO_UNINSTALL_CONFIRMATION = 1;
    private Context mContext;
    /**
     * Index into both mSortType and mSortString, parallel arrays chosen in onViewCreated.
     */
    private int mSortIndex;
    private long mDeviceTotalSpace;
    private List<ChildData> mDialogList;
    private List<Group> mListData;
    private EmptyPanelUpdater mEmptyPanelUpdater;
    private int[] mSortString;
    private SortType[] mSortType;
    /**
     * Started on the first onResume and observed by this fragment; updateData reads it once into a
     * local before posting its work.
     */
    private volatile AppFileInfoService mAppFileInfoService;
    /**
     * Handler that updateData posts the load and sort to; results return through
     * UiThreadUtils.runOnUiThread.
     */
    private Handler mWokerHandler = AsyncExecutor.getHandler();
    /**
     * Shared by all instances: onResume increments it when it first obtains the service, onDestroy
     * decrements it and stops the service on reaching zero.
     */
    private static int m_sServiceStartCount = 0;
    /**
     * One day in milliseconds: 24 * 3600 * 1000 = 86,400,000.
     */
    private static final long TIME_DAY = 24 * 3600 * 1000;
    /**
     * How long, in milliseconds, showFreedUp keeps the freed-space message before hiding it.
     */
    private static final long TIME_CLEAN_MESSAGE_SHOW = 3000;
    private boolean mDataChanged = false;
    /**
     * Usage records for the whole uninstall batch, first package included; moved to
     * mCheckingPackages once no packages are left to open.
     */
    private List<AppUsageInfo> mProcessingPackages;
    /**
     * Batch whose removal is being checked by checkAppExit; the check-finish event sums sizes from
     * it and then clears it.
     */
    private List<AppUsageInfo> mCheckingPackages;
    /**
     * Packages after the first that still wait for their delete screen; onActivityResult takes one
     * from the front per result.
     */
    private List<String> mUninstallingPkg = null;
    /**
     * True during the TIME_CLEAN_MESSAGE_SHOW window after a removal is confirmed, while
     * mLastFreeUp is shown instead of the usual summary.
     */
    private boolean mIsShowingFreeup = false;
    private long mLastFreeUp;

    enum SortType
    {
        Sort_Size,
        Sort_Date
    }

    @Override
    protected void onInitializeAttributes(Context context)
    {
        super.onInitializeAttributes(context);
        // Service name passed to startFileInfoService in onResume.
        mFileServiceName = "app";
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // Only when restoring from saved state, a confirmation dialog that came back with it is
        // dismissed.
        if (savedInstanceState != null)
        {
            dismissDialog(DIALOG_AUTO_UNINSTALL_CONFIRMATION);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog d = null;
        switch (id)
        {
            case DIALOG_AUTO_UNINSTALL_CONFIRMATION:
                // No dialog is built for an empty or unset selection, so d stays null.
                if ((mDialogList != null) && (mDialogList.size() > 0))
                {
                    d = createUnistallConfirmDialog();
                }
                break;
            default:
                break;
        }

        if (d != null)
        {
            // The dialog can only be closed through its two buttons.
            d.setCancelable(false);
            d.setCanceledOnTouchOutside(false);
        }

        return d;
    }

    @SuppressLint("InflateParams")
    private Dialog createUnistallConfirmDialog()
    {
        AlertDialog.Builder builder = null;
        Activity activity = getActivity();
        if (activity == null)
        {
            return null;
        }
        // Captured locally so the buttons act on the list present when the dialog was built, even
        // if mDialogList is reassigned later.
        final List<ChildData> appList = mDialogList;
        if (appList == null)
        {
            return null;
        }

        builder = new AlertDialog.Builder(activity);
        builder.setBtnPaneOrientation(LinearLayout.HORIZONTAL);
        // This button carries the cancel label and only removes the dialog.
        builder.setPositiveButton(
            R.string.sc_uninstall_confirm_btn_cancel,
            1,
            new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    removeDialog(DIALOG_AUTO_UNINSTALL_CONFIRMATION);
                }
            });
        // The uninstall button; removeApps takes the first entry out of appList and starts the
        // delete flow.
        builder.setNegativeButton(
            R.string.uninstall_string,
            0,
            new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    removeDialog(DIALOG_AUTO_UNINSTALL_CONFIRMATION);
                    if (appList != null)
                    {
                        removeApps(appList);
                    }
                }
            });
        builder.setBtnPaneOrientation(LinearLayout.VERTICAL);

        // set content view
        View contentView = LayoutInflater.from(activity).inflate(R.layout.sc_app_uninstall_confirm, null);
        builder.setView(contentView);

        // update content view
        String caption =
            appList.size() > 1 ? activity.getString(R.string.sc_uninstall_confirm_title, appList.size()) : activity
                .getString(R.string.sc_uninstall_confirm_title_single);
        ((TextView)contentView.findViewById(R.id.caption)).setText(caption);
        ((TextView)contentView.findViewById(R.id.desc)).setText(R.string.sc_uninstall_confirm_total_size);

        // Sum of the sizes of every app in the dialog, shown as the total to be freed.
        long appSize = getTotalAppSize(appList);
        ((TextView)contentView.findViewById(R.id.totalsize)).setText(getFormatSizeString(mContext, appSize));

        SelectedAppListAdapter adapter = new SelectedAppListAdapter(activity, appList);
        final ListView list = (ListView)contentView.findViewById(R.id.list);
        list.setAdapter(adapter);
        // The list starts expanded; the expand icon toggles between this and a hidden list and
        // swaps its own icon to match.
        mDialogListExpanded = true;

        ImageView expandIcon = (ImageView)contentView.findViewById(R.id.expand_icon);
        expandIcon.setClickable(true);
        expandIcon.setBackgroundResource(R.drawable.expander_ic_maximized);
        expandIcon.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (mDialogListExpanded)
                {
                    list.setVisibility(View.GONE);
                    v.setBackgroundResource(R.drawable.expander_ic_minimized);
                    mDialogListExpanded = false;
                }
                else
                {
                    list.setVisibility(View.VISIBLE);
                    v.setBackgroundResource(R.drawable.expander_ic_maximized);
                    mDialogListExpanded = true;
                }
            }
        });

        return builder.create();
    }

    /**
     * Read-only adapter over the selected apps for the confirmation dialog, showing each name and
     * total size.
     */
    class SelectedAppListAdapter extends BaseAdapter
    {
        private LayoutInflater mInflater;
        private List<ChildData> appList;
        private Context mContext;

        public SelectedAppListAdapter(Context context, List<ChildData> list)
        {
            mInflater = LayoutInflater.from(context);
            appList = list;
            // Size strings are formatted with the application context rather than the activity
            // passed in.
            mContext = context.getApplicationContext();
        }

        public int getCount()
        {
            return appList.size();
        }

        public Object getItem(int position)
        {
            return appList.get(position);
        }

        public long getItemId(int position)
        {
            return position;
        }

        @SuppressLint("InflateParams")
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ViewHolder holder;
            // Rows are inflated once and recycled; the ViewHolder spares the findViewById lookups
            // on reuse.
            if (convertView == null)
            {
                convertView = mInflater.inflate(R.layout.sc_app_uninstall_confirm_item, null);
                holder = new ViewHolder();
                holder.name = (TextView)convertView.findViewById(R.id.appname);
                holder.size = (TextView)convertView.findViewById(R.id.appsize);
                convertView.setTag(holder);
            }
            else
            {
                holder = (ViewHolder)convertView.getTag();
            }

            holder.name.setText(appList.get(position).mName);
            holder.size
                .setText(getFormatSizeString(mContext, appList.get(position).mAppUsageInfo.getTotalSize()));

            return convertView;
        }

        class ViewHolder
        {
            TextView name;
            TextView size;
        }
    }

    /**
     * Reads when the app manager was enabled; with no stored value the current time is returned,
     * which makes the elapsed time checked in onViewCreated about zero.
     */
    private static long getAppEnableTime(Context context)
    {
        SCConfigSettings fileSettings = new SCConfigSettings(context);
        return fileSettings.getLong("sc_app_manager_enable_time", System.currentTimeMillis());
    }

    /**
     * Stored day count, default 3, times TIME_DAY; with the default this is 3 * 86,400,000 =
     * 259,200,000 ms.
     */
    private static long getAppThresHold(Context context)
    {
        SCConfigSettings fileSettings = new SCConfigSettings(context);
        return (fileSettings.getLong("sc_collect_app_usage_days", 3) * TIME_DAY);
    }

    /**
     * Rebuilds the single list group from new service data while keeping each app's check state,
     * then hands the groups to setData.
     */
    public void bindData(List<AppData> dataList)
    {
        // The first call creates one always-expanded group with a hidden header; later calls reuse
        // it, so the list holds one group.
        if (mListData == null)
        {
            mListData = new ArrayList<Group>();
            Group group = new Group();
            group.mGoupInfo = new GroupData();
            group.mIsExpanded = true;
            group.mIsHeaderVisible = false;
            mListData.add(group);
        }

        // Without a started service the children are left untouched and only setData runs.
        if (mAppFileInfoService != null)
        {
            Group firstGroup = mListData.get(0);

            List<Object> listNew = new ArrayList<Object>();
            if (dataList != null && firstGroup != null)
            {
                for (AppData data : dataList)
                {
                    if (data != null && data.mAppUsageInfo != null)
                    {
                        if (Logger.isLoggable(TAG, Log.DEBUG))
                        {
                            Logger.debug(TAG, "updateData!" + data.mAppUsageInfo.pkg + ", " + data.mName);
                        }
                        // Check state is matched by package name against the previous children;
                        // the scan runs from the end down to index 0 without breaking, so if
                        // several old entries share a package the one at the lowest index decides.
                        // Apps not seen before keep the check state the ChildData constructor
                        // gives.
                        ChildData childData = new ChildData(data);
                        // get check status from old data;
                        for (int i = firstGroup.size() - 1; i >= 0; i--)
                        {
                            ChildData oldChild = (ChildData)firstGroup.get(i);
                            if (oldChild != null && oldChild.mAppUsageInfo != null
                                && TextUtils.equals(oldChild.mAppUsageInfo.pkg, data.mAppUsageInfo.pkg))
                            {
                                childData.mIsChecked = oldChild.mIsChecked;
                            }
                        }
                        listNew.add(childData);
                    }
                }
            }

            // The old children are replaced only after all check states have been read from them.
            firstGroup.mChildren.clear();
            firstGroup.addAll(listNew);
        }

        setData(mListData);
    }

    /**
     * Applies the pending flags in a fixed order, clearing each after use: reload, spinner,
     * button, data, then the select-to-delete view, which is updated on every call. updateData
     * only posts work, so its reload finishes later and calls refresh again with new flags.
     */
    private void refresh()
    {
        if (mUpdateData)
        {
            updateData();
            mUpdateData = false;
        }

        if (mRefreshSpinner)
        {
            updateSpinner();
            mRefreshSpinner = false;
        }

        if (mRefreshButton)
        {
            updateButtons();
            mRefreshButton = false;
        }

        if (mDataChanged)
        {
            setData(mListData);
            mDataChanged = false;
        }

        updateSelectToDeleteView(mContext, true);
    }

    /**
     * The uninstall button gets this fragment as its listener only when at least one app is
     * checked; otherwise it is set with a null listener.
     */
    private void updateButtons()
    {
        if (mContext != null)
        {
            String strClear = mContext.getString(R.string.uninstall_string);
            List<ChildData> checkList = getCheckList(true);
            if ((checkList.size() > 0))
            {
                setPositiveButton(strClear, this);
            }
            else
            {
                setPositiveButton(strClear, null);
            }
        }
    }

    /**
     * Before the first Initilized status, shows the scanning animation and the loading state;
     * afterwards stops it and either shows the result size once, stays loading for a freed-up
     * message, or ends loading.
     */
    private void updateSpinner()
    {
        if (!mInitilized)
        {
            mScanningProgressBar.startScanAnimation();
            mScanningView.setBackgroundResource(R.drawable.sc_scan_animation);
            AnimationDrawable animationDrawable = (AnimationDrawable)mScanningView.getBackground();
            animationDrawable.start();

            setIsLoading(true);
            setSpaceIndicator(true);

            if (mSortString.length <= 1)
            {
                // No sort button
                setSpinner(null, 0, null);
            }
            else
            {
                setSpinner(mSortString, mSortIndex, null);
            }
        }
        else
        {
            mScanningProgressBar.stopScanAnimation();
            mScanningView.setBackgroundResource(R.drawable.file_scanning);

            // Only the first pass after initialization: a non-zero total of all listed apps starts
            // the result fill, a zero total ends loading at once.
            if (mShowScanResult)
            {
                long appSize = getTotalAppSize(getCheckList(false));
                if (appSize > 0)
                {
                    showResultSize(appSize);
                }
                else
                {
                    setIsLoading(false);
                }
                mShowScanResult = false;
            }
            else
            {
                // Stays in the loading state only while a freed-up message is being shown.
                setIsLoading(mIsShowingFreeup);
            }
            setSpaceIndicator(false);
            if (mSortString.length <= 1)
            {
                // No sort button
                setSpinner(null, 0, null);
            }
            else
            {

                if (mIsUpdating)
                {
                    // No selection listener while the data is being updated
                    setSpinner(mSortString, mSortIndex, null);
                }
                else
                {
                    setSpinner(mSortString, mSortIndex, new SpinnerItemSelectListner());

                }
            }
        }

    }

    /**
     * While a freed-up message is shown, fills the scan ring with the total of all listed apps and
     * labels it with the freed amount. Afterwards a non-zero total animates the ring into the
     * free-space indicator through zoomIn, and an empty list simply ends loading.
     */
    private void refreshFreedUp()
    {
        if (mIsShowingFreeup)
        {
            setIsLoading(true);
            showResultSize(
                getTextWithThresholdPercentage(
                    mContext,
                    mLastFreeUp,
                    mDeviceTotalSpace,
                    R.string.sc_space_indicator_deleting_finish,
                    R.string.sc_space_indicator_deleting_finish_1),
                getTotalAppSize(getCheckList(false)));
        }
        else
        {
            long appSize = getTotalAppSize(getCheckList(false));
            if (appSize > 0)
            {
                zoomIn(mScanningContainer);
            }
            else
            {
                setIsLoading(false);
            }
        }
    }

    /**
     * Registers this fragment as the progress-change listener, then sets the ring to size out of
     * mDeviceTotalSpace.
     */
    private void showResultSize(long size)
    {
        mScanningProgressBar.setProgressChangeListener(this);
        mScanningProgressBar.setProgressInSize(mDeviceTotalSpace, size);
    }

    /**
     * Same fill as the one-argument form, but with the given text and no progress-change listener
     * attached.
     */
    private void showResultSize(String text, long size)
    {
        mScanningProgressBar.setProgressChangeListener(null);
        setLoadingText(text);
        mScanningProgressBar.setProgressInSize(mDeviceTotalSpace, size);
    }

    /**
     * When not loading, the summary shows either the freed-up message or the total size of all
     * listed apps against the storage total; getCheckList(false) returns every listed app, not
     * only checked ones.
     */
    private void setSpaceIndicator(boolean loading)
    {
        if (loading)
        {
            mFreeSpaceRoundProgressBar.startScanAnimation();
            mFreeUpSpaceSummary.setText(getString(R.string.sc_space_indicator_loading_apps_summary));
        }
        else
        {
            mFreeSpaceRoundProgressBar.stopScanAnimation();
            if (mIsShowingFreeup)
            {
                String summary =
                    getTextWithThresholdPercentage(
                        mContext,
                        mLastFreeUp,
                        mDeviceTotalSpace,
                        R.string.sc_space_indicator_deleting_finish,
                        R.string.sc_space_indicator_deleting_finish_1);
                mFreeUpSpaceSummary.setText(summary);
            }
            else
            {
                List<ChildData> selectedApps = getCheckList(false);
                // Storage total from SCUtils, read again on each call rather than taken from
                // mDeviceTotalSpace.
                long totalUseSpace = SCUtils.getStorageUsage(mContext).mTotalSize;
                if (selectedApps != null && selectedApps.size() > 0)
                {
                    long selectedSize = getTotalAppSize(selectedApps);
                    mFreeSpaceRoundProgressBar.setProgressInSize(totalUseSpace, selectedSize);
                    String summary =
                        getTextWithThresholdPercentage(
                            mContext,
                            selectedSize,
                            mDeviceTotalSpace,
                            R.string.sc_space_indicator_free_up_summary_ap,
                            R.string.sc_space_indicator_free_up_summary_ap_1);

                    mFreeUpSpaceSummary.setText(summary);
                }
                else
                {
                    long selectedSize = 0;
                    mFreeSpaceRoundProgressBar.setProgressInSize(totalUseSpace, selectedSize);
                    String summary = getString(R.string.sc_space_indicator_no_apps_to_close);
                    mFreeUpSpaceSummary.setText(summary);
                }
            }
        }
    }

    /**
     * The updater is stopped and dropped, so it no longer observes the size services while the
     * panel is hidden.
     */
    @Override
    protected void onHideEmptyPanel(View v)
    {
        super.onHideEmptyPanel(v);

        if (mEmptyPanelUpdater != null)
        {
            mEmptyPanelUpdater.stop();
            mEmptyPanelUpdater = null;
        }
    }

    @Override
    protected void onShowEmptyPanel(View v)
    {
        super.onShowEmptyPanel(v);

        // One updater at most runs at a time, and only while attached to an activity.
        if (getActivity() != null && mEmptyPanelUpdater == null)
        {
            mEmptyPanelUpdater = new EmptyPanelUpdater(getActivity(), v);
            mEmptyPanelUpdater.start();
        }
    }

    /**
     * Keeps the empty panel's text current by redrawing it whenever the size service manager or
     * its all-files service notifies, until stop is called.
     */
    private class EmptyPanelUpdater implements Observer
    {
        private AllFilesInfoService mAllFilesInfoService;
        private boolean mStarted;
        private Context mContext;
        private View mEmptyView;

        private EmptyPanelUpdater(Context context, View emptyView)
        {
            mContext = context;
            mEmptyView = emptyView;
        }

        /**
         * Adds this updater as an observer when the service instance changes; a repeated call with
         * the same instance does nothing.
         */
        private void setAllFilesInfoService(AllFilesInfoService newService)
        {
            if (mAllFilesInfoService != newService)
            {
                mAllFilesInfoService = newService;
                if (mAllFilesInfoService != null)
                {
                    mAllFilesInfoService.addObserver(this);
                }
            }
        }

        /**
         * A second start while running neither adds another observer nor redraws.
         */
        private void start()
        {
            if (!mStarted)
            {
                mStarted = true;
                SCManager.getInstance(mContext).getManualMCManager().getSizeServiceManager().addObserver(this);
                refreshEmptyView(mEmptyView);
            }
        }

        /**
         * Removes both observations, so later notifications stop reaching the updater.
         */
        private void stop()
        {
            if (mStarted)
            {
                mStarted = false;
                SCManager.getInstance(mContext).getManualMCManager().getSizeServiceManager().deleteObserver(this);
                if (mAllFilesInfoService != null)
                {
                    mAllFilesInfoService.deleteObserver(this);
                    mAllFilesInfoService = null;
                }
            }
        }

        private void refreshEmptyView(View emptyView)
        {
            if (getActivity() != null)
            {
                Context context = getActivity().getApplicationContext();
                FileInfoServiceManager fileMgr =
                    SCManager.getInstance(context).getManualMCManager().getSizeServiceManager();
                if (fileMgr != null)
                {
                    // Looks up the all-files service by its registered name so that its changes
                    // redraw the empty text too.
                    AllFilesInfoService filesService = (AllFilesInfoService)fileMgr.getSizeService("jfs");
                    setAllFilesInfoService(filesService);
                }
                setEmptyView(context, emptyView, R.string.sc_all_app_list_empty);
            }
        }

        @Override
        public void update(Observable observable, Object data)
        {
            // The redraw is posted to the UI thread and skipped if stop ran before it executes.
            UiThreadUtils.post(new Runnable()
            {
                @Override
                public void run()
                {
                    if (mStarted)
                    {
                        refreshEmptyView(mEmptyView);
                    }
                }
            });
        }
    }

    /**
     * Reloads the list with the newly chosen sort; it is attached only when no reload is in
     * progress.
     */
    private class SpinnerItemSelectListner implements AdapterView.OnItemSelectedListener
    {
        @Override
        public void onItemSelected(AdapterView<?> adapter, View view, int position, long id)
        {
            boolean dataChanged = false;

            // Reselecting the current entry, as a spinner reports when it is set up, changes
            // nothing.
            if (mSortIndex != position)
            {
                mSortIndex = position;
                dataChanged = true;
            }

            if (dataChanged)
            {
                mUpdateData = true;
                mIsUpdating = true;
                refresh();
            }

        }

        @Override
        public void onNothingSelected(AdapterView<?> parent)
        {

        }
    }

    /**
     * Sort tables: size only until app usage has been collected long enough, then date and size.
     * Each SortType array is parallel to its string array.
     */
    private static final SortType[] SortType_Size = {SortType.Sort_Size};
    private static final int[] SortString_Size = {R.string.sc_sort_app_size};
    private static final SortType[] SortType_All = {SortType.Sort_Date, SortType.Sort_Size};
    private static final int[] SortString_ALL = {R.string.sc_sort_app_date, R.string.sc_sort_app_size};

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        mContext = activity;
        // Device storage total, used as the whole for the scan ring and the percentage texts.
        mDeviceTotalSpace = SCUtils.getStorageUsage(mContext).mTotalSize;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Only a fragment that obtained the service decrements the shared counter; the last one
        // destroyed stops the service.
        if (mAppFileInfoService != null)
        {
            m_sServiceStartCount--;
            mAppFileInfoService.deleteObserver(this);
            if (m_sServiceStartCount == 0)
            {
                mAppFileInfoService.stop();
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // First resume: starts or fetches the service, observes it and requests a full reload with
        // every refresh flag set.
        if (mAppFileInfoService == null)
        {
            m_sServiceStartCount++;

            mAppFileInfoService =
                (AppFileInfoService)SCManager.getInstance(mContext).getManualMCManager().getSizeServiceManager()
                    .startFileInfoService(mContext, mFileServiceName);
            mAppFileInfoService.addObserver(this);
            mUpdateData = true;
            mIsUpdating = true;
            mRefreshSpinner = true;
            mRefreshButton = true;
            mDataChanged = true;
            refresh();
        }
        else
        {
            // On a later resume with no uninstall still queued, a batch still held in
            // mProcessingPackages is handed to the check in the same way as in onActivityResult.
            // Otherwise, checkAppExit gets an empty list.
            List<String> packages = new ArrayList<String>();
            if (mProcessingPackages != null && (mUninstallingPkg == null || mUninstallingPkg.isEmpty()))
            {
                mCheckingPackages = mProcessingPackages;
                mProcessingPackages = null;
                for (AppUsageInfo info : mCheckingPackages)
                {
                    if (info != null && !TextUtils.isEmpty(info.pkg))
                    {
                        packages.add(info.pkg);
                    }
                }
            }

            mAppFileInfoService.checkAppExit(packages);
        }
    }

    /**
     * Adds up getTotalSize of each entry; an empty list gives 0. Each entry must have a non-null
     * mAppUsageInfo.
     */
    private long getTotalAppSize(List<ChildData> list)
    {
        long totalSize = 0;

        for (ChildData data : list)
        {
            totalSize += data.mAppUsageInfo.getTotalSize();
        }

        return totalSize;
    }

    /**
     * Reads the service status and data on the worker handler, sorts them with the comparator
     * chosen now, and binds the result on the UI thread. The comparator and service are captured
     * before posting, so a sort change during the wait does not affect this pass.
     */
    public void updateData()
    {
        final Comparator<Object> comparator = getComparator();

        final AppFileInfoService service = mAppFileInfoService;
        mWokerHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                AppFileInfoService.Status state = service.getStatus();
                final List<AppData> list = service.getData();
                Collections.sort(list, comparator);

                UiThreadUtils.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // The first Initilized status marks the list ready and asks for the
                        // one-time result display.
                        if (state == AppFileInfoService.Status.Initilized)
                        {
                            if (!mInitilized)
                            {
                                mInitilized = true;
                                mShowScanResult = true;
                            }
                        }

                        bindData(list);

                        // Marks the reload done and refreshes spinner and button; with mIsUpdating
                        // false the spinner gets its selection listener back.
                        mIsUpdating = false;
                        mRefreshButton = true;
                        mRefreshSpinner = true;
                        refresh();
                    }
                });
            }
        });
    }

    /**
     * Size sort yields SizeComparator and date sort DateComparator; null comes back when no sort
     * types are set or the index is out of range.
     */
    public Comparator<Object> getComparator()
    {
        if (mSortType != null && mSortType.length > mSortIndex)
        {
            return (mSortType[mSortIndex] == SortType.Sort_Size) ? (new SizeComparator())
                : (new DateComparator());
        }
        else
        {
            return null;
        }
    }

    /**
     * onlyCheckItem true sums the checked apps, false sums every listed app.
     */
    @Override
    protected long getTotalSize(boolean onlyCheckItem)
    {
        return getTotalAppSize(getCheckList(onlyCheckItem));
    }

    /**
     * Flattens all groups into a fresh list, keeping only checked children when onlyCheckItem is
     * true; with no data yet it returns an empty list. Children are read as ChildData and must be
     * non-null.
     */
    private List<ChildData> getCheckList(boolean onlyCheckItem)
    {
        List<ChildData> checkedList = new ArrayList<ChildData>();
        if (mListData != null)
        {
            for (Group group : mListData)
            {
                if (group != null)
                {
                    int childCount = group.size();
                    for (int i = 0; i < childCount; i++)
                    {
                        ChildData data = (ChildData)group.get(i);
                        if (onlyCheckItem)
                        {
                            if (data.mIsChecked)
                            {
                                checkedList.add(data);
                            }
                        }
                        else
                        {
                            checkedList.add(data);
                        }
                    }
                }
            }
        }

        return checkedList;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // configure the sort data according to the app enable time
        if (getAppEnableTime(mContext) != -1 && (System.currentTimeMillis()
                - getAppEnableTime(mContext) > getAppThresHold(mContext)))
        {
            // Date sort is offered, and placed first, once usage has been collected for longer
            // than the threshold; a stored time of -1 keeps size only. Example: enabled 4 days ago
            // with the default 3-day threshold gives both sorts with date at index 0.
            mSortType = SortType_All;
            mSortIndex = 0;
            mSortString = SortString_ALL;
        } else
        {
            // Default, only support size sorting.
            mSortType = SortType_Size;
            mSortIndex = 0;
            mSortString = SortString_Size;
        }

        setTopPanelVisiblitiy(View.VISIBLE);
        setSpinnerVisibility(View.VISIBLE);

        // add report
        ReportBuilder.reportScreen(
            mContext,
            "Performance - Storage - Applications",
            "Performance",
            null,
            Boolean.TRUE,
            null);
    }

    /**
     * Binds each app row: check mark, icon, name, size summary, and a last-launch date when date
     * sort is available.
     */
    class AppsViewBinder extends SimpleExpandableAdapter
    {
        public AppsViewBinder(Context context)
        {
            super(context);
        }

        @Override
        protected void onInitlizeAttribute()
        {
            super.onInitlizeAttribute();
            mChildLayout = R.layout.sc_list_child_item_apps;
        }

        @SuppressLint("SimpleDateFormat")
        @Override
        protected void bindChildView(Group group, int childPos, ChildViewHolder holder)
        {
            ChildData data = (ChildData)group.get(childPos);

            if (data != null)
            {
                holder.setCheck(data.mIsChecked, null);
                long size = 0;
                if (data.mAppUsageInfo != null)
                {
                    size = data.mAppUsageInfo.getTotalSize();
                }
                String sizeStr = getFormatSizeString(mContext, size);
                String summary = mContext.getString(R.string.sc_save_storage_usage, sizeStr);

                holder.setIcon(data.mAppIcon);
                holder.setText(data.mName);
                holder.setSummary1(summary);

                // Reference comparison: true only when onViewCreated picked the date-and-size
                // table; a lastLaunchTime of 0 means no known date.
                if (mSortType == SortType_All && (data.mAppUsageInfo != null) &&
                        data.mAppUsageInfo.lastLaunchTime != 0)
                {
                    String formattedDate = SCUtils.getFormattedLastDate(mContext, data.mAppUsageInfo.lastLaunchTime);
                    String dateDescription = mContext.getString(R.string.sc_app_date, formattedDate);
                    holder.setSummary2(dateDescription);
                }
                else
                {
                    // No last launch date to show
                    holder.setSummary2(null);
                }
            }
        }

        @Override
        protected void bindGroupView(Group group, GroupViewHolder holder, boolean isExpand)
        {

        }

        /**
         * Picks a row background by position: the first row of the first group with a hidden
         * header is single when it is the only row, else first; the last row of the last group is
         * last; all others are mid. Example: one group with three rows gives first, mid, last.
         */
        @Override
        protected void setupChildBackground(View view, int groupPos, int childPos)
        {
            Group group = (Group)getGroup(groupPos);
            if (group != null)
            {
                int childCount = getChildrenCount(groupPos);
                int bkgID = R.drawable.bg_entry_mid;

                if (groupPos == 0 && childPos == 0 && !group.mIsHeaderVisible)
                {
                    if (getGroupCount() == 1 && childCount == 1)
                    {
                        bkgID = R.drawable.tab_bg_entry_single;
                    }
                    else
                    {
                        bkgID = R.drawable.tab_bg_entry_first;
                    }
                }
                else if (childPos == childCount - 1 && groupPos == getGroupCount() - 1)
                {
                    bkgID = R.drawable.bg_entry_last;
                }

                CompatibilityUtils.setBackgroundResource(view.findViewById(R.id.content), bkgID);
            }
        }

        /**
         * Toggles the tapped app's check and refreshes button and list; returns true, consuming
         * the click, only when a row was found.
         */
        @Override
        public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id)
        {
            Group group = (Group)getGroup(groupPosition);
            if (group != null)
            {
                ChildData data = (ChildData)group.get(childPosition);
                if (data != null)
                {
                    data.mIsChecked = !data.mIsChecked;
                    mRefreshButton = true;
                    mDataChanged = true;
                    refresh();

                    return true;
                }
            }

            return false;
        }
    }

    @Override
    protected SimpleExpandableAdapter onCreateAdapter()
    {
        SimpleExpandableAdapter adapter = new AppsViewBinder(mContext);
        return adapter;
    }

    /**
     * Index 0 is the uninstall button. The checked list is stored in mDialogList before the report
     * and the dialog, both of which read it.
     */
    @Override
    public void onButtonClick(int index)
    {
        if (index == 0)
        {
            mDialogList = getCheckList(true); // only get all checked items;
            sendEventReport();
            showDialog(DIALOG_AUTO_UNINSTALL_CONFIRMATION);
        }
    }

    /**
     * Puts apps with a known last launch first, earliest launch first, then orders by name with
     * the default-locale Collator. Example: launch times 100 and 200 give -1, so the app launched
     * at 100 comes first.
     */
    private class DateComparator implements Comparator<Object>
    {
        private boolean isValid(Object object)
        {
            // A launch time of zero counts as unknown, like a missing usage record.
            return (object instanceof AppData) && ((AppData)object).mAppUsageInfo != null
                && ((AppData)object).mAppUsageInfo.lastLaunchTime != 0;
        }

        private int compareDate(Object lhs, Object rhs)
        {
            if (isValid(lhs) && isValid(rhs))
            {
                AppData lhsData = (AppData)lhs;
                AppData rhsData = (AppData)rhs;

                long compareValue = lhsData.mAppUsageInfo.lastLaunchTime - rhsData.mAppUsageInfo.lastLaunchTime;
                // Reduces the long difference to -1, 0 or 1 instead of casting it to int.
                return compareValue > 0 ? 1 : compareValue < 0 ? -1 : 0;
            }
            else
            {
                if (isValid(lhs) && !isValid(rhs))
                {
                    return -1;
                }
                else if (!isValid(lhs) && isValid(rhs))
                {
                    return 1;
                }
            }

            return 0;
        }

        private int compareName(Object lhs, Object rhs)
        {
            AppData lhsData = (AppData)lhs;
            AppData rhsData = (AppData)rhs;

            // Null data or null names compare as empty strings.
            String leftName = (lhsData != null && lhsData.mName != null) ? lhsData.mName : "";
            String rightName = (rhsData != null && rhsData.mName != null) ? rhsData.mName : "";
            int compareValue =
                Collator.getInstance(Locale.getDefault()).compare(leftName, rightName);

            return compareValue;
        }

        @Override
        public int compare(Object lhs, Object rhs)
        {
            int compareDeteValue = compareDate(lhs, rhs);
            if (compareDeteValue != 0)
            {
                return compareDeteValue;
            }
            else
            {
                return compareName(lhs, rhs);
            }
        }
    }

    /**
     * Orders apps by total size, largest first, with unknown-size entries last and ties broken by
     * name.
     */
    private class SizeComparator implements Comparator<Object>
    {
        private int compareName(Object lhs, Object rhs)
        {
            AppData lhsData = (AppData)lhs;
            AppData rhsData = (AppData)rhs;

            String leftName = (lhsData != null && lhsData.mName != null) ? lhsData.mName : "";
            String rightName = (rhsData != null && rhsData.mName != null) ? rhsData.mName : "";
            int compareValue =
                Collator.getInstance(Locale.getDefault()).compare(leftName, rightName);

            return compareValue;
        }

        private int compareSize(Object lhs, Object rhs)
        {
            if (this.isValid(lhs) && this.isValid(rhs))
            {
                // Right minus left makes the order descending. Example: left 50 MB and right 10 MB
                // give a negative difference, so -1, and the 50 MB app comes first.
                long compareValue = ((AppData)rhs).mAppUsageInfo.getTotalSize()
                    - ((AppData)lhs).mAppUsageInfo.getTotalSize();
                return compareValue > 0 ? 1 : compareValue < 0 ? -1 : 0;
            }
            else
            {
                if (this.isValid(lhs) && !this.isValid(rhs))
                {
                    return -1;
                }
                else if (!this.isValid(lhs) && this.isValid(rhs))
                {
                    return 1;
                }
            }

            return 0;
        }

        private boolean isValid(Object object)
        {
            return (object instanceof AppData) && ((AppData)object).mAppUsageInfo != null;
        }

        @Override
        public int compare(Object lhs, Object rhs)
        {
            int compareSizeValue = compareSize(lhs, rhs);
            if (compareSizeValue != 0)
            {
                return compareSizeValue;
            }
            else
            {
                return compareName(lhs, rhs);
            }
        }
    }

    /**
     * Offset from the parent's centre to the child's centre in window coordinates. Example: child
     * at x 300 width 100, parent at x 100 width 300: 300 - 100 + (100 - 300) / 2 = 100, matching
     * centres 350 and 250.
     */
    private int[] getRelativePosition(View child, View parent)
    {
        int[] childLocation = new int[2];
        child.getLocationInWindow(childLocation);

        int[] parentLocation = new int[2];
        parent.getLocationInWindow(parentLocation);

        int[] relativePosition = new int[2];
        relativePosition[0] = childLocation[0] - parentLocation[0] + (child.getWidth()- parent.getWidth())/2;
        relativePosition[1] = childLocation[1] - parentLocation[1] + (child.getHeight()- parent.getHeight())/2;
        return relativePosition;
    }

    /**
     * Moves the given view over one second toward the free-space ring, scaled to that ring's size,
     * then ends loading and resets the view; ViewPropertyAnimator needs API level 12, so older
     * devices only end loading.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    private void zoomIn(final View view) {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB_MR1) {
            setIsLoading(false);
            return;
        }

        // The loading text is hidden during the move and shown again when it ends or is cancelled.
        mLoadingTextView.setVisibility(View.INVISIBLE);

        // translation and scale values
        int[] relativePosition = getRelativePosition(mFreeSpaceRoundProgressBar, mScanningProgressBar);

        // Ratios that shrink the scan ring's size to the free-space ring's size.
        float scaleX = (float)mFreeSpaceRoundProgressBar.getWidth()/mScanningProgressBar.getWidth();
        float scaleY = (float)mFreeSpaceRoundProgressBar.getHeight()/mScanningProgressBar.getHeight();

        ViewPropertyAnimator animator = view.animate()
                                            .xBy(relativePosition[0])
                                            .yBy(relativePosition[1])
                                            .scaleX(scaleX)
                                            .scaleY(scaleY);
        animator.setDuration(1000);
        animator.setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The list and summary are shown only if loading was still on when the animation
                // ended.
                if (mIsLoading) {
                    showListAndSummaryContainer(true);
                }

                setIsLoading(false);

                // Transforms are reset so the view sits at its layout position and full size for
                // the next run.
                view.setTranslationX(0);
                view.setTranslationY(0);
                view.setScaleX(1.0f);
                view.setScaleY(1.0f);
                mLoadingTextView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                // A cancelled animation resets the view too but leaves the loading state as it is.
                view.setTranslationX(0);
                view.setTranslationY(0);
                view.setScaleX(1.0f);
                view.setScaleY(1.0f);
                mLoadingTextView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }

    /**
     * Sends a storage-clean event with the number of apps in mDialogList, which must already be
     * set; skipped when detached or when reporting is unavailable.
     */
    private void sendEventReport()
    {
        if (getActivity() == null)
        {
            return;
        }
        Context context = getActivity().getApplicationContext();
        ReportManager reportManager = new ReportManagerDelegate(context);

        if (reportManager.isAvailable())
        {
            int numberOfApps = mDialogList.size();
            if (Logger.isLoggable(TAG, Log.DEBUG))
            {
                Logger.debug(TAG, "numberOfApps: " + numberOfApps);
            }

            Report report = ReportBuilder.build("event");
            report.putField("event", "performance_storage_clean");
            report.putField("category", "Storage");
            report.putField("action", "Application");
            report.putField("feature", "Performance");
            report.putField("screen", "Performance - Storage - Applications");
            report.putField("interactive", String.valueOf(true));
            report.putField("desired", String.valueOf(true));
            report.putField("userInitiated", String.valueOf(true));
            report.putField("&cd12", String.valueOf(numberOfApps));
            reportManager.report(report);
        }
    }

    /**
     * Starts the one-at-a-time uninstall: takes the first entry out of dataList and opens its
     * delete screen, queues the remaining packages in mUninstallingPkg, and records their usage
     * info in mProcessingPackages for the size check afterwards. The passed list loses its first
     * entry. Entries after the first with no usage info or package are skipped.
     */
    private void removeApps(List<ChildData> dataList)
    {
        if (!dataList.isEmpty())
        {
            String pkg = dataList.get(0).mAppUsageInfo.pkg;

            mProcessingPackages = new ArrayList<AppUsageInfo>();
            mUninstallingPkg = new ArrayList<String>();

            mProcessingPackages.add(dataList.remove(0).mAppUsageInfo);

            for (ChildData data : dataList)
            {
                if(data != null && data.mAppUsageInfo != null && data.mAppUsageInfo.pkg != null) {
                    mUninstallingPkg.add(data.mAppUsageInfo.pkg);
                    mProcessingPackages.add(data.mAppUsageInfo);
                }
            }

            // An empty first package opens no delete screen.
            if (!TextUtils.isEmpty(pkg))
            {
                removeApp(pkg);
            }
        }
    }

    /**
     * Opens the system uninstall screen for the package; the result arrives in onActivityResult.
     * With no activity to handle the intent, the failure is logged and no result follows.
     */
    private void removeApp(String pkg)
    {
        Uri uri = Uri.fromParts("package", pkg, null);
        Intent intent = new Intent(Intent.ACTION_DELETE, uri);
        try
        {
            startActivityForResult(intent, 1);
        }
        catch (ActivityNotFoundException e)
        {
            if (Logger.isLoggable(TAG, Log.INFO))
            {
                Logger.info(TAG, "activity is not found for intent " + intent, e);
            }
        }
    }

    /**
     * Any activity result advances the queue: the next package's delete screen opens, and when
     * none are left the whole batch goes to checkAppExit. Example: ticking A, B and C opens A from
     * removeApps, B and C on the first two results, and the third result starts the check.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // only send 1 ACTION_DELETE intent at one time.
        if (mUninstallingPkg != null) {
            if (!mUninstallingPkg.isEmpty())
            {
                String pkg = mUninstallingPkg.remove(0);
                removeApp(pkg);
            }
            else
            {
                // check result
                List<String> clearedPackages = new ArrayList<String>();
                // The batch moves to mCheckingPackages, where the check-finish event in update
                // looks up sizes.
                if (mProcessingPackages != null)
                {
                    mCheckingPackages = mProcessingPackages;
                    mProcessingPackages = null;
                    for (AppUsageInfo info : mCheckingPackages)
                    {
                        if (info != null && !TextUtils.isEmpty(info.pkg))
                        {
                            clearedPackages.add(info.pkg);
                        }
                    }
                }

                mAppFileInfoService.checkAppExit(clearedPackages);
            }
        }
    }

    @Override
    public void onMovingToTargetProgress(int totalUninstalled, int totalPackages, int currentProgress,
        long totalUninstalledSize, long totalPackagesSize)
    {
        super.onMovingToTargetProgress(
            totalUninstalled,
            totalPackages,
            currentProgress,
            totalUninstalledSize,
            totalPackagesSize);
        if (getActivity() != null)
        {
            // Equal currentProgress and totalUninstalled show totalPackagesSize; otherwise the
            // share totalUninstalled / totalPackages of totalUninstalledSize. Example: 3, 10 and
            // 1000 give 300. The division is float, so a totalPackages of 0 with positive operands
            // yields Long.MAX_VALUE.
            long value =
                (currentProgress == totalUninstalled) ? totalPackagesSize
                    : (long)((float)totalUninstalled / totalPackages * totalUninstalledSize);
            setLoadingText(getTextWithThresholdPercentage(
                getActivity().getApplicationContext(),
                value,
                mDeviceTotalSpace,
                R.string.sc_scan_result_with_percentage,
                R.string.sc_scan_result_without_percentage));
        }
    }

    /**
     * When the fill finishes, waits one second and then animates the scan ring into the free-space
     * indicator, if still attached.
     */
    @Override
    public void onMovingToTargetFinish(int totalUninstalled, int preTotalSize, long freedSize, long totalUninstalledSize)
    {
        super.onMovingToTargetFinish(totalUninstalled, preTotalSize, freedSize, totalUninstalledSize);
        if (getActivity() != null)
        {
            UiThreadUtils.getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    zoomIn(mScanningContainer);
                }
            }, 1000);
        }
    }

    /**
     * Shows the freed size in the summary and the ring for TIME_CLEAN_MESSAGE_SHOW (3000 ms), then
     * clears the flag and redraws both.
     */
    private void showFreedUp(long freedSize)
    {
        Logger.debug(TAG, "show freed up!");
        mIsShowingFreeup = true;
        mLastFreeUp = freedSize;
        setSpaceIndicator(false);
        refreshFreedUp();
        UiThreadUtils.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                Logger.debug(TAG, "hide freed up!");
                mIsShowingFreeup = false;
                setSpaceIndicator(false);
                refreshFreedUp();
            }
        }, TIME_CLEAN_MESSAGE_SHOW);
    }

    /**
     * Notifications are handled on the UI thread: an Event is treated as a possible check-finish
     * result, and any other payload means the app data changed and triggers a full reload.
     */
    @Override
    public void update(Observable observable, Object data)
    {
        final Runnable refreshEventRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                AppFileInfoService.Event event = (AppFileInfoService.Event)data;
                // Sums the sizes of batch entries whose package appears in the event's list.
                // Example: batch A at 20 MB and B at 30 MB with only A reported gives 20 MB; a
                // zero sum shows nothing.
                if (event.mID == AppFileInfoService.EVENT_ID_CHECK_DATA_FINISH)
                {
                    long clearedSize = 0;
                    List<String> clearedPackages = (List<String>)event.mData;
                    if (clearedPackages != null && mCheckingPackages != null)
                    {
                        for (String pkg : clearedPackages)
                        {
                            for (AppUsageInfo info : mCheckingPackages)
                            {
                                if (info != null && TextUtils.equals(info.pkg, pkg))
                                {
                                    clearedSize += info.getTotalSize();
                                }
                            }
                        }
                    }

                    if (clearedSize != 0)
                    {
                        showFreedUp(clearedSize);
                    }
                    // The batch is dropped after any check-finish event, whatever was found.
                    mCheckingPackages = null;
                }
            }
        };

        final Runnable refreshDataRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                mUpdateData = true;
                mIsUpdating = true;
                mRefreshSpinner = true;
                mRefreshButton = true;

                refresh();
            }
        };

        UiThreadUtils.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if(data instanceof AppFileInfoService.Event) {
                    refreshEventRunnable.run();
                } else {
                    refreshDataRunnable.run();
                }
            }
        });
    }
}
