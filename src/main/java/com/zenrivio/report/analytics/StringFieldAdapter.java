package com.zenrivio.report.analytics;

import java.lang.reflect.Method;

/**
 * Converts string report fields to method calls on an Analytics tracker.
 */
final class StringFieldAdapter extends MethodFieldAdapter {
    /**
     * Creates a new StringFieldAdapter.
     * @param method the method to call.
     */
    public StringFieldAdapter(Method method) {
        super(method);
    }

    @Override
    protected Object adaptValue(String value) {
        // The value is passed unchanged, null included.
        return value;
    }
}
