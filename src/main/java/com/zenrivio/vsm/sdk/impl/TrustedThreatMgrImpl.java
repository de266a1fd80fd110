/*
 * Keeps the set of trusted apps behind a lazily created singleton that delegates storage to
 * TrustedDB and tells registered observers after each add or delete. Each query and change does
 * nothing while the manager is disabled. Reads and changes run inside SYNC_OBJ_DB, so observer
 * callbacks run while that lock is held. The singleton registers itself with
 * PackageBroadcastReceiver, and when a trusted package is fully uninstalled its entry is removed
 * off the broadcast thread.
 */
package com.zenrivio.vsm.sdk.impl;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.intel.android.concurrent.AsyncExecutor;
import com.intel.android.util.SnapshotList;
import com.zenrivio.vsm.core.threat.trusted.TrustedDB;
import com.zenrivio.vsm.sdk.TrustedThreatMgr;
import com.zenrivio.vsm.sdk.VsmMgrBase;
import com.zenrivio.vsm.sdk.receiver.PackageBroadcastReceiver;

import java.util.List;

public class TrustedThreatMgrImpl extends VsmMgrBase implements TrustedThreatMgr, PackageBroadcastReceiver.OnPackageBroadcastListener {
	public static final String TAG = "TrustedThreatMgrImpl";
	
	private static TrustedThreatMgrImpl mInstance = null;
	private static Object SYNC_MGR = new Object();
	
	private Context mContext = null;
	private TrustedDB mDB = null;	
	private Object SYNC_OBJ_DB = new Object();
	
	private SnapshotList<OnTrustedChangeObserver> mObservers = null;
	
	private TrustedThreatMgrImpl(Context context){
		// Holds the application context because the singleton outlives the caller that first
		// supplies a context.
		mContext = context.getApplicationContext();
		
		mObservers = new SnapshotList<OnTrustedChangeObserver>();
		mDB = TrustedDB.getInstance(mContext);
	}
	
	/**
	 * A null context yields null only before the instance exists; later calls ignore the argument
	 * and return the same instance.
	 */
	public static TrustedThreatMgrImpl getInstance(Context context){
		synchronized(SYNC_MGR){
			if(mInstance == null){
				if(context == null)
					return null;
				
				mInstance = new TrustedThreatMgrImpl(context);
				// Registration happens after construction, inside SYNC_MGR, so at most one
				// instance is ever added as a package listener.
				mInstance.init();
			}
				
			return mInstance;
		}
	}

	private void init() {
		PackageBroadcastReceiver.registerListener(this);
	}

	@Override
	protected void onMgrDisabled() {
	}	
	
	private void notifyObservers(){
		if(isMgrEnabled()){
			// Iterates the list returned by snapshot(); nothing is sent while the manager is
			// disabled.
			for(OnTrustedChangeObserver observer : mObservers.snapshot()){
				observer.onTrustedAppChange();
			}
		}
	}
	
	@Override
	public boolean add(TrustedObject obj) {
		if(!isMgrEnabled()){
			return false;
		}
				
		// Returns true whenever enabled, whatever trustApp did.
		boolean result = true;
		synchronized(SYNC_OBJ_DB){
			mDB.trustApp(obj.pkg, obj.infection);
			notifyObservers();
		}
		
		return result;
	}

	@Override
	public void clearData() {
		// Runs without the enabled check, the DB lock or observer notification.
		mDB.emptyAppData();
	}

	@Override
	public boolean delete(String pkg) {
		if(!isMgrEnabled()){
			return false;
		}
		
		boolean result = false;
		synchronized(SYNC_OBJ_DB){
			// True only if remove reports more than zero rows; observers are notified even when
			// nothing was removed.
			if(mDB.remove(pkg)>0)
				result = true;
			
			notifyObservers();			
		}
		
		return result;
	}

	@Override
	public List<TrustedObject> getAllTrusted() {
		// Callers get null, not an empty list, while the manager is disabled.
		List<TrustedObject> result = null;
		if(!isMgrEnabled()){
			return result;
		}
		
		synchronized(SYNC_OBJ_DB){
			result = mDB.getTrustedApp();
		}
		
		return result;
	}

	@Override
	public boolean isTrusted(String pkg) {
		if(!isMgrEnabled()){
			return false;
		}
		
		boolean result = false;
		synchronized(SYNC_OBJ_DB){
			result = mDB.isTrusted(pkg);
		}
		
		return result;
	}

	@Override
	public void registerTrustedChangeObserver(OnTrustedChangeObserver listener) {
		mObservers.add(listener);
	}

	@Override
	public void unregisterTrustedChangeObserver(OnTrustedChangeObserver listener) {
		mObservers.remove(listener);			
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// EXTRA_REPLACING true marks an update, which keeps the app installed, so only a full
		// uninstall clears its trust.
		if(intent != null && intent.getAction() != null 
				&& intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED)
				&&
					!intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)
				)	{
				//only need consider Package removed case
				String pkg = null;				
				Uri data = intent.getData();
				if (data != null) {
					// For a data URI of package:com.example.app this yields com.example.app.
					pkg = data.getSchemeSpecificPart();
				}
				
				if (pkg != null) {
					final String pkgClosure = pkg;
					// The lookup and delete run through AsyncExecutor instead of in the receiver
					// callback; both return false if the manager is disabled by then.
					AsyncExecutor.post(new Runnable(){
						@Override
						public void run() {
							if(isTrusted(pkgClosure)){
								delete(pkgClosure);
							}
						}						
					});
				}
			}
	}

}
