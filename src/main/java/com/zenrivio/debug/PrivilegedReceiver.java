/*
 * Handles broadcasts that toggle debug features. StrictMode is switched on the receiving thread
 * inside onReceive, and everything else goes to a background task that first checks
 * PrivilegedPermission.exist and stops if the permission is absent. When allowed, the task
 * refreshes the logger's debug flag from DebugSettings. It then optionally runs a garbage
 * collection, writes a heap dump to external storage and dumps tracked leaks, in that order, each
 * driven by a boolean intent extra.
 */
package com.zenrivio.debug;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Debug;
import android.os.Environment;
import android.os.StrictMode;
import android.util.Log;

import com.intel.android.concurrent.AsyncExecutor;
import com.intel.android.debug.Tracer;
import com.intel.android.debug.LogConfig;
import com.intel.android.log.Logger;

import java.io.File;
import java.io.IOException;

/**
 * Broadcast receiver as privileged actions such as debug settings.
 * 
 */
public class PrivilegedReceiver extends BroadcastReceiver {

    private static final String TAG = "PrivilegedReceiver";

    private static final String EXTRA_DUMP_HPROF = "mfe.debug.hprof";

    private static final String EXTRA_DUMP_LEAK = "mfe.debug.leak";

    private static final String EXTRA_GC = "mfe.debug.gc";

    private static final String EXTRA_STRICTMODE = "mfe.debug.strictmode";

    
    /*
     * (non-Javadoc)
     * 
     * @see
     * android.content.BroadcastReceiver#onReceive(android.content.Context,
     * android.content.Intent)
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // StrictMode policies apply to the calling thread, so this runs in onReceive rather than
        // in the task, and before the permission check. It runs only when the extra is present,
        // and a false value resets both policies to LAX.
        if (intent.hasExtra(EXTRA_STRICTMODE)) {
            boolean enableStrictMode = intent.getBooleanExtra(EXTRA_STRICTMODE, false);
            StrictMode.ThreadPolicy threadPolicy = StrictMode.ThreadPolicy.LAX;
            StrictMode.VmPolicy vmPolicy = StrictMode.VmPolicy.LAX;
            if (enableStrictMode) {
                threadPolicy = new StrictMode.ThreadPolicy.Builder().detectNetwork().penaltyLog()
                        .penaltyDialog().build();

                vmPolicy = new StrictMode.VmPolicy.Builder().detectAll().penaltyLog().build();
            }

            StrictMode.setThreadPolicy(threadPolicy);
            StrictMode.setVmPolicy(vmPolicy);
        }

        // The remaining work, including the permission check, runs on AsyncExecutor off the
        // receiving thread.
        AsyncExecutor.execute(new PrivilegedAction(context, intent));
    }

    /**
     * Performs the privileged debug actions in the background.
     */
    private static final class PrivilegedAction implements Runnable {

        private final Context mContext;

        private final Intent mIntent;

        public PrivilegedAction(Context context, Intent intent) {
            // Holds the application context so the task does not keep the receiver-supplied
            // context beyond onReceive.
            mContext = context.getApplicationContext();
            mIntent = intent;
        }

        @Override
        public void run() {
            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.debug(TAG, "Received: " + getIntentDebugString(mIntent));
            }

            // If the signature-level permission is not declared, the request is logged and dropped
            // before any setting changes.
            if (!PrivilegedPermission.exist(mContext)) {
                if (Logger.isLoggable(TAG, Log.WARN)) {
                    Logger.warn(TAG, "Illegal call: " + getIntentDebugString(mIntent));
                }
                return;
            }

            final Context context = mContext;

            final LogConfig logConfig = Logger.getConfig();
            if (logConfig != null) {
                // DebugSettings resolves the debug-log property from the app's debuggable flag, or
                // from a debuggable, signature-checked plugin package, not from stored attributes,
                // so the logger is set to match those flags.
                logConfig.setDebugEnabled(DebugSettings.getBoolean(context,
                        DebugSettings.PROPERTY_DEBUGLOG_ENABLED, false));
                Logger.debug(TAG, "Set debug flag.");
            }

            if (mIntent.getBooleanExtra(EXTRA_GC, false)) {
                System.gc();
                Logger.debug(TAG, "GC.");
            }

            if (mIntent.getBooleanExtra(EXTRA_DUMP_HPROF, false)) {
                // Builds the folder path from the external storage root and the package name, e.g.
                // root/com.example, and creates it if needed before the dump file is named inside
                // it.
                final String path = new StringBuilder() //
                        .append(Environment.getExternalStorageDirectory()) //
                        .append(File.separatorChar) //
                        .append(context.getPackageName()) //
                        .toString();
                final File file = new File(path);
                file.mkdirs();

                final StringBuilder sb = new StringBuilder() //
                    .append(file) //
                    .append(File.separatorChar) //
                    .append("dump.hprof");
                
                try {
                    Debug.dumpHprofData(sb.toString());
                    Logger.debug(TAG, "Dumped Hprof data.");
                } catch (IOException e) {
                    Logger.warn(TAG, "dumpHprofData()", e);
                }
            }

            if (mIntent.getBooleanExtra(EXTRA_DUMP_LEAK, false)) {
                Tracer.dumpLeaks();
                Logger.debug(TAG, "Dumped leaks.");
            }
        }
    }

    /**
     * Formats the intent and appends its extras in parentheses only when there are any; a null
     * intent prints as null.
     */
    private static final String getIntentDebugString(Intent intent) {
        final StringBuilder sb = new StringBuilder();
        sb.append(intent);
        if (intent != null) {
            final Bundle extras = intent.getExtras();
            if (extras != null && !extras.isEmpty()) {
                sb.append("(extra = ") //
                        .append(extras) //
                        .append(')');
            }
        }
        return sb.toString();
    }

}
