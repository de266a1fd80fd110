// Stand-in for the carrier build's update catalog server on this machine (test sources only; the steps' serve:catalog and the tests start it): serves the catalog properties file of the data.
package com.jalmelio.standin;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * GET /sbm/vsm/catalog.properties answers the data file (the newest build's VERSION code and the
 * URL it is downloaded from), read at each request; 404 for any other path or while it is missing.
 */
public final class CatalogServer {
    /** The port the build's CATALOG_URL names. */
    public static final int PORT = 8086;

    private final HttpServer mServer;

    private CatalogServer(HttpServer server) {
        mServer = server;
    }

    /** Starts the server on the port (0: any free one) with the data file. */
    public static CatalogServer start(int port, final File data) throws IOException {
        CatalogServer cs = new CatalogServer(
                HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0));
        cs.mServer.createContext("/", exchange -> {
            boolean found = exchange.getRequestURI().getPath().equals("/sbm/vsm/catalog.properties") && data.isFile();
            byte[] out = found ? Files.readAllBytes(data.toPath()) : new byte[0];
            System.out.println("    catalog server: " + exchange.getRequestURI().getPath()
                    + (found ? " served" : " not found"));
            exchange.sendResponseHeaders(found ? 200 : 404, found ? out.length : -1);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        });
        cs.mServer.start();
        return cs;
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }
}
