/*
 * Creates requests that all share one connection handler and one pair of timeouts. The constructor
 * decides whether requests are synchronous or asynchronous, and newRequest returns the matching
 * request type.
 */
package com.zenrivio.android.salive.net;

import com.zenrivio.wp.sdk.IHttpRequest;
import com.zenrivio.wp.sdk.IHttpRequestFactory;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HttpRequestFactory implements IHttpRequestFactory {

    private final boolean supportsAsync;

    private final int connectionTimeoutMilliseconds;

    private final HttpConnectionHandler connectionHandler;

    private final int connectionReadTimeoutMilliseconds;

    public HttpRequestFactory(int connectionTimeoutMilliseconds,
            int connectionReadTimeoutMilliseconds) {

        // Passes -1, which selects synchronous requests.
        this(-1, connectionTimeoutMilliseconds, connectionReadTimeoutMilliseconds);
    }

    /**
     * An asyncOperationId of -1 creates synchronous requests.
     */
    public HttpRequestFactory(int asyncOperationId,
            int connectionTimeoutMilliseconds, int connectionReadTimeoutMilliseconds) {
        // The identifier is used only to choose the mode and is not stored; any value other than
        // -1 sets up a fixed pool of three threads for the handler.
        if (asyncOperationId == -1) {
            this.supportsAsync = false;
            this.connectionHandler = new HttpConnectionHandler(-1);
        } else {
            final ExecutorService exeService = Executors.newFixedThreadPool(3);
            this.supportsAsync = true;
            this.connectionHandler = new HttpConnectionHandler(-1, exeService);
        }

        this.connectionTimeoutMilliseconds = connectionTimeoutMilliseconds;
        this.connectionReadTimeoutMilliseconds = connectionReadTimeoutMilliseconds;
    }

    @Override
    public IHttpRequest newRequest() {
        // Each call returns a new request object, but every request shares the same handler and,
        // in asynchronous mode, its thread pool.
        return this.supportsAsync ? (IHttpRequest) new AsyncHttpRequest(
                this.connectionHandler, this.connectionTimeoutMilliseconds,
                this.connectionReadTimeoutMilliseconds) : (IHttpRequest) new HttpRequest(this.connectionHandler,
                this.connectionTimeoutMilliseconds, this.connectionReadTimeoutMilliseconds);
    }
}
