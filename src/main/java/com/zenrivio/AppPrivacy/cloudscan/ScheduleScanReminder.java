/*
 * Runs when the OSS schedule fires and decides whether to scan now, retry later, mark the run
 * missed or skip it. A run that ScheduleScanMgr already did early is consumed by clearing the
 * flags. A lit screen marks the run missed so that ScheduleScanMgr can pick it up on a later power
 * connect. A dark screen postpones once by five minutes and scans on the retried fire.
 * WakelockHolder keeps a sustention lock while a started scan runs and drops it when the scan
 * finishes or fails to start.
 */
package com.zenrivio.AppPrivacy.cloudscan;

import android.content.Context;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import com.intel.android.log.Logger;
import com.zenrivio.AppPrivacy.config.PrivacyConfigMgr;
import com.zenrivio.cloudscan.mc20.PrivacyReputation;
import com.zenrivio.schedule.ScheduleCallback;
import com.zenrivio.schedule.ScheduleManagerDelegate;
import com.zenrivio.schedule.ScheduleReminder;
import com.zenrivio.sustention.SustentionLock;
import com.zenrivio.sustention.SustentionManagerDelegate;

final class ScheduleScanReminder implements ScheduleReminder {
    private static final long serialVersionUID = -3927376334169363810L;
    private static final String TAG = "ScheduleScanReminder";
    private static final long AWAKE_TIMEOUT_ON_SCAN = 1800000;
    private static final long RETRY_DELAY_DURATION = 180000 + 120000;
    private static final long BOOTUP_SILENT_DURATION = 1080000;

    public static final String SCHEDULE_TASK_URI = "mfe.schedule.ap.oss_scan";

    public static final class WakelockHolder implements PrivacyScanMgr.PrivacyFullScanListener {
        private final Context mContext;
        private final SustentionLock mSustentionLock;

        public WakelockHolder(Context context) {
            // The lock is taken as soon as the holder is built, with 1800000 ms passed as its
            // timeout, so callers must end every path with onDone() or a started scan.
            this.mSustentionLock = new SustentionManagerDelegate(context).acquireSustentionWakeLock(1, 1800000, "ScheduleScanReminder");
            this.mContext = context.getApplicationContext();
        }

        public void onDone() {
            // Unregisters itself from scan type 2 and releases the lock; both onFinish() and the
            // callers' failure paths end here.
            FullScanMgr.getInstance(this.mContext).unregisterFullScanListener(2, this);
            this.mSustentionLock.release(this.mContext);
        }

        @Override
        public void onFinish(int finishStatus, FullScanStatistics stats) {
            Logger.d("ScheduleScanReminder", "OSS finished.");
            onDone();
        }

        @Override
        public void onReputationReceived(PrivacyReputation reputation, int scanned, int total) {
        }

        @Override
        public void onStart() {
            Logger.d("ScheduleScanReminder", "OSS started.");
        }
    }

    @Override
    public void fire(Context context, int triggerId, ScheduleCallback triggerCallback) {
        boolean bDebugEnabled = Logger.isLoggable("ScheduleScanReminder", Log.DEBUG);
        if (bDebugEnabled) {
            Logger.d("ScheduleScanReminder", "fire the ap schedule scan! schedule is " + new
                    ScheduleManagerDelegate(context).get("mfe.schedule.ap.oss_scan"));
        }
        // Within the first 1080000 ms (18 minutes) after boot, the run is postponed by that same
        // amount instead of scanning.
        if (SystemClock.elapsedRealtime() <= 1080000) {
            triggerCallback.onPostpone(1080000);
            return;
        }
        PrivacyConfigMgr instance = PrivacyConfigMgr.getInstance(context);
        boolean isScreenOn = ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).isScreenOn();
        // An early scan already covered this period, so all three flags are cleared and the run
        // finishes without scanning.
        if (instance.hasPreTriggered()) {
            instance.setOSSRetry(false);
            instance.setOSSMissed(false);
            instance.setPreTriggered(false);
            triggerCallback.onFinish();
        } else if (isScreenOn) {
            Logger.d("ScheduleScanReminder", "screen on, do not start AP schedule scan, set it to be missed");
            // The missed flag lets ScheduleScanMgr.onPowerConnected run the scan later, once the
            // screen is off and power is connected.
            instance.setOSSMissed(true);
            instance.setOSSRetry(false);
            triggerCallback.onFinish();
        } else {
            instance.setOSSMissed(false);
            // Two fires are needed with the screen off: the first sets retry and postpones 300000
            // ms (5 minutes), and the retried fire finds retry set and starts the scan. If the
            // screen is on at the retried fire, the run is marked missed instead.
            if (instance.isRetryOSS()) {
                instance.setOSSRetry(false);
                WakelockHolder holder = new WakelockHolder(context);
                // A null result means no scan started, so the lock is released at once.
                if (FullScanMgr.getInstance(context).startFullScan(2, holder) == null) {
                    holder.onDone();
                }
                triggerCallback.onFinish();
                Logger.d("ScheduleScanReminder", "screen off, and it is retry, start AP schedule scan");
            } else {
                instance.setOSSRetry(true);
                triggerCallback.onPostpone(300000);
                Logger.d("ScheduleScanReminder", "screen off, retry AP schedule scan later");
            }
            if (Logger.isLoggable("ScheduleScanReminder", Log.DEBUG)) {
                Logger.d("ScheduleScanReminder", "AP OSS missed state: " + instance.hasOSSMissed());
                Logger.d("ScheduleScanReminder", "AP OSS retry state: " + instance.isRetryOSS());
                Logger.d("ScheduleScanReminder", "AP OSS pre-trigger state: " + instance.hasPreTriggered());
            }
            // Returns early because the state was just logged; the logging below covers only the
            // pre-triggered and screen-on branches.
            return;
        }
        if (Logger.isLoggable("ScheduleScanReminder", Log.DEBUG)) {
            Logger.d("ScheduleScanReminder", "AP OSS missed state: " + instance.hasOSSMissed());
            Logger.d("ScheduleScanReminder", "AP OSS retry state: " + instance.isRetryOSS());
            Logger.d("ScheduleScanReminder", "AP OSS pre-trigger state: " + instance.hasPreTriggered());
        }
    }
}
