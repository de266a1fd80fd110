/*
 * Receives GCM broadcasts and logs any "Command" extra. It then redirects the same intent to
 * GoogleMessageHandler through startWakefulService, which holds a wake lock until the handler
 * calls completeWakefulIntent.
 */
package com.zenrivio.messaging.google;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.text.TextUtils;

import com.intel.android.log.Logger;

public class GoogleMessageReceiver extends WakefulBroadcastReceiver {	
	
	@Override
	public void onReceive(Context context, Intent intent) {
        // The component targets the handler inside this app's own package, so the rewritten intent
        // goes only to it.
        ComponentName comp = new ComponentName(context.getPackageName(), GoogleMessageHandler.class.getName());
        String command = intent.getExtras().getString("Command");
        if (TextUtils.isEmpty(command)) {
        	Logger.debug("GoogleMessageReceiver", "Empty command from server.");
        }
        else {
        	Logger.debug("GoogleMessageReceiver", "Command from server: "+command);
        }
        // Start the service, keeping the device awake while it is launching.
        startWakefulService(context,
                (intent.setComponent(comp)));
        // Result codes apply only to ordered broadcasts, so the code is set only in that case.
        if (this.isOrderedBroadcast()) {
        	this.setResultCode(Activity.RESULT_OK);
        }		
	}	

}
