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
 * The privacy reputation of an app comes from lines with a kind after the package:
 * {@code package,priv,rating,notable[,summary]} (rating H, M, L or G; notable true or false),
 * {@code package,desc,group,rating,text} (what the app exposes: a group such as CONTACTS or
 * LOCATION, rating R, O, Y or G) and {@code package,adlib,name,rating,text} (a risky ad library).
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

    /** The data file's trust line for the package, split at commas; null when it names none. */
    private String[] lookUp(String pkg) throws IOException {
        List<String[]> lines = lookUp(pkg, null);
        return lines.isEmpty() ? null : lines.get(0);
    }

    /** The data file's lines for the package of that kind (null: its trust line), split at commas. */
    private List<String[]> lookUp(String pkg, String kind) throws IOException {
        List<String[]> found = new ArrayList<String[]>();
        if (!mData.isFile()) {
            return found;
        }
        for (String line : Files.readAllLines(mData.toPath(), StandardCharsets.UTF_8)) {
            String[] parts = line.trim().split("\\s*,\\s*", 5);
            boolean privacy = parts.length > 1 && ("priv".equals(parts[1]) || "desc".equals(parts[1])
                    || "adlib".equals(parts[1]));
            if (!line.trim().startsWith("#") && parts[0].equals(pkg)
                    && (null == kind ? !privacy : parts.length > 3 && kind.equals(parts[1]))) {
                found.add(parts);
            }
        }
        return found;
    }

    /** The privacy reputation of the package (its priv, desc and adlib lines); "" without a priv line. */
    private String privacy(String pkg) throws IOException {
        List<String[]> priv = lookUp(pkg, "priv");
        if (priv.isEmpty()) {
            return "";
        }
        String[] p = priv.get(0);
        StringBuilder out = new StringBuilder("<priv><rating>").append(escape(p[2])).append("</rating><notable>")
                .append(escape(p[3])).append("</notable>");
        if (p.length > 4) {
            out.append("<summary>").append(escape(p[4])).append("</summary>");
        }
        for (String[] d : lookUp(pkg, "desc")) {
            out.append("<prop name=\"").append(escape(d[2])).append("\" group=\"").append(escape(d[2]))
                    .append("\" rating=\"").append(escape(d[3])).append("\">")
                    .append(escape(d.length > 4 ? d[4] : "")).append("</prop>");
        }
        for (String[] a : lookUp(pkg, "adlib")) {
            out.append("<adLib name=\"").append(escape(a[2])).append("\"><rating>").append(escape(a[3]))
                    .append("</rating><prop>").append(escape(a.length > 4 ? a[4] : "")).append("</prop></adLib>");
        }
        return out.append("</priv>").toString();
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
                String trust = "";
                if (entry != null && entry.length >= 2 && !"0".equals(entry[1])) {
                    trust = "<trust><rating>" + escape(entry[1]) + "</rating></trust>";
                }
                String privacy = privacy(pkg);
                if (trust.length() > 0 || privacy.length() > 0) {
                    response.append("<reputation>").append(trust).append(privacy).append("</reputation>");
                }
                response.append("</app>");
                System.out.println("    reputation server: " + pkg + " rated "
                        + (entry != null && entry.length >= 2 ? entry[1] : "0")
                        + (privacy.length() > 0 ? ", privacy " + lookUp(pkg, "priv").get(0)[2] : ""));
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
