/*
 * Handles daily alarm, connectivity change and package add/remove broadcasts by wrapping the work
 * in a Runnable that runs on the application context's receiver thread pool, so onReceive returns
 * at once. Nothing runs unless the application context exists and is initialized; this is checked
 * before queueing and again when the task runs. The daily action triggers onDaily, connectivity
 * changes forward the network state to SiteAdvisorManager, and an install or removal of a
 * supported browser reloads the browser list and the service's observers.
 */
package com.zenrivio.android.siteadvisor.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;

import com.intel.android.log.Logger;
import com.zenrivio.android.configuration.Configuration;
import com.zenrivio.android.util.Log;
import com.zenrivio.android.util.Utils;

/**
 *
 * The SiteAdvisor receiver forwards all intents for the daily notification to
 * the application to execute daily tasks.
 *
 * It also handles network state changes and package installs and removals.
 *
 */
public class SiteAdvisorReceiver extends BroadcastReceiver {

    private static final String TAG = "SiteAdvisorReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        // The work is executed on the receiver thread pool of
        // SiteAdvisorApplicationContext instead of the main thread.

        Runnable task = new Runnable() {
            @Override
            public void run() {
                try {
                    SiteAdvisorApplicationContext saAppContext = SiteAdvisorApplicationContext.getInstance();
                    // Checked again inside the task because it runs later, on a pool thread.
                    if (saAppContext == null || !saAppContext.isInitialized()){
                        return;
                    }
                    String action = intent.getAction();

                    if ("com.zenrivio.android.intent.action.SAM_DAILY".equals(action)) {
                        saAppContext.onDaily();
                    }
                    else if (action.equals("android.net.conn.CONNECTIVITY_CHANGE")) {
                        // getting the connectivity information stored in an intent extra
                        Boolean isNetworkEnabled = !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
                        // The network counts as enabled unless EXTRA_NO_CONNECTIVITY is true; a
                        // missing extra means enabled.
                        if (Logger.isLoggable(TAG, android.util.Log.DEBUG)) {
                            Log.d("Reciever detected network state network enabled: " + isNetworkEnabled);
                        }
                        // notifying manager about change in network state
                        SiteAdvisorManager manager = SiteAdvisorManager.getInstance();
                        // The manager is null until SiteAdvisorManager.initialize has run; the
                        // state change is then dropped.
                        if (manager != null) {
                            manager.onNetworkStateChanged(isNetworkEnabled);
                        }
                    }
                    else if (action.equals(Intent.ACTION_PACKAGE_REMOVED) || action.equals(Intent.ACTION_PACKAGE_ADDED)) {
                        Uri data = intent.getData();

                        if (data != null) {
                            String broadcastData = intent.getDataString();
                            if (broadcastData != null) {
                                // "package:" is 8 characters, so "package:com.example.app" gives
                                // "com.example.app"; the length check skips an empty name.
                                if (broadcastData.startsWith("package:") && broadcastData.length() > 8) {
                                    String targetPackage = broadcastData.substring(8);

                                    int browserEntrySize = Utils.SUPPORTED_BROWSERS.length;
                                    boolean stopLoop = false;

                                    // Stops at the first supported browser whose package matches.
                                    for (int index = 0; index < browserEntrySize && stopLoop == false; index++) {
                                        if (targetPackage.equals(Utils.SUPPORTED_BROWSERS[index].browserComponentName.getPackageName())) {
                                            stopLoop = true;
                                        }
                                    }

                                    // Reloads only when the added or removed package is a
                                    // supported browser.
                                    if (stopLoop) {
                                        Configuration.getInstance().runtime.loadSupportedBrowsers();

                                        SiteAdvisorService lInstance = SiteAdvisorService.getInstance();
                                        // The service may not be running; then only the browser
                                        // list is reloaded.
                                        if (lInstance != null) {
                                            lInstance.loadObservers();
                                        }
                                    }
                                }
                            }
                        }
                    }
                } catch (OutOfMemoryError error) {
                    // ignore
                } catch (Exception error) {
                    // ignore
                }
            }

        };
        // Actual call for execution of the runnable as a task

        SiteAdvisorApplicationContext saAppContext = SiteAdvisorApplicationContext.getInstance();
        try {
            // If the application context is not ready, the broadcast is dropped rather than
            // queued.
            if (saAppContext != null && saAppContext.isInitialized()) {
                saAppContext.mSaReceiverThreadPool.execute(task);
            }
        } catch (Exception error) {
            // Ignore
        }
    }
}
