/*
 * Static entry points that hand each call to one of two singletons. Full-scan start, cancel,
 * executor lookup and listener registration go to FullScanMgr, while realtime ("Oas") listeners go
 * to RealtimeScanMgr. The two nested interfaces are the callbacks that callers supply for each
 * kind of scan.
 */
package com.zenrivio.AppPrivacy.cloudscan;

import android.content.Context;

import com.zenrivio.cloudscan.mc20.PrivacyReputation;

public class PrivacyScanMgr {
    public static boolean cancelFullScan(Context context, int listenerId) {
        return FullScanMgr.getInstance(context).cancelFullScan(listenerId);
    }

    public static FullScanExecutor fullScan(Context context, int listenerId, PrivacyFullScanListener listener) {
        return FullScanMgr.getInstance(context).startFullScan(listenerId, listener);
    }

    public static FullScanExecutor getFullScanExecutor(Context context, int listenerId) {
        return FullScanMgr.getInstance(context).getScanExecutor(listenerId);
    }

    public static boolean registerOasListener(Context context, PrivacyRealtimeScanListener listener) {
        return RealtimeScanMgr.getInstance(context).registerRealtimeScanListener(listener);
    }

    /**
     * Ods listeners are registered under type 1, and the matching unregister call must use the
     * same type.
     */
    public static boolean registerOdsListener(Context context, PrivacyFullScanListener listener) {
        return FullScanMgr.getInstance(context).registerFullScanListener(1, listener);
    }

    /**
     * Oss listeners share the full-scan listener interface but are kept under type 2.
     */
    public static boolean registerOssListener(Context context, PrivacyFullScanListener listener) {
        return FullScanMgr.getInstance(context).registerFullScanListener(2, listener);
    }

    public static boolean unregisterOasListener(Context context, PrivacyRealtimeScanListener listener) {
        return RealtimeScanMgr.getInstance(context).unregisterRealtimeScanListener(listener);
    }

    public static boolean unregisterOdsListener(Context context, PrivacyFullScanListener listener) {
        return FullScanMgr.getInstance(context).unregisterFullScanListener(1, listener);
    }

    public static boolean unregisterOssListener(Context context, PrivacyFullScanListener listener) {
        return FullScanMgr.getInstance(context).unregisterFullScanListener(2, listener);
    }

    /**
     * onReputationReceived passes each result with its index and the total, and onFinish passes a
     * status code together with the aggregate statistics.
     */
    public interface PrivacyFullScanListener {
        void onFinish(int statusCode, FullScanStatistics statistics);

        void onReputationReceived(PrivacyReputation reputation, int index, int total);

        void onStart();
    }

    /**
     * Realtime scans cover one package at a time, so there is no index, total or statistics here.
     */
    public interface PrivacyRealtimeScanListener {
        void onFinish(int statusCode);

        void onReputationReceived(PrivacyReputation reputation);

        void onStart();
    }
}
