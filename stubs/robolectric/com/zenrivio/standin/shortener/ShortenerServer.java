// Stand-in for the URL shortener of the share prompt on this machine (test sources only; the
// steps' serve:shortener and the tests start it): answers GET <path>?input_url=<url>&format=text
// (share.ShareUrlShortener, storage share.cfg's share_short_link) with the short link of the URL
// from a data file, and a new one for a URL the file lacks; GET /<code> redirects to the long URL.
package com.zenrivio.standin.shortener;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public final class ShortenerServer {

    /** The port of the shortener address in the share settings (res/raw/attributes_mms.xml). */
    public static final int PORT = 18734;

    private final HttpServer mServer;
    /** Long URL to code, the data file's links first, then those made while it runs. */
    private final Map<String, String> mCodes = new LinkedHashMap<>();

    private ShortenerServer(HttpServer server) {
        mServer = server;
    }

    /**
     * Starts the server on the port (0: any free one) with the data file: lines "code long-url",
     * the short links already made.
     */
    public static ShortenerServer start(int port, File data) throws IOException {
        final ShortenerServer server = new ShortenerServer(HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0));
        try (BufferedReader in = new BufferedReader(new FileReader(data))) {
            for (String line; null != (line = in.readLine()); ) {
                final String[] fields = line.trim().split("\\s+", 2);
                if (!line.startsWith("#") && 2 == fields.length) {
                    server.mCodes.put(fields[1], fields[0]);
                }
            }
        }
        server.mServer.createContext("/", server::handle);
        server.mServer.start();
        return server;
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        final String query = exchange.getRequestURI().getRawQuery();
        final String url = null == query ? null : parameter(query, "input_url");
        if (null != url) {
            String code;
            synchronized (mCodes) {
                code = mCodes.get(url);
                if (null == code) {
                    code = Integer.toString(mCodes.size() + 1, 36);
                    mCodes.put(url, code);
                }
            }
            final String shortUrl = "http://127.0.0.1:" + getPort() + "/" + code;
            System.out.println("    shortener stand-in: " + url + " -> " + shortUrl);
            answer(exchange, 200, shortUrl + "\n");
            return;
        }
        final String code = exchange.getRequestURI().getPath().substring(1);
        synchronized (mCodes) {
            for (Map.Entry<String, String> link : mCodes.entrySet()) {
                if (link.getValue().equals(code)) {
                    exchange.getResponseHeaders().set("Location", link.getKey());
                    answer(exchange, 302, "");
                    return;
                }
            }
        }
        answer(exchange, 404, "");
    }

    private static String parameter(String query, String name) {
        for (String pair : query.split("&")) {
            if (pair.startsWith(name + "=")) {
                return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    private static void answer(HttpExchange exchange, int code, String text) throws IOException {
        final byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain");
        exchange.sendResponseHeaders(code, 0 == bytes.length ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
