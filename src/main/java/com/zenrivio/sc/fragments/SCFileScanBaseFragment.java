/*
 * Lists storage-cleanup categories as expandable groups: useless APKs, thumbnails, app cache, big
 * files and downloads. It fills them from a shared all-files info service and lets the user select
 * entries and delete them. onAttach builds empty groups for the categories a subclass puts in
 * mCategory, and onResume starts the service once and does a first refresh. Service events arrive
 * through update, move to the UI thread and go to updateUI(event), which handles clean start and
 * finish and hands changed categories to updateUI(List). updateUI(List) rewrites group state from
 * the service and drives the progress bars and summary text. Adapter check clicks enable the
 * delete button, which gathers checked files per category for startClean.
 */
package com.zenrivio.sc.fragments;

import android.animation.Animator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.intel.android.concurrent.UiThreadUtils;
import com.intel.android.log.Logger;
import com.zenrivio.app.AlertDialog;
import com.zenrivio.cleaner.storage.Report;
import com.zenrivio.resources.R;
import com.zenrivio.sc.SCManager;
import com.zenrivio.sc.StorageCleanManager;
import com.zenrivio.sc.fileinfo.AllFilesInfoService;
import com.zenrivio.sc.fileinfo.FileInfoServiceManager;
import com.zenrivio.sc.fileinfo.IAllFilesInfoService;
import com.zenrivio.sc.utils.SCUtils;
import com.zenrivio.sc.utils.SizeUtil;

import java.io.File;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

/**
 * Implements ButtonClickListener so the page's delete button reaches onButtonClick, and Observer
 * so the file info service can push its events into update.
 */
