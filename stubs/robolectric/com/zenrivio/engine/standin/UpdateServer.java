// Stand-in for the engine's signature update server on this machine (test sources only; the steps' serve:update and the tests start it): serves a signature list file as the SDB update.
package com.zenrivio.engine.standin;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * GET /update/sdb answers the data file (a signature list in the format ShadowMCSEngineBase reads),
 * read at each request; 404 while it is missing. /update/mcs, the engine binary, is never served.
 */
public final class UpdateServer {
    /** The port the update URLs of res/raw/vsm_mcscfg name. */
    public static final int PORT = 8082;

    private final HttpServer mServer;

    private UpdateServer(HttpServer server) {
        mServer = server;
    }

    /** Starts the server on the port (0: any free one) with the data file. */
    public static UpdateServer start(int port, final File data) throws IOException {
        UpdateServer us = new UpdateServer(
                HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0));
        us.mServer.createContext("/update/", exchange -> {
            boolean sdb = exchange.getRequestURI().getPath().equals("/update/sdb") && data.isFile();
            byte[] out = sdb ? Files.readAllBytes(data.toPath()) : new byte[0];
            System.out.println("    update server: " + exchange.getRequestURI().getPath()
                    + (sdb ? " served " + out.length + " bytes" : " not found"));
            exchange.sendResponseHeaders(sdb ? 200 : 404, sdb ? out.length : -1);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        });
        us.mServer.start();
        return us;
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }
}
