/*
 * Gives the storage system one analytics storage item, an AnalyticsReportStorage bound to the
 * passed context. The constructor ignores its arguments, and every getStorage call builds a new
 * instance.
 */
package com.zenrivio.report.analytics;

import android.content.Context;
import android.util.AttributeSet;

import com.intel.android.storage.StorageItem;
import com.intel.android.storage.StorageProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * Analytics report storage agent.
 */
public class AnalyticsReportStorageAgent implements StorageProvider {
    /**
     * Creates a new AnalyticsReportStorageAgent.
     * @param context calling context.
     * @param attrs attributes.
     */
    public AnalyticsReportStorageAgent(Context context, AttributeSet attrs) {
    }

    @Override
    public List<StorageItem> getStorage(Context context) {
        // The capacity of one matches the single item added below.
        List<StorageItem> storageList = new ArrayList<StorageItem>(1);
        storageList.add(new AnalyticsReportStorage(context));
        return storageList;
    }

}
