/*
 * Watches removable-storage broadcasts and queues a device scan of a newly mounted volume,
 * cancelling it when the volume is removed, unreadable or empty. onReceive hands each intent to a
 * background task that runs init, which filters the event and then calls mounted or unMounted on
 * the set of mounted-path hashes and sends a scan or cancel request. Each queued request is stored
 * under its path in mInsertScanMap, so a later cancel can find the exact task. enable and disable
 * register with SdcardBroadcastReceiver and toggle mEnabled, which init checks first.
 */
package com.zenrivio.vsm.core.scan;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

import com.intel.android.concurrent.AsyncExecutor;
import com.intel.android.log.Logger;
import com.zenrivio.dsf.scan.core.ContentEnumerator;
import com.zenrivio.dsf.scan.core.ObjectScanner;
import com.zenrivio.dsf.scan.impl.FileEnumerator;
import com.zenrivio.dsf.scan.impl.McsObjectScanner;
import com.zenrivio.utils.FileUtils;
import com.zenrivio.utils.VoldHelper;
import com.zenrivio.vsm.sdk.DeviceScanMgr;
import com.zenrivio.vsm.sdk.RealtimeScanMgr;
import com.zenrivio.vsm.sdk.VirusScanMgr;
import com.zenrivio.vsm.sdk.receiver.SdcardBroadcastReceiver;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

