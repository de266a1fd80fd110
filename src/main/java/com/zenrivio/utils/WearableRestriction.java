/*
 * Reports support once a wearable has ever connected, caching only the positive answer.
 */
package com.zenrivio.utils;

import android.content.Context;

import com.zenrivio.wsstorage.StateManager;

public class WearableRestriction implements Restriction {
	
	private Boolean mResult = null;

	private static WearableRestriction sSelf = null;
	
	protected WearableRestriction() {
	}

	public static synchronized Restriction get() {
		if (sSelf == null) {
			sSelf = new WearableRestriction();
		}
		return sSelf;
	}

	@Override
	public synchronized boolean supports(Context context) {
		if(mResult == null) {
			StateManager state = StateManager.getInstance(context);
			if(state.isWearConnectedOnce()) {
				mResult = true;
			} else {
				return false;
			}
		}
		return mResult;
	}
}
