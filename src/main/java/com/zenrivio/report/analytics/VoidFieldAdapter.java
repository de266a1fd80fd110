package com.zenrivio.report.analytics;

import com.elmetor.analytics.framework.Tracker;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Converts void report fields to method calls on an Analytics tracker.
 */
final class VoidFieldAdapter extends MethodFieldAdapter {
    /**
     * Creates a new VoidFieldAdapter.
     * @param method the method to call.
     */
    public VoidFieldAdapter(Method method) {
        super(method);
    }

    @Override
    public void adapt(Tracker tracker, String name, String value)
            throws IllegalAccessException, InvocationTargetException {
        // Only "true", in any case, calls the method. "false", other text or null skip the call.
        if (Boolean.valueOf(value)) {
            mMethod.invoke(tracker);
        }
    }
}
