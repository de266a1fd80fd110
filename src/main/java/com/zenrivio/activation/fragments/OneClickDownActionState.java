/*
 * Process-wide holder of the last send-link result. The value is kept in default SharedPreferences
 * under SEND_STATE so it survives restarts, and each set is pushed to Observers with the new
 * value. Reads and writes of the value lock on the instance.
 */
package com.zenrivio.activation.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Observable;

public class OneClickDownActionState extends Observable {
	
	public static final int SEND_LINK_STATE_INVALID = -1; 
	public static final int SEND_LINK_SUCCEED = 0;
	public static final int SEND_LINK_FAIL = 1;
	public static final int SEND_LINK_CANCEL = 2;
	public static final String SEND_STATE = "mms:SEND_ONE_CLICK_DOWNLOAD_STATE";
	
	private static OneClickDownActionState sInstance = null;
	private int result = -1;
	private Context mContext;
	
	private OneClickDownActionState(Context context) {
	    mContext = context.getApplicationContext();
	    // Starts from the stored value, or SEND_LINK_STATE_INVALID (-1) when none is stored.
	    result = PreferenceManager.getDefaultSharedPreferences(mContext).getInt(
				SEND_STATE, SEND_LINK_STATE_INVALID);
	}
	/**
	 * Lazily creates the single instance under the class lock. It keeps the application context,
	 * so the caller's context does not matter.
	 */
	public synchronized static OneClickDownActionState getInstance(Context context) {
		if(sInstance == null) {
			sInstance = new OneClickDownActionState(context);
		}
		
		return sInstance;
	}
	
	public void clearstate(){
		synchronized(this){
			// Resets to invalid unless the last result was success, so success persists. Observers
			// are still notified even when the value was already invalid.
			if (result != SEND_LINK_SUCCEED) {
				setSendLinkResult(SEND_LINK_STATE_INVALID);
			}
		}
	}
	public int getSendLinkResult(){
		synchronized(this){
			synchronized(this){
				return result;
			}
		}
	}
	public void setSendLinkResult(int actionResult) {
		synchronized(this) {
			result = actionResult;
			SharedPreferences data = PreferenceManager.getDefaultSharedPreferences(mContext);
			SharedPreferences.Editor editor = data.edit();
			editor.putInt(SEND_STATE, result);
			// commit writes synchronously before observers are told.
			editor.commit();
		}
		// Notification runs outside the instance lock and passes the new value as the argument.
		setChanged();
		notifyObservers(actionResult);
		
	}

}
