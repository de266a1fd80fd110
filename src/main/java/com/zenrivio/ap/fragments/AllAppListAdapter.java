/*
 * Feeds an expandable list of all installed apps, with search filtering and fast-scroll sections.
 * initList loads data through an AllAppListFilter, sorts it and applies the initial keywords
 * before grouping. Later searches go through requestFilter, and filterFinish re-reads, re-sorts
 * and regroups the filtered data. The sort type read from AppPrivacyManager decides the grouping:
 * types 1 and 2 use one group, type 3 splits the sorted list into runs of equal category, and type
 * 4 files each app under every reputation group it carries, with Others last. Section lookups map
 * first letters onto A-Z, '#' and 0x2026.
 */
package com.zenrivio.ap.fragments;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.widget.SectionIndexer;

import com.intel.android.debug.Tracer;
import com.zenrivio.ap.data.AllAppListFilter;
import com.zenrivio.ap.data.AppData;
import com.zenrivio.ap.data.DataFilter;
import com.zenrivio.ap.managers.AppPrivacyManager;
import com.zenrivio.cloudscan.mc20.ReputationDesc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public final class AllAppListAdapter extends ExpandableAppListAdapter implements
        SectionIndexer {
    private static final String TAG = "AllAppListAdapter";
    /**
     * Created lazily in initList; until then the filter methods do nothing or report no pending
     * request.
     */
    private AllAppListFilter mAppListFilter;
    /**
     * Keywords applied during initList, so they must be set before the list is initialized.
     */
    private String mInitFilterkeyWords;

    @Override
    public void unregFilterListener(DataFilter.FilterTaskListener listener) {
        if (null != mAppListFilter)
            mAppListFilter.unregFilterListener(listener);
    }

    public AllAppListAdapter(Context context) {
        super(context);

    }

    public void setInitFilterKeywords(String filterStr) {
        mInitFilterkeyWords = filterStr;
    }

    @Override
    protected void initList() {
        if (null == mAppListFilter)
            mAppListFilter = new AllAppListFilter(mContext);
        // The list is sorted before the initial keyword filter runs, and the filtered result read
        // back afterwards is grouped without another sort.
        mAppListFilter.loadData();
        mAppList = mAppListFilter.getData();
        initAppName();
        sortAppList();
        mAppListFilter.filterData(mInitFilterkeyWords);
        mAppList = mAppListFilter.getData();
        groupingApps();
    }

    @Override
    protected void resortAppList() {
        // The sort type is re-read from the manager on each sort, so a changed setting takes
        // effect.
        mSortType = AppPrivacyManager.getInstance(mContext).getAppSortType();
        super.resortAppList();
        groupingApps();
        this.notifyDataSetChanged();
    }

    @Override
    protected void sortAppList() {
        mSortType = AppPrivacyManager.getInstance(mContext).getAppSortType();
        super.sortAppList();
    }

    private void groupingApps() {
        // Both collections are cleared first, so an empty list or a sort type outside 1-4 leaves
        // no groups.
        mGroups.clear();
        mGroupApps.clear();
        if (null == mAppList || mAppList.size() <= 0) {
            return;
        }
        mSortType = AppPrivacyManager.getInstance(mContext).getAppSortType();
        // all apps in one default group
        if (mSortType == 2
                || mSortType == 1) {
            Group group = new Group("APDefaultAppGroup", true);
            mGroups.add(group);
            // The single group maps to mAppList itself, not to a copy.
            mGroupApps.put(group.name, mAppList);
        } else if (mSortType == 3) { //for category
            // Relies on the list being sorted so that equal categories are adjacent. Example:
            // categories A, A, B close group A with two apps when B appears, and the final run B
            // is added after the loop.
            String oldCategory = mAppList.get(0).appCategory;
            ArrayList<AppData> list = new ArrayList<AppData>();
            for (AppData app : mAppList) {
                if (oldCategory.equals(app.appCategory)) {
                    list.add(app);
                } else {
                    Group group = new Group(oldCategory, true);
                    mGroups.add(group);
                    mGroupApps.put(oldCategory, list);
                    list = new ArrayList<AppData>();
                    list.add(app);
                    oldCategory = app.appCategory;
                }
            }
            Group group = new Group(oldCategory, true);
            mGroups.add(group);
            mGroupApps.put(oldCategory, list);
        } else if (mSortType == 4) { //for group
            Group otherGroup = new Group("Others", true);
            ArrayList<AppData> list = new ArrayList<AppData>();
            for (AppData app : mAppList) {
                // Apps without descriptors collect in Others. An app with several descriptors is
                // added to each of their groups, and one with an empty descriptor list joins none.
                if (null == app.descList) {
                    list.add(app);
                } else {
                    for (ReputationDesc desc : app.descList) {
                        String groupName = desc.group;
                        ArrayList<AppData> appList = null;
                        if (mGroupApps.containsKey(groupName)) {
                            appList = mGroupApps.get(groupName);
                        } else {
                            appList = new ArrayList<AppData>();
                            mGroupApps.put(groupName, appList);
                            Group group = new Group(groupName, true);
                            mGroups.add(group);
                        }
                        appList.add(app);
                    }
                }
            }
            // Named groups sort alphabetically, and Others is appended afterwards, so it always
            // comes last.
            Collections.sort(mGroups, new Comparator<Group>() {
                @Override
                public int compare(Group lhs, Group rhs) {
                    return lhs.name.compareTo(rhs.name);
                }
            });

            mGroups.add(otherGroup);
            mGroupApps.put("Others", list);
        }
        Tracer.debug(TAG, "groupingApps finish");
    }

    @Override
    public void filterData(String filterStr) {
        if (Tracer.isLoggable(TAG, Log.DEBUG)) {
            Tracer.debug(TAG, "filterData filterStr: " + filterStr);
        }
        if (null != mAppListFilter) {
            if (Tracer.isLoggable(TAG, Log.DEBUG)) {
                Tracer.debug(TAG, "filterData doFilter: " + filterStr);
            }
            // Only passes the request to the filter; the adapter's data changes when filterFinish
            // runs.
            mAppListFilter.requestFilter(filterStr);
        }
    }

    @Override
    public void filterFinish() {
        Tracer.debug(TAG, "filterFinish ");
        if (null == mAppListFilter)
            return;
        Tracer.debug(TAG, "filterFinish notify the list data change");
        // Takes the filter's current result, then re-sorts and regroups it before refreshing the
        // views.
        mAppList = mAppListFilter.getData();
        sortAppList();
        groupingApps();
        this.notifyDataSetChanged();
    }

    @Override
    public boolean hasPendingFilterRequest() {
        return mAppListFilter != null ? mAppListFilter.hasPendingRequest() : false;
    }

    @Override
    public void regFilterListener(DataFilter.FilterTaskListener listener) {
        if (null != mAppListFilter)
            mAppListFilter.regFilterListener(listener);
    }

    @Override
    public int getPositionForSection(int section) {
        // Returns the first app whose uppercased first letter matches the section, assuming names
        // are in ascending letter order. On reaching a larger letter it returns the previous index
        // (never below 0), and it returns -1 if every letter is smaller. Example: first letters A,
        // B, D with section 'C' return 1.
        int count = getCount();
        //for  my own "#" character
        if (section == '#') {
            section = 0;
        }
        // 0x2026 becomes 91, one past 'Z', so it compares against first letters the way '#' does
        // as 0.
        if (section == 0x2026) {
            section = 91;
        }
        for (int i = 0; i < count; i++) {
            AppData app = mAppList.get(i);
            // Empty names and first letters from 128 to 255 compare as 0.
            char value = TextUtils.isEmpty(app.appName) ? 0 : app.appName.toUpperCase().charAt(0);
            if (value < 256 && value >= 128) {
                value = 0;
            }
            if (value == section) {
                return i;
            } else if (value > section) {
                if (i > 0) {
                    i--;
                }
                return i;
            }
        }
        return -1;
    }

    @Override
    public int getSectionForPosition(int position) {
        // A-Z are their own sections; 128-255 and below 'A' go to '#', above 'Z' to 0x2026
        int result = 0;
        // Positions past the end give -1, and a null app or an empty name gives section 0.
        if (position >= mAppList.size()) {
            result = -1;
        } else {
            AppData app = mAppList.get(position);
            if (null != app) {
                String appName = app.appName;
                if (TextUtils.isEmpty(appName)) {
                    result = 0;
                } else {
                    // Example: "zoom" gives 'Z' (90), "3D" and "Émile" give '#', and a Cyrillic
                    // first letter, being above 90, gives 0x2026.
                    result = appName.toUpperCase().charAt(0);

                    if ((result < 256 && result >= 128) || (result < 65)) {
                        result = '#';
                    }
                    if (result > 90) { //OE Character and special custom Character
                        result = 0x2026;
                    }
                }
            }
        }
        return result;
    }

    @Override
    public Object[] getSections() {
        // No array of section labels is provided.
        return null;
    }

    @Override
    public Object getItem(int position) {
        // For type 4 the flat position is walked through the groups in display order, subtracting
        // each group's size. Example: with sizes 3 and 2, position 4 skips the first group and
        // returns item 1 of the second. An app in several groups takes several positions.
        if (mSortType == 4) {
            ArrayList<AppData> appList = null;
            for (Group group : mGroups) {
                String groupName = group.name;
                appList = mGroupApps.get(groupName);
                int size = appList.size();
                if (size > position) {
                    break;
                }
                position -= size;
            }
            return appList != null ? appList.get(position) : null;
        }
        // Other sort types index the sorted list directly.
        return mAppList.get(position);
    }
}
