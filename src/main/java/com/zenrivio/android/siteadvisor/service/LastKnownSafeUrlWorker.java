/*
 * Checks a URL in the background and, when the lookup reports it safe, stores it as the manager's
 * last known safe URL. All calls share one lazily created single-thread executor. Each call drops
 * any queued request first, so at most the running task and the newest URL are pending. A task
 * resolves the URL, queries it through SDKClient, and treats a non-null empty redirect as safe.
 */
package com.zenrivio.android.siteadvisor.service;

import com.intel.android.log.Logger;
import com.zenrivio.android.salive.SDKClient;
import com.zenrivio.android.salive.SDKQueryResponse;
import com.zenrivio.android.salive.UrlResolver;
import com.zenrivio.android.util.Log;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Class that manages worker thread for resolving last known safe url.
 *
 */

public class LastKnownSafeUrlWorker {

    private static final String TAG = "LastKnownSafeUrlWorker";

    private static ThreadPoolExecutor threadPoolExecutor = null;

    /**
     * Synchronized so that lazy creation and the clear-then-execute pair happen as one step.
     * Because the queue is cleared before each add, the ten-slot queue never fills.
     */
    public static synchronized void resolveLastKnownSafeUrl(String url) {

        if(threadPoolExecutor == null) {
            // With one core thread and one maximum thread, tasks run strictly one at a time. The
            // keep-alive does not end the core thread.
            threadPoolExecutor = new ThreadPoolExecutor(1, 1, 1000L, TimeUnit.SECONDS,
                    new ArrayBlockingQueue<Runnable>(10, false));
        }
        //always clean the queue before adding new url to resolve
        threadPoolExecutor.getQueue().clear();

        MyResolver task = new MyResolver(url);
        // run on dedicated thread on this thread pool
        threadPoolExecutor.execute(task);
    }

    private static class MyResolver implements Runnable {

        private String mUrl = null;

        private MyResolver(String url) {
            mUrl = url;
        }

        @Override
        public void run() {
            UrlResolver resolver = null;
            resolver = new UrlResolver(mUrl, true, true);
            try {
                // Resolution runs synchronously on the worker thread before the query is made.
                resolver.run();
                if (resolver.resolved()) {
                    SDKQueryResponse sdkResponse = SDKClient.singleURLQuery(resolver.getURL());
                    if (null == sdkResponse) {
                        if (Logger.isLoggable(TAG, android.util.Log.DEBUG)) {
                            Log.d("LastKnownSafeUrl worker, invalid response recieved for url: " + mUrl);
                        }
                    } else {
                        // A null redirect or a non-empty one leaves the stored URL unchanged.
                        if (sdkResponse.redirectUrl != null && sdkResponse.redirectUrl.length() == 0) { //is safe
                            final SiteAdvisorManager manager = SiteAdvisorManager.getInstance();
                            manager.setLastKnownSafeURL(resolver.getURL());
                        }
                    }
                }
            } catch (Throwable e) {
                // Any failure, including errors, is logged and not rethrown, so the task simply
                // ends.
                if (Logger.isLoggable(TAG, android.util.Log.ERROR)) {
                    Log.e("Error attempting to resolve: " + mUrl, e);
                }
            }
        }
    }

}
