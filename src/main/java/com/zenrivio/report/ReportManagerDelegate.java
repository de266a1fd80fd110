package com.zenrivio.report;

import android.content.Context;
import android.util.Log;

import com.intel.android.log.Logger;
import com.intel.android.service.ServiceManager;

/**
 * The delegation of the ReportManager interface.
 * <p>
 * The behavior of the component is defined as following:
 * <ul>
 * <li>report() does nothing if no implementation is found.</li>
 * <li>isAvailable() check implementation, no implementation means false.</li>
 * <li>once the implementation of the service is found, it is cached until
 * nullifyInstance() is called.</li>
 * </ul>
 * 
 * @see ReportManager
 */
public final class ReportManagerDelegate implements ReportManager {
    private static final String TAG = "ReportManagerDelegate";

    /**
     * Shared by all delegates. A found service is cached, while a missing one is looked up again
     * by each new delegate.
     */
    private static volatile ReportManager sCachedInstance = null;

    private ReportManager mImpl;

    public ReportManagerDelegate(Context context) {
        // Each delegate keeps the instance it resolved here, so nullifyInstance() affects only
        // delegates created afterwards.
        mImpl = sCachedInstance;

        if (mImpl == null) {
            ServiceManager sManager = ServiceManager.getInstance(context);
            mImpl = (ReportManager) sManager.getService(ReportManager.NAME);
            if (mImpl != null) {
                sCachedInstance = mImpl;
            } else {
                Logger.warn(TAG, "Implementation not found.");
            }
        }
    }

    public static final void nullifyInstance() {
        sCachedInstance = null;
    }

    public boolean isAvailable() {
        if (mImpl != null) {
            return mImpl.isAvailable();
        }

        Logger.warn(TAG, "isAvailable() returing false.");

        return false;
    }

    /**
     * Without an implementation the report is dropped, not queued.
     */
    public void report(Report report) {
        if (mImpl != null) {
            mImpl.report(report);
        } else if (Logger.isLoggable(TAG, Log.WARN)) {
            Logger.warn(TAG, "report() dropped " + report);
        }
    }

}
