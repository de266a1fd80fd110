/*
 * Fills the app list with the risky apps reported by AppPrivacyManager and gives each row a
 * background based on where it sits in the list. initList clears and refills mAppList, resolves
 * app names, and then reports the final count back to the manager. The filtering hooks from
 * AppListAdapter do nothing here.
 */
package com.zenrivio.ap.fragments;

import android.content.Context;
import android.view.View;

import com.zenrivio.ap.data.DataFilter;
import com.zenrivio.ap.managers.AppPrivacyManager;
import com.zenrivio.resources.R;
import com.zenrivio.utils.CompatibilityUtils;

import java.util.ArrayList;

public final class RiskyAppListAdapter extends AppListAdapter {
    protected void initList() {
        if (this.mAppList == null) {
            this.mAppList = new ArrayList<>();
        }
        this.mAppList.clear();
        AppPrivacyManager.getInstance(this.mContext).getRiskyApps(this.mAppList);
        initAppName();
        // The count is reported after the list has been refilled, so an empty result reports zero.
        AppPrivacyManager.getInstance(this.mContext).updateRealRiskyAppCount(this.mAppList.size());
    }

    public RiskyAppListAdapter(Context context) {
        super(context);
    }

    public void filterData(String keyword) {
    }

    public boolean hasPendingFilterRequest() {
        return false;
    }

    public void regFilterListener(DataFilter.FilterTaskListener listener) {
    }

    public void unregFilterListener(DataFilter.FilterTaskListener listener) {
    }

    protected void setupBackground(View entry, int position) {
        int backgroundID;
        int itemCount = this.mAppList.size();
        // Example with three rows: positions 0, 1 and 2 get first, mid and last. With one row,
        // position 0 gets the single background.
        if (position == 0) {
            if (itemCount == 1) {
                backgroundID = R.drawable.tab_bg_entry_single;
            } else {
                backgroundID = R.drawable.tab_bg_entry_first;
            }
        } else if (position == itemCount - 1) {
            backgroundID = R.drawable.bg_entry_last;
        } else {
            backgroundID = R.drawable.bg_entry_mid;
        }
        CompatibilityUtils.setBackgroundResource(entry, backgroundID);
    }

    public void filterFinish() {
    }
}
