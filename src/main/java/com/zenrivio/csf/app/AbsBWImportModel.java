/*
 * Base for models that import chosen entries of their loaded data into a black/white list
 * provider. asyncImport runs doImport through an AsyncAction, and each checked list position
 * becomes a BWItem with the number from the subclass's DataReader, an empty note and mask 255. A
 * number already held by the service's conflicting provider is not added. It is recorded in
 * numbersConflict instead, which callers read afterwards by count and index. That list is guarded
 * by mLock because the import fills it in the background while other callers read it.
 */
package com.zenrivio.csf.app;

import android.content.Context;
import android.util.Log;
import android.util.SparseBooleanArray;

import com.intel.android.log.Logger;
import com.zenrivio.csf.frame.BWItem;
import com.zenrivio.csf.frame.FirewallBWList;
import com.zenrivio.csf.frame.FirewallFrame;
import com.zenrivio.utils.ref.Reference;

import java.util.LinkedList;
import java.util.List;

public abstract class AbsBWImportModel<DataType> extends AbsListModel<DataType> {

    protected final Context mContext;
    protected final FirewallFrame.Service mService;
    /**
     * Threshold on the number of entries in the checked-items array, not on how many of them are
     * true: 49 entries are added one by one, 50 or more take the batch path.
     */
    private static final int START_BATCH_SIZE = 50;
    private static final String TAG = "AbsBWImportModel";
    /**
     * Null until the first conflict is recorded; until then getConflictCount reports 0 and
     * getConflictNumer returns null.
     */
    protected List<String> numbersConflict = null;
    private Object mLock = new Object();

    public AbsBWImportModel(Context context, FirewallFrame.Service service, int batchSize) {
        super(batchSize);
        mContext = context.getApplicationContext();
        mService = service;
    }

    protected static interface DataReader<DataType> {
        String getNumber(DataType data);
        String getNote(DataType data);
    }

    protected abstract DataReader<DataType> getDataReader();

    void addConflictNumer(String number){
        synchronized (mLock) {
            if (null == numbersConflict)   numbersConflict =  new LinkedList<String> ();
            if (null != numbersConflict)   numbersConflict.add(number);
        }
    }

    /**
     * Returns the index-th conflict in the order doImport met it, or null when none were recorded
     * or index is not below the count.
     */
    public String getConflictNumer(int index){
        String tmpStr = null;
        synchronized (mLock) {
           if ( (null != numbersConflict) && (index < numbersConflict.size()) ) {
             tmpStr = numbersConflict.get(index);
           }
        }
        return tmpStr;
    }
    public int getConflictCount() {
        int nCount =  0;
        synchronized (mLock) {
             if ( (null!= numbersConflict)  && (null!= numbersConflict))  {
                 nCount =  numbersConflict.size();
             }
         }
         return nCount;
    }

    public void asyncImport(SparseBooleanArray checkedItems) {
        new AsyncAction<SparseBooleanArray>() {
            @Override
            protected void doAction(SparseBooleanArray... params) {
                doImport(params[0]);
            }

        }.execute(checkedItems);
    }
    
    public void asyncImportCL(SparseBooleanArray checkedItems) {
        new AsyncAction<SparseBooleanArray>() {
            @Override
            protected void doAction(SparseBooleanArray... params) {
                doImportCL(params[0]);
            }

        }.execute(checkedItems);
    }
    

    protected void doImport(SparseBooleanArray checkedItems) {
        // Nothing to import when no data is loaded or nothing is checked; recorded conflicts are
        // left as they were.
        if (mData == null || mData.isEmpty())
            return;

        if (checkedItems == null || checkedItems.size() <= 0)
            return;

        // Snapshot of the loaded items, so that keys from checkedItems, which are list positions,
        // can index it directly.
        Object[] data = mData.toArray();
        DataReader<DataType> reader = getDataReader();

        // Once the reference is obtained, the finally block releases it on every path, including
        // when a provider call throws.
        Reference ref = FirewallFrame.getExistInstance();
        if (ref != null) {
            try {
            FirewallBWList provider = (FirewallBWList) ((FirewallFrame) ref.get())
                    .getService(mService);
            if (provider != null) {
                if (checkedItems.size() < START_BATCH_SIZE) {
                    for (int i = 0; i < checkedItems.size(); ++i) {
                        // A SparseBooleanArray can keep positions whose value is false, so
                        // unchecked entries are skipped.
                        if (!checkedItems.valueAt(i))
                            continue;
                        int position = checkedItems.keyAt(i);
                        BWItem item = new BWItem();
                        item.mNumber = reader.getNumber((DataType) data[position]);
                        item.mNote = "";
                        item.mMask = 255;
                        
                        // Check if already present in the conflicting provider
                        boolean alreadyPresent = false;
                        // A number found in the conflicting provider is recorded as a conflict and
                        // skipped, never added here.
                        FirewallBWList conflictPrv = provider.getConflictProvider();
                        if(conflictPrv != null){
                            BWItem tmItem = conflictPrv.getItem(item.mNumber);
                            if (null != tmItem ) {
                                 alreadyPresent = true;
                                 addConflictNumer(item.mNumber);
                                 continue;
                            }                            
                        }
                        if(alreadyPresent != true){
                            try {
                                // Each failure is logged, and the loop goes on with the remaining
                                // items.
                                provider.add(item);
                            } catch (Exception e) {
                                if (Logger.isLoggable(TAG, Log.INFO))
                                    Logger.logException(TAG, mService + ".addBWList(" + item.toString() + ")", e);
                            }
                        }
                    }
                } else {
                    // Batch path: build every checked item first, then query the conflicting
                    // provider once for all of them.
                    List<BWItem> items = new LinkedList<BWItem>();
                    for (int i = 0; i < checkedItems.size(); ++i) {
                        if (!checkedItems.valueAt(i))
                            continue;
                        int position = checkedItems.keyAt(i);
                        BWItem item = new BWItem();
                        item.mNumber = reader.getNumber((DataType) data[position]);
                        item.mNote = "";
                        item.mMask = 255;
                        items.add(item);
                    }
                    
                    // Check if already present in the conflicting provider
                    FirewallBWList conflictPrv = provider.getConflictProvider();
                    if(conflictPrv != null){
                        // Results are matched to items by index, which relies on getItems
                        // returning one entry per input in the same order. Example: items [A, B,
                        // C] with results whose numbers are [null, B, null] record B as a conflict
                        // and add A and C.
                        List<BWItem> itemsConflict = conflictPrv.getItems(items);
                        List<BWItem> itemNotConflict = new LinkedList<BWItem>();
                        boolean alreadyPresent = false;
                        
                         if(itemsConflict != null){
                             for (int i = 0; i < itemsConflict.size(); i++) {       
                                    BWItem itemTmp = items.get(i);
                                    alreadyPresent = false;
                                    if (itemsConflict.get(i).mNumber != null) {
                                        alreadyPresent = true;
                                        addConflictNumer(itemTmp.mNumber);
                                    }                                         
                                    if(alreadyPresent == false)  itemNotConflict.add(itemTmp);
                             }
                         } else {
                             // No lookup result means every item is added.
                             itemNotConflict.addAll(items);
                         }
                         // Unlike the single path, a failure here is not caught; it propagates
                         // after the reference is released.
                         provider.add(itemNotConflict);
                    } else {
                        provider.add(items);
                    }
                }
            }
            
            } finally {
                ref.release();
            }
        }
    }

    protected void doImportCL(SparseBooleanArray checkedItems) {
      System.out.println("AbsBWImportModel::doImportCL");
    }
    
}
