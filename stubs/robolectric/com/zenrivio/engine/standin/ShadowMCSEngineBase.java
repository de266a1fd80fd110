// Stand-in for the native MCS scan engine library "mcseng" (a Robolectric shadow of the JNI methods of MCSEngineBase, test sources only): scans and updates against the signature list <filesDir>/vsm_signatures.txt.
package com.zenrivio.engine.standin;

import com.zenrivio.dsf.scan.core.Threat;
import com.zenrivio.engine.ConfigAtom;
import com.zenrivio.engine.ConfigEnvAtom;
import com.zenrivio.engine.EngineException;
import com.zenrivio.engine.Infection;
import com.zenrivio.engine.MCSEngineBase;
import com.zenrivio.engine.MCSVersion;
import com.zenrivio.engine.Profile;
import com.zenrivio.engine.ScanOptions;
import com.zenrivio.engine.ScanResult;
import com.zenrivio.engine.UpdateProfile;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The engine's database is the signature list {@link #SIGNATURE_FILE} in the app's files dir: lines
 * {@code name,type,hexbytes}, where type is a {@link Threat.Type} name; blank lines and lines
 * starting with '#' are skipped, and a missing file is an empty list. Its SDB version is the number
 * of signatures in it, "0" while there is none. A scan reports each signature found in the data or file as an {@link Infection}; an
 * update adds the signatures of an update file (or of the list an SDB URL serves) that the list
 * does not yet name.
 */
@Implements(value = MCSEngineBase.class, isInAndroidSdk = false)
public class ShadowMCSEngineBase {
    /** The signature list, in the app's files dir. */
    public static final String SIGNATURE_FILE = "vsm_signatures.txt";

    private static final int BUFFER_SIZE = 64 * 1024;

    /** A call on a handle that is not open (module 3, as the engine's own argument checks). */
    private static final int ERR_HANDLE = 0x03000001;
    /** The file to scan, or the signature list, cannot be read. */
    private static final int ERR_READ = 0x03000002;

    private static final AtomicLong sNextHandle = new AtomicLong(1);
    /** Open libraries by handle: the environment each was opened with. */
    private static final Map<Long, Map<String, String>> sLibraries = new ConcurrentHashMap<Long, Map<String, String>>();
    private static final Set<Long> sScans = ConcurrentHashMap.newKeySet();

    private static final class Signature {
        final String name;
        final Threat.Type type;
        final byte[] pattern;

        Signature(String name, Threat.Type type, byte[] pattern) {
            this.name = name;
            this.type = type;
            this.pattern = pattern;
        }
    }

