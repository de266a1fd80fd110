// Stand-in for the command server (the maker's server that queues commands for the phone; it is
// not rebuilt). It listens on the port of the app's SERVER_URL / SERVER_PT_URL settings
// (build_config.properties: localhost:8080, paths /cmd and /cmdpt) and speaks the protocol of
// MMSServerInterface: a request carries BUILD_TAG + ENC_KEY_ID + the commands (on /cmd encrypted:
// Base64 of AES-CBC with the device's key over a 3-character sequence number and the commands),
// one command a line; a reply is <body>BUILD_TAG + the encrypted sequence number and commands</body>.
// Every command line received is appended to <dir>/received.txt (acks, heartbeats, reports). A
// heartbeat (hb) is answered with the commands listed in <dir>/commands.txt, one a line, which
// are then given out and removed; a user update (uu) is answered with the user's record as the
// server keeps it (the fields received, err 0); anything else gets an empty body.
// It also stands in for the activation server (the OOBE setting activation_url,
// localhost:8080/oobe/activation): a POST of the device's registration (JSON, as
// BackgroundActivationState sends it) is answered from the accounts file (setAccounts; lines
// "<email> <PIN> <licence type> <days>", "*" for a device registered without an email): a known
// email with another PIN is refused (FAILURE_REASON 12), an unknown one is taken as a new
// account; an accepted device gets the key index and key of this server, the licence of its line
// (never a trial or paid one: 1, 3 and 4 are answered as 5, not set) and the email and number it
// gave. Each registration is recorded in received.txt as "activation <email or device>:
// accepted|refused".
// The backups the phone posts and their restore: BackupStore.
package com.ixsarix.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.zenrivio.encryption.AESEncryption;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class CommandServer implements HttpHandler {

    private static CommandServer sRunning;

    private final HttpServer mServer;
    private final File mDir;
    private final String mBuildTag;
    private final String mKeyId;
    private final String mKey;
    private int mSequence = 0;

    private CommandServer(int port, File dir, String buildTag, String keyId, String key) throws IOException {
        mDir = dir;
        mBuildTag = buildTag;
        mKeyId = keyId;
        mKey = key;
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mServer.createContext("/cmd", this);
        mServer.createContext("/oobe/activation", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                activate(exchange);
            }
        });
        mServer.setExecutor(null);
        mServer.start();
    }

    /**
     * Starts the server on the port, keeping its files in dir; a server already running keeps
     * running (with its own settings).
     *
     * @param key the device's key (the hex ENC_KEY the server gave it), for /cmd
     */
    public static synchronized CommandServer start(int port, File dir, String buildTag, String keyId,
            String key) throws IOException {
        if (sRunning == null) {
            dir.mkdirs();
            sRunning = new CommandServer(port, dir, buildTag, keyId, key);
        }
        return sRunning;
    }

    public static synchronized void stop() {
        if (sRunning != null) {
            sRunning.mServer.stop(0);
            sRunning = null;
        }
    }

    public File getCommandsFile() {
        return new File(mDir, "commands.txt");
    }

    public File getReceivedFile() {
        return new File(mDir, "received.txt");
    }

    /** The accounts the activation server knows (see the top); none until set. */
    private File mAccounts;

    public synchronized void setAccounts(File accounts) {
        mAccounts = accounts;
    }

    /** The line of the accounts file for the email ("*" for none), or null. */
    private synchronized String[] account(String email) throws IOException {
        if (null != mAccounts && mAccounts.exists()) {
            for (String line : Files.readAllLines(mAccounts.toPath(), StandardCharsets.UTF_8)) {
                final String[] fields = line.trim().split("\\s+");
                if (4 == fields.length && !line.trim().startsWith("#") && fields[0].equalsIgnoreCase(email)) {
                    return fields;
                }
            }
        }
        return null;
    }

    private void activate(HttpExchange exchange) throws IOException {
        final ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            final byte[] buffer = new byte[4096];
            for (int n; 0 < (n = in.read(buffer));) {
                body.write(buffer, 0, n);
            }
        }
        final JSONObject reply = new JSONObject();
        String who = "device";
        try {
            final JSONObject request = new JSONObject(body.toString("UTF-8"));
            final String email = request.optString("EMAIL", "");
            final String pin = request.optString("PIN", "");
            who = email.isEmpty() ? "device " + request.optString("HARDWARE_ID", "") : email;
            String[] account = account(email.isEmpty() ? "*" : email);
            if (null != account && !email.isEmpty() && !account[1].equals(pin)) {
                reply.put("SUCCESS", "0");
                reply.put("FAILURE_REASON", "12");
            } else {
                if (null == account) {
                    // a new account, with the licence of a device registered without one
                    account = account("*");
                    if (!email.isEmpty()) {
                        try (FileOutputStream out = new FileOutputStream(mAccounts, true)) {
                            out.write(("\n" + email + " " + pin + " " + (null == account ? "5 0"
                                    : account[2] + " " + account[3]) + "\n").getBytes(StandardCharsets.UTF_8));
                        }
                    }
                }
                final long days = null == account ? 0 : Long.parseLong(account[3]);
                reply.put("SUCCESS", "1");
                // no trial or paid licence (1, 3, 4) is handed out: the phone stays unpaid
                final int type = null == account ? 5 : Integer.parseInt(account[2]);
                reply.put("SUBSCRIPTION_TYPE", 2 == type ? 2 : 5);
                reply.put("SUBSCRIPTION_EXPIRY", Long.toString(System.currentTimeMillis() / 1000 + days * 86400));
                reply.put("PIN_HASH", "null");
                reply.put("PIN_CREATED", Boolean.toString(!pin.isEmpty()));
                reply.put("KEY_INDEX", mKeyId);
                reply.put("KEY_SECRET", mKey);
                reply.put("SERVER_SEQ_NO", "null");
                reply.put("CLIENT_SEQ_NO", "null");
                reply.put("MY_ACCOUNT_ID", "null");
                reply.put("BRANDING_ID", "null");
                reply.put("VERIFIED_MSISDN", request.optString("MSISDN", "null"));
                reply.put("DEVICE_EMAIL", email.isEmpty() ? "null" : email);
                reply.put("IS_REACTIVATION", "false");
            }
        } catch (Exception e) {
            try {
                reply.put("SUCCESS", "0");
                reply.put("FAILURE_REASON", "1");
            } catch (org.json.JSONException ignored) {
                // not reached: the keys are strings
            }
        }
        synchronized (this) {
            try (FileOutputStream received = new FileOutputStream(getReceivedFile(), true)) {
                received.write(("activation " + who + ": " + ("1".equals(reply.optString("SUCCESS")) ? "accepted"
                        : "refused") + "\n").getBytes(StandardCharsets.UTF_8));
            }
        }
        final byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        boolean encrypted = !exchange.getRequestURI().getPath().startsWith("/cmdpt");
        String query = exchange.getRequestURI().getRawQuery();
        String message = query == null ? "" : URLDecoder.decode(query, "UTF-8");
        String body = "";
        if (message.startsWith(mBuildTag + mKeyId)) {
            String payload = message.substring((mBuildTag + mKeyId).length());
            if (encrypted) {
                payload = AESEncryption.CBCBase64DecodeAndDecryptString(payload, mKey);
                payload = payload == null || payload.length() < 3 ? "" : payload.substring(3);
            }
            body = answer(payload.split("\n"))
                    + BackupStore.answer(mDir, mBuildTag, mKey, payload, exchange.getRequestBody());
        }
        byte[] reply = ("<body>" + body + "</body>").getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, reply.length);
        OutputStream out = exchange.getResponseBody();
        out.write(reply);
        out.close();
    }

    private synchronized String answer(String[] commands) throws IOException {
        boolean heartbeat = false;
        List<String> queued = new ArrayList<String>();
        try (FileOutputStream received = new FileOutputStream(getReceivedFile(), true)) {
            for (String command : commands) {
                if (command.trim().length() > 0) {
                    received.write((command.trim() + "\n").getBytes(StandardCharsets.UTF_8));
                    heartbeat |= command.trim().startsWith("hb");
                    if ((command.trim() + " ").startsWith("uu ") && !command.contains(" -y ")) {
                        // the user's record: what the update gave
                        queued.add(command.trim() + " -err 0");
                    }
                }
            }
        }
        if (heartbeat && getCommandsFile().exists()) {
            for (String line : Files.readAllLines(getCommandsFile().toPath(), StandardCharsets.UTF_8)) {
                if (line.trim().length() > 0) {
                    queued.add(line.trim());
                }
            }
            getCommandsFile().delete();
        }
        if (queued.isEmpty()) {
            return "";
        }
        String sequence = String.format("%03d", ++mSequence % 1000);
        return mBuildTag + AESEncryption.CBCEncryptAndBase64EncodeString(sequence + String.join("\n", queued), mKey);
    }
}
