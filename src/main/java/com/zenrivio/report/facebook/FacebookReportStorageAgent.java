/*
 * Gives the storage manager a one-item list holding the Facebook report storage; the constructor
 * ignores its context and attributes.
 */
package com.zenrivio.report.facebook;

import android.content.Context;
import android.util.AttributeSet;

import com.intel.android.storage.StorageItem;
import com.intel.android.storage.StorageProvider;

import java.util.ArrayList;
import java.util.List;

public class FacebookReportStorageAgent implements StorageProvider {

    public FacebookReportStorageAgent(Context context,
                AttributeSet attrs) {
    }
    
    /* (non-Javadoc)
     * @see com.intel.android.storage.StorageProvider#getStorage(android.content.Context)
     */
    @Override
    public List<StorageItem> getStorage(Context context) {
        // The capacity of 1 matches the single item added; each call builds a new storage object.
        List<StorageItem> items = new ArrayList<StorageItem>(1);
        items.add(new FacebookReportStorage(context));
        return items;
    }

}
