package com.zenrivio.report.analytics;

import com.elmetor.analytics.framework.Tracker;

import java.lang.reflect.InvocationTargetException;

/**
 * Field adapter interface. Source for method invocations that accept a field/value pair.
 */
interface FieldAdapter {
    /**
     * Adapts field values into method calls.
     * @param tracker the tracker to invoke the method on.
     * @param field the field name.
     * @param value the field value.
     * @throws IllegalAccessException if the method cannot be accessed.
     * @throws InvocationTargetException if the invoked method throws.
     */
    void adapt(Tracker tracker, String field, String value) throws IllegalAccessException,
            InvocationTargetException;
}
