// Stand-in for the report collectors on this machine (test sources only; the steps' serve:collector
// and the tests start it): the analytics hits the telemetry sink posts (asset
// analytics.configuration) and the reports of the CDW channel (storage report.cdw: the history
// reports and the instrumentation report). It takes each POST, answers 200, keeps it and prints it.
package com.zenrivio.report.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The collector's paths are those of its addresses in the settings: /analytics (a hit, a JSON
 * object of the hit's fields), /analytics/user (a user attribute), /cdw/history (one CDW history
 * report) and /cdw/instrumentation (the CDW instrumentation report). Each request received is kept
 * as "path body" and printed as "report collector: path body".
 */
public final class ReportCollector {
    /** The port of the collector's addresses in the settings. */
    public static final int PORT = 8092;

    private final HttpServer mServer;
    private final List<String> mReceived = new ArrayList<String>();

    private ReportCollector(HttpServer server) {
        mServer = server;
    }

    /** Starts the collector on the port (0: any free one). */
    public static ReportCollector start(int port) throws IOException {
        final ReportCollector collector = new ReportCollector(
                HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0));
        collector.mServer.createContext("/", collector::take);
        collector.mServer.start();
        return collector;
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    /** What was received so far ("path body"), in order. */
    public List<String> getReceived() {
        synchronized (mReceived) {
            return new ArrayList<String>(mReceived);
        }
    }

    /** Waits up to the time given for a request whose line holds the text; returns it or null. */
    public String await(String text, long millis) throws InterruptedException {
        final long end = System.currentTimeMillis() + millis;
        synchronized (mReceived) {
            for (int seen = 0;;) {
                for (; seen < mReceived.size(); seen++) {
                    if (mReceived.get(seen).contains(text)) {
                        return mReceived.get(seen);
                    }
                }
                final long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return null;
                }
                mReceived.wait(left);
            }
        }
    }

    private void take(HttpExchange exchange) throws IOException {
        final String line = exchange.getRequestURI().getPath() + " " + read(exchange.getRequestBody()).trim();
        System.out.println("    report collector: " + line);
        synchronized (mReceived) {
            mReceived.add(line);
            mReceived.notifyAll();
        }
        exchange.sendResponseHeaders(200, -1);
        exchange.close();
    }

    private static String read(InputStream in) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final byte[] buf = new byte[4096];
        for (int n = in.read(buf); 0 <= n; n = in.read(buf)) {
            out.write(buf, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
