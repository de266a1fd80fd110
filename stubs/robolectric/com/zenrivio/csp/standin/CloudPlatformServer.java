// Stand-in for the cloud platform (CSP) servers on this machine (test sources only; the steps'
// serve:csp and the tests start it): enrolment, service discovery, the policy server (its policy
// from a data file) and the servers the SDK uploads to. The enrolment and service discovery
// addresses are constants of the SDK (https://enrollment... and https://servicediscovery... for
// the environment set); starting the stand-in routes those hosts to it, as hosts entries would.
package com.zenrivio.csp.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.zenrivio.standin.HostRoutes;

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
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

/**
 * The requests, each a POST of JSON:
 * <ul>
 * <li>/enroll ({"enroll_request":{"hw_id","new_nonce",...}}): the client id of the hardware id
 * ("CSP-" and the first 12 hex digits of its SHA-1), the request's new nonce, valid 30 days;</li>
 * <li>/applicationurls ({"app_list":[{"application_id"}],"client_id",...}): the service
 * discovery answer for the first app, valid a day: the servers policy, msg, commandtracker,
 * dataanalytics, dataanalyticsflume and globalservice, each at /name/ on this server;</li>
 * <li>/policy/Policy/GetConfig ({"app_id",...}): the data file's policy, read at each request
 * ({"policy_id","policy_version","policy_general_settings":{...}});</li>
 * <li>any other path (event uploads, message status, channel keys): kept and answered "{}".</li>
 * </ul>
 * Each request is kept ("path body") and printed as "CSP server: ..." with what it was answered.
 */
public final class CloudPlatformServer {
    /** The port the service discovery answer names and the SDK's hosts are routed to. */
    public static final int PORT = 8091;

    private static final String[] HOSTS = {
        "enrollment.ccs.sdvendor-com.example", "servicediscovery.ccs.sdvendor-com.example",
    };
    private static final String[] SERVERS = {
        "policy", "msg", "commandtracker", "dataanalytics", "dataanalyticsflume", "globalservice",
    };
    private static final long DAY = 24 * 60 * 60;

    private final HttpServer mServer;
    private final File mPolicy;
    private final List<String> mReceived = new ArrayList<String>();

    private CloudPlatformServer(HttpServer server, File policy) {
        mServer = server;
        mPolicy = policy;
    }

    /** Starts the server on the port (0: any free one) with the policy data file. */
    public static CloudPlatformServer start(int port, File policy) throws IOException {
        final CloudPlatformServer server = new CloudPlatformServer(
                HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0), policy);
        server.mServer.createContext("/", server::answer);
        server.mServer.start();
        for (String host : HOSTS) {
            HostRoutes.route(host, server.getPort());
        }
        return server;
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    /** The requests received so far ("path body"), in order. */
    public List<String> getReceived() {
        synchronized (mReceived) {
            return new ArrayList<String>(mReceived);
        }
    }

    private void answer(HttpExchange exchange) throws IOException {
        final String path = exchange.getRequestURI().getPath();
        final String body = read(exchange.getRequestBody());
        synchronized (mReceived) {
            mReceived.add(path + " " + body);
        }
        String answer;
        try {
            final JSONObject request = body.trim().startsWith("{") ? new JSONObject(body) : new JSONObject();
            if (path.endsWith("/enroll")) {
                answer = enroll(request.optJSONObject("enroll_request"));
            } else if (path.endsWith("/applicationurls")) {
                answer = discover(request);
            } else if (path.endsWith("/Policy/GetConfig")) {
                answer = new String(Files.readAllBytes(mPolicy.toPath()), StandardCharsets.UTF_8).trim();
                final JSONObject policy = new JSONObject(answer);
                print(path + ": policy " + policy.optString("policy_id") + " version "
                        + policy.optString("policy_version") + " for " + request.optString("app_id"));
            } else {
                answer = "{}";
                print(path + ": " + body.trim());
            }
        } catch (JSONException e) {
            answer = "{}";
            print(path + ": not JSON: " + body.trim());
        }
        final byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String enroll(JSONObject request) throws JSONException {
        final JSONObject device = null == request ? new JSONObject() : request;
        final String clientId = "CSP-" + sha1(device.optString("hw_id")).substring(0, 12);
        print("/enroll: device " + device.optString("hw_id") + " enrolled as " + clientId);
        return new JSONObject().put("client_id", clientId).put("nonce", device.optString("new_nonce"))
                .put("ttl", String.valueOf(now() + 30 * DAY)).toString();
    }

    private String discover(JSONObject request) throws JSONException {
        final JSONArray apps = request.optJSONArray("app_list");
        final String appId = null == apps || null == apps.optJSONObject(0) ? ""
                : apps.optJSONObject(0).optString("application_id");
        final JSONArray urls = new JSONArray();
        for (String server : SERVERS) {
            urls.put(new JSONObject().put("service_name", server)
                    .put("primary_url", "http://127.0.0.1:" + getPort() + "/" + server + "/").put("secondary_url", ""));
        }
        print("/applicationurls: servers for " + appId + " (client " + request.optString("client_id") + ")");
        return new JSONObject().put("application_id", appId).put("ttl", String.valueOf(now() + DAY))
                .put("profile_status", "active").put("urls", urls).toString();
    }

    private static long now() {
        return System.currentTimeMillis() / 1000L;
    }

    private static void print(String line) {
        System.out.println("    CSP server: " + line);
    }

    private static String sha1(String text) {
        try {
            final StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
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
