/*
 * Ties a status monitor to a licensed feature: start requests monitoring, but doStart runs only
 * while the feature's FeaturesUri reports enabled. start registers for license changes and records
 * a pending start in mNeedStart. onLicenseChanged runs that pending start once the feature becomes
 * enabled and calls doStop when it is disabled. stop clears the pending start, calls doStop and
 * unregisters; all three methods run under the instance lock.
 */
package com.zenrivio.floatingwindow;

import android.content.Context;

import com.zenrivio.license.FeaturesUri;
import com.zenrivio.license.LicenseManagerDelegate;
import com.zenrivio.license.LicenseObserver;

public abstract class FeatureStatusMonitor extends StatusMonitor implements LicenseObserver{
	private boolean mIsRegistered; // guarded by synchronized(this)
	private boolean mNeedStart = false;
	private FeaturesUri mFeatureUri;
	private boolean mIsRealStarted = false;
	private Context mContext;
	
	public FeatureStatusMonitor(Context context, int priority) {
		super(context, priority);
		// getFeatureUri is abstract and is called here from the constructor, before subclass
		// fields are initialized.
		mFeatureUri = new FeaturesUri(context,getFeatureUri(context));
		mContext = context.getApplicationContext();
	}
	
	/**
	 * Returns null unless a subclass overrides it.
	 */
	@Override
	public StatusManager.Status getStatus() { 
		return null;
	}
	
	public abstract String getFeatureUri(Context context);
	protected abstract void doStart();
	protected abstract void doStop();
	
	public boolean isStarted(){
		return mIsRealStarted;
	}

	@Override
	public void onLicenseChanged() {
		synchronized (this) {
			if(mFeatureUri.isEnable()){
				if(mNeedStart){
					mIsRealStarted = true;
					mNeedStart = false;
					doStart();
				}
			}else{
				// Runs on every disabled notification, whether or not doStart ran before.
				mIsRealStarted = false;
				doStop();
			}	
		}
	}

	@Override
	public void start() {
		synchronized (this) {
			if(!mIsRegistered){
				new LicenseManagerDelegate(mContext).registerLicenseObserver(this);
				mIsRegistered = true;
			}
			
			mNeedStart = true;
			if(mFeatureUri.isEnable()){
				mIsRealStarted = true;
				mNeedStart = false;
				doStart();
			}
		}
	}

	@Override
	public void stop() {	
		synchronized (this) {
			mNeedStart = false;
			mIsRealStarted = false;
			doStop();
			
			if(mIsRegistered){
				mIsRegistered = false;
				new LicenseManagerDelegate(mContext).unregisterLicenseObserver(this);
			}
		}
	}
}
