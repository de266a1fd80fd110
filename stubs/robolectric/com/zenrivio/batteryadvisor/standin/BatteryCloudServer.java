// Stand-in for the cloud battery-data server on this machine (test sources only; the steps' serve:battery and the tests start it): answers the apps' battery figures and the device model's drain rate from a data file and takes the battery reports.
package com.zenrivio.batteryadvisor.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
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
import java.util.Collections;
import java.util.List;

/**
 * The three requests of the battery clients (the addresses of the stores ba.cloud.lookup,
 * ba.drainrate.lookup and ba.cloud.report, whose defaults name this server):
 * <ul>
 * <li>POST /rep/v1/models/{model}/apps with {@code {apps:[{pack,ver}],deviceid,cname}}: each app
 * is answered from the data file's "apps" ({@code {respCode:200,mean,stdDev,pack,ver,rating}}), an
 * app the file does not name with respCode 204;</li>
 * <li>GET /rep/v1/{deviceid}/{package}/models/{model}/battery: the "drain" object of the data file
 * for the model ({@code {mean,stdDev}}), or its "default" one;</li>
 * <li>POST /rep/v1/devices/{deviceid}/battery/status: the battery report, kept and answered 200.</li>
 * </ul>
 * The data file is JSON, read at each request: {@code {"apps":{package:{mean,stdDev,rating}},
 * "drain":{model or "default":{mean,stdDev}}}}. Each request is printed as it is answered.
 */
public final class BatteryCloudServer {
    /** The port the addresses in the battery stores' defaults (attributes_mms) name. */
    public static final int PORT = 8084;

    private final HttpServer mServer;
    private final File mData;
    private final List<String> mReports = Collections.synchronizedList(new ArrayList<String>());

    private BatteryCloudServer(HttpServer server, File data) {
        mServer = server;
        mData = data;
    }

    /** Starts the server on the port (0: any free one) with the data file. */
    public static BatteryCloudServer start(int port, File data) throws IOException {
        final BatteryCloudServer bs = new BatteryCloudServer(
                HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0), data);
        bs.mServer.createContext("/rep/v1/", exchange -> bs.answer(exchange));
        bs.mServer.start();
        return bs;
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    /** The battery reports received, in order. */
    public List<String> getReports() {
        return new ArrayList<String>(mReports);
    }

    public void stop() {
        mServer.stop(0);
    }

    private static String read(InputStream in) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final byte[] buf = new byte[4096];
        for (int n = in.read(buf); 0 <= n; n = in.read(buf)) {
            out.write(buf, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private void answer(HttpExchange exchange) throws IOException {
        try {
            final String path = exchange.getRequestURI().getPath();
            final String[] parts = path.substring("/rep/v1/".length()).split("/");
            final String body = read(exchange.getRequestBody());
            final JSONObject data = new JSONObject(new String(Files.readAllBytes(mData.toPath()),
                    StandardCharsets.UTF_8));
            if (3 == parts.length && "models".equals(parts[0]) && "apps".equals(parts[2])) {
                final JSONObject known = data.optJSONObject("apps");
                final JSONArray asked = new JSONObject(body).getJSONArray("apps");
                final JSONArray apps = new JSONArray();
                for (int i = 0; i < asked.length(); i++) {
                    final String pack = asked.getJSONObject(i).getString("pack");
                    final JSONObject figures = null == known ? null : known.optJSONObject(pack);
                    final JSONObject app = new JSONObject().put("pack", pack)
                            .put("ver", asked.getJSONObject(i).getInt("ver"))
                            .put("respCode", null == figures ? 204 : 200);
                    if (null != figures) {
                        app.put("mean", figures.getDouble("mean")).put("stdDev", figures.getDouble("stdDev"))
                                .put("rating", figures.getDouble("rating"));
                    }
                    apps.put(app);
                }
                System.out.println("    battery server: figures of " + asked.length() + " apps for model " + parts[1]);
                send(exchange, 200, new JSONObject().put("apps", apps).toString());
            } else if (5 == parts.length && "models".equals(parts[2]) && "battery".equals(parts[4])) {
                final JSONObject drain = data.getJSONObject("drain");
                final JSONObject rate = drain.has(parts[3]) ? drain.getJSONObject(parts[3])
                        : drain.getJSONObject("default");
                System.out.println("    battery server: drain rate for model " + parts[3]);
                send(exchange, 200, rate.toString());
            } else if (4 == parts.length && "devices".equals(parts[0]) && "status".equals(parts[3])) {
                mReports.add(body);
                System.out.println("    battery server: battery report of device " + parts[1] + ": " + body);
                send(exchange, 200, "");
            } else {
                send(exchange, 404, "");
            }
        } catch (JSONException e) {
            send(exchange, 400, "");
        }
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, 0 == bytes.length ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
