/*
 * Loads every app from AppPrivacyManager into the shared original list and filters it by name
 * through AppDataFilter.
 */
package com.zenrivio.ap.data;

import android.content.Context;

import com.intel.android.log.Logger;
import com.zenrivio.ap.managers.AppPrivacyManager;

public final class AllAppListFilter extends AppDataFilter {
    private Context mContext;

    public AllAppListFilter(Context context) {
        mContext = context.getApplicationContext();
    }

    public void filterData(String keyWord) {
        doFilter(keyWord);
    }

    /**
     * Returns -1 when there is no context, else 0. The list is cleared and refilled under the
     * lock, and any earlier keyword filter is dropped, so callers filter again after a reload.
     */
    @Override
    public int loadData() {
        if (mContext == null)
            return -1;

        Logger.d("AllAppListFilter", "loadData +++");
        synchronized (mSyncObj) {
            if (mOriginalData != null) {
                mOriginalData.clear();
            }

            AppPrivacyManager.getInstance(mContext).getAllApps(mOriginalData);

            mFilteredData = mOriginalData;
        }
        Logger.d("AllAppListFilter", "loadData ---");
        return 0;
    }

}
