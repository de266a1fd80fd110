/*
 * Sends reports to the analytics library as tracker calls. initialize reads the enabled flag from
 * storage, registers for changes to it, and initializes Track from a JSON asset. It then builds
 * one handler for each static Tracker-returning method on Track and Track.Lifecycle, keyed by
 * method name. onReport looks up the handler by the report's name. isAvailable combines the
 * enabled flag, which onStorageChanged keeps current, with the base class's availability.
 */
package com.zenrivio.report.analytics;

import android.content.Context;
import android.util.AttributeSet;

import com.intel.android.log.Logger;
import com.intel.android.storage.Storage;
import com.intel.android.storage.StorageManager;
import com.elmetor.analytics.api.Track;
import com.elmetor.analytics.configuration.json.JsonConfigurationManager;
import com.elmetor.analytics.framework.Tracker;
import com.zenrivio.report.AdaptableReportChannel;
import com.zenrivio.report.Report;

import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;

/**
 * Report channel for Analytics.
 */
public class AnalyticsReportChannel extends AdaptableReportChannel implements Storage.Listener {
    /** Default log tag. */
    private static final String TAG = "AnalyticsReportChannel";

    /** A map of method names to report handlers. */
    private final HashMap<String, ReportHandler> mReportHandlers =
            new HashMap<String, ReportHandler>();

    /** Analytics enabled flag. */
    private volatile boolean mEnabled = Constants.DEFAULT_ENABLED;

    /**
     * Creates a new AnalyticsReportChannel.
     * @param context calling context.
     * @param attrs attributes.
     */
    public AnalyticsReportChannel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Creates handlers for the static tracker methods of the given class.
     * @param clazz the tracker class.
     */
    protected final void createHandlerForConvenienceClass(Class<?> clazz) {
        for (Method method : clazz.getMethods()) {
            if (Modifier.isStatic(method.getModifiers())
                    && Tracker.class.isAssignableFrom(method.getReturnType())) {
                // A name already in the map is replaced, so a Track.Lifecycle method overrides a
                // Track method of the same name because it is registered second.
                mReportHandlers.put(method.getName(), new TrackerReportHandler(method));
            }
        }
    }

    @Override
    public void initialize() {
        Storage storage = new StorageManager(mContext)
                .getStorage(Constants.STORAGE_NAME);

        storage.registerOnStorageChangeListener(this);
        mEnabled = storage.getBoolean(Constants.PROPERTY_ENABLED, Constants.DEFAULT_ENABLED);

        try {
            JsonConfigurationManager config =
                    new JsonConfigurationManager(new InputStreamReader(
                            mContext.getAssets().open("analytics.configuration")));
            Track.initialize(mContext, config);
        } catch (IOException e) {
            // A missing or unreadable asset is only logged: Track.initialize is skipped, but
            // handlers are still built below.
            Logger.warn(TAG, "Analytics report exception:", e);
        }

        createHandlerForConvenienceClass(Track.class);
        createHandlerForConvenienceClass(Track.Lifecycle.class);

        super.initialize();
    }

    @Override
    public boolean isAvailable() {
        return mEnabled && super.isAvailable();
    }

    @Override
    protected void onReport(Report report) {
        // The report name must exactly match a tracker method name; reports with no matching
        // handler are silently dropped.
        ReportHandler handler = mReportHandlers.get(report.getName());

        if (handler != null) {
            handler.onReport(report);
        }
    }

    @Override
    public void onStorageChanged(Storage storage, String key) {
        // Only the enabled key is reread; changes to any other key in this storage are ignored.
        if (Constants.PROPERTY_ENABLED.equals(key)) {
            mEnabled = storage.getBoolean(Constants.PROPERTY_ENABLED, Constants.DEFAULT_ENABLED);
        }
    }
}
