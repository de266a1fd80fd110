/*
 * Runs one threat-handling step as preAction, doAction and postAction inside execute, which holds
 * the action's lock and exposes a host activity only for that call. A step may launch an activity
 * through startActivityForResult, which hands the request to the shared ActivityResultBroker. For
 * synchronous intents it then blocks until the broker's callback stores the result code and data
 * read by getActivityResultCode and getActivityResultData. Actions can be chained by setting a
 * dependant.
 */
package com.zenrivio.dsf.threat;

import android.content.Context;
import android.content.Intent;

import com.zenrivio.dsf.scan.core.Threat;

import java.util.List;

abstract public class Action {
	
	/**
	 * Application context, so holding it does not keep an activity alive; null when the
	 * constructor gets null.
	 */
	private final Context mContext;
	private Action mDependant = null;
	private final Object mActivityLock = new Object();
	/**
	 * Stays -1 until a result arrives, and is reset before every launch so an earlier result is
	 * not read as the new one.
	 */
	private int mActivityResultCode = -1;
	private Intent mActivityResultData = null;
	private boolean mActivityResultReceived = false;

	protected String EXTRACT_ASYNC = "isAsync";
	
	
	/**
	 * The broker calls this with the outcome; setting the flag and notifying under mActivityLock
	 * wakes the thread waiting in startActivityForResult.
	 */
	private final ActivityResultBroker.ActivityResultListener mActivityResultListener = new ActivityResultBroker.ActivityResultListener() {
		@Override
		public final void onActivityResult(int resultCode, Intent data) {
			mActivityResultCode = resultCode;
			mActivityResultData = data;
			synchronized (mActivityLock) {
				mActivityResultReceived = true;
				mActivityLock.notify();
			}
		}
	};
	
	/**
	 * Host passed to execute; set only while execute runs, which is what canStartActivity reports.
	 */
	private Object mActivity = null;
	
	protected Action(Context context) {
		if(context != null) {
			mContext = context.getApplicationContext();
		} else {
			mContext = null;
		}
	}

	public abstract String getActionType();
	
	public abstract String getDescription();
	
	public abstract boolean isDestructive();
	
	public abstract List<String> getSupportedContentTypes();
	
	/**
	 * Throws when called outside execute. Returns false if the broker rejects the host. Otherwise
	 * returns true once the launch is made and, unless the intent's EXTRACT_ASYNC extra is true,
	 * once its result has been delivered.
	 */
	protected final boolean startActivityForResult(Intent intent) {
		boolean result = false;
		if(mActivity == null) {
			throw new IllegalStateException("Impossible to start activity. I'm not prepared!");
		}
		synchronized(mActivityLock) {
			mActivityResultCode = -1;
			mActivityResultData = null;
			mActivityResultReceived = false;
			try {
				ActivityResultBroker.getInstance().startActivityForResult(mActivity, intent, mActivityResultListener);
			}catch(Exception e) {
				return result;
			}
			// Synchronous requests block until the result listener notifies
			boolean isAsync = intent.getBooleanExtra(EXTRACT_ASYNC, false);
			// wait releases the lock so the listener can notify. Interrupts are swallowed, and the
			// loop ends once the listener has delivered the result.
			while(!isAsync && !mActivityResultReceived) {
				try {
					mActivityLock.wait();
				}catch(InterruptedException e) {
				}
			}
			result = true;
		}
		return result;
	}
	
	protected final boolean canStartActivity() {
		return mActivity != null;
	}
	
	/**
	 * Each step runs only if the previous one returned true, so a false preAction skips doAction
	 * and postAction and becomes the result.
	 */
	public final synchronized boolean execute(final Threat threat, final Object activity) {
		this.mActivity = activity;
		boolean result = preAction(threat);
		if(result) {
			result = doAction(threat);
		}
		if(result) {
			result = postAction(threat);
		}
		this.mActivity = null;
		return result;
	}
	
	protected final Intent getActivityResultData() {
		return mActivityResultData;
	}
	
	protected final int getActivityResultCode() {
		return mActivityResultCode;
	}
	
	public final void setDependant(final Action dependantAction) {
		this.mDependant = dependantAction;
	}
	
	public final Action getDependant() {
		return this.mDependant;
	}
	
	protected final Context getContext() {
		return mContext;
	}
	
	abstract protected boolean preAction(final Threat threat);
	
	abstract protected boolean doAction(final Threat threat);
	
	abstract protected boolean postAction(final Threat threat);
	
	public abstract String getDependedActionType(Threat threat);
}
