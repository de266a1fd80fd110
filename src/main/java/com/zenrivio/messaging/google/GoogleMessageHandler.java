/*
 * Forwards GCM intents from the wakeful receiver to the messaging framework. It waits until the
 * service manager has finished starting, then passes plain data messages that have non-empty
 * extras under the GCM service name. Every intent ends by releasing the receiver's wake lock.
 */
package com.zenrivio.messaging.google;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.intel.android.service.ServiceManager;
import com.zenrivio.messaging.MessagingManagerDelegate;

public class GoogleMessageHandler extends IntentService {

	private static final String TAG = "GoogleMessageHandler";
	
	public GoogleMessageHandler() {
		super(GoogleMessageHandler.class.getSimpleName());
		// With redelivery on, the system restarts the service with the same intent if the process
		// dies before onHandleIntent returns.
		setIntentRedelivery(true);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
		// Make sure Service Manager is being bootstrapped.
		ServiceManager.getInstance(this).waitInitialization();
		
		Bundle extras = intent.getExtras();

		// The "gcm" type marks ordinary data messages, so other message types are dropped but
		// still release the wake lock.
		if ((!extras.isEmpty()) && "gcm".equals(GoogleCloudMessaging.getInstance(this).getMessageType(intent)))
		{			
			// Send to framework.
			new MessagingManagerDelegate(this).onMessage(GoogleMessagingService.SERVICE_NAME, new Bundle(extras));
		}
		
		// Release the wake lock
		GoogleMessageReceiver.completeWakefulIntent(intent);
	}

}
