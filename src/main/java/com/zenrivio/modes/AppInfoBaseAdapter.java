/*
 * Backs the app picker list and grid with two lists of AppInfo: a master list of every entry, and
 * a filter list of the rows now shown, which drives count, items and row views. The inner filter
 * rebuilds the shown list from the master list by name match and swaps it in on publish. After any
 * filtering, both lists therefore hold the same AppInfo objects, so a selection change made
 * through one list is seen through the other. Subclasses supply getView and use the two
 * backgrounds set here to mark the first row.
 */
package com.zenrivio.modes;

import android.content.Context;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenrivio.resources.R;

import java.util.ArrayList;
import java.util.List;

public abstract class AppInfoBaseAdapter extends BaseAdapter implements
        Filterable {
    protected int background;
    protected List<AppInfo> mFilterAppInfoList;
    protected List<AppInfo> mMasterAppInfoList;

    protected Context mContext;
    protected int firstRowBackground;

    static class ViewHolder {
        ImageView ivIcon;
        TextView tvName;
        CheckBox chkBox;
        ImageView ivCheck;
    }

    public AppInfoBaseAdapter(Context context, List<AppInfo> masterAppList,
            List<AppInfo> filterAppList) {
        super();
        mContext = context;
        mMasterAppInfoList = masterAppList;
        mFilterAppInfoList = filterAppList;

        firstRowBackground = R.drawable.bg_entry_first;
        background = R.drawable.bg_grid_cell;
    }

    /**
     * Clears selection only on the shown rows and then redraws; entries hidden by the current
     * filter keep their state.
     */
    public void deselectAllApps() {
        for (AppInfo appinfo : mFilterAppInfoList) {
            appinfo.setSelectionStatus(false);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mFilterAppInfoList.size();
    }

    @Override
    public Filter getFilter() {
        AppInfoFilter appsFilter = new AppInfoFilter();
        return appsFilter;
    }

    /**
     * 
     * @return filter app list.
     */
    public List<AppInfo> getFilterAppsList() {
        return mFilterAppInfoList;
    }

    @Override
    public Object getItem(int position) {
        return mFilterAppInfoList.get(position);
    }

    /**
     * Uses the position itself as the id, so an id refers to a different entry once a filter
     * replaces the shown list.
     */
    @Override
    public long getItemId(int arg0) {
        return arg0;
    }

    /**
     * 
     * @return master app list.
     */
    public List<AppInfo> getMasterAppsList() {
        return mMasterAppInfoList;
    }

    public List<AppInfo> getMasterList() {
        return mMasterAppInfoList;
    }

    /**
     * 
     * @return true if all apps from filter list is selected otherwise false.
     */
    public boolean isAllAppSelected() {
        // A null or empty shown list counts as not all selected, so an empty search result gives
        // false rather than true.
        if ((mFilterAppInfoList != null) && (mFilterAppInfoList.size() != 0)) {
            for (AppInfo appInfo : mFilterAppInfoList) {
                if (appInfo.getSelectionStatus() == false) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * 
     * @return true if any app from master list is selected otherwise false.
     */
    public boolean isAnyAppSelected() {
        // Checks the master list, not the shown list, so a selection hidden by the current filter
        // still counts.
        for (AppInfo appInfo : mMasterAppInfoList) {
            if (appInfo.getSelectionStatus() == true) {
                return true;
            }
        }
        return false;
    }

    public void selectAllApps() {
        for (AppInfo appinfo : mFilterAppInfoList) {
            appinfo.setSelectionStatus(true);
        }
        notifyDataSetChanged();
    }

    class AppInfoFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {

            List<AppInfo> resultAppsList = new ArrayList<AppInfo>();
            for (AppInfo appinfo : mMasterAppInfoList) {
                // An empty constraint keeps every entry. Otherwise the match is a case-insensitive
                // substring test on the app name; for example, "MA" keeps "Gmail" because "gmail"
                // contains "ma".
                if ((constraint.length() == 0)
                        || (appinfo.getAppName().toLowerCase()
                                .contains(constraint.toString().toLowerCase()))) {
                    resultAppsList.add(appinfo);
                }
            }

            // Builds a fresh list for the shown rows. The master list is never modified, and
            // the filter list passed to the constructor is no longer referenced here.

            FilterResults filterResult = new FilterResults();
            filterResult.count = resultAppsList.size();
            filterResult.values = resultAppsList;

            return filterResult;
        }

        @Override
        protected void publishResults(CharSequence constraint,
                FilterResults results) {
            // Replaces the shown list with the fresh list on the UI thread.
            mFilterAppInfoList = (List<AppInfo>) results.values;
            // With no matches the adapter is invalidated instead of just changed, telling the
            // attached view that its data is no longer valid.
            if (results.count > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }
    }

}
