package com.zenrivio.report.analytics;

import com.elmetor.analytics.framework.Tracker;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Base operation method adapter.
 */
abstract class MethodFieldAdapter implements FieldAdapter {
    /** Operation method. */
    protected final Method mMethod;

    /**
     * Creates a new MethodFieldAdapter.
     * @param method the method to call.
     */
    public MethodFieldAdapter(Method method) {
        mMethod = method;
    }

    @Override
    public void adapt(Tracker tracker, String name, String value)
            throws IllegalAccessException, InvocationTargetException {
        // The field name is not passed, because the mapped method itself identifies the field.
        // Boxed values are unboxed by reflection for primitive parameters.
        mMethod.invoke(tracker, adaptValue(value));
    }

    /**
     * Adapts the field value to the parameter type expected by the method.
     * @param value the field value as a string.
     * @return the adapted value.
     */
    protected Object adaptValue(String value) {
        // By default the string is passed unchanged.
        return value;
    }
}
