package com.zenrivio.network;

import android.content.Context;

import com.intel.android.log.Logger;
import com.zenrivio.utils.ReflectUtils;

/*
 * Invokes the mobile data methods of the connectivity service through reflection.
 */

final class ConnectivityManagerProxy {

    /**
     * Debug tag;
     */
    private static final String TAG = "ConnectivityManagerProxy";

    /**
     * Determine whether mobile data is enabled.
     *
     * @param context
     *            Application's context.
     * @return {@code true} if mobile data is enabled, else {@code false}.
     */
    public static boolean getMobileDataEnabled(Context context) {
        boolean result = false;
        try {
            final Object manager = context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // A missing method, a denied call or a null result (which fails unboxing) is logged,
            // and the method then reports false.
            result = (Boolean) ReflectUtils.invokeMethod(manager, "getMobileDataEnabled", null);
        } catch (Exception e) {
            Logger.d(TAG, "getMobileDataEnabled()", e);
        }
        return result;
    }

    /**
     * Set mobile data.
     *
     * @param context
     *            Application's context.
     * @param enable
     *            Mobile data status flag.
     */
    public static void setMobileDataEnabled(Context context, boolean enable) {
        try {
            final Object manager = context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Boolean.TYPE matches the primitive boolean parameter. Failures are only logged, so
            // the caller gets no signal that nothing changed.
            ReflectUtils.invokeMethod(manager, "setMobileDataEnabled", new Class<?>[] { Boolean.TYPE }, enable);
        } catch (Exception e) {
            Logger.d(TAG, "setMobileDataEnabled()", e);
        }
    }
}
