// Stand-in for the dynamic branding servers on this machine (test sources only; the steps'
// serve:branding and the tests start it): answers the primary request with the branding content,
// a zip of the files of a data folder, and the secondary request with "no content".
package com.zenrivio.dynamicbranding.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The branding requests (the addresses of the storage branding.cfg, whose defaults name this
 * server) are POSTs of a JSON object with the request's entries (locale, branding_id, ...):
 * <ul>
 * <li>/branding: when the data folder holds files, 200 with Content-Type
 * application/octet-stream and a zip of its files (config_info.txt, provision_info.txt,
 * general_info.txt: each a JSON object on its first line); else 200 text/plain
 * {"ErrorCode":6} (no provision for the request);</li>
 * <li>/resource: 200 text/plain {"ErrorCode":9} (no secondary content).</li>
 * </ul>
 * The folder is read at each request. Each request is kept and printed with its answer.
 */
public final class BrandingServer {
    /** The port of the branding addresses in the storage's defaults (attributes_mms). */
    public static final int PORT = 8093;

    private final HttpServer mServer;
    private final File mData;
    private final List<JSONObject> mRequests = new ArrayList<JSONObject>();

    private BrandingServer(HttpServer server, File data) {
        mServer = server;
        mData = data;
    }

    /** Starts the server on the port (0: any free one) with the data folder. */
    public static BrandingServer start(int port, File data) throws IOException {
        final BrandingServer server = new BrandingServer(
                HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0), data);
        server.mServer.createContext("/", server::answer);
        server.mServer.start();
        return server;
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    /** The requests' entries received so far, in order. */
    public List<JSONObject> getRequests() {
        synchronized (mRequests) {
            return new ArrayList<JSONObject>(mRequests);
        }
    }

    private void answer(HttpExchange exchange) throws IOException {
        final String path = exchange.getRequestURI().getPath();
        JSONObject request;
        try {
            request = new JSONObject(read(exchange.getRequestBody()));
        } catch (JSONException e) {
            request = new JSONObject();
        }
        synchronized (mRequests) {
            mRequests.add(request);
        }
        final File[] files = mData.listFiles(File::isFile);
        if (path.endsWith("/branding") && null != files && 0 < files.length) {
            Arrays.sort(files);
            final ByteArrayOutputStream zip = new ByteArrayOutputStream();
            final StringBuilder names = new StringBuilder();
            try (ZipOutputStream out = new ZipOutputStream(zip)) {
                for (File file : files) {
                    out.putNextEntry(new ZipEntry(file.getName()));
                    out.write(Files.readAllBytes(file.toPath()));
                    out.closeEntry();
                    names.append(0 == names.length() ? "" : ", ").append(file.getName());
                }
            }
            System.out.println("    branding server: " + path + " " + request + " -> content " + names);
            send(exchange, "application/octet-stream", zip.toByteArray());
        } else {
            final int error = path.endsWith("/branding") ? 6 : 9;
            System.out.println("    branding server: " + path + " " + request + " -> ErrorCode " + error);
            send(exchange, "text/plain", ("{\"ErrorCode\":" + error + "}\n").getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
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
