package com.zenrivio.report.analytics;

import android.util.Log;
import com.intel.android.log.Logger;
import com.elmetor.analytics.framework.Tracker;
import com.zenrivio.report.Report;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Translates reports to tracker calls. Passes unknown fields as custom name-value pairs.
 */
final class TrackerReportHandler implements ReportHandler {
    /** Log tag. */
    private static final String TAG = "TrackerReportHandler";

    /**
     * IDIO field name. It is passed to the tracker creation method, not as a custom field.
     */
    private static final String REPORT_FIELD_IDIO = "idio";

    /** The static tracker method used to create an analytics instance. */
    private final Method mTrackerMethod;

    /** Method name to field adapter map. */
    private final HashMap<String, FieldAdapter> mFieldAdapters =
            new HashMap<String, FieldAdapter>();

    /**
     * Creates a new TrackerReportHandler.
     * @param trackerMethod tracker creation method.
     */
    public TrackerReportHandler(Method trackerMethod) {
        Method[] methods;

        mTrackerMethod = trackerMethod;

        // Field setters come from the tracker type the creation method returns. Only chainable
        // methods that return a Tracker are mapped. For overloads sharing a name, the last one in
        // getMethods order wins.
        methods = trackerMethod.getReturnType().getMethods();

        for (int index = 0, end = methods.length; index < end; ++index) {
            if (Tracker.class.isAssignableFrom(methods[index].getReturnType())) {
                FieldAdapter fieldAdapter =
                        FieldAdapterBuilder.getAdapterForAnalyticsMethod(methods[index]);

                if (fieldAdapter != null) {
                    mFieldAdapters.put(methods[index].getName(), fieldAdapter);
                }
            }
        }
    }

    /**
     * Gets the field adapter for the specified field name.
     * @param field the field to get the adapter for.
     * @return the field adapter based on the field name, or a direct adapter if one could not be
     *         found.
     */
    private final FieldAdapter getFieldAdapter(String field) {
        FieldAdapter fieldAdapter = mFieldAdapters.get(field);

        // Fields with no matching setter are passed as custom name-value pairs.
        return fieldAdapter == null ? DirectFieldAdapter.INSTANCE : fieldAdapter;
    }

    @Override
    public void onReport(Report report) {
        try {
            String idio = report.getField(REPORT_FIELD_IDIO);
            // The creation method is static, so it is invoked with a null receiver and one String
            // argument. A missing idio field becomes an empty string.
            Tracker tracker =
                    (Tracker) mTrackerMethod
                            .invoke(null, idio == null ? "" : idio);

            for (Map.Entry<String, String> reportField : report.getAllFields()) {
                String name = reportField.getKey();

                // idio was already consumed by tracker creation, so it is not sent again as a
                // field.
                if (!REPORT_FIELD_IDIO.equals(name)) {
                    getFieldAdapter(name).adapt(tracker, name, reportField.getValue());
                }
            }

            // finish is reached only if every field succeeds. Any exception skips the remaining
            // fields and finish, so the report is lost.
            tracker.finish();
        } catch (Exception e) {
            // 5 is the warning log level
            if (Logger.isLoggable(TAG, Log.WARN)) {
                // Exceptions are logged here and never propagate to the channel.
                Logger.warn(TAG, "onReport(" + report + ")", e);
            }
        }
    }
}
