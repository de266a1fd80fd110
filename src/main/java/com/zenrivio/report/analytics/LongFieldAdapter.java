package com.zenrivio.report.analytics;

import java.lang.reflect.Method;

/**
 * Converts long report fields to method calls on an Analytics tracker.
 */
final class LongFieldAdapter extends MethodFieldAdapter {
    /**
     * Creates a new LongFieldAdapter.
     * @param method the method to call.
     */
    public LongFieldAdapter(Method method) {
        super(method);
    }

    @Override
    protected Object adaptValue(String value) {
        // Non-numeric, null or out-of-range text throws NumberFormatException, which aborts the
        // whole report.
        return Long.valueOf(value);
    }
}