    private static File signatureFile() {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), SIGNATURE_FILE);
    }

    /** Reads a signature list; a bad line is skipped. */
    private static List<Signature> load(File file) throws IOException {
        List<Signature> list = new ArrayList<Signature>();
        if (!file.exists()) {
            return list;
        }
        BufferedReader reader = new BufferedReader(new FileReader(file));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] parts = line.trim().split(",");
                if (line.trim().length() == 0 || line.trim().startsWith("#") || parts.length != 3
                        || !parts[2].trim().matches("([0-9a-fA-F]{2})+")) {
                    continue;
                }
                String hex = parts[2].trim();
                byte[] pattern = new byte[hex.length() / 2];
                for (int i = 0; i < pattern.length; i++) {
                    pattern[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
                }
                Threat.Type type = Threat.Type.getType(parts[1].trim());
                list.add(new Signature(parts[0].trim(), (type != null) ? type : Threat.Type.Other, pattern));
            }
        } finally {
            reader.close();
        }
        return list;
    }

    /**
     * The signatures whose pattern occurs in the input, read once; consecutive buffers overlap by
     * the longest pattern less one byte so that a match across a buffer boundary is found.
     */
    private static List<Signature> match(List<Signature> signatures, InputStream in) throws IOException {
        List<Signature> found = new ArrayList<Signature>();
        int maxLen = 1;
        for (Signature s : signatures) {
            maxLen = Math.max(maxLen, s.pattern.length);
        }
        byte[] buf = new byte[BUFFER_SIZE + maxLen];
        int kept = 0;
        int read;
        while ((read = in.read(buf, kept, BUFFER_SIZE)) > 0) {
            int len = kept + read;
            for (Signature s : signatures) {
                for (int i = 0; !found.contains(s) && i + s.pattern.length <= len; i++) {
                    int j = 0;
                    while (j < s.pattern.length && buf[i + j] == s.pattern[j]) {
                        j++;
                    }
                    if (j == s.pattern.length) {
                        found.add(s);
                    }
                }
            }
            kept = Math.min(maxLen - 1, len);
            System.arraycopy(buf, len - kept, buf, 0, kept);
        }
        return found;
    }

    private static List<Signature> signatures() {
        try {
            return load(signatureFile());
        } catch (IOException e) {
            throw new EngineException(ERR_READ, "Cannot read the signature list: " + e.getMessage());
        }
    }

    private static Map<String, String> library(long hLib, long hScan) {
        Map<String, String> env = sLibraries.get(hLib);
        if (env == null || !sScans.contains(hScan)) {
            throw new EngineException(ERR_HANDLE, "Engine is not open");
        }
        return env;
    }

    /** Engine virus types, the reverse of McsObjectScanner.infection2Threat (Other as PUP, as threat2Infection). */
    private static int virusType(Threat.Type type) {
        switch (type) {
            case Malware: return MCSEngineBase.MCS_VTYPE_MALWARE;
            case Spam: return MCSEngineBase.MCS_VTYPE_SPAM;
            case Phishing: return MCSEngineBase.MCS_VTYPE_PHISHING;
            case Virus: return MCSEngineBase.MCS_VTYPE_VIRUS;
            case Trojan: return MCSEngineBase.MCS_VTYPE_TROJAN;
            case Exploit: return MCSEngineBase.MCS_VTYPE_EXPLOIT;
            case Suspicious: return MCSEngineBase.MCS_VTYPE_SUSPICIOUS;
            default: return MCSEngineBase.MCS_VTYPE_PUP;
        }
    }

    /**
     * Reports the name through reportScanning (nonzero stops the scan as aborted), then each found
     * signature through reportDetected (nonzero stops the reporting). Profiles, when asked for, give
     * the list index of each signature found.
     */
    private static ScanResult scan(String path, InputStream in, MCSEngineBase.ScanCB callback,
            ScanOptions scanOptions) {
        List<Infection> infections = new ArrayList<Infection>();
        List<Profile.SignatureProfile> records = new ArrayList<Profile.SignatureProfile>();
        int status = 0;
        try {
            if (callback != null && callback.reportScanning(path) != 0) {
                status = -1;
            } else {
                List<Signature> list = signatures();
                for (Signature s : match(list, in)) {
                    Infection infection = new Infection(path, s.name, "", MCSEngineBase.MCS_SA_SCANONLY,
                            virusType(s.type), MCSEngineBase.MCS_PURPOSE_SCAN);
                    infections.add(infection);
                    records.add(new Profile.SignatureProfile(list.indexOf(s), 1));
                    if (callback != null && callback.reportDetected(infection) != 0) {
                        break;
                    }
                }
            }
        } catch (IOException e) {
            throw new EngineException(ERR_READ, "Cannot read " + path + ": " + e.getMessage());
        } finally {
            try {
                in.close();
            } catch (IOException e) {
            }
        }
        Profile[] profiles = null;
        if (scanOptions != null && scanOptions.getDoProfile()) {
            profiles = new Profile[] { new Profile(path, infections.size(), MCSEngineBase.MCS_DTYPE_UNKNOWN,
                    status, records.toArray(new Profile.SignatureProfile[records.size()])) };
        }
        return new ScanResult(infections.toArray(new Infection[infections.size()]), profiles);
    }

    @Implementation
    protected static long mcsOpenLibrary(ConfigAtom[] initcfg, ConfigEnvAtom[] envcfg, int verMajor, int verMinor) {
        Map<String, String> env = new HashMap<String, String>();
        env.put("JNI_VER", verMajor + "." + verMinor);
        for (ConfigAtom[] atoms : new ConfigAtom[][] { initcfg, envcfg }) {
            for (ConfigAtom atom : (atoms != null) ? atoms : new ConfigAtom[0]) {
                if (atom instanceof ConfigEnvAtom && atom.getValue() != null) {
                    env.put(((ConfigEnvAtom) atom).getKey(), ((ConfigEnvAtom) atom).getValue());
                }
            }
        }
        long hLib = sNextHandle.getAndIncrement();
        sLibraries.put(hLib, env);
        return hLib;
    }

    @Implementation
    protected static long mcsOpenScan(long hLib, ConfigAtom[] initcfg) {
        if (!sLibraries.containsKey(hLib)) {
            throw new EngineException(ERR_HANDLE, "Engine library is not open");
        }
        long hScan = sNextHandle.getAndIncrement();
        sScans.add(hScan);
        return hScan;
    }

    @Implementation
    protected static void mcsCloseScan(long hScan) {
        sScans.remove(hScan);
    }

    @Implementation
    protected static void mcsCloseLibrary(long hLib) {
        sLibraries.remove(hLib);
    }

    /** Loader, MCS and engine version are the JNI version the library was opened with; no XLM, ASD or HDB database. */
    @Implementation
    protected static MCSVersion mcsGetVersion(long hLib, long hScan) {
        Map<String, String> env = library(hLib, hScan);
        String jni = env.get("JNI_VER");
        return new MCSVersion(env.get(MCSEngineBase.ENV_MCS_MAKER), env.get(MCSEngineBase.ENV_MCS_MODEL),
                env.get(MCSEngineBase.ENV_MCS_SUBMODEL), env.get(MCSEngineBase.ENV_MCS_SOFTVER), jni, jni, jni,
                "0", Integer.toString(signatures().size()), "0", "0");
    }

    @Implementation
    protected static ScanResult mcsScanData(long hLib, long hScan, byte[] data, ConfigAtom[] cfg,
            MCSEngineBase.ScanCB callback, ScanOptions scanOptions) {
        library(hLib, hScan);
        return scan(null, new ByteArrayInputStream((data != null) ? data : new byte[0]), callback, scanOptions);
    }

    @Implementation
    protected static ScanResult mcsScanFile(long hLib, long hScan, String fpath, ConfigAtom[] cfg,
            MCSEngineBase.ScanCB callback, ScanOptions scanOptions) {
        library(hLib, hScan);
        InputStream in;
        try {
            in = new FileInputStream(fpath);
        } catch (IOException e) {
            throw new EngineException(ERR_READ, "Cannot read " + fpath + ": " + e.getMessage());
        }
        return scan(fpath, in, callback, scanOptions);
    }

    /** Copies what the URL serves to the file; gives its size. */
    private static int download(String url, File to) throws IOException {
        URLConnection connection = new URL(url).openConnection();
        connection.setConnectTimeout(30000);
        connection.setReadTimeout(30000);
        InputStream in = connection.getInputStream();
        OutputStream out = new FileOutputStream(to);
        int size = 0;
        try {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
                size += n;
            }
        } finally {
            out.close();
            in.close();
        }
        return size;
    }

    /** Appends the signatures of the update whose names the list lacks; gives how many. */
    private static int apply(List<Signature> update) throws IOException {
        Set<String> names = new HashSet<String>();
        for (Signature s : signatures()) {
            names.add(s.name);
        }
        int added = 0;
        Writer writer = new FileWriter(signatureFile(), true);
        try {
            for (Signature s : update) {
                if (names.add(s.name)) {
                    StringBuilder line = new StringBuilder(s.name).append(',').append(s.type.getTypeString()).append(',');
                    for (byte b : s.pattern) {
                        line.append(String.format("%02x", b));
                    }
                    writer.write(line.append('\n').toString());
                    added++;
                }
            }
        } finally {
            writer.close();
        }
        return added;
    }

    /**
     * Reads the update (an UPDATEFILE path, or what the SDBUPDATEURL serves; there is no engine
     * binary to update from an MCSUPDATEURL) as a signature list and adds its new signatures.
     * Progress goes to reportStatus(done, total, stage), stage 0 reading and 1 applying; an
     * UPDATEPROFILECB atom gets the outcome. Gives COMPLETED, or SKIPPED when nothing was new; a
     * failed stage throws an EngineException with its code, after the profile is reported.
     */
    @Implementation
    protected static int mcsScanUpdate(long hLib, long hScan, ConfigAtom[] cfg, MCSEngineBase.UpdateCB callback) {
        library(hLib, hScan);
        String url = null;
        String path = null;
        MCSEngineBase.UpdateProfileCB profileCB = null;
        for (ConfigAtom atom : (cfg != null) ? cfg : new ConfigAtom[0]) {
            if (atom != null && atom.getName() == MCSEngineBase.SDBUPDATEURL) {
                url = (String) atom.getValue();
            } else if (atom != null && atom.getName() == MCSEngineBase.UPDATEFILE) {
                path = (String) atom.getValue();
            } else if (atom != null && atom.getName() == MCSEngineBase.UPDATEPROFILECB) {
                profileCB = (MCSEngineBase.UpdateProfileCB) atom.getValue();
            }
        }
        long start = System.currentTimeMillis();
        String oldVer = Integer.toString(signatures().size());
        int size = 0;
        int result;
        if ((url == null && path == null) || (callback != null && callback.reportCancel() != 0)) {
            result = MCSEngineBase.MCS_UPDATE_NOTPERFORMED;
        } else {
            File source = (url != null) ? new File(RuntimeEnvironment.getApplication().getCacheDir(), "sdb_update.tmp")
                    : new File(path);
            result = MCSEngineBase.MCS_UPDATE_FAILED_IN_CATALOGDL;
            try {
                size = (url != null) ? download(url, source) : (int) source.length();
                if (source.isFile()) {
                    if (callback != null) {
                        callback.reportStatus(size, size, 0);
                    }
                    result = MCSEngineBase.MCS_UPDATE_FAILED_IN_PARSE;
                    List<Signature> update = load(source);
                    result = MCSEngineBase.MCS_UPDATE_FAILED_IN_APPLY;
                    result = (apply(update) > 0) ? MCSEngineBase.MCS_UPDATE_COMPLETED : MCSEngineBase.MCS_UPDATE_SKIPPED;
                    if (callback != null) {
                        callback.reportStatus(update.size(), update.size(), 1);
                    }
                }
            } catch (IOException e) {
            }
            if (url != null) {
                source.delete();
            }
        }
        if (profileCB != null) {
            profileCB.reportUpdateProfile(new UpdateProfile(MCSEngineBase.MCS_UPDATE_ENTITY_SDB, result, size, 0, size,
                    0, (result < 0) ? result : 0, (int) ((System.currentTimeMillis() - start) / 1000), oldVer,
                    Integer.toString(signatures().size())));
        }
        if (result < 0) {
            throw new EngineException(result, "Update failed");
        }
        return result;
    }
}
