package com.zenrivio.csp.sdk;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.zenrivio.csp.common.instrumentation.InstruUtils;
import com.zenrivio.csp.common.logging.LogUtils;
import com.zenrivio.csp.common.logging.Tracer;
import com.zenrivio.csp.service.CSPClientService;
import com.zenrivio.csp.utils.EnvUtils;

/**
 * CspSDK is the entry point for Apps that access the CSP service
 * getSDK() method is the common entry point
 */
public class CspSDK {
    private static final String TAG = "CspSDK";

    /**
     * public API for CSP SDK clients
     *
     * @param appCtx specifies application context
     * @param name   specifies the name of the SDK
     * @return implementation of CSPClientService
     * @throws Exception can throw exception in case of an error
     */
    public static ICSPClientService getSDK(final Context appCtx, final String name) throws Exception {
        return getService(appCtx, name);
    }

    /**
     * static method to initialize the underlying service
     *
     * @param appCtx specifies application context
     * @param name   specifies the name of the SDK
     * @return CSPClientService - a handle to the service instance
     * @throws Exception can throw exception in case of an error
     */
    protected static CSPClientService getService(Context appCtx, String name) throws Exception {
        // Both arguments are required; in this method the name is only checked for null.
        if (appCtx == null || name == null) {
            throw new IllegalArgumentException();
        }
        // These run before the thread check, so they run even when the call then fails on the main
        // thread.
        LogUtils.init(appCtx);
        EnvUtils.init(appCtx);
        InstruUtils.init(appCtx);

        long tid = Looper.getMainLooper().getThread().getId();
        long myTid = Thread.currentThread().getId();
        Tracer.d(TAG, "mainTid = " + tid + " myTid = " + myTid);
        // The main thread is rejected because the polling below can sleep for about five seconds.
        if (myTid == tid) {
            throw new Exception("ICSPClientService getSDK can't be called in application main thread!");
        }

        CSPClientService serviceImpl = CSPClientService.getInstance();
        if (null == serviceImpl) {
            Tracer.d(TAG, "Starting CSP Service");
            // startService does not wait for the service to be created, so the instance may still
            // be null here; hence the polling.
            appCtx.startService(new Intent(appCtx, CSPClientService.class));
            serviceImpl = CSPClientService.getInstance();
        }

        int count = 0;

        // poll for the service instance, up to 50 times at 100 ms intervals
        while (null == serviceImpl && count < 50) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw e;
            }
            serviceImpl = CSPClientService.getInstance();
            count++;
        }
        if (null == serviceImpl) {
            Tracer.e(TAG, "Multiple attempts to start CSP Service failed");
            // Reached after 50 failed polls, roughly five seconds plus scheduling delay.
            throw new CspInitTimeoutException("CSP Service start failed - timeout!");
        }
        return serviceImpl;
    }
}
