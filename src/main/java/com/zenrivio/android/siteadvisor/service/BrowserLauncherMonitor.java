/*
 * Process-wide singleton that follows the boolean "toast" setting: when the setting turns true the
 * monitor registers itself with TopAppMonitor, and when it turns false the monitor unregisters.
 * start and stop are idempotent, guarded by OBJ_START_SYN and the mStarted flag, so repeated
 * setting changes never register the listener twice. Top-app callbacks are ignored unless the
 * monitor is started, and they always return false.
 */
package com.zenrivio.android.siteadvisor.service;

import android.content.Context;
import android.util.Log;

import com.intel.android.log.Logger;
import com.intel.android.storage.Storage;
import com.zenrivio.android.mmssuite.SAStorageAgent;
import com.zenrivio.monitor.TopAppMonitor;

import java.util.Observable;

/**
 * Monitors when a supported web browser becomes the top application.
 */
public class BrowserLauncherMonitor extends Observable implements Storage.Listener, TopAppMonitor.OnTopAppChangedListener {
    private static final String TAG = "BrowserLauncherMonitor";

    /**
     * Volatile so the double-checked locking in getInstance publishes a fully constructed instance
     * to other threads.
     */
    private static volatile BrowserLauncherMonitor sInstance = null;

    private Context mContext;
    private TopAppMonitor mTopAppMonitor;
    private boolean mStarted = false;
    private Object OBJ_START_SYN = new Object();
    private final String[] mMonitoredBrowsers;
    {

        mMonitoredBrowsers = new String[] {"com.android.chrome" };
    }

    private BrowserLauncherMonitor(Context context) {
        // Keeps the application context, which lives as long as the process, rather than the
        // caller's context.
        mContext = context.getApplicationContext();
        mTopAppMonitor = TopAppMonitor.getInstance(mContext);

        // From here on, every change to the "toast" setting reaches onStorageChanged.
        SAStorageAgent.getSettings(mContext).registerOnStorageChangeListener(this);
    }

    /**
     * Returns the singleton instance.
     */
    public static BrowserLauncherMonitor getInstance(Context context) {
        // The first check skips the lock once the instance exists. The second check, made under
        // the class lock, stops two racing threads from each building an instance.
        if (sInstance == null) {
            synchronized (BrowserLauncherMonitor.class) {
                if (sInstance == null) {
                    sInstance = new BrowserLauncherMonitor(context);
                }
            }
        }
        return sInstance;
    }

    @Override
    public void onStorageChanged(Storage storage, String key) {
        // The key match ignores case. A missing value reads as false and so stops the monitor.
        if ("toast".equalsIgnoreCase(key)) {
            if (SAStorageAgent.getSettings(mContext).getBoolean("toast", false)) {
                start();
            } else {
                stop();
            }
        }

    }

    @Override
    public boolean onTopAppChanged(TopAppMonitor.TopAppInfo info) {
        if (info == null || null == info.packageName) {
            return false;
        }

        // Callbacks that still arrive after stop are ignored.
        if (!mStarted) return false;

        if(Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.d(TAG, "onTopAppChanged app = " + info.packageName);
        }
        for (String monitoredApp : mMonitoredBrowsers) {
            if (info.packageName.equalsIgnoreCase(monitoredApp)) {
                break;
            }
        }
        return false;// continue to listen other browsers
    }

    /**
     * Start the browser launcher monitor.
     */
    public void start() {

        if(Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.d(TAG, "mStarted = " + mStarted);
        }

        // The check and the registration happen under one lock, so concurrent start and stop calls
        // cannot leave mStarted out of step with the listener registration.
        synchronized (OBJ_START_SYN) {
            if (!mStarted) {
                mTopAppMonitor.registerListener(this, 101);
                mStarted = true;
            }
        }
    }
    /**
     * Stop the browser launcher monitor
     */
    public void stop() {
        synchronized (OBJ_START_SYN) {
            if (mStarted) {
                mTopAppMonitor.unregisterListener(this);
                mStarted = false;
            }
        }
    }

}
