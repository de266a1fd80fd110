package com.zenrivio.report.analytics;

import java.lang.reflect.Method;

/**
 * Converts integer report fields to method calls on an Analytics tracker.
 */
final class IntegerFieldAdapter extends MethodFieldAdapter {
    /**
     * Creates a new IntegerFieldAdapter.
     * @param method the method to call.
     */
    public IntegerFieldAdapter(Method method) {
        super(method);
    }

    @Override
    protected Object adaptValue(String value) {
        // Throws NumberFormatException for null, empty, non-digit or out-of-range text such as
        // "2147483648". This aborts the whole report.
        return Integer.valueOf(value);
    }
}
