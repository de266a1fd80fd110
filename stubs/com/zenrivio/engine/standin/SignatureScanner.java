// Stand-in for the native MCS scan engine (JNI library "mcseng", not shipped): scans files, APKs and data against a plain signature list.
package com.zenrivio.engine.standin;

import com.intel.android.log.Logger;
import com.zenrivio.dsf.common.ContentType;
import com.zenrivio.dsf.scan.core.InfectedObj;
import com.zenrivio.dsf.scan.core.ObjectScanner;
import com.zenrivio.dsf.scan.core.ScanObj;
import com.zenrivio.dsf.scan.core.Threat;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Reads the bytes of each object (its data, or the file its URI names) and reports every signature
 * whose byte pattern occurs in them. Signature file lines: {@code name,type,hexbytes}, where type is
 * a {@link Threat.Type} name; blank lines and lines starting with '#' are skipped.
 */
public class SignatureScanner implements ObjectScanner {
    private static final String TAG = "SignatureScanner";
    private static final int BUFFER_SIZE = 64 * 1024;

    public static final class Signature {
        public final String name;
        public final Threat.Type type;
        public final byte[] pattern;

        public Signature(String name, Threat.Type type, byte[] pattern) {
            this.name = name;
            this.type = type;
            this.pattern = pattern;
        }
    }

    private final List<Signature> mSignatures;
    private final int mWeight;
    private final List<String> mSupportedContentTypes = new ArrayList<String>(ContentType.getAllTypeStrings());
    private ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    private volatile ScanCB mScanCB = null;

    public SignatureScanner(List<Signature> signatures, int weight) {
        mSignatures = new ArrayList<Signature>(signatures);
        mWeight = weight;
    }

    /**
     * A missing signature file gives an empty list, so every object scans clean.
     */
    public static List<Signature> load(File file) throws IOException {
        List<Signature> list = new ArrayList<Signature>();
        if (file == null || !file.exists()) {
            return list;
        }
        BufferedReader reader = new BufferedReader(new FileReader(file));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.length() == 0 || line.startsWith("#")) {
                    continue;
                }
                String[] parts = line.split(",");
                if (parts.length != 3 || parts[2].trim().length() == 0 || parts[2].trim().length() % 2 != 0) {
                    Logger.warn(TAG, "Bad signature line: " + line);
                    continue;
                }
                Threat.Type type = Threat.Type.getType(parts[1].trim());
                list.add(new Signature(parts[0].trim(), (type != null) ? type : Threat.Type.Other,
                        hexToBytes(parts[2].trim())));
            }
        } finally {
            reader.close();
        }
        return list;
    }

    private static byte[] hexToBytes(String hex) {
        byte[] out = new byte[hex.length() / 2];
        for (int i = 0; i < out.length; i++) {
            out[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return out;
    }

    private static boolean matchesAt(byte[] buf, int pos, byte[] pattern) {
        for (int j = 0; j < pattern.length; j++) {
            if (buf[pos + j] != pattern[j]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Streams the input once; consecutive buffers overlap by the longest pattern less one byte so a
     * match across a buffer boundary is found.
     */
    List<Signature> match(InputStream in) throws IOException {
        List<Signature> found = new ArrayList<Signature>();
        int maxLen = 1;
        for (Signature s : mSignatures) {
            maxLen = Math.max(maxLen, s.pattern.length);
        }
        byte[] buf = new byte[BUFFER_SIZE + maxLen];
        int kept = 0;
        int read;
        while ((read = in.read(buf, kept, BUFFER_SIZE)) > 0) {
            int len = kept + read;
            for (Signature s : mSignatures) {
                if (found.contains(s)) {
                    continue;
                }
                for (int i = 0; i + s.pattern.length <= len; i++) {
                    if (matchesAt(buf, i, s.pattern)) {
                        found.add(s);
                        break;
                    }
                }
            }
            kept = Math.min(maxLen - 1, len);
            System.arraycopy(buf, len - kept, buf, 0, kept);
        }
        return found;
    }

    private InputStream open(ScanObj obj) throws IOException {
        if (obj.getObjType() == ScanObj.DataType.DATA) {
            byte[] data = obj.getData();
            return new ByteArrayInputStream((data != null) ? data : new byte[0]);
        }
        String uri = obj.getURI();
        if (uri == null || !uri.startsWith("/")) {
            throw new IOException("No readable path: " + uri);
        }
        return new FileInputStream(uri);
    }

    private void scanNow(ScanObj obj) {
        ScanCB cb = mScanCB;
        if (!obj.isAlive()) {
            if (cb != null) {
                cb.finished(this, obj, null, false);
            }
            return;
        }
        List<Signature> found;
        try {
            InputStream in = open(obj);
            try {
                found = match(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            if (cb != null) {
                cb.error(this, obj, getScannerName() + " : " + e.getMessage());
                cb.finished(this, obj, null, false);
            }
            return;
        }
        InfectedObj infected = null;
        if (!found.isEmpty()) {
            Threat[] threats = new Threat[found.size()];
            for (int i = 0; i < threats.length; i++) {
                Signature s = found.get(i);
                threats[i] = Threat.create(obj.getContentType(), obj.getID(), s.type, s.name, "", obj.getURI(),
                        mWeight, obj.getDisplayName());
            }
            infected = InfectedObj.create(obj, threats, mWeight);
        }
        if (cb != null) {
            cb.finished(this, obj, infected, true);
        }
    }

    @Override
    public synchronized void abort() {
        mExecutor.shutdownNow();
        mExecutor = Executors.newSingleThreadExecutor();
    }

    @Override
    public void close() {
    }

    @Override
    public void flush() {
    }

    @Override
    public int getPriority() {
        return 0;
    }

    @Override
    public String getScannerName() {
        return "Signature Scanner";
    }

    @Override
    public List<String> getSupportedContentTypes() {
        return mSupportedContentTypes;
    }

    @Override
    public int getTimeOutVal() {
        return 60;
    }

    @Override
    public int getWeight() {
        return mWeight;
    }

    @Override
    public boolean isBatchMode() {
        return false;
    }

    @Override
    public boolean isCritical() {
        return true;
    }

    @Override
    public void open() {
    }

    @Override
    public synchronized void scan(final ScanObj obj) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                scanNow(obj);
            }
        });
    }

    @Override
    public void setScanCB(ScanCB cb) {
        mScanCB = cb;
    }
}
