package com.zenrivio.csf.app;

import android.content.Context;
import android.util.Log;

import com.intel.android.log.Logger;
import com.zenrivio.csf.frame.BWItem;
import com.zenrivio.csf.frame.FirewallBWList;
import com.zenrivio.csf.frame.FirewallFrame;
import com.zenrivio.csf.frame.FirewallFrame.Service;
import com.zenrivio.resources.R;
import com.zenrivio.utils.ref.Reference;

/**
 * Keeps a number out of two opposing lists. Before an add or update goes into the service's list,
 * the number's entry is removed from the conflict list.
 */
public class ConflictHandle extends AbsModel {

	private static final String TAG = "ConflictHandle";

	protected final Object SYNC_DATA = new Object();

	FirewallBWList mProvider = null;
	FirewallBWList mProviderConflict = null;

	/**
	 * If no firewall frame exists yet, both providers stay null and every add or update does
	 * nothing. The frame reference is held only while the providers are looked up.
	 */
	public ConflictHandle(Service service) {
		Reference<FirewallFrame> ref = FirewallFrame.getExistInstance();
		if(ref != null) {
			mProvider = (FirewallBWList) ref.get().getService(service);
			mProviderConflict = mProvider.getConflictProvider();
			ref.release();
		}
	}

	/*
	 *  This function returns the conflict message according to the service
	 *  which is directly called.
	 *	
	 *	@param Context: we use Context to get the Resources to get message.
	 *	@param Service: returns the correct message depends on which group the
	 *		contact belongs to.
	 */
	public static String getConflictMessage(Context context, Service service){
		String message = "";

		// The whitelist service gets the "no list" message, and every other service gets the "yes
		// list" one.
		if(service.getUri().equals("com.zenrivio.csf.whitelist")){
			message = context.getString(R.string.csf_conflictwithnolist);
		}else{
			message = context.getString(R.string.csf_conflictwithyeslist);
		}

		return message;
	}
	@Override
	public boolean isReadOnly() {
		return false;
	}

	@Override
	public void close() {
	}

	/*
	 *  Delete the conflicting entry from the other list, then add
	 *  the item.
	 */
	public void asyncAddData(final BWItem data){
		// The add and its conflict delete run off the calling thread, inside AsyncAction.
		new AsyncAction<BWItem>() {

			@Override
			protected void doAction(BWItem... args) {
				doConflictAdd(args[0]);
			}

		}.execute(data);
	}
	void doConflictAdd(BWItem item){
		boolean successedDelete = false;
		if(mProviderConflict != null){;

			// The lookup is by number, so any entry with the same number in the other list counts
			// as the conflict.
			BWItem conflictData = mProviderConflict.getItem(item.mNumber);
			if(conflictData != null){
				try {
					mProviderConflict.delete(conflictData);
					// This is set only after the delete returns without throwing, so a failed
					// delete leaves both lists untouched.
					successedDelete = true;
				} catch (Exception e) {
					if (Logger.isLoggable(TAG, Log.INFO))
						Logger.info(TAG, ".ConflictDelete("+conflictData.toString()+")", e);
				}
			}
		}

		// Only add once the conflicting entry has been deleted.
		if(successedDelete == true){
			if(mProvider != null){
				try {
					mProvider.add(item);
				} catch (Exception e) {
					if (Logger.isLoggable(TAG, Log.INFO))
						Logger.info(TAG, ".ConflictDelete("+item.toString()+")", e);
				}
			}
		}
	}
	
	/*
	 *  Delete the conflicting entry from the other list, then update
	 *  the item.
	 */
	public void asyncUpdateData(final BWItem newData, final BWItem oldData){
		new AsyncAction<BWItem>() {

			@Override
			protected void doAction(BWItem... args) {
				doConflictUpdate(args[0], args[1]);
			}

		}.execute(newData,oldData);
	}
	void doConflictUpdate(BWItem newData, BWItem oldData){
		boolean successedDelete = false;
		if(mProviderConflict != null){;

			// The conflict is looked up by the old item's number, not the new one.
			BWItem conflictData = mProviderConflict.getItem(oldData.mNumber);
			if(conflictData != null){
				try {
					mProviderConflict.delete(conflictData);
					successedDelete = true;
				} catch (Exception e) {
					if (Logger.isLoggable(TAG, Log.INFO))
						Logger.info(TAG, ".ConflictDelete("+conflictData.toString()+")", e);
				}
			}
		}

		// Only update once the conflicting entry has been deleted.
		if(successedDelete == true){
			if(mProvider != null){
				try {
					mProvider.update(newData,oldData);
				} catch (Exception e) {
					if (Logger.isLoggable(TAG, Log.INFO))
						Logger.info(TAG, ".ConflictUpdate("+oldData.toString()+")", e);
				}
			}
		}
	}
}
