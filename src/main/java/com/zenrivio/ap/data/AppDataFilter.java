/*
 * Holds an app list and a name-filtered view of it, both guarded by mSyncObj. The view is either
 * the same list object as the original, meaning no filter, or a new list built by doFilter.
 */
package com.zenrivio.ap.data;

import android.text.TextUtils;
import android.util.Log;

import com.intel.android.log.Logger;

import java.util.ArrayList;

public abstract class AppDataFilter extends DataFilter {
    private static final String TAG = "AppDataFilter";
    protected ArrayList<AppData> mFilteredData;
    protected ArrayList<AppData> mOriginalData;
    protected Object mSyncObj;

    public AppDataFilter() {
        super();
        mOriginalData = new ArrayList<AppData>();
        mSyncObj = new Object();
    }

    /**
     * Returns the list itself, read without the lock; when unfiltered it is the original list,
     * which a reload clears and refills.
     */
    public ArrayList<AppData> getData() {
        return mFilteredData;
    }

    public boolean isDataFiltered() {
        return (mFilteredData != mOriginalData);
    }

    @Override
    protected void doFilter(final String keyWord) {
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.d(TAG, "doFilter: " + keyWord);
        }

        synchronized (mSyncObj) {
            if (TextUtils.isEmpty(keyWord)) {
                mFilteredData = mOriginalData;
            } else {
                // Case-insensitive substring test on appName: "cam" keeps Camera and WebCam, and
                // apps with an empty or null name never match.
                String filter = keyWord.toUpperCase();

                ArrayList<AppData> filteredData = new ArrayList<AppData>();
                for (AppData app : mOriginalData) {
                    String name = app.appName;
                    if (!TextUtils.isEmpty(name) && name.toUpperCase().contains(filter)) {
                        filteredData.add(app);
                    }
                }

                mFilteredData = filteredData;
            }
        }
    }
    
    /**
     * AppData defines no equals, so this removes by identity; an active filtered list keeps the
     * app until doFilter runs again.
     */
    public void removeOriginalData(AppData appData ) {
        synchronized (mSyncObj) {
            if (mOriginalData != null) {
                mOriginalData.remove(appData);
            }
        }
    }

}
