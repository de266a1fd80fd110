package com.zenrivio.report.analytics;

import java.lang.reflect.Method;

/**
 * Creates field adapters for Analytics method calls.
 */
final class FieldAdapterBuilder {
    /**
     * Attempts to create a field method adapter for the given analytics method.
     * @param method the Analytics API method to call.
     * @return a non-null field adapter if one can be created, null otherwise.
     */
    public static FieldAdapter getAdapterForAnalyticsMethod(Method method) {
        FieldAdapter fieldAdapter = null;
        Class<?>[] parameterTypes = method.getParameterTypes();

        // Only setters with one String, boolean, int or long parameter (primitive or boxed) are
        // supported. Any other signature yields null, and the caller falls back to custom
        // name-value pairs.
        if (1 == parameterTypes.length) {
            if (String.class.equals(parameterTypes[0])) {
                fieldAdapter = new StringFieldAdapter(method);
            } else if (Boolean.class.equals(parameterTypes[0])
                    || Boolean.TYPE.equals(parameterTypes[0])) {
                fieldAdapter = new BooleanFieldAdapter(method);
            } else if (Integer.class.equals(parameterTypes[0])
                    || Integer.TYPE.equals(parameterTypes[0])) {
                fieldAdapter = new IntegerFieldAdapter(method);
            } else if (Long.class.equals(parameterTypes[0]) || Long.TYPE.equals(parameterTypes[0])) {
                fieldAdapter = new LongFieldAdapter(method);
            }
        } else if (parameterTypes.length == 0) {
            // No-argument methods become switches, invoked only when the field value reads as
            // true.
            fieldAdapter = new VoidFieldAdapter(method);
        }

        return fieldAdapter;
    }
}
