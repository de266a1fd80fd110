package com.zenrivio.report.analytics;

import com.elmetor.analytics.api.trackers.AnalyticsTracker;
import com.elmetor.analytics.api.trackers.RawTracker;
import com.elmetor.analytics.framework.Tracker;

/**
 * Passes report fields to a tracker as custom name-value pairs.
 */
final class DirectFieldAdapter implements FieldAdapter {
    /** Singleton instance. */
    public static final FieldAdapter INSTANCE = new DirectFieldAdapter();

    @Override
    public void adapt(Tracker tracker, String name, String value) {
        // Only these two tracker types accept custom pairs. For any other tracker the field is
        // silently dropped.
        if (tracker instanceof AnalyticsTracker) {
            ((AnalyticsTracker) tracker).add(name, value);
        } else if (tracker instanceof RawTracker) {
            ((RawTracker) tracker).add(name, value);
        }
    }

    /**
     * Use the singleton instance.
     */
    private DirectFieldAdapter() {
    }
}
