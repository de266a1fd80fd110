// Stand-in for the command server (the maker's server that queues commands for the phone; it is
// not rebuilt). It listens on the port of the app's SERVER_URL / SERVER_PT_URL settings
// (build_config.properties: localhost:8080, paths /cmd and /cmdpt) and speaks the protocol of
// MMSServerInterface: a request carries BUILD_TAG + ENC_KEY_ID + the commands (on /cmd encrypted:
// Base64 of AES-CBC with the device's key over a 3-character sequence number and the commands),
// one command a line; a reply is <body>BUILD_TAG + the encrypted sequence number and commands</body>.
// Every command line received is appended to <dir>/received.txt (acks, heartbeats, reports). A
// heartbeat (hb) is answered with the commands listed in <dir>/commands.txt, one a line, which
// are then given out and removed; anything else gets an empty body.
// The backups the phone posts and their restore: BackupStore.
package com.ixsarix.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.zenrivio.encryption.AESEncryption;

import java.io.File;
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
        try (FileOutputStream received = new FileOutputStream(getReceivedFile(), true)) {
            for (String command : commands) {
                if (command.trim().length() > 0) {
                    received.write((command.trim() + "\n").getBytes(StandardCharsets.UTF_8));
                    heartbeat |= command.trim().startsWith("hb");
                }
            }
        }
        List<String> queued = new ArrayList<String>();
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
