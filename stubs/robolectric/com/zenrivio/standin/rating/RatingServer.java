// Stand-in for the URL rating service of web protection on this machine (test sources only; the
// steps' serve:rating and the tests start it): checks each lookup's signature with the partner key
// of the SA settings (src/main/assets/sa_oem.txt) and rates each URL of it from a data file.
package com.zenrivio.standin.rating;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

public final class RatingServer {

    /** The port the SA settings' lookup host names (src/main/assets/sa_oem.txt, SALiveHost). */
    public static final int PORT = 18733;

    private final HttpServer mServer;
    private final File mData;
    private final String mSecret;
    private final List<String> mLookups = Collections.synchronizedList(new ArrayList<String>());

    private RatingServer(HttpServer server, File data, String secret) {
        mServer = server;
        mData = data;
        mSecret = secret;
    }

    /**
     * Starts the server on the port (0: any free one) with the data file: lines "host score
     * categories", the score of the site's reputation and the hex nibbles of its categories.
     */
    public static RatingServer start(int port, File data) throws IOException {
        final Properties settings = new Properties();
        try (InputStream in = new FileInputStream("src/main/assets/sa_oem.txt")) {
            settings.load(in);
        }
        final RatingServer rs = new RatingServer(HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0), data,
                settings.getProperty("SALiveSecretKey"));
        rs.mServer.createContext("/x2", rs::rate);
        rs.mServer.start();
        return rs;
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    /** The URLs rated, in order. */
    public List<String> getLookups() {
        return new ArrayList<String>(mLookups);
    }

    public void stop() {
        mServer.stop(0);
    }

    /** A lookup: the URLs of the body, one a line, each rated by its index in the answer. */
    private void rate(HttpExchange exchange) throws IOException {
        final byte[] body = readAll(exchange.getRequestBody());
        final String query = exchange.getRequestURI().getRawQuery();
        if (null == query || !query.contains("c=" + md5(body))) {
            answer(exchange, 403, "");
            return;
        }
        final StringBuilder json = new StringBuilder("{\"version\":1,\"redirUrl\":\"http://")
                .append("127.0.0.1:").append(getPort()).append("/mprot.html?v=1&ui=0&spid=[<1>]&px=[<2>]&c=0x821&url=[<3>]\",")
                .append("\"response\":{");
        final String[] urls = new String(body, StandardCharsets.UTF_8).split("\n");
        for (int i = 0; i < urls.length; i++) {
            final String[] rating = lookup(urls[i]);
            mLookups.add(urls[i]);
            System.out.println("    rating stand-in: " + urls[i] + " rated " + rating[0]
                    + (rating[1].equals("0") ? "" : ", categories " + rating[1]));
            json.append(0 == i ? "" : ",").append('"').append(i).append("\":{\"score\":")
                    .append(rating[0]).append(",\"mhr\":\"").append(rating[1]).append("\"}");
        }
        answer(exchange, 200, json.append("}}").toString());
    }

    /** The score and categories of the line of the URL's host or nearest parent domain. */
    private String[] lookup(String url) throws IOException {
        String host;
        try {
            host = new URI(url.contains("://") ? url : "http://" + url).getHost();
        } catch (Exception e) {
            host = null;
        }
        String[] best = {"0", "0"};
        int bestLength = -1;
        try (BufferedReader in = new BufferedReader(new FileReader(mData))) {
            for (String line; null != (line = in.readLine()); ) {
                final String[] fields = line.trim().split("\\s+");
                if (line.startsWith("#") || fields.length < 3 || null == host) {
                    continue;
                }
                if ((host.equals(fields[0]) || host.endsWith("." + fields[0]))
                        && fields[0].length() > bestLength) {
                    best = new String[] {fields[1], fields[2]};
                    bestLength = fields[0].length();
                }
            }
        }
        return best;
    }

    private String md5(byte[] body) {
        try {
            final MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(mSecret.getBytes(StandardCharsets.UTF_8));
            final StringBuilder hex = new StringBuilder();
            for (byte b : md5.digest(body)) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final byte[] buffer = new byte[4096];
        for (int read; 0 < (read = in.read(buffer)); ) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    private static void answer(HttpExchange exchange, int code, String text) throws IOException {
        final byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, 0 == bytes.length ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
