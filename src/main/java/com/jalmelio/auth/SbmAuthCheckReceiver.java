/*
 * Starts an auth check through SbmAuthManager when a broadcast arrives, picking the mode argument
 * by intent action. The update-check action passes 4; any other action passes 2 and then
 * reschedules the next periodic check.
 */
package com.jalmelio.auth;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.intel.android.log.Logger;

public class SbmAuthCheckReceiver extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {
		Logger.debug("SbmAuthCheckReceiver", "SBM expiry check is triggered");
		final String action = intent.getAction();
		// A null or empty action takes the periodic branch, and the action match ignores case.
		if(!TextUtils.isEmpty(action) && action.equalsIgnoreCase("com.zenrivio.CHECK_FOR_UPDATE")) 
		{
			Logger.debug("SbmAuthCheckReceiver","INTENT_UPDATE_MENU_CLICKED received");
			SbmAuthManager.startAuthCheck(context, 4, null, true);				
			
		} else {
						
			SbmAuthManager.startAuthCheck(context, 2, null, true);
			AuthCheckScheduler.rescheduleNextCheck(context.getApplicationContext());
		}
	}

}
