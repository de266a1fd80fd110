/*
 * Loads one service's keyword list from the provider into mData and deletes a selection of its
 * rows. Nothing subscribes to changes, and doMultiDelete does not alter mData, so selection keys
 * are positions in the list as loaded. asyncMultiDelete hands the selection to AsyncAction, whose
 * doAction runs doMultiDelete.
 */
package com.zenrivio.csf.app;

import android.content.Context;
import android.util.Log;
import android.util.SparseBooleanArray;

import com.intel.android.log.Logger;
import com.zenrivio.csf.frame.FirewallFrame;
import com.zenrivio.csf.frame.FirewallFrame.Service;
import com.zenrivio.csf.frame.FirewallList;
import com.zenrivio.csf.frame.KeywordItem;
import com.zenrivio.utils.ref.Reference;

import java.util.List;

public class KeywordsDeleteModel extends AbsListModel<KeywordItem> {

	private static final String TAG = "KeywordsDeleteModel";

	protected final Context mContext;

	protected final Service mService;
	
	public KeywordsDeleteModel(Context context, Service service, int pageSize) {
		super(pageSize);
		mContext = context.getApplicationContext();
		mService = service;
	}
	
	public void asyncMultiDelete(final SparseBooleanArray selectArray) {
		new AsyncAction<SparseBooleanArray>() {

			@Override
			protected void doAction(SparseBooleanArray... args) {
				doMultiDelete(args[0]);
			}

		}.execute(selectArray);
	}	
	
	@Override
	protected void doLoadData() {
		Reference<FirewallFrame> ref = FirewallFrame.getExistInstance();
		
		if(ref != null) {
			FirewallFrame ff = ref.get();

			FirewallList<KeywordItem> fl = (FirewallList) ff.getService(mService);
			
			try {
				List<KeywordItem> list = null;
				// If the service has no list, mData keeps its previous value.
				if (fl != null) {					
					list = fl.getItems();
					synchronized (SYNC_DATA) {
						mData = list;
					}
					
				}
			} catch (Exception e) {
				if (Logger.isLoggable(TAG, Log.INFO))
					Logger.info(TAG, mService + ".doLoadData", e);					
			}
			
			ref.release();
		}
	}
	
    protected void doMultiDelete(SparseBooleanArray selectArray){
    	
        // Returns without deleting when no data is loaded or the selection is empty.
        if (mData == null || mData.isEmpty() || selectArray == null || selectArray.size() <= 0) {
            return;
        }
        
        // Positions are resolved against this array copy, taken before any delete, so each key
        // maps to the mData entry at that index.
        Object[] dataArray = mData.toArray();
        
        Reference<FirewallFrame> ref = FirewallFrame.getExistInstance();
        
        if(ref != null) {
        	
            FirewallFrame ff = ref.get();
            
        	FirewallList<KeywordItem> fl = (FirewallList) ff.getService(mService);
        	
        	if (fl != null) {
        		for (int j = 0; j < selectArray.size(); j++) {
                    // Only true entries are deleted, so the selection {0:true, 2:false, 3:true}
                    // removes items 0 and 3. A failed delete is logged and the loop moves on to
                    // the rest.
                    if (selectArray.valueAt(j)) {
                        int index = selectArray.keyAt(j);
                        KeywordItem delItem = (KeywordItem) dataArray[index];
                        try {
                            fl.delete(delItem);
                        } catch (Exception e) {
                            if (Logger.isLoggable(TAG, Log.INFO))
                                Logger.info(TAG,
                                        mService + ".doDelete("
                                                + delItem.toString() + ")", e);
                        }
                    }
                }
        	} 
        	ref.release();
        }
        
    }	
}
