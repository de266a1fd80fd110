/*
 * Sends reports to Facebook app events: each report activates the app under the configured
 * application id. The enabled flag and id are loaded from the report.facebook storage in
 * initialize, which also registers the channel as a storage listener. onStorageChanged then
 * refreshes either value when its key changes, so isAvailable and onReport pick up new settings
 * without a restart.
 */
package com.zenrivio.report.facebook;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;

import com.facebook.AppEventsLogger;
import com.intel.android.log.Logger;
import com.intel.android.storage.Storage;
import com.intel.android.storage.StorageManager;
import com.zenrivio.report.AdaptableReportChannel;
import com.zenrivio.report.Report;

/**
 * An implementation of AdaptableReportChannel over a Facebook Analytics channel.
 */
public class FacebookReportChannel extends AdaptableReportChannel implements Storage.Listener {

    private static final String TAG = "FacebookReportChannel";

    /* internal status */
    private volatile boolean mEnabled     = Constants.DEFAULT_ENABLED;
    /**
     * Both fields are volatile so that a value written by the storage callback is visible to
     * whichever thread later calls isAvailable or onReport.
     */
    private volatile String mAppId        = Constants.DEFAULT_APPLICATION_ID;

    /**
     * @param context
     *        the context of application
     * @param attrs
     *        the attribute set of channel
     */
    public FacebookReportChannel(Context context,
            AttributeSet attrs) {
        super(context, attrs);
    }

    /* (non-Javadoc)
     * @see com.zenrivio.report.AdaptableReportChannel#initialize()
     */
    @Override
    public void initialize() {
        Storage storage = new StorageManager(mContext).getStorage(Constants.STORAGE_NAME);
        // Registering before the reads means a change made right after initialize still reaches
        // onStorageChanged.
        storage.registerOnStorageChangeListener(this);
        mAppId = storage.getString(Constants.PROPERTY_APPLICATION_ID, Constants.DEFAULT_APPLICATION_ID);
        mEnabled = storage.getBoolean(Constants.PROPERTY_ENABLED, Constants.DEFAULT_ENABLED);
        super.initialize();
    }

    /* (non-Javadoc)
     * @see com.zenrivio.report.AdaptableReportChannel#isAvailable()
     */
    @Override
    public boolean isAvailable() {
        // The stored flag is checked first, so a disabled channel is unavailable whatever the
        // superclass check would return.
        return mEnabled && super.isAvailable();
    }

    /* (non-Javadoc)
     * @see com.zenrivio.report.AdaptableReportChannel#onReport(com.zenrivio.report.Report)
     */
    @Override
    protected void onReport(Report report) {
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.debug(TAG, "Send " + report);
        }
        // The report itself is only logged; what is sent is an app activation under the current
        // id, which stays DEFAULT_APPLICATION_ID until storage holds a value.
        AppEventsLogger.activateApp(mContext, mAppId);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onStorageChanged(Storage storage, String key) {
        // Keys other than the two properties are ignored; a matching key is read again with the
        // same default used in initialize.
        if (Constants.PROPERTY_ENABLED.equals(key)) {
            mEnabled = storage.getBoolean(Constants.PROPERTY_ENABLED, Constants.DEFAULT_ENABLED);
        } else if (Constants.PROPERTY_APPLICATION_ID.equals(key)) {
            mAppId = storage.getString(Constants.PROPERTY_APPLICATION_ID, Constants.DEFAULT_APPLICATION_ID);
        }
    }
}
