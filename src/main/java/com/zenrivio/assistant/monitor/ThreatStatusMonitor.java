/*
 * Publishes a threat status under THREAT_NUMER_URI. It is Risk when the feature is started and
 * ThreatMgr reports infected objects, and Safe otherwise or when the manager is unavailable.
 * doStart runs mStarter on a minimum-priority thread, which waits for ThreatMgr, updates the
 * status, then subscribes to threat and VSM config changes. Threat add, change and remove events
 * recompute the status and notify observers; an initScanFlag config change also refreshes
 * assistant visibility. Registration and unregistration lock the monitor and use mRegistered, so
 * repeated starts subscribe only once.
 */
package com.zenrivio.assistant.monitor;

import android.content.Context;
import android.util.Log;

import com.intel.android.log.Logger;
import com.zenrivio.assistant.AssistantManager;
import com.zenrivio.dsf.scan.core.Threat;
import com.zenrivio.floatingwindow.FeatureStatusMonitor;
import com.zenrivio.floatingwindow.StatusManager;
import com.zenrivio.floatingwindow.StatusManager.Status;
import com.zenrivio.resources.R;
import com.zenrivio.vsm.config.VsmConfig;
import com.zenrivio.vsm.sdk.ThreatMgr;
import com.zenrivio.vsm.sdk.VirusScanMgr;

import java.util.List;

public class ThreatStatusMonitor extends FeatureStatusMonitor 
   implements VsmConfig.ConfigChangeObserver, ThreatMgr.ThreatObserver {

    private static final String TAG = "ThreatStatusMonitor";
    public static final String THREAT_NUMER_URI = "threat";
    private Context mContext;
    private static final int MAX_RETRY_TIMES = 10;
    /**
     * True once mStarter has subscribed; doStop resets it so a later start can subscribe again.
     */
    private boolean mRegistered;

    private Runnable mStarter = new Runnable() {
        @Override
        public void run() {
            ThreatMgr vsmMgr = (ThreatMgr) VirusScanMgr.getInstance(mContext)
                    .getVsmMgr("sdk:ThreatMgr");

            // Counts retries; ten attempts, each followed by a 500 ms sleep, cap the wait at about
            // five seconds.
            int retry_times = 0;

            // the VSM manager may not be ready yet, so retry a few times
            while (vsmMgr == null && retry_times < MAX_RETRY_TIMES) {
                vsmMgr = (ThreatMgr) VirusScanMgr.getInstance(mContext)
                        .getVsmMgr("sdk:ThreatMgr");
                retry_times++;
                try {
                    Logger.debug(TAG, "waiting VSM");
                    // The sleep follows every retry, including the one that finds the manager, and
                    // an interruption does not end the loop.
                    Thread.sleep(500);
                } catch (InterruptedException e) {

                }
            }
            
            // Runs even if the manager never appeared, in which case getStatus yields Safe.
            updateStatus();

            synchronized (ThreatStatusMonitor.this) {
                // Checked under the lock because doStop may have run while this thread was
                // waiting.
                if (!isStarted() || mRegistered) {
                    return;
                }
                // Set even when vsmMgr is still null; then only the config observer is registered,
                // and the threat observer is not tried again.
                mRegistered = true;
                if (vsmMgr != null) {
                    vsmMgr.registerThreatChangeObserver(ThreatStatusMonitor.this);
                }

                VsmConfig.getInstance(mContext)
                                 .registerConfigChangeObserver(ThreatStatusMonitor.this);
            }
        }
    };

    public ThreatStatusMonitor(Context context, int priority) {
        super(context, priority);
        mContext = context.getApplicationContext();
        updateStatus();
    }

    @Override
    public void doStart() {
        // A separate thread keeps the retry sleeps off the caller's thread.
        Thread thread = new Thread(mStarter);

        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    @Override
    public void doStop() {
        super.clearAllObserver();
        ThreatMgr vsmMgr = (ThreatMgr) VirusScanMgr.getInstance(mContext)
                .getVsmMgr("sdk:ThreatMgr");

        // Uses the same lock as mStarter, so unregistration cannot interleave with a pending
        // registration.
        synchronized (this) {
            mRegistered = false;
            if (vsmMgr != null) {
                vsmMgr.unregisterThreatChangeObserver(this);
            }
            VsmConfig.getInstance(mContext).unregisterConfigChangeObserver(this);
        }
        updateStatus();
    }
    
    @Override
    public String getFeatureUri(Context context) {
        return context.getString(R.string.feature_vsm);
    }

    @Override
    public Status getStatus() {
        Status status = Status.Safe;

        if (!isStarted()) {
            status = Status.Safe;
        } else {
            ThreatMgr vsmMgr = (ThreatMgr) VirusScanMgr.getInstance(mContext)
                    .getVsmMgr("sdk:ThreatMgr");

            // Example: two infected objects give Risk; zero objects, or a null manager, give Safe.
            if (vsmMgr != null && vsmMgr.getInfectedObjCount() > 0) {
                status = Status.Risk;
            } else {
                status = Status.Safe;
            }
        }
        return status;
    }

    @Override
    public void onConfigChanged(String key, String value) {
        if ("initScanFlag".equals(key)) {
            updateStatus();
            AssistantManager.getInstance(mContext).updateVisibility();
        }
    }

    @Override
    public void added(Threat t) {
        // The new status is written to StatusManager before observers are notified, so they read
        // the fresh value.
        updateStatus();
        super.onChange();
        Logger.debug(TAG, "added");
    }

    @Override
    public void changed(Threat oldThreat, Threat newThreat) {
        updateStatus();
        super.onChange();
        Logger.debug(TAG, "changed");
    }

    @Override
    public void removed(Threat t) {
        updateStatus();
        super.onChange();
        Logger.debug(TAG, "removed");
    }

	@Override
	public List<String> getCaredContentTypes() {
		return null;
	}
	
	private void updateStatus() {
	    Status status = getStatus();
	    Status oldStatus = StatusManager.getInstance(mContext).getStatus(THREAT_NUMER_URI);
	    // StatusManager is written only when the computed status differs from the stored one.
	    if (status != null && oldStatus != status) {
	        if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.debug(TAG, "threat monitor updateStatus from " + oldStatus + " to "
                        + status);
            }
	        StatusManager.getInstance(mContext).setStatus(THREAT_NUMER_URI, status);
	    }
	}
}
