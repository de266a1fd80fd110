// Stand-in for the cloud reputation server on this machine (test sources only; the steps' serve:reputation and the tests start it): answers app reputation queries from a data file and takes the action and infection reports.
package com.zenrivio.cloudscan.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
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
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * POST /aa is a reputation query ({@code <request>} with one {@code <app>} per package, its
 * {@code <name>}, {@code <ver>}, {@code <hash>}, {@code <size>}); each app is answered from the
 * data file, read at each query. Data file lines: {@code package,rating[,malware name,malware type]}
 * where rating is H, M, L or G (the trust rating letters the client parses) or 0 for none; '#'
 * starts a comment. An app the file does not name, or rated 0, gets no trust rating (clean).
 * POST /ac (action reports) and /det (infection reports) are kept and answered 200, so the client
 * deletes them.
 */
public final class ReputationServer {
    /** The port the app's cloud scan setting (attributes, node com.zenrivio.cloudscan) names. */
    public static final int PORT = 8081;

    private final HttpServer mServer;
    private final File mData;
    private final List<String> mReports = Collections.synchronizedList(new ArrayList<String>());

    private ReputationServer(HttpServer server, File data) {
        mServer = server;
        mData = data;
    }

    /** Starts the server on the port (0: any free one) with the data file. */
    public static ReputationServer start(int port, File data) throws IOException {
        final ReputationServer rs = new ReputationServer(
                HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0), data);
        rs.mServer.createContext("/aa", exchange -> rs.answer(exchange));
        rs.mServer.createContext("/ac", exchange -> rs.keep("action report", exchange));
        rs.mServer.createContext("/det", exchange -> rs.keep("infection report", exchange));
        rs.mServer.start();
        return rs;
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    /** The report bodies received, in order. */
    public List<String> getReports() {
        return new ArrayList<String>(mReports);
    }

    public void stop() {
        mServer.stop(0);
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toString("UTF-8");
    }

    private static void reply(HttpExchange exchange, int code, String body) throws IOException {
        byte[] out = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(code, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private static String text(Element app, String tag) {
        NodeList list = app.getElementsByTagName(tag);
        return list.getLength() > 0 ? list.item(0).getTextContent().trim() : "";
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** The data file's line for the package, split at commas; null when it names none. */
    private String[] lookUp(String pkg) throws IOException {
        if (!mData.isFile()) {
            return null;
        }
        for (String line : Files.readAllLines(mData.toPath(), StandardCharsets.UTF_8)) {
            String[] parts = line.trim().split("\\s*,\\s*");
            if (!line.trim().startsWith("#") && parts[0].equals(pkg)) {
                return parts;
            }
        }
        return null;
    }

    private void answer(HttpExchange exchange) throws IOException {
        try {
            Document request = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(
                    new ByteArrayInputStream(read(exchange.getRequestBody()).getBytes(StandardCharsets.UTF_8)));
            StringBuilder response = new StringBuilder("<response>");
            NodeList apps = request.getElementsByTagName("app");
            for (int i = 0; i < apps.getLength(); i++) {
                Element app = (Element) apps.item(i);
                String pkg = text(app, "name");
                String[] entry = lookUp(pkg);
                response.append("<app name=\"").append(escape(pkg)).append("\" ver=\"")
                        .append(escape(text(app, "ver"))).append("\" size=\"").append(escape(text(app, "size")))
                        .append('"');
                if (text(app, "hash").length() > 0) {
                    response.append(" hash=\"").append(escape(text(app, "hash"))).append('"');
                }
                response.append("><result>0</result>");
                if (entry != null && entry.length >= 4) {
                    response.append("<prop name=\"mwname\">").append(escape(entry[2])).append("</prop>")
                            .append("<prop name=\"mwtype\">").append(escape(entry[3])).append("</prop>");
                }
                if (entry != null && entry.length >= 2 && !"0".equals(entry[1])) {
                    response.append("<reputation><trust><rating>").append(escape(entry[1]))
                            .append("</rating></trust></reputation>");
                }
                response.append("</app>");
                System.out.println("    reputation server: " + pkg + " rated "
                        + (entry != null && entry.length >= 2 ? entry[1] : "0"));
            }
            reply(exchange, 200, response.append("</response>").toString());
        } catch (Exception e) {
            reply(exchange, 400, "<response><error code=\"1\">" + escape(String.valueOf(e.getMessage()))
                    + "</error></response>");
        }
    }

    private void keep(String kind, HttpExchange exchange) throws IOException {
        String body = read(exchange.getRequestBody());
        mReports.add(body);
        System.out.println("    reputation server: " + kind + " " + body.length() + " bytes");
        reply(exchange, 200, "<response/>");
    }
}
