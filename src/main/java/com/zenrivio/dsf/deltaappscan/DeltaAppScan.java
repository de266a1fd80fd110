/*
 * Process-wide singleton for delta app scanning. It looks up an app's package, file size,
 * modification time and engine version in ScannedAppDB so earlier results can be reused, and it
 * queues new results in memory. Each saveScannedApp call writes one queued result. A flag read at
 * construction can turn off lookup and queueing, but clearing and removal still reach the
 * database.
 */
package com.zenrivio.dsf.deltaappscan;

import android.content.Context;

import com.intel.android.attributes.AttributesManager;

import java.util.concurrent.ConcurrentLinkedQueue;

public class DeltaAppScan {
    public static final String SCAN_TOKEN_IsDeltaScan = "DeltaAppScan.IsDeltaScan";
    private static final String ATTRIBUTE_PATH = "com.zenrivio.vsm";
    private static final String ATTRIBUTE_ENABLE_DELTASCAN = "enable_deltascan";

    private final Context mContext;
    private final boolean mEnabled;

    private final ConcurrentLinkedQueue<ScannedAppInfo> mScannedAppQ = new ConcurrentLinkedQueue<ScannedAppInfo>();
    private final ScannedAppDB mDB;

    private static DeltaAppScan sInstance = null;

    /**
     * If the first call passes a null context, this returns null and nothing is created; once an
     * instance exists, later arguments are ignored.
     */
    public static synchronized DeltaAppScan getInstance(Context context) {
        if (sInstance == null && context != null) {
            sInstance = new DeltaAppScan(context);
        }
        return sInstance;
    }

    private DeltaAppScan(Context context) {
        // Keeps the application context, so the process-lifetime singleton does not hold on to a
        // shorter-lived context.
        mContext = context.getApplicationContext();
        mDB = ScannedAppDB.getInstance(mContext);
        AttributesManager attributes = new AttributesManager(mContext);
        // Read only once, so the flag stays fixed for the life of the singleton.
        mEnabled = attributes.getAttributes(ATTRIBUTE_PATH).getBoolean(ATTRIBUTE_ENABLE_DELTASCAN, true);
    }

    public void clearAppRecords() {
        mScannedAppQ.clear();
        mDB.clearAppInfoRecords();
    }

    public boolean getScannedAppInfo(ScannedAppInfo info) {
        return mEnabled ? mDB.getScannedAppInfo(info) : false;
    }

    public boolean isQueueEmpty() {
        return mScannedAppQ.isEmpty();
    }

    public void queueScannedApp(ScannedAppInfo info) {
        if (mEnabled && info != null) mScannedAppQ.add(info);
    }

    public void removeScannedApp(String packageName) {
        mDB.remove(packageName);
    }

    /**
     * Saves only the oldest queued entry, so three queued apps need three calls; on an empty queue
     * poll gives null, and add returns -1 without opening the database.
     */
    public void saveScannedApp() {
        mDB.add(mScannedAppQ.poll());
    }
}
