/*
 * Reacts to the boot-completed and connectivity-change broadcasts; it logs any other action or a
 * null intent and does nothing more. Both handled paths first ask the policy manager whether the
 * EULA has been accepted, and stop there if it has not. On boot it starts CSPClientService only
 * when no instance exists. On a connectivity change it starts a background thread that calls
 * CspSDK.getSDK and notifies the running service. Then, if the device has connectivity, it retries
 * the app-info fetch when no client id is stored and retries remain.
 */
package com.alvavo.csp.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.text.TextUtils;

import com.alvavo.csp.CSPUtility;
import com.alvavo.policy.CSPPolicyManager;
import com.zenrivio.csp.common.logging.Tracer;
import com.zenrivio.csp.sdk.CspInitTimeoutException;
import com.zenrivio.csp.sdk.CspSDK;
import com.zenrivio.csp.service.CSPClientService;

public class CSPEventReceiver extends BroadcastReceiver {
    private static final String TAG = "CSPEventReceiver";

    @Override
    public void onReceive(Context context, Intent pIntent) {

        if (pIntent == null) {
            Tracer.d(TAG, "Intent null");
        } else {
            Tracer.d(TAG, "Intent: " + pIntent.getAction());
        }


        // The null check is repeated because the logging branch above does not return on a null
        // intent.
        if (pIntent != null && Intent.ACTION_BOOT_COMPLETED.equals(pIntent.getAction())) {
            /*
             * Event is boot completed, so start the service
             */
            Tracer.d(TAG, "Device rebooted or service stopped");

            CSPPolicyManager pm = CSPPolicyManager.getPolicyManager(context);
            if (pm.hasEULABeenAccepted()) {
                // A start is sent only when getInstance returns null, so a service that is already
                // running is not started again.
                if (CSPClientService.getInstance() == null) {
                    // EULA accepted, so start the CSP service
                    Intent svc = new Intent(context, CSPClientService.class);
                    context.startService(svc);
                    Tracer.d(TAG, "csp service started");
                }
            } else {
                Tracer.d(TAG, "Eula not accepted, csp service will not be started");
            }

        } else if (pIntent != null && ConnectivityManager.CONNECTIVITY_ACTION.equals(pIntent
                .getAction())) {
            // The extra defaults to false when it is absent, so a broadcast without it is logged
            // and treated as having connectivity.
            Tracer.d(TAG, "Connectivity change: "
                    + pIntent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false));

            CSPPolicyManager pm = CSPPolicyManager.getPolicyManager(context);

            if (pm.hasEULABeenAccepted()) {
                ConnectivityManager conman = (ConnectivityManager) context
                        .getSystemService(Context.CONNECTIVITY_SERVICE);

                // Without the connectivity service the method returns before starting the thread
                // or the retry; conman is used only for this check.
                if (null == conman) {
                    return;
                }

                try {
                    // The SDK call and service notification run on a separate thread rather than
                    // in onReceive. A failure to start the thread is swallowed, and the app-info
                    // retry below still runs.
                    new NetworkChangeThread(context).start();
                } catch (Exception err) {
                    // Not have to take any action
                }

                //If the device has connectivity and we don't have the clientId then retry fetching app info
                if (!pIntent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) {
                    // Both conditions must hold: the client id is null or empty and the retry
                    // count is above zero. With zero retries left, nothing is fetched.
                    if (TextUtils.isEmpty(pm.getClientId()) && pm.getAppInfoRetriesLeft() > 0) {
                        CSPUtility.invokeGetAppInfo(context);
                    }
                }

            } else {
                Tracer.d(TAG, "Eula not accepted, csp service will not be started");
            }
        }
    }

    /**
     * An inner class that holds the receiver's context, from which run takes the application
     * context for the SDK call.
     */
    class NetworkChangeThread extends Thread {
        Context context;

        public NetworkChangeThread(Context context) {
            this.context = context;
        }

        @Override
        public void run() {
            try {
                //next line tells CSP SDK to start in case if it was stopped.
                CspSDK.getSDK(context.getApplicationContext(), "csp");

                //now tell service that network change has happened
                CSPClientService cscService = CSPClientService.getInstance();
                // When the service is not running, only the SDK call takes effect. Any exception,
                // including an init timeout, ends the thread silently.
                if (cscService != null) {
                    cscService.onNetworkChange();
                }
            } catch (CspInitTimeoutException err) {
                // Nothing can be done
            } catch (Exception err) {
                // Nothing can be done
            }
        }
    }
}