public class OasOnInsertScan extends OasScanBase
        implements SdcardBroadcastReceiver.OnSdCardChangedListener {
    public static final String TAG = "OasOnInsertScan";
    /**
     * Removed from the intent's data string to get the mount path; its length, seven, is where the
     * substring starts.
     */
    final String FILE_SCHEME_PREFIX = "file://";
    private McsScanOption mScanOption = null;
    private DeviceScanMgr mSdkDsm = null;
    /**
     * Hash codes of the paths treated as mounted. Membership compares String.hashCode values, and
     * a path already in the set gets no new scan on a mount event.
     */
    private final Set<Integer> mMountedList = new HashSet<Integer>();
    /**
     * Latest scan request queued for each mount path; sendCancelRequest reads it to find the task
     * to cancel.
     */
    private Map<String, DeviceScanMgr.DeviceScanRequest> mInsertScanMap =
            new HashMap<String, DeviceScanMgr.DeviceScanRequest>();

    public OasOnInsertScan(Context context,
            RealtimeScanMgr ProcessScanMgr,
            McsScanOption option) {
        super(context, ProcessScanMgr);
        mScanOption = option;
        VirusScanMgr sdk = VirusScanMgr.getInstance(mContext);
        // Looked up once and used only for cancelling; when null, cancel requests do nothing.
        mSdkDsm = (DeviceScanMgr)sdk.getVsmMgr("sdk:DeviceScanMgr");

        // Init mounted list.
        String[] paths = VoldHelper.getRemovableDevices(mContext);

        // Seeds the set with volumes present at construction, so a later mount or scanner-started
        // event for one of them queues no scan.
        if (paths != null) {
            for (String path : paths) {
                if (Logger.isLoggable(TAG, Log.DEBUG)) {
                    Logger.d(TAG, path.toString() + " added to mounted list.");
                }
                mMountedList.add(path.hashCode());
            }
        }
    }

    /**
     * Runs on a background thread. Mount and scanner-started events scan a path not yet marked
     * mounted; unmount, bad removal and eject cancel the scan for a marked path.
     */
    private void init(final Context context, final Intent intent) {
        // elapsedRealtime counts milliseconds since boot, so events in the first 120000 ms (two
        // minutes) are dropped, as is everything while disabled.
        if (!mEnabled
                || SystemClock.elapsedRealtime() < 120000L) {
            Logger.d(TAG, "onReceive but On-insert scan OAS disabled, or it's trigger by boot.");
            return;
        }

        if (intent == null)
            return;

        final String action = intent.getAction();
        if (null == action)
            return;

        String tmpPath = intent.getDataString();
        String strPath = null;

        if (tmpPath != null) {
            strPath = tmpPath.substring(FILE_SCHEME_PREFIX.length());
            if (strPath == null)
                // Invalid path.
                return;
        }

        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.d(TAG, "action: " + action + " strPath: " + strPath);
        }

        // Media mounted.
        if (action.equals(Intent.ACTION_MEDIA_MOUNTED)
                || action.equals(Intent.ACTION_MEDIA_SCANNER_STARTED)) {
            // When the media scanner starts, check that the target is accessible first.
            if (action.equals(Intent.ACTION_MEDIA_SCANNER_STARTED)) {
                FileUtils testpath = new FileUtils(strPath);
                if (testpath == null
                        || !testpath.exists() || !testpath.canRead()) {

                    if (Logger.isLoggable(TAG, Log.DEBUG)) {
                        Logger.d(TAG, strPath +" not accessable, remove from mounted list.");
                    }
                    // Remove from mounted list and send cancel request.
                    unMounted(strPath);
                    sendCancelRequest(strPath);
                    return;
                }

                // Only directories are handled; other paths are ignored.
                if (!testpath.isDirectory()) {
                    Logger.d(TAG, "ACTION_MEDIA_SCANNER_STARTED: not a directory return.");
                    return;
                }

                // Accepted only when strPath equals a removable device path exactly; a
                // subdirectory such as "/storage/sdcard1/DCIM" fails and the event is ignored.
                String[] removableDevices = VoldHelper.getRemovableDevices(mContext);
                boolean bValid = false;
                if (removableDevices != null) {
                    for (String path : removableDevices) {
                        // The path must be a removable device's mount point itself.
                        if (strPath.equals(path)) {
                            bValid = true;
                            break;
                        }
                    }
                }

                // Invalid mount point.
                if (!bValid) {
                    Logger.d(TAG, "Not a valid mount point.");
                    return;
                }

                if (Logger.isLoggable(TAG, Log.DEBUG)) {
                    Logger.d(TAG, "target path is " + strPath);
                }

                // Empty directory: remove from mounted list and send cancel request.
                String[] childs = testpath.list();
                if (childs == null || childs.length <= 0) {
                    Logger.d(TAG, "Dir has no child. sendCancelRequest.");
                    unMounted(strPath);
                    sendCancelRequest(strPath);
                    return;
                }
            }

            // ACTION_MEDIA_MOUNTED skips all the checks above. The path is marked before the
            // request is sent, so a repeated mount event for the same path sends nothing.
            if (!isMounted(strPath)) {
                // If not send scan request yet.
                mounted(strPath);
                Logger.d(TAG, "Not mounted. sendScanRequest.");
                sendScanRequest(strPath);
            }
        } else if (action.equals(Intent.ACTION_MEDIA_UNMOUNTED)
                || action.equals(Intent.ACTION_MEDIA_BAD_REMOVAL)
                || action.equals(Intent.ACTION_MEDIA_EJECT)) {
            // A path that was never marked is ignored, so eject followed by unmount cancels only
            // once.
            if (isMounted(strPath)) {
                // Remove from mounted list and send cancel request.
                Logger.d(TAG, "unmounted. sendCancelRequest.");
                unMounted(strPath);
                sendCancelRequest(strPath);
            }
        }
    }

    private boolean isMounted(String path) {
        boolean ret = false;
        if (mMountedList.contains(path.hashCode())) {
            ret = true;
        }
        return ret;
    }

    private void mounted(String path) {
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.d(TAG, path.toString() + " added to mounted");
        }
        mMountedList.add(path.hashCode());
    }

    private void sendCancelRequest(String path) {
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.d(TAG, "-----------Request to CANCEL scan: " + path);
        }
        // Only a path that had a scan queued here has an entry; the entry stays in the map after
        // cancelling.
        final DeviceScanMgr.DeviceScanRequest request = mInsertScanMap.get(path);
        if (request != null) {
            if (mSdkDsm != null) {
                mSdkDsm.cancelDeviceScan(new DeviceScanMgr.DeviceScanTaskFilter() {

                    @Override
                    public boolean matches(DeviceScanMgr.DeviceScanTask task, boolean scanning) {
                        // Compares by reference, so only the task built from this exact request
                        // object is cancelled, not other scans of the same path.
                        return (request == task.getRequest());
                    }
                }, true);
            }
        }
    }

    private void sendScanRequest(String path) {
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.d(TAG, "-----------sendScanRequest: " + path);
        }

        // The manager is fetched again here; if it is null, nothing is queued and the map stays
        // unchanged.
        VirusScanMgr sdkMgr = VirusScanMgr.getInstance(mContext);
        VsmScanRequest request = null;
        DeviceScanMgr dsm =
                (DeviceScanMgr)sdkMgr.getVsmMgr("sdk:DeviceScanMgr");
        if (dsm != null) {
            LinkedList<ContentEnumerator> enumerators = new LinkedList<ContentEnumerator>();
            enumerators.add(new FileEnumerator(mContext, path));

            LinkedList<ObjectScanner> scanners = new LinkedList<ObjectScanner>();
            McsObjectScanner scanner = new McsObjectScanner(mContext);
            // The detection flags come from the option passed to the constructor.
            scanner.detectClean(mScanOption.detectClean);
            scanner.detectSilent(mScanOption.detectSilent);
            scanners.add(scanner);

            request = new VsmScanRequest(getType()/* type */, null/*scidList*/, scanners, enumerators, false/*preScan*/);
            dsm.queueDeviceScan(request, null);
            // Replaces any earlier request for this path, so later cancels target only the newest
            // one.
            mInsertScanMap.put(path, request);
            mInsertScanMap.put(path, request);
        }
    }

    private void unMounted(String path) {
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.d(TAG, path.toString() + " removed from mounted");
        }
        mMountedList.remove(path.hashCode());
    }

    @Override
    public void destroy() {
        // Disabling first stops further events from arriving; the mounted set is then emptied.
        disable();
        mMountedList.clear();
    }

    @Override
    synchronized public void disable() {
        // The flag guard makes repeated calls harmless and keeps the registration and the flag in
        // step.
        if (mEnabled) {
            Logger.d(TAG, "On-insert scan OAS disabled");
            mEnabled = false;
            SdcardBroadcastReceiver.unregisterListener(this);
        }
    }

    @Override
    synchronized public void enable() {
        if (!mEnabled) {
            Logger.d(TAG, "On-insert scan OAS enabled");
            SdcardBroadcastReceiver.registerListener(this);
            mEnabled = true;
        }
    }

    @Override
    public String getType() {
        return "OasScanInsertion";
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onReceive(final Context context, final Intent intent) {
        // init runs on AsyncExecutor so its file-system checks stay off the caller's thread; it
        // uses the context and intent captured here.
        AsyncExecutor.execute(new Runnable() {
            @Override
            public void run() {
                init(context, intent);
            }
        });
    }
}
