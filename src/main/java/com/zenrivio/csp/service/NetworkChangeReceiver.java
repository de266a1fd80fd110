/*
 * Reacts to connectivity-change broadcasts by starting a background thread for each one, so
 * onReceive returns without waiting. The thread obtains the SDK, which can time out, and then
 * calls onNetworkChange if a CSPClientService instance exists. Intents with other actions, and
 * devices without a ConnectivityManager, are ignored.
 */
package com.zenrivio.csp.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.zenrivio.csp.common.logging.Tracer;
import com.zenrivio.csp.sdk.CspInitTimeoutException;
import com.zenrivio.csp.sdk.CspSDK;

public class NetworkChangeReceiver extends BroadcastReceiver {
    private static final String TAG = NetworkChangeReceiver.class.getSimpleName();


    @Override
    public void onReceive(Context context, Intent intent) {
        Tracer.d(TAG, "onReceive()");
        if (intent == null) {
            return;
        }

        if (!ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            return;
        }
        
        ConnectivityManager cm =
		        (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
		    return;
		}

        try {
            // Each matching broadcast starts a new thread; failures while starting it are
            // swallowed.
            SdkCallerThread sdkCallThread = new SdkCallerThread(context);
            sdkCallThread.start();
        } catch (Exception e) {
            // ignored
        }
    }


    class SdkCallerThread extends Thread {
        Context mContext;

        public SdkCallerThread(Context context) {
            mContext = context;
        }


        @Override
        public void run() {
            try {
                // The returned SDK object is not used. A CspInitTimeoutException here skips the
                // network-change call.
                CspSDK.getSDK(mContext.getApplicationContext(), "csp");
                CSPClientService cspClientService = CSPClientService.getInstance();
                // The instance is null when the service has not been created or has already been
                // destroyed, and then nothing is done.
                if (cspClientService != null) {
                    // No need to reinitialize here. onNetworkChange will do that if needed.
                    cspClientService.onNetworkChange();
                }
            } catch (CspInitTimeoutException e) {
                // SDK not initialized in time; nothing to do
            } catch (Exception e) {
                // ignored
            }
        }
    }
}
