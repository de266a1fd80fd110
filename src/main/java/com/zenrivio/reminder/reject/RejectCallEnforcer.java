/*
 * Runs an incoming number through the registered policies and, only if every policy agrees, hands
 * it to the registered actions on a background task through AsyncExecutor. Each list has its own
 * lock and is copied before it is walked, so adding or removing entries does not disturb a pass
 * already running. Actions run in the order they were added, and the pass stops at the first one
 * that returns false.
 */
package com.zenrivio.reminder.reject;

import android.content.Context;
import android.util.Log;

import com.intel.android.concurrent.AsyncExecutor;
import com.intel.android.log.Logger;

import java.util.ArrayList;

class RejectCallEnforcer {
	
	private static final String TAG = "RejectCallEnforcer";
	private ArrayList<CallPolicy> mCallPolicies = new ArrayList<CallPolicy>();
	private ArrayList<RejectCallAction> mRejectCallActions = new ArrayList<RejectCallAction>();
	
	
	public RejectCallEnforcer(Context context) {
	}
	
	/**
	 * Registers the policy and then a RejectReporter as an action.
	 */
	public RejectCallEnforcer(Context context, CallPolicy policy) {
		this(context);
		addCallPolicy(policy);
		addAction(new RejectReporter(context));
	}
	
	private void invokeActions(String phoneNum) {
		ArrayList<RejectCallAction> actions = null;
		synchronized (mRejectCallActions) {
			actions = new ArrayList<RejectCallAction>(mRejectCallActions);
		}
		for (RejectCallAction action : actions) {
			if(!action.doAction(phoneNum)) {
				Logger.debug(TAG, "invokeActions() : break");
				return;
			}
		}
		Logger.debug(TAG, "invokeActions() : finish");
	}
	
	/**
	 * An empty policy list yields true.
	 */
	private boolean shouldHandle(String phoneNum) {
		ArrayList<CallPolicy> policies = null;
		synchronized (mCallPolicies) {
			policies = new ArrayList<CallPolicy>(mCallPolicies);
		}
		for (CallPolicy policy : policies) {
			if(!policy.shouldHandle(phoneNum)) {
				Logger.debug(TAG, "shouldHandle() : false");
				return false;
			}
		}
		Logger.debug(TAG, "shouldHandle() : true");
		return true;
	}
	
	/**
	 * contains uses equals, so an equal action is not added twice.
	 */
	public void addAction(RejectCallAction action) {
		synchronized (mRejectCallActions) {
			if(!mRejectCallActions.contains(action)) {
				mRejectCallActions.add(action);
			}
		}
	}
	
	public void addCallPolicy(CallPolicy policy) {
		synchronized (mCallPolicies) {
			if(!mCallPolicies.contains(policy)) {
				mCallPolicies.add(policy);
			}
		}
	}
	
	public void handleIncomingCall(final String phoneNum) {
	    if(Logger.isLoggable(TAG, Log.DEBUG)) {
	        Logger.debug(TAG, "handleIncomingCall() : " + phoneNum);
	    }
		// Policies are checked on the caller's thread, and only the actions are deferred.
		if(shouldHandle(phoneNum)) {
			AsyncExecutor.execute(new Runnable() {
				@Override
				public void run() {
					invokeActions(phoneNum);
				}
			});
		}
	}
	
	public void removeAction(RejectCallAction action) {
		synchronized (mRejectCallActions) {
			mRejectCallActions.remove(action);
		}
	}
	
	public void removeCallPolicy(CallPolicy policy) {
		synchronized (mCallPolicies) {
			mCallPolicies.remove(policy);
		}
	}

}
