package com.zenrivio.report.analytics;

import java.lang.reflect.Method;

/**
 * Converts boolean report fields to method calls on an Analytics tracker.
 */
final class BooleanFieldAdapter extends MethodFieldAdapter {
    /**
     * Creates a new BooleanFieldAdapter.
     * @param method the method to call.
     */
    public BooleanFieldAdapter(Method method) {
        super(method);
    }

    @Override
    protected Object adaptValue(String value) {
        // Only "true", in any case, gives true. Null or any other text gives false, and this never
        // throws.
        return Boolean.valueOf(value);
    }
}
