// Stand-in for the backup store of the command server (the maker's server, not rebuilt), a part
// of CommandServer: it keeps what the phone's backups post and gives it back to a restore.
// A data post ("datapost -f 0 ...", its data the multipart body of the request) carries records,
// one element each (<Sms>, <Contact>, <Call>, <File> with their <Id>): each record the store lacks
// is appended to <dir>/backup_<element>.xml, the data file of that type, and answered
// "<n>,<Id>,1,0" (inserted), one already there "<n>,<Id>,0,1" (duplicate); a file chunk
// ("-f 1", the file's sequence number -n) is appended to <dir>/files/<n> and answered
// "<n>,<n>,1,0". A restore request ("restore -m 1" SMS, "-c 1" contacts; not its ack) is answered
// with the records of that type's data file, encrypted as the server's replies are. What it
// stores and sends is recorded in received.txt ("stored: 2 Sms (3 in all)", "sent back: 3 Sms").
// The store may start with the records of a data file (hold; stubs/data/backup.xml).
package com.ixsarix.standin;

import com.zenrivio.encryption.AESEncryption;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class BackupStore {

    private static final Pattern RECORD = Pattern.compile("<(Sms|Contact|Call|File)>(.*?)</\\1>\\s*", Pattern.DOTALL);

    private static int sSequence = 0;

    private BackupStore() {
    }

    /**
     * The reply to the commands of a request (its body the posted data), or "" when they are
     * neither a data post nor a restore request.
     */
    static synchronized String answer(File dir, String buildTag, String key, String commands, InputStream body)
            throws IOException {
        final String command = commands.split("\n")[0].trim();
        if (command.startsWith("datapost ")) {
            final byte[] data = data(body);
            final String sequence = field(command, "n");
            if ("1".equals(field(command, "f"))) {
                final File file = new File(dir, "files/" + sequence);
                file.getParentFile().mkdirs();
                try (FileOutputStream out = new FileOutputStream(file, true)) {
                    out.write(data);
                }
                return sequence + "," + sequence + ",1,0";
            }
            return store(dir, new String(data, StandardCharsets.UTF_8));
        }
        if (command.startsWith("restore ") && !command.contains(" -y ")) {
            final String type = "1".equals(field(command, "m")) ? "Sms" : "1".equals(field(command, "c")) ? "Contact" : null;
            final List<String> records = null == type ? new ArrayList<String>() : records(new File(dir, "backup_" + type + ".xml"));
            log(dir, "sent back: " + records.size() + " " + type);
            final String sequence = String.format("%03d", ++sSequence % 1000);
            return buildTag + AESEncryption.CBCEncryptAndBase64EncodeString(sequence + String.join("\n", records), key);
        }
        return "";
    }

    /** The store holds the records of the data file too (those it lacks). */
    public static synchronized void hold(File dir, File data) throws IOException {
        final Matcher m = RECORD.matcher(new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8));
        while (m.find()) {
            final File file = new File(dir, "backup_" + m.group(1) + ".xml");
            if (!records(file).contains(m.group().trim())) {
                try (FileOutputStream out = new FileOutputStream(file, true)) {
                    out.write((m.group().trim() + "\n").getBytes(StandardCharsets.UTF_8));
                }
            }
        }
    }

    /** Stores the records of a data post; the reply line of each. */
    private static String store(File dir, String posted) throws IOException {
        final StringBuilder reply = new StringBuilder();
        final Matcher m = RECORD.matcher(posted);
        String type = null;
        int stored = 0;
        while (m.find()) {
            type = m.group(1);
            final File file = new File(dir, "backup_" + type + ".xml");
            final List<String> kept = records(file);
            final String record = m.group().trim();
            final boolean insert = !kept.contains(record);
            if (insert) {
                try (FileOutputStream out = new FileOutputStream(file, true)) {
                    out.write((record + "\n").getBytes(StandardCharsets.UTF_8));
                }
                stored++;
            }
            final Matcher id = Pattern.compile("<Id>(\\d+)</Id>").matcher(record);
            reply.append(kept.size() + 1).append(',').append(id.find() ? id.group(1) : "0")
                    .append(insert ? ",1,0" : ",0,1").append("\r\n");
        }
        if (null != type) {
            log(dir, "stored: " + stored + " " + type + " (" + records(new File(dir, "backup_" + type + ".xml")).size()
                    + " in all)");
        }
        return reply.toString();
    }

    /** The records of a data file. */
    static List<String> records(File file) throws IOException {
        final List<String> records = new ArrayList<String>();
        if (file.exists()) {
            final Matcher m = RECORD.matcher(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            while (m.find()) {
                records.add(m.group().trim());
            }
        }
        return records;
    }

    /** The value of a field "-key value" of a command, or null. */
    private static String field(String command, String key) {
        final Matcher m = Pattern.compile(" -" + key + " (\\S*)").matcher(command);
        return m.find() ? m.group(1) : null;
    }

    /** The data of a multipart body: what lies between its part's header and the closing boundary. */
    private static byte[] data(InputStream body) throws IOException {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final byte[] buffer = new byte[4096];
        for (int n; 0 < (n = body.read(buffer));) {
            bytes.write(buffer, 0, n);
        }
        final byte[] all = bytes.toByteArray();
        final String text = new String(all, StandardCharsets.ISO_8859_1);
        final int start = text.indexOf("\r\n\r\n");
        final int end = text.lastIndexOf("\r\n--");
        if (start < 0 || end < start + 4) {
            return new byte[0];
        }
        return java.util.Arrays.copyOfRange(all, start + 4, end);
    }

    private static void log(File dir, String line) throws IOException {
        try (FileOutputStream received = new FileOutputStream(new File(dir, "received.txt"), true)) {
            received.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        }
    }
}