public abstract class SCFileScanBaseFragment extends SCPageItemFragment implements
        SCPageItemFragment.ButtonClickListener, Observer {
    /**
     * Used only for the debug log in bindChildView.
     */
    private static final String TAG = "SCJunkFilesFragment";

    /**
     * Initial expanded state given to every group built in createGroup.
     */
    private static final boolean DEFAULT_EXPANDED = false;
    /**
     * Milliseconds the clean-finished message stays before the delayed runnable clears it and
     * posts SpaceIndicatorUpdater.
     */
    private static final long TIME_CLEAN_MESSAGE_SHOW = 3000;
    /**
     * Used twice: as the delay after the progress animation reaches its target before zoomIn runs,
     * and as the duration of the zoom animation itself.
     */
    private static final long TIME_SCAN_RESULT_SHOW = 1000;
    public static final int UPDATE_SCAN_INTERVAL = 300;

    /**
     * Dialog id passed to showDialog on a child click and matched again in onCreateDialog.
     */
    private static final int DETAILS_DIALOG = 1;
    /**
     * Static, so it is shared by every instance. startFileInfoService adds one and
     * releaseFileInfoService subtracts one, and the service is stopped only when it drops back to
     * zero.
     */
    private static int count = 0;

    /**
     * Fetched lazily from mFileInfoManager in initFileInfoService and stays null until the manager
     * returns a service.
     */
    private AllFilesInfoService mAllFilesInfoService;
    /**
     * Obtained once, and only while an activity is attached; mServicesObserver is registered on it
     * at the same moment.
     */
    private FileInfoServiceManager mFileInfoManager;

    private TextView mResultView;

    /**
     * if we are cleaning the category
     */
    private boolean mIsCleaning = false;

    /**
     * if we are in first time
     */
    private boolean mIsFirstTime = true;

    /**
     * Set together with mClickedItem in onChildClick. It holds the category key under which the
     * details dialog submits a single-file delete.
     */
    private String mItemCategory = null;
    private ChildData mClickedItem = null;

    protected String mSpaceIndicatorName;
    private Context mContext;

    /**
     * One Group per known category. Built in onAttach, then changed by updateUI(List), which adds,
     * removes and rebuilds groups; the size, count and state helpers all read it.
     */
    private List<Group> mListData;

    /**
     * Total device storage, read once at attach. It is the denominator for every percentage text
     * and for both progress bars.
     */
    private long mDeviceTotalSpace;

    /**
     * Bytes freed by the last clean, computed at clean finish as the size before minus the size
     * after. The delayed reset puts it back to 0.
     */
    private long mCleanedSize;

    /**
     * Category keys filled in by the subclass in initCategory. Their order sets the order of the
     * initial groups.
     */
    protected List<String> mCategory = new ArrayList<String>();

    /**
     * True from the clean-finish handling until the delayed reset. While it is set,
     * updateSpaceSummary and updateSpaceSummaryInScanning leave the summary text alone.
     */
    private boolean mIsCleaningFinishMessageShowing = false;
    /**
     * Makes the scan-finished transition (stop the animation, then hide loading or animate to the
     * found size) run only on the first idle pass.
     */
    private boolean mHasScanResultShown = false;

    /**
     * Used to post and cancel SpaceIndicatorUpdater and the delayed runnables, which all touch
     * views.
     */
    private Handler mUIHandler = new Handler();

    /**
     * Watches the manager. When a notification carries an AllFilesInfoService, every category is
     * refreshed on the UI thread, which also covers a service that becomes available after the
     * first refresh.
     */
    private Observer mServicesObserver = new Observer() {
        @Override
        public void update(Observable observable, Object data) {
            if (data instanceof AllFilesInfoService) {
                UiThreadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateUI(mCategory);
                    }

                });

            }
        }
    };

    /**
     * Restores the normal size summary once the clean message expires. Each updateUI pass removes
     * any pending copy first, so a stale restore cannot overwrite fresher text.
     */
    private Runnable SpaceIndicatorUpdater = new Runnable() {
        @Override
        public void run() {
            updateSpaceSummary(getGroupListTotalSize(mListData));
            refreshFreedUp();
        }
    };

    /**
     * Keeps this fragment from being added to the service's observers more than once.
     */
    private boolean mIsRegistered = false;

    /**
     * Subclasses must fill mCategory here. It is called in onAttach before createGroupList, so
     * only the categories present at that point get initial groups.
     */
    protected abstract void initCategory();

    /**
     * Binds GroupData and ChildData to rows and sends check and click events back into fragment
     * state.
     */
    protected class JunkFilesAdapter extends SimpleExpandableAdapter {

        public JunkFilesAdapter(Context context) {
            super(context);
        }

        @Override
        protected void onInitlizeAttribute() {
            mGroupLayout = R.layout.sc_list_group_item;
            mChildLayout = R.layout.sc_list_child_item_junkfiles;
        }

        @Override
        protected void bindChildView(final Group group, int dataPosition, ChildViewHolder viewHolder) {
            GroupData groupData = (GroupData) group.mGoupInfo;
            if (null == groupData) {
                return;
            }
            final ChildData childData = (ChildData) group.get(dataPosition);
            if (null == childData) {
                return;
            }
            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.d(TAG, "the child data is " + childData.mIsChecked);
            }

            // The listener goes in together with the state, so a toggle writes straight back into
            // childData and then recomputes the group's check.
            viewHolder.setCheck(childData.mIsChecked, new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    handleChildCheckClick(group, childData, isChecked);
                }
            });

            // mIcon is set only for APK children whose service info carried an icon; every other
            // child falls back to the resource id.
            if (childData.mIcon != null) {
                viewHolder.setIcon(childData.mIcon);
            } else {
                viewHolder.setIcon(mContext.getResources().getDrawable(childData.mIconResId));
            }

            viewHolder.setText(childData.mName);

            viewHolder.setSummary1(mContext.getString(R.string.sc_save_storage_usage,
                    getFormatSizeString(mContext, childData.mFileInfo.size)));

            if (!TextUtils.isEmpty(childData.mAppName)) {
                viewHolder.setSummary2(childData.mAppName);
            }
        }

        @Override
        protected void bindGroupView(final Group group, GroupViewHolder viewHolder, boolean isExpanded) {
            final GroupData groupData = (GroupData) group.mGoupInfo;
            if (null == groupData) {
                return;
            }
            // A group whose own category is still scanning is hidden completely.
            if (groupData.mIsScanning) {
                viewHolder.setVisibility(View.GONE);
                return;
            }
            if (null == groupData) {
                return;
            }

            viewHolder.setVisibility(View.VISIBLE);
            viewHolder.mText.setText(groupData.mName);
            viewHolder.mIcon.setImageDrawable(mContext.getResources().getDrawable(groupData.mIconResId));

            // Scanning groups have already returned, so only the cleaning flag can still be true
            // here. Such a group shows a running spinner.
            if (groupData.mIsScanning || groupData.mIsCleanning) {
                bindGroupViewInProgress(groupData, viewHolder, false);
                return;
            }

            // This group is idle but another is still busy, so it shows the done icon and offers
            // no checkbox yet.
            boolean isScanning = isScanning();
            boolean isCleanning = isCleanning();
            if (isScanning
                || isCleanning) {
                bindGroupViewInProgress(groupData, viewHolder, true);
                return;
            }

            viewHolder.mProgressBar.setVisibility(View.GONE);
            viewHolder.mProgressDoneIcon.setVisibility(View.GONE);

            // Groups with visible children (APK, big file, download) get a clickable checkbox and
            // an expander icon.
            if (group.mShouldShowChildren) {
                // The old listener is cleared before setChecked, so rebinding a recycled view does
                // not fire the previous group's listener and flip that group's data.
                viewHolder.mCheckBox.setOnCheckedChangeListener(null);
                viewHolder.mCheckBox.setChecked(groupData.mIsChecked);
                viewHolder.mCheckBox.setClickable(true);
                viewHolder.mCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        handleGroupCheckClick(group, groupData, isChecked);
                    }
                });

                viewHolder.mCheckBox.setVisibility(View.VISIBLE);

                if (group.mIsExpanded) {
                    viewHolder.mExpandIcon.setImageDrawable(mContext.getResources().getDrawable(
                            R.drawable.sc_expander_close));
                } else {
                    viewHolder.mExpandIcon.setImageDrawable(mContext.getResources().getDrawable(
                            R.drawable.sc_expander_open));
                }
                viewHolder.mExpandIcon.setVisibility(View.VISIBLE);

                // File count label, for example 3 children gives the plural string with 3, 1 child
                // gives the singular string, and 0 gives blank.
                int count = group.size();
                if (count > 1) {
                    viewHolder.mSummary2.setText(mContext
                            .getString(R.string.sc_category_file_count_n, count));
                } else if (count == 1) {
                    viewHolder.mSummary2
                            .setText(mContext.getString(R.string.sc_category_file_count_1));
                } else {
                    viewHolder.mSummary2.setText("");
                }

            } else {
                // Groups without children (thumbnail, app cache) show a checkbox that cannot be
                // clicked; they are toggled through onGroupClick instead.
                viewHolder.mCheckBox.setOnCheckedChangeListener(null);
                viewHolder.mCheckBox.setClickable(false);
                viewHolder.mCheckBox.setChecked(groupData.mIsChecked);
                viewHolder.mCheckBox.setVisibility(View.VISIBLE);
                viewHolder.mExpandIcon.setVisibility(View.GONE);
                viewHolder.mSummary2.setText("");
            }

            // mTotalSize is the category total reported by the service, not a sum of the checked
            // children.
            viewHolder.mSummary1.setVisibility(View.VISIBLE);
            viewHolder.mSummary1.setText(mContext.getString(R.string.sc_save_storage_usage,
                    getFormatSizeString(mContext, groupData.mTotalSize)));
        }

        /**
         * When showDone is true it shows the done icon, otherwise the spinner. The checkbox and
         * expander are hidden, and the size shows only when positive; otherwise INVISIBLE keeps
         * its layout space.
         */
        private void bindGroupViewInProgress(GroupData groupData, GroupViewHolder viewHolder, boolean showDone) {
            if (showDone) {
                viewHolder.mProgressBar.setVisibility(View.GONE);
                viewHolder.mProgressDoneIcon.setVisibility(View.VISIBLE);
            } else {
                viewHolder.mProgressBar.setVisibility(View.VISIBLE);
                viewHolder.mProgressDoneIcon.setVisibility(View.GONE);
            }
            viewHolder.mCheckBox.setOnCheckedChangeListener(null);
            viewHolder.mCheckBox.setClickable(false);
            viewHolder.mCheckBox.setVisibility(View.GONE);
            viewHolder.mExpandIcon.setVisibility(View.GONE);
            if (groupData.mTotalSize > 0) {
                viewHolder.mSummary1.setVisibility(View.VISIBLE);
                viewHolder.mSummary1.setText(mContext.getString(R.string.sc_save_storage_usage,
                        getFormatSizeString(mContext, groupData.mTotalSize)));
            } else {
                viewHolder.mSummary1.setVisibility(View.INVISIBLE);
            }
            viewHolder.mSummary2.setText("");
        }

        /**
         * The group counts as checked only when every child is checked. With 3 children of which 2
         * are checked it becomes unchecked, and with no children it becomes checked.
         */
        private void handleChildCheckClick(final Group group, ChildData childData, boolean checked) {
            GroupData groupData = (GroupData) group.mGoupInfo;
            if (null == groupData) {
                return;
            }

            childData.mIsChecked = checked;
            boolean hasUncheckedChild = false;
            for (Object sObject
                    : group.mChildren) {
                if (!((ChildData) sObject).mIsChecked) {
                    hasUncheckedChild = true;
                    break;
                }
            }
            final boolean oldChecked = groupData.mIsChecked;
            groupData.mIsChecked = hasUncheckedChild ? false : true;

            // setData resubmits the list so the group row redraws with its new checkbox state.
            updateButtons();
            setData(mListData);

            // The thumbnail preference is written only when the group state actually changed.
            if ("ext.thumbnail".equals(groupData.mScanCatagory)
                    && oldChecked != groupData.mIsChecked) {
                SCUtils.setThumnailCategoryCheckState(mContext.getApplicationContext(),
                        groupData.mIsChecked);
            }
        }

        /**
         * Does nothing when the state is unchanged, which also absorbs the callback that
         * setChecked fires during binding. Children are mirrored only for groups that show them,
         * and the thumbnail state is saved so that createGroup restores it later.
         */
        private void handleGroupCheckClick(final Group group, GroupData groupData, boolean checked) {
            if (groupData.mIsChecked != checked) {
                groupData.mIsChecked = checked;

                if (group.mShouldShowChildren) {
                    for (Object sObject : group.mChildren) {
                        ((ChildData) sObject).mIsChecked = checked;
                    }
                }

                updateButtons();
                setData(mListData);

                if ("ext.thumbnail".equals(groupData.mScanCatagory)) {
                    SCUtils.setThumnailCategoryCheckState(mContext.getApplicationContext(),
                            groupData.mIsChecked);
                }
            }

        }

        /**
         * Consumed while scanning. Groups with children return false so the list view expands or
         * collapses them normally, while other groups toggle their check and consume the click so
         * they never expand.
         */
        @Override
        public boolean onGroupClick(ExpandableListView expandableListView, View view, int groupPosition, long groupId) {
            if (isScanning()) {
                return true;
            }

            boolean handled = true;

            do {
                Group group = (Group) getGroup(groupPosition);
                if (null == group) {
                    handled = false;
                    break;
                }

                if (group.mShouldShowChildren) {
                    handled = false;
                    break;
                }

                GroupData groupData = (GroupData) group.mGoupInfo;
                if (null == groupData) {
                    handled = false;
                    break;
                }

                handleGroupCheckClick(group, groupData, !groupData.mIsChecked);
            } while (false);

            return handled;
        }

        /**
         * Records the clicked child and its category, then opens the details dialog, which reads
         * both fields. Clicks during scanning are consumed with no action.
         */
        @Override
        public boolean onChildClick(ExpandableListView expandableListView, View view, int groupPosition,
                                    int childPosition, long childId) {
            boolean handled = true;
            if (isScanning()) {
                return true;
            }

            do {
                Group group = (Group) getGroup(groupPosition);
                if (null == group) {
                    handled = false;
                    break;
                }

                ChildData data = (ChildData) group.get(childPosition);
                if (null == data) {
                    handled = false;
                    break;
                }
                mClickedItem = data;
                mItemCategory = ((GroupData) group.mGoupInfo).mScanCatagory;

                showDialog(DETAILS_DIALOG);
            } while (false);
            
            return handled;
        }
    }

    /**
     * Unknown categories yield null and are skipped, so the list can be shorter than mCategory.
     */
    private List<Group> createGroupList() {
        List<Group> listData = new ArrayList<Group>();
        for (String category : mCategory) {
            Group group = createGroup(category);
            if (null != group) {
                listData.add(group);
            }
        }
        return listData;
    }

    /**
     * Breaking out of do/while(false) on an unknown category leaves the result null. Initial
     * checks: APK, big file and downloads start unchecked, app cache starts checked, and thumbnail
     * takes its saved preference.
     */
    private Group createGroup(String category) {
        Group group = null;

        do {
            Group newGroup = new Group();
            GroupData data = new GroupData();

            if ("ext.apk".equals(category)) {
                newGroup.mShouldShowChildren = true;
                data.mName = mContext.getString(R.string.sc_category_useless_apks);
                data.mIconResId = R.drawable.icon_apk;
                data.mIsChecked = false;
            } else if ("ext.thumbnail".equals(category)) {
                newGroup.mShouldShowChildren = false;
                data.mName = mContext.getString(R.string.sc_category_thumnail);
                data.mIconResId = R.drawable.icon_thumbnail;
                data.mIsChecked = SCUtils.getThumnailCategoryCheckState(mContext);
            } else if ("ext.appcache".equals(category)) {
                newGroup.mShouldShowChildren = false;
                data.mName = mContext.getString(R.string.sc_category_app_cache);
                data.mIconResId = R.drawable.icon_appcache;
                data.mIsChecked = true;
            } else if ("ext.bigfile".equals(category)) {
                newGroup.mShouldShowChildren = true;
                // The big-file title embeds the size threshold in MB taken from
                // StorageCleanManager.
                int threshold = StorageCleanManager.getBigFileThresholdInMB(mContext);
                data.mName = mContext.getString(R.string.sc_category_big_file, threshold);
                data.mIconResId = R.drawable.icon_bigfile;
                data.mIsChecked = false;
            } else if ("ext.sysdownload".equals(category)) {
                newGroup.mShouldShowChildren = true;
                data.mName = mContext.getString(R.string.sc_category_download_files);
                data.mIconResId = R.drawable.icon_download;
                data.mIsChecked = false;
            } else {
                break;
            }

            newGroup.mIsExpanded = DEFAULT_EXPANDED;
            data.mIsCleanning = false;
            data.mIsScanning = false;
            data.mScanCatagory = category;

            newGroup.mGoupInfo = data;
            group = newGroup;
        } while (false);
        return group;
    }

    /**
     * Returns the last path segment through File.getName, for example "/storage/x/app.apk" gives
     * "app.apk".
     */
    private static String getFileName(String path) {
        return path == null && TextUtils.isEmpty(path) ? "" : new File(path).getName();
    }

    /**
     * Reads an APK's label and icon straight from the archive through PackageManager. Any
     * Throwable or missing info falls back to the APK drawable, and paths outside the APK category
     * get the generic file icon.
     */
    private static void parseApkFilesInfo(Context context, String path, String category, ChildData child) {
        child.mName = getFileName(path);
        if ("ext.apk".equals(category) && !TextUtils.isEmpty(path) && path.endsWith(".apk")) {
            try {
                PackageManager pm = context.getPackageManager();
                if (pm != null) {
                    PackageInfo info = pm.getPackageArchiveInfo(path, 0);
                    if (info != null && info.applicationInfo != null) {
                        child.mIcon = info.applicationInfo.loadIcon(pm);
                        child.mAppName = info.applicationInfo.loadLabel(pm).toString();
                        return;
                    }
                }
            } catch (Throwable e) {
                // fall back to the default apk icon
            }
            child.mIconResId = R.drawable.icon_apk;
        } else {
            child.mIconResId = R.drawable.sc_icon_file;
        }
    }

    /**
     * Uses the label and icon the service already stored in mApkFileInfoMap under the file path,
     * so no archive is opened here. The default icon is set first, so a path absent from the map
     * keeps it.
     */
    private void parseApkFilesInfo(boolean isApk, IAllFilesInfoService.Category category, String path,
            ChildData child) {
        child.mName = getFileName(path);
        child.mIconResId = isApk ? R.drawable.icon_apk : R.drawable.sc_icon_file;
        if (isApk && category.mApkFileInfoMap != null) {
            IAllFilesInfoService.ApkFileInfo apkInfo = category.mApkFileInfoMap.get(path);
            if (apkInfo != null) {
                child.mIcon = apkInfo.mIcon;
                child.mAppName = apkInfo.mAppName;
            }
        }
    }

    /**
     * Child groups sum their children's sizes, or only the checked ones when checkedOnly is set;
     * other groups sum their mExtraData file list. For example, a 10 MB checked and a 5 MB
     * unchecked child give 10 MB with checkedOnly and 15 MB without.
     */
    private long getGroupTotalSize(Group group, boolean checkedOnly) {

        long totalSize = 0L;

        GroupData groupData = (GroupData) group.mGoupInfo;
        if (groupData == null) {
            return totalSize;
        }

        if (group.mShouldShowChildren) {
            List<Object> children = group.mChildren;
            if (children == null) {
                return totalSize;
            }

            for (ChildData child : (List<ChildData>) (List) children) {
                if (checkedOnly) {
                    if (child.mIsChecked) {
                        totalSize += child.mFileInfo.size;
                    }
                } else {
                    totalSize += child.mFileInfo.size;
                }
            }
        } else {
            if (!checkedOnly || groupData.mIsChecked) {
                ArrayList<Report.FileInfo> fileInfos = (ArrayList<Report.FileInfo>) groupData.mExtraData;
                for (Report.FileInfo f : fileInfos) {
                    totalSize += f.size;
                }
            }
        }
        return totalSize;
    }

    /**
     * Adds up getGroupTotalSize over every group; a null or empty list gives 0.
     */
    @Override
    protected long getTotalSize(boolean checkedOnly) {
        long totalSize = 0L;

        if (null == mListData || mListData.size() <= 0) {
            return totalSize;
        }

        for (Group group : mListData) {
            totalSize += getGroupTotalSize(group, checkedOnly);
        }

        return totalSize;
    }

    /**
     * Sums each group's service-reported mTotalSize whatever its check state, skipping null groups
     * and non-positive sizes. This is the "found" figure used for the progress bars and for the
     * freed-size calculation.
     */
    private static long getGroupListTotalSize(List<Group> listData) {
        long totalSize = 0L;

        if (null == listData || listData.size() <= 0) {
            return totalSize;
        }

        for (Group group : listData) {
            if (null == group) {
                continue;
            }
            GroupData groupData = (GroupData) group.mGoupInfo;
            if (groupData != null && groupData.mTotalSize > 0) {
                totalSize += groupData.mTotalSize;
            }
        }
        return totalSize;
    }

    /**
     * True when any group is flagged as scanning; a null list gives false. Every group built by
     * createGroup carries a GroupData.
     */
    private boolean isScanning() {
        boolean isScanning = false;
        do {
            if (null == mListData) {
                break;
            }

            for (Group group : mListData) {
                GroupData groupData = (GroupData) group.mGoupInfo;
                if (groupData.mIsScanning) {
                    isScanning = true;
                    break;
                }
            }
        } while (false);
        return isScanning;
    }

    /**
     * Same scan as isScanning but for the cleaning flag.
     */
    private boolean isCleanning() {
        boolean isCleanning = false;
        do {
            if (null == mListData) {
                break;
            }

            for (Group group : mListData) {
                GroupData groupData = (GroupData) group.mGoupInfo;
                if (groupData.mIsCleanning) {
                    isCleanning = true;
                    break;
                }
            }
        } while (false);
        return isCleanning;
    }

    /**
     * A checked group without visible children counts as one, and each checked child counts as
     * one. A checked app cache plus 2 checked APKs gives 3. Only the delete-button enable check
     * uses it.
     */
    private int getCheckItemCount() {
        int count = 0;

        if (null == mListData) {
            return count;
        }

        for (Group group : mListData) {
            GroupData groupData = (GroupData) group.mGoupInfo;
            if (!group.mShouldShowChildren) {
                if (groupData.mIsChecked) {
                    count++;
                }
            } else {
                int size = group.mChildren.size();
                for (int i = 0; i < size; i++) {
                    ChildData childDada = (ChildData) group.get(i);
                    if (childDada.mIsChecked) {
                        count++;
                    }
                }
            }
        }
        return count;
    }

    @Override
    protected SimpleExpandableAdapter onCreateAdapter() {
        return new JunkFilesAdapter(mContext);
    }

    /**
     * Order matters: the context is stored before initCategory and createGroupList because
     * createGroup reads strings through mContext, and the groups must exist before any service
     * event arrives.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mContext = activity;
        initCategory();
        mListData = createGroupList();
        mDeviceTotalSpace = SCUtils.getStorageUsage(mContext).mTotalSize;
    }

    /**
     * Both progress bars start on the scanning image and the space indicator is shown. These views
     * come from the parent class.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mResultView = (TextView) view.findViewById(R.id.result);
        mFreeSpaceRoundProgressBar.setImageRes(R.drawable.file_scanning);
        mScanningProgressBar.setImageRes(R.drawable.file_scanning);
        mSpaceIndicatorContainer.setVisibility(View.VISIBLE);
        setTopPanelVisiblitiy(View.VISIBLE);
        setSpinnerVisibility(View.GONE);
    }

    /**
     * Adds up the event's per-category sizes for this fragment's categories only, ignoring missing
     * and non-positive entries, and shows the result as loading text.
     */
    private void onScanning1(IAllFilesInfoService.EventScanStastic event) {
        if (null == event || null == mAllFilesInfoService) {
            return;
        }
        if (!isScanning()) {
            return;
        }

        HashMap<String, Long> sizes = event.mSizeInfo;
        Long size;
        long totalSize = 0;
        for (String category : mCategory) {
            size = sizes.get(category);
            if (size != null && size.longValue() > 0) {
                totalSize += size.longValue();
            }
        }

        String text = SizeUtil.getSpaceString(mContext, totalSize, 2);
        setLoadingText(text);
    }

    /**
     * Shows the path of the file being scanned. Ignored when no group is in the scanning state.
     */
    private void onScanning(IAllFilesInfoService.EventScanStastic event) {
        if (null == event || null == mAllFilesInfoService) {
            return;
        }
        if (!isScanning()) {
            return;
        }

        Report.FileInfo fileInfo = null;
        if (event.mStatistic != null) {
            fileInfo = event.mStatistic.currentFileInfo;
        }

        updateSpaceSummaryInScanning(fileInfo);
    }

    /**
     * Subclass hook that receives the same category-to-files map handed to startClean after a bulk
     * delete.
     */
    abstract void sendEventReport(HashMap<String, List<Report.FileInfo>> selectedFiles);

    /**
     * Child groups contribute their checked children, and a category with none checked is left
     * out. Other groups contribute their whole mExtraData list when checked. An empty or null list
     * skips both startClean and the report.
     */
    private void onPositiveButtonClick() {
        List<Report.FileInfo> files;
        HashMap<String, List<Report.FileInfo>> selectedFiles = new HashMap<String, List<Report.FileInfo>>();

        do {
            if (null == mListData || mListData.size() <= 0) {
                break;
            }

            for (Group group : mListData) {
                GroupData groupData = (GroupData) group.mGoupInfo;
                if (group.mShouldShowChildren) {
                    files = new ArrayList<Report.FileInfo>();

                    List<Object> children = group.mChildren;
                    if (null == children) {
                        continue;
                    }

                    for (ChildData child : (List<ChildData>) (List) children) {
                        if (child.mIsChecked) {
                            files.add(child.mFileInfo);
                        }
                    }
                    if (files.size() > 0) {
                        selectedFiles.put(groupData.mScanCatagory, files);
                    }
                } else {
                    if (groupData.mIsChecked && null != groupData.mExtraData) {
                        files = (ArrayList<Report.FileInfo>) groupData.mExtraData;
                        selectedFiles.put(groupData.mScanCatagory, files);
                    }
                }
            }
            startClean(selectedFiles);

            sendEventReport(selectedFiles);
        } while (false);
    }

    /**
     * Only one clean started here runs at a time: while mCleanTaskHolder is set, a new request is
     * dropped. The holder is cleared when its finish event arrives.
     */
    private void startClean(HashMap<String, List<Report.FileInfo>> selectedFiles) {
        if (mCleanTaskHolder == null) {
            initFileInfoService();
            if (mAllFilesInfoService != null) {
                mCleanTaskHolder = mAllFilesInfoService.startClean(selectedFiles);
            }
        }
    }

    /**
     * The service may notify from a worker thread, so the event is cast here and its handling is
     * posted to the UI thread.
     */
    @Override
    public void update(Observable observable, final Object data) {
        final IAllFilesInfoService.BaseEvent event = (IAllFilesInfoService.BaseEvent) data;
        UiThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateUI(event);
            }
        });

    }

    /**
     * Ignored once the fragment is detached. A pending SpaceIndicatorUpdater is cancelled before
     * any state changes.
     */
    private void updateUI(final IAllFilesInfoService.BaseEvent event) {

        do {
            if (getActivity() == null) {

                break;
            }

            mUIHandler.removeCallbacks(SpaceIndicatorUpdater);
            // An event with id 1 carrying this fragment's own holder enters cleaning mode and
            // records the size found before the clean, so the freed amount can be computed later.
            // Events for other holders only refresh the buttons.
            if (1 == event.mEventID) {

                if (mCleanTaskHolder == ((IAllFilesInfoService.EventCleanTask) event).mCleanTaskHolder) {
                    mIsCleaning = true;
                    mTotalSizeBeforeClean = getGroupListTotalSize(mListData);
                    setIsInnerLoading(true);
                    mFreeSpaceRoundProgressBar.startScanAnimation();
                    setInnerLoadingText(mContext.getApplicationContext().getString(R.string.sc_space_indicator_deleting_summary));
                    mFreeUpSpaceSummary.setText(mContext.getApplicationContext().getString(R.string.sc_space_indicator_deleting_summary));
                    updateSelectToDeleteView(mContext, false);
                }

                updateButtons();

            } else if (2 == event.mEventID) {

                // An event with id 2 carrying this fragment's holder leaves cleaning mode, flags
                // the finish message and clears the holder so startClean can run again. An event
                // for any other holder refreshes every category.
                if (mCleanTaskHolder == ((IAllFilesInfoService.EventCleanTask) event).mCleanTaskHolder) {
                    mIsCleaning = false;
                    setIsInnerLoading(false);
                    mFreeSpaceRoundProgressBar.stopScanAnimation();
                    mIsCleaningFinishMessageShowing = true;
                    mCleanTaskHolder = null;
                } else {

                    updateUI(mCategory);
                }

                updateButtons();
            } else if (0 == event.mEventID) {
                // Only categories that are also in mCategory are refreshed, in the event's order.
                // For example, an event listing ext.apk and a foreign key, with mCategory holding
                // ext.apk and ext.bigfile, refreshes just ext.apk.
                IAllFilesInfoService.EventCategory eventCategory = (IAllFilesInfoService.EventCategory)event;
                if (null != eventCategory.mCategories && eventCategory.mCategories.size() > 0) {
                    List<String> changedList = new ArrayList<String>();
                    for (String newCategory : eventCategory.mCategories) {
                        for (String oldCategory : mCategory) {
                            if (newCategory.equals(oldCategory)) {
                                changedList.add(oldCategory);
                                break;
                            }
                        }
                    }

                    if (changedList.size() > 0) {
                        updateUI(changedList);
                    }
                }
            } else if (3 == event.mEventID) {
                // scan progress events need no update here
            }
        } while (false);

    }

    /**
     * First syncs groups with the service's categories, then drives the progress bars, buttons and
     * summary from the combined busy state.
     */
    private void updateUI(List<String> categories) {
        if (getActivity() == null) {
            return;
        }


        initFileInfoService();

        Report.FileInfo currentFileInfo = null;

        do {
            // With no service there is nothing to show, so the list is emptied.
            if (null == mAllFilesInfoService) {
                mListData.clear();
                break;
            }

            Report.Statistic statistic = mAllFilesInfoService.getScanStatistic();
            if (statistic != null) {
                currentFileInfo = statistic.currentFileInfo;
            }


            // For each category: while scanning, the group is ensured, its live size is copied and
            // its children dropped. While cleaning, an existing group gets the same update. Once
            // finished, the group is removed if its total is at most 0, or else rebuilt from the
            // category's files.
            for (String c : categories) {
                IAllFilesInfoService.Category category = mAllFilesInfoService.getCategory(c);
                if (null == category) {
                    continue;
                }

                boolean isScanning = category.isScanning();
                boolean isCleanning = category.isCleaning();
                long totalSize = category.mCategoryInfo.mTotalSize;
                if (isScanning) {
                    // A group removed earlier for being empty is created again when its category
                    // rescans.
                    Group group = findGroup(c);
                    if (group == null) {
                        group = createGroup(c);
                        if (null != group) {
                            mListData.add(group);
                        }
                    }
                    GroupData groupData = (GroupData)group.mGoupInfo;

                    groupData.mIsScanning = isScanning;
                    groupData.mIsCleanning = isCleanning;
                    groupData.mTotalSize = totalSize;

                    // Children are dropped during scanning so stale entries are neither shown nor
                    // deleted.
                    group.mChildren.clear();
                    ((GroupData)group.mGoupInfo).mExtraData = null;

                } else if (isCleanning) {
                    Group group = findGroup(c);
                    if (group != null) {
                        GroupData groupData = (GroupData)group.mGoupInfo;

                        groupData.mIsScanning = isScanning;
                        groupData.mIsCleanning = isCleanning;
                        groupData.mTotalSize = totalSize;

                        group.mChildren.clear();
                        ((GroupData)group.mGoupInfo).mExtraData = null;

                    }
                } else {
                    Group group = findGroup(c);

                    if (group != null) {

                        // For example, an APK category that finishes with 0 bytes has its group
                        // removed and no longer appears.
                        if (totalSize <= 0) {
                            removeGroup(c, mListData);
                        } else {
                            GroupData groupData = (GroupData)group.mGoupInfo;

                            groupData.mIsScanning = isScanning;
                            groupData.mIsCleanning = isCleanning;
                            groupData.mTotalSize = totalSize;

                            group.mChildren.clear();
                            ((GroupData)group.mGoupInfo).mExtraData = null;

                            if (group.mShouldShowChildren) {
                                if (null != category.mChildren) {
                                    boolean isApk = "ext.apk".equals(c);
                                    for (Report.FileInfo f : category.mChildren) {
                                        ChildData child = new ChildData();
                                        parseApkFilesInfo(isApk, category, f.path, child);
                                        // New children take the group's check, so a checked group
                                        // stays fully checked after a rescan.
                                        child.mIsChecked = groupData.mIsChecked;
                                        child.mFileInfo = f;
                                        group.add(child);
                                    }
                                }

                            } else {
                                ((GroupData)group.mGoupInfo).mExtraData = category.mChildren;
                            }
                        }
                    }

                }
            }
        } while (false);

        // Cancelled again because this method is also reached directly, not only through
        // updateUI(event).
        mUIHandler.removeCallbacks(SpaceIndicatorUpdater);

        boolean isScanning = isScanning();
        boolean isCleaning = isCleanning();
        boolean isBusy = isScanning || isCleaning;
        long groupListTotalSize = getGroupListTotalSize(mListData);

        // While cleaning, the inner overlay shows the deleting text; the scan animation stops only
        // when nothing is scanning or cleaning.
        if (isCleaning) {

            setIsInnerLoading(true);
            setInnerLoadingText(mContext.getApplicationContext().getString(R.string.sc_space_indicator_deleting_summary));
            mFreeUpSpaceSummary.setText(mContext.getApplicationContext().getString(R.string.sc_space_indicator_deleting_summary));
            mScanningProgressBar.startScanAnimation();
        } else {
            setIsInnerLoading(false);
            if (!isScanning) {
                mScanningProgressBar.stopScanAnimation();
            }
        }

        // While scanning, the loading view runs its frame animation and the list is not
        // resubmitted.
        if (isScanning) {

            setIsLoading(true);
            mScanningProgressBar.startScanAnimation();

            mScanningView.setBackgroundResource(R.drawable.sc_scan_animation);
            ((AnimationDrawable)mScanningView.getBackground()).start();

        } else {

            // On the first idle pass the animation stops. Loading is then hidden if nothing was
            // found, or the bar animates to the found size with this fragment as listener, which
            // leads on to onMovingToTargetFinish and zoomIn.
            if (!mHasScanResultShown) {

                mHasScanResultShown = true;
                mScanningProgressBar.stopScanAnimation();
                mScanningView.setBackgroundResource(R.drawable.file_scanning);

                if (groupListTotalSize <= 0){
                    setIsLoading(false);
                } else {
                    mScanningProgressBar.setProgressChangeListener(this);
                    mScanningProgressBar.setProgressInSize(mDeviceTotalSpace, groupListTotalSize);
                }
            }

            setData(mListData);
            updateButtons(isBusy);


            // Once fully idle, the round bar shows the found size against total device space.
            if (!isBusy) {

                mFreeSpaceRoundProgressBar.stopScanAnimation();
                mFreeSpaceRoundProgressBar.setProgressInSize(mDeviceTotalSpace,
                        groupListTotalSize);
            } else {

                if (isScanning) {
                    mFreeSpaceRoundProgressBar.startScanAnimation();
                }
            }

            // Summary priority: the clean-finished message first, then the scanned path, then
            // nothing while cleaning (the deleting text is already set), and otherwise the size
            // summary.
            if (mIsCleaningFinishMessageShowing) {

                updateSpaceSummaryInCleanFinish();
            } else {

                if (isScanning) {
                    updateSpaceSummaryInScanning(currentFileInfo);
                } else if (isCleaning) {
                    // the deleting summary is already shown
                } else {
                    updateSpaceSummary(groupListTotalSize);
                }
            }
        }
    }

    /**
     * While the finish message is up, loading shows the freed amount. Otherwise it zooms to the
     * list when something was found, or hides loading when nothing was.
     */
    private void refreshFreedUp() {
        if (mIsCleaningFinishMessageShowing) {
            String text = getTextWithThresholdPercentage(
                    mContext, mCleanedSize, mDeviceTotalSpace,
                    R.string.sc_space_indicator_deleting_finish,
                    R.string.sc_space_indicator_deleting_finish_1);
            setIsLoading(true);
            showResultSize(text);
        } else {
            long size = getGroupListTotalSize(mListData);
            if (size > 0) {
                zoomIn(mScanningContainer);
            } else {
                setIsLoading(false);
            }
        }

    }

    /**
     * The listener is detached first, so this progress animation neither overwrites the loading
     * text in onMovingToTargetProgress nor triggers zoomIn in onMovingToTargetFinish.
     */
    private void showResultSize(String text) {
        mScanningProgressBar.setProgressChangeListener(null);
        long size = getGroupListTotalSize(mListData);
        setLoadingText(text);
        mScanningProgressBar.setProgressInSize(mDeviceTotalSpace, size);
    }

    /**
     * Set when this fragment's clean starts and read at clean finish.
     */
    private long mTotalSizeBeforeClean = 0L;

    /**
     * Non-null from startClean until the matching finish event; it identifies this fragment's
     * clean among the service's events.
     */
    private StorageCleanManager.CleanTaskHolder mCleanTaskHolder = null;

    /**
     * Freed size is the size before minus the size after, for example 500 MB before and 120 MB
     * after gives 380 MB. After TIME_CLEAN_MESSAGE_SHOW the flag resets and SpaceIndicatorUpdater
     * restores the normal summary.
     */
    private void updateSpaceSummaryInCleanFinish() {
        mCleanedSize = mTotalSizeBeforeClean - getGroupListTotalSize(mListData);
        updateSummaryViewWithScanningStatus(false);

        String text = getTextWithThresholdPercentage(
                mContext, mCleanedSize, mDeviceTotalSpace,
                R.string.sc_space_indicator_deleting_finish,
                R.string.sc_space_indicator_deleting_finish_1);
        mFreeUpSpaceSummary.setText(text);
        mUIHandler.postDelayed(new Runnable() {
            public void run() {
                mCleanedSize = 0;
                mIsCleaningFinishMessageShowing = false;
                mUIHandler.post(SpaceIndicatorUpdater);
            }
        }, TIME_CLEAN_MESSAGE_SHOW);

        refreshFreedUp();
    }

    /**
     * Shows the current path on a single line under the title; skipped while the finish message is
     * up.
     */
    private void updateSpaceSummaryInScanning(Report.FileInfo currentFileInfo) {
        if (!mIsCleaningFinishMessageShowing) {
            updateSummaryViewWithScanningStatus(true);
            if (currentFileInfo != null && !TextUtils.isEmpty(currentFileInfo.path)) {
                mFreeUpSpaceSummary.setText(currentFileInfo.path);
            }
        }
    }

    /**
     * A size of 0 or less shows the no-files text with mSpaceIndicatorName. Otherwise the free-up
     * text, with or without a percentage of device space, comes from
     * getTextWithThresholdPercentage.
     */
    private void updateSpaceSummary(long size) {
        if (!mIsCleaningFinishMessageShowing) {
            updateSummaryViewWithScanningStatus(false);
            if (size <= 0) {
                mFreeUpSpaceSummary.setText(mContext
                        .getString(R.string.sc_space_indicator_no_files_to_delete,
                                mSpaceIndicatorName));
            } else {
                String spaceText = getTextWithThresholdPercentage(mContext, size,
                        mDeviceTotalSpace,
                        R.string.sc_space_indicator_free_up_summary,
                        R.string.sc_space_indicator_free_up_summary_1,
                        mSpaceIndicatorName);
                mFreeUpSpaceSummary.setText(spaceText);
            }
            updateSelectToDeleteView(mContext, true);
        }
    }

    /**
     * While scanning, the title is shown and the summary is kept to one line so long paths do not
     * wrap.
     */
    private void updateSummaryViewWithScanningStatus(boolean isScanning) {
        if (isScanning) {
            mFreeUpSpaceSummaryTitle.setVisibility(View.VISIBLE);
            mFreeUpSpaceSummary.setSingleLine(true);
        } else {
            mFreeUpSpaceSummaryTitle.setVisibility(View.GONE);
            mFreeUpSpaceSummary.setSingleLine(false);
        }
    }

    /**
     * Busy if any group is scanning or cleaning, or if this fragment's own clean has started.
     */
    void updateButtons() {
        updateButtons(isScanning() || isCleanning() || mIsCleaning);
    }

    /**
     * The parameter means busy. The delete button gets this fragment as listener only when idle
     * with at least one checked item, and gets null in every other case.
     */
    void updateButtons(boolean isScanning) {

        if (mContext != null) {
            String positiveText = mContext.getString(R.string.sc_delete);
            if (isScanning) {

                setPositiveButton(positiveText, null);
            } else {

                if (getCheckItemCount() > 0) {
                    
                    setPositiveButton(positiveText, this);
                } else {

                    setPositiveButton(positiveText, null);
                }
            }
        }
        if (!isScanning){
            updateSelectToDeleteView(mContext, true);
        }
    }

    /**
     * Only button id 0 triggers the bulk delete.
     */
    @Override
    public void onButtonClick(int buttonId) {
        if (buttonId == 0) {

            onPositiveButtonClick();
        }
    }

    @Override
    protected void onShowLoading() {
        super.onShowLoading();
    }

    @Override
    protected void onHideLoading() {
        super.onHideLoading();
    }

    /**
     * The manager lookup repeats on every resume but does nothing once set. The service start and
     * the first refresh happen only on the first resume.
     */
    @Override
    public void onResume() {

        super.onResume();
        initFileInfoManager();
        if (mIsFirstTime) {
            mIsFirstTime = false;
            startFileInfoService();
            updateUI(mCategory);
        }

    }

    /**
     * Detaches both observers; the service itself is stopped only when this is the last instance
     * still counted.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        releaseFileInfoManager();
        releaseFileInfoService();
    }

    /**
     * Builds only the details dialog, and only when a child was clicked. It cannot be cancelled,
     * so only its buttons close it, and each of them calls removeDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        if (DETAILS_DIALOG == id) {
            if (null != mClickedItem) {
                dialog = createUnistallConfirmDialog();
            }
        }

        if (null != dialog) {
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
        }
        return dialog;
    }

    /**
     * The clicked item is captured when the dialog is built. The delete button sends a one-file
     * map under mItemCategory to startClean, which is dropped while another clean is running, and
     * sendEventReport is not called for it.
     */
    private Dialog createUnistallConfirmDialog() {

        Activity activity = getActivity();
        if (null == mClickedItem || null == activity) {
            return null;
        }

        final ChildData item = mClickedItem;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setBtnPaneOrientation(LinearLayout.HORIZONTAL);
        builder.setTitle(activity.getString(R.string.sc_file_details_dialog_title));
        builder.setPositiveButton(R.string.sc_uninstall_confirm_btn_cancel, 1,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        removeDialog(DETAILS_DIALOG);
                    }
                });
        builder.setNegativeButton(R.string.sc_file_details_dialog_delete, 0,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        removeDialog(DETAILS_DIALOG);
                        HashMap<String, List<Report.FileInfo>> selectedFiles = 
                                new HashMap<String, List<Report.FileInfo>>();
                        List<Report.FileInfo> files = new ArrayList<Report.FileInfo>();
                        files.add(item.mFileInfo);
                        selectedFiles.put(mItemCategory, files);
                        startClean(selectedFiles);
                    }
                });
        builder.setBtnPaneOrientation(LinearLayout.VERTICAL);
        View content = LayoutInflater.from(activity).inflate(
                R.layout.sc_file_delete_confirmation, null);
        builder.setView(content);

        TextView name = (TextView) content.findViewById(R.id.name);
        TextView size = (TextView) content.findViewById(R.id.size);
        TextView location = (TextView) content.findViewById(R.id.location);

        name.setText(item.mName);
        size.setText(String.valueOf(SizeUtil.getSpaceString(mContext,
                item.mFileInfo.size, 2)));
        location.setText(item.mFileInfo.path);

        AlertDialog dialog = builder.create();
        return dialog;
    }

    /**
     * mTotalSize comes from the service. mExtraData holds the file list for groups without visible
     * children and is null for the rest.
     */
    private class GroupData {
        int mIconResId;

        String mName;

        long mTotalSize;

        boolean mIsChecked;

        public boolean mIsScanning;

        public boolean mIsCleanning;

        String mScanCatagory;

        Object mExtraData;
    }

    /**
     * mFileInfo supplies the size and path used for display and deletion. mIcon and mAppName are
     * filled only for APK files that have service info.
     */
    private class ChildData {
        int mIconResId;

        String mName;

        Drawable mIcon;

        String mAppName;

        boolean mIsChecked;
        Report.FileInfo mFileInfo;
    }

    /**
     * Orders larger files first and breaks ties by locale collation of the name; entries without
     * file info sort last. For example, 5 MB and 20 MB entries put the 20 MB entry first.
     */
    private class SizeComparator implements Comparator<Object> {

        @Override
        public int compare(Object lhs, Object rhs) {
            int result = compareSize(lhs, rhs);
            return result == 0 ? compareName(lhs, rhs) : result;
        }

        // larger files first, entries without file info last
        private int compareSize(Object lhs, Object rhs) {
            if (isValid(lhs) && isValid(rhs)) {
                // The long difference is reduced to its sign, so the int result cannot overflow
                // the way a cast difference could.
                long diff = ((ChildData) rhs).mFileInfo.size - ((ChildData) lhs).mFileInfo.size;
                if (diff > 0) {
                    return 1;
                }
                return diff < 0 ? -1 : 0;
            } else if (isValid(lhs) && !isValid(rhs)) {
                return -1;
            } else if (!isValid(lhs) && isValid(rhs)) {
                return 1;
            }
            return 0;
        }

        private int compareName(Object lhs, Object rhs) {
            ChildData left = (ChildData) lhs;
            ChildData right = (ChildData) rhs;
            String leftName = left != null && left.mName != null ? left.mName : "";
            String rightName = right != null && right.mName != null ? right.mName : "";
            // Null items or names compare as empty strings.
            return Collator.getInstance(Locale.getDefault()).compare(leftName, rightName);
        }

        private boolean isValid(Object object) {
            return object instanceof ChildData && ((ChildData) object).mFileInfo != null;
        }
    }

    /**
     * Adds to the shared count before starting, so that releaseFileInfoService balances it.
     */
    private void startFileInfoService() {
        count++;
        initFileInfoManager();
        if (null != mFileInfoManager) {
            mFileInfoManager.startFileInfoService(getActivity(), mFileServiceName);
        }
    }

    /**
     * Looks up the service by mFileServiceName on the first call and registers this fragment as
     * observer only once.
     */
    private void initFileInfoService() {
        initFileInfoManager();
        if (null == mAllFilesInfoService) {
            mAllFilesInfoService = (AllFilesInfoService) mFileInfoManager
                    .getSizeService(mFileServiceName);
        }
        if (null != mAllFilesInfoService && !mIsRegistered) {
            mIsRegistered = true;
            mAllFilesInfoService.addObserver(this);
        }
    }

    private void releaseFileInfoService() {

        count--;
        // This observer is always removed. The service is stopped only when the last instance
        // releases it, so any other instance leaves it running.
        if (null != mAllFilesInfoService) {
            mAllFilesInfoService.deleteObserver(this);
        }
        if (0 == count) {
            if (null != mAllFilesInfoService) {
                mAllFilesInfoService.stop();
            }
        }
    }

    /**
     * Needs an attached activity; without one the manager stays null.
     */
    private void initFileInfoManager() {
        if (null == mFileInfoManager && getActivity() != null) {
            mFileInfoManager = SCManager.getInstance(getActivity().getApplicationContext()).getManualMCManager()
                    .getSizeServiceManager();
            mFileInfoManager.addObserver(mServicesObserver);
        }
    }

    private void releaseFileInfoManager() {
        if (null != mFileInfoManager) {
            mFileInfoManager.deleteObserver(mServicesObserver);
        }
    }

    /**
     * Removes only the first group whose category matches; with no match the list is left
     * unchanged.
     */
    private static void removeGroup(String category, List<Group> groups) {
        Iterator<Group> iterator = groups.iterator();
        while (iterator.hasNext()) {
            Group group = iterator.next();
            GroupData data = (GroupData)group.mGoupInfo;
            if (data != null && TextUtils.equals(category, data.mScanCatagory)) {
                iterator.remove();
                break;
            }
        }
    }

    /**
     * Returns the first group with a matching category, or null.
     */
    private Group findGroup(String category) {
        Group findGroup = null;
        for (Group group: mListData) {
            GroupData data = (GroupData) group.mGoupInfo;
            if (null != data) {
                if (TextUtils.equals(category, data.mScanCatagory)) {
                    findGroup = group;
                    break;
                }
            }
        }
        return findGroup;
    }

    /**
     * Maps animation progress to bytes, for example progress 50 of scaleMax 100 toward 400 MB
     * gives 200 MB. At progress equal to max the exact size is used.
     */
    @Override
    public void onMovingToTargetProgress(int progress, int scaleMax, int max,
            long targetfileSize, long size) {
        super.onMovingToTargetProgress(progress, scaleMax, max, targetfileSize, size);
        if (getActivity() != null) {
            long curProgress = progress == max ? size
                    : (long) (((float) progress / scaleMax) * targetfileSize);
            String text = getTextWithThresholdPercentage(getActivity()
                    .getApplicationContext(), curProgress,
                    mDeviceTotalSpace,

                    R.string.sc_scan_result_with_percentage,
                    R.string.sc_scan_result_without_percentage);

            setLoadingText(text);
        }
    }
    
    /**
     * Waits TIME_SCAN_RESULT_SHOW after the bar reaches its target before zooming to the list.
     */
    @Override
    public void onMovingToTargetFinish(int progress, int scaleMax, long targetfileSize, long size) {
        super.onMovingToTargetFinish(progress, scaleMax, targetfileSize, size);
        if (getActivity() != null) {

            mUIHandler.postDelayed(new Runnable() {
                public void run() {
                    zoomIn(mScanningContainer);
                }
            }, TIME_SCAN_RESULT_SHOW);
            
        }
    }

    /**
     * Returns the offset from the parent's center to the child's center. For example, a 40x40
     * child at (100,50) and a 200x200 parent at (0,0) give (20,-30).
     */
    private int[] getRelativePosition(View child, View parent) {
        int childPos[] = new int[2];
        child.getLocationInWindow(childPos);

        int parentPos[] = new int[2];
        parent.getLocationInWindow(parentPos);

        int marginLeft = (child.getWidth() - parent.getWidth()) / 2;
        int marginTop = (child.getHeight() - parent.getHeight()) / 2;

        int position[] = new int[2];
        position[0] = (childPos[0] - parentPos[0]) + marginLeft;
        position[1] = (childPos[1] - parentPos[1]) + marginTop;
        return position;
    }

    /**
     * On API 12 and up, the view moves by the offset between the two bars' centers and scales by
     * their size ratio over TIME_SCAN_RESULT_SHOW. Below that, loading is simply hidden.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    private void zoomIn(final View view) {
        if (Build.VERSION.SDK_INT >= 12) {
            mLoadingTextView.setVisibility(View.INVISIBLE);
            int position[] = getRelativePosition(mFreeSpaceRoundProgressBar, mScanningProgressBar);
            float scaleX = (float) (mFreeSpaceRoundProgressBar.getWidth())
                    / mScanningProgressBar.getWidth();
            float scaleY = (float) (mFreeSpaceRoundProgressBar.getHeight())
                    / mScanningProgressBar.getHeight();
            view.animate()
                    .xBy(position[0])
                    .yBy(position[1])
                    .scaleX(scaleX)
                    .scaleY(scaleY)
                    .setDuration(TIME_SCAN_RESULT_SHOW)
                    .setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // The list container is revealed only if loading is still active; the
                            // transforms are then reset so the view is back in place for the next
                            // use.
                            if (mIsLoading) {
                                showListAndSummaryContainer(true);
                            }
                            setIsLoading(false);

                            view.setTranslationX(0);
                            view.setTranslationY(0);
                            view.setScaleX(1);
                            view.setScaleY(1);
                            mLoadingTextView.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                            // Cancel also resets the transforms and shows the text again, but
                            // leaves the loading state unchanged.
                            view.setTranslationX(0);
                            view.setTranslationY(0);
                            view.setScaleX(1);
                            view.setScaleY(1);
                            mLoadingTextView.setVisibility(View.VISIBLE);
                        }
                    });
        } else {
            setIsLoading(false);
        }
    }

}
