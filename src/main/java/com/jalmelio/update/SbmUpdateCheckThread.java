/*
 * Runs one update check in the background and reports the outcome to registered listeners. run
 * waits 4 or 8 seconds depending on EULA acceptance, builds an UpdateCatalog (which downloads and
 * loads the catalog), maps its results to an UpdateState and calls each listener with errCode 0.
 * Listeners should be added before start.
 */
package com.jalmelio.update;

import android.content.Context;

import com.intel.android.log.Logger;
import com.zenrivio.wsstorage.StateManager;

import java.util.ArrayList;

/**
 * @class SbmUpdateCheckThread
 * @brief background thread responsible for update check
 */
public class SbmUpdateCheckThread extends Thread{
	private Context context = null;
	private boolean autoCheck = false;
	private int checkMode = 1;
	private ArrayList<OnUpdateCheckTaskFinishListener> listeners;
		
	/**
	 * notified when the update check finishes; UpdateState defines the possible results
	 */
	public interface OnUpdateCheckTaskFinishListener{
		public enum UpdateState{
	        UPDATE_AVAIALBLE,
	        UPDATE_NOT_AVAILABLE,
	        ERROR
	    };
		public void onUpdateCheckFinished(Context context, UpdateState state, String updateUrl, int errCode);
	}
	
	public SbmUpdateCheckThread(Context context, boolean autoCheck, int checkMode){
		this.context = context;
		this.autoCheck = autoCheck;
		this.checkMode = checkMode;
		listeners = new ArrayList<OnUpdateCheckTaskFinishListener>();		
	}
	public int getCheckMode(){
		return this.checkMode;
	}
	
	public void addListener(OnUpdateCheckTaskFinishListener listener){
		// Duplicates are ignored, so each listener is called once per check.
		if (!listeners.contains(listener)){
			listeners.add(listener);
		}
	}
	
	public void removeListener(OnUpdateCheckTaskFinishListener listener){
		if (listeners.contains(listener)){
			listeners.remove(listener);
		}
	}	
	/**
	 * True only when autoCheck was requested and the EULA has been accepted.
	 */
	public boolean isAutoCheckEnabled(){
		//only once the EULA has been accepted
		return (autoCheck && StateManager.getInstance(context).hasEULABeenAccepted());
	}
	
	@Override
	public void run(){
		if (context == null) return;
        
		try{
			// The wait is 4000 ms after EULA acceptance and 8000 ms before it.
			synchronized (this) {
				 // wait longer while the EULA has not been accepted yet
				sleep(( StateManager.getInstance(context).hasEULABeenAccepted())? 4000 :8000);
		    }
		} catch(InterruptedException e){
			Logger.debug("SbmUpdateCheckThread", "InterruptedException = " + e.getMessage());
			// Restores the interrupt flag and returns without calling any listener.
			Thread.currentThread().interrupt();
			return;
		}
		
		try{
			Logger.debug("SbmUpdateCheckThread", "m_checkMode = " + checkMode);
			
			UpdateCatalog catalog = new UpdateCatalog(context);
			boolean updatedStatus = catalog.checkForUpdate(context);
			boolean errorStatus = catalog.hasDownloadFailed();
		    OnUpdateCheckTaskFinishListener.UpdateState state;
			
			// An available update takes precedence over a failed download: if the download fails
			// but a previously saved catalog lists a newer VERSION, the state is UPDATE_AVAIALBLE.
			if(updatedStatus){
				 Logger.debug("SbmUpdateCheckThread", "update is avaialbe..");
				 state = OnUpdateCheckTaskFinishListener.UpdateState.UPDATE_AVAIALBLE;
			}else if (errorStatus){
				 Logger.debug("SbmUpdateCheckThread", "some error occured");
				 state = OnUpdateCheckTaskFinishListener.UpdateState.ERROR;
			}else{
				 Logger.debug("SbmUpdateCheckThread", "no update is availble");
				 state = OnUpdateCheckTaskFinishListener.UpdateState.UPDATE_NOT_AVAILABLE;
			}
	        for (OnUpdateCheckTaskFinishListener listener : listeners){
	        	listener.onUpdateCheckFinished(context, state, catalog.getUpdateUrl(), 0);	        	
	        }
		}catch(Exception ex){
			 Logger.debug("SbmUpdateCheckThread", "Some error occured in update task:"+ ex);
			 OnUpdateCheckTaskFinishListener.UpdateState state = OnUpdateCheckTaskFinishListener.UpdateState.ERROR;
			 // Any exception while checking is reported as ERROR with a null URL.
			 for (OnUpdateCheckTaskFinishListener listener : listeners){
	        	listener.onUpdateCheckFinished(context, OnUpdateCheckTaskFinishListener.UpdateState.ERROR, null, 0);	        	
	        }
		}
	}
}
