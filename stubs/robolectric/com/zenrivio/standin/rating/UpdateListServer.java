// Stand-in for web protection's list update server on this machine (test sources only; the steps'
// serve:salists and the tests start it): serves the update index and each list's package (its
// files zipped, signed with the key whose public half is the app's asset sa_salive_key.der) from a
// data directory. The update URL is a constant of the app's code (https://updates.example/...):
// starting the stand-in routes that host to it, as a hosts entry would; other hosts go their way.
package com.zenrivio.standin.rating;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class UpdateListServer {

    private static final String HOST = "updates.example";
    private static final String PATH = "/products/SA/mobile/droid/updates/standalone/";
    /** The port the update host is routed to (process-wide, as the routing is). */
    private static final String PORT_PROPERTY = "standin.sa.updates.port";

    private final HttpServer mServer;
    private final File mData;
    private final List<String> mServed = Collections.synchronizedList(new ArrayList<String>());

    private UpdateListServer(HttpServer server, File data) {
        mServer = server;
        mData = data;
    }

    /**
     * Starts the server on a free port with the data directory: "index" (the update index, as
     * served) and one directory per list, whose files its package holds.
     */
    public static UpdateListServer start(File data) throws IOException {
        final UpdateListServer us = new UpdateListServer(HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0), data);
        us.mServer.createContext(PATH, us::serve);
        us.mServer.start();
        System.setProperty(PORT_PROPERTY, Integer.toString(us.mServer.getAddress().getPort()));
        route();
        return us;
    }

    /** The paths served, in order. */
    public List<String> getServed() {
        return new ArrayList<String>(mServed);
    }

    public void stop() {
        mServer.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        final String name = exchange.getRequestURI().getPath().substring(PATH.length());
        byte[] body = null;
        if ("index".equals(name)) {
            body = Files.readAllBytes(new File(mData, "index").toPath());
        } else if (name.endsWith(".pkg") && new File(mData, name.substring(0, name.length() - 4)).isDirectory()) {
            body = signed(zip(new File(mData, name.substring(0, name.length() - 4))));
        }
        mServed.add(name);
        System.out.println("    update stand-in: " + name + (null == body ? " not found" : " served"));
        exchange.sendResponseHeaders(null == body ? 404 : 200, null == body ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (null != body) {
                out.write(body);
            }
        }
    }

    private static byte[] zip(File dir) throws IOException {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (File file : dir.listFiles()) {
                zip.putNextEntry(new ZipEntry(file.getName()));
                zip.write(Files.readAllBytes(file.toPath()));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    /** The content, its SHA1withRSA signature, and the signature's length plus 4 (little-endian). */
    private byte[] signed(byte[] content) throws IOException {
        try {
            final Signature signer = Signature.getInstance("SHA1withRSA");
            signer.initSign(KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(
                    Files.readAllBytes(new File(mData.getParentFile(), "sa_update_key.pk8").toPath()))));
            signer.update(content);
            final byte[] signature = signer.sign();
            final int length = signature.length + 4;
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(content);
            out.write(signature);
            out.write(new byte[] {(byte) length, (byte) (length >> 8), (byte) (length >> 16), (byte) (length >> 24)});
            return out.toByteArray();
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /**
     * Routes https URLs of the update host to the stand-in's port (plain http on this machine);
     * other https URLs keep the default handler (HostRoutes: the JVM takes one handler factory).
     */
    private static void route() {
        com.zenrivio.standin.HostRoutes.route(HOST, Integer.parseInt(System.getProperty(PORT_PROPERTY)));
    }
}
