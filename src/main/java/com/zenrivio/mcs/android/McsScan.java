package com.zenrivio.mcs.android;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import com.zenrivio.mcs.McsException;
import com.zenrivio.mcs.McsParameter;
import com.zenrivio.mcs.McsProperty;
import com.zenrivio.mcs.McsScanBase;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * MCS schedule/on-demand scanning.
 *
 * @see Mcs
 * @see McsScanBase
 */
public class McsScan extends McsScanBase {
    private Mcs mcs;

    private PackageManager packageManager;
    private ArrayList<CheckAndApplyCountermeasure> countermeasures;

    /**
     * Constructs a context for on-demand or scheduled scanning.
     *
     * @param mcs   {@link Mcs} instance with which to associate this
     * @param parms (optional) scan parameters
     * @param pset  (optional) context-specific properties for each task
     * @param cb    (optional) scan progress callback control object
     *
     * @throws McsException if the scanner cannot be created
     */
    public McsScan(Mcs mcs, McsParameter[] parms, McsProperty.Set pset, Callback cb) throws McsException {
        super(mcs, parms, pset, cb);
        this.mcs = mcs;
        packageManager = this.mcs.getPackageManager();
        countermeasures = new ArrayList<CheckAndApplyCountermeasure>(1);
        // Built once per scan; this constructor may set a property on the Mcs instance.
        countermeasures.add(new CheckAndApplyCountermeasureForJanus(this.mcs));
    }

    /**
     * Base class for performing operations on subclasses of {@link FileTask}.
     *
     * For adding product specific countermeasures in apps using MCS.
     */
    private static abstract class CheckAndApplyCountermeasure {
        protected final boolean applicable;

        private CheckAndApplyCountermeasure(int minApiVersion, int maxApiVersion) {
            this(minApiVersion, maxApiVersion, 0, 0, 0);
        }

        private CheckAndApplyCountermeasure(int minApiVersion, int maxApiVersion,
                                    int expectedYear, int expectedMonth, int expectedDay) {
            applicable = isSupportedBuild(minApiVersion, maxApiVersion,
                    expectedYear, expectedMonth, expectedDay);
        }

        /**
         * Checks the build version and possibly the Security Patch date. The
         * Security Patch date should be checked if there was security problem
         * which was fixed in a normal update.
         */
        private static boolean isSupportedBuild(int minApiVersion, int maxApiVersion,
                                    int expectedYear, int expectedMonth, int expectedDay) {
            // Both API bounds are inclusive.
            if(Build.VERSION.SDK_INT < minApiVersion || Build.VERSION.SDK_INT > maxApiVersion) {
                return false;
            }

            // A zero in any date part skips the patch check, so only the API range decides; the
            // two-argument constructor always passes zeros.
            if (expectedYear == 0 || expectedMonth == 0 || expectedDay == 0) {
                return true;
            }

            // Below M the patch date is not checked and the build counts as applicable.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                return true;
            }

            final String buildVersion = Utils.getStaticFieldValue(Build.VERSION.class, "SECURITY_PATCH");
            // Locale.US keeps parsing of the yyyy-MM-dd patch string independent of the device
            // locale.
            final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            try {
                Date anEntryDate = dateFormat.parse(buildVersion);
                GregorianCalendar wantedBuildVersion = new GregorianCalendar();
                wantedBuildVersion.setTime(anEntryDate);
                // Applicable only when the patch date is strictly earlier than the expected one.
                // The month is zero-based in GregorianCalendar, hence the minus one: 2017, 12, 1
                // becomes 1 Dec 2017, so a patch of 2017-11-05 qualifies and 2017-12-01 does not.
                return wantedBuildVersion.compareTo(new GregorianCalendar(
                        expectedYear, expectedMonth - 1, expectedDay)) < 0;
            } catch (ParseException e) {
                // an unparsable patch date counts as supported
                return true;
            }
        }

        abstract boolean isApplicable(FileTask scantask);

        abstract void apply(FileTask scantask) throws McsException;
    }

    /**
     * Flags signed APK files that begin with a dex header (Janus).
     */
    private static class CheckAndApplyCountermeasureForJanus extends CheckAndApplyCountermeasure {
        // applies on API 21 to 27 when the security patch is older than 2017-12-01
        private CheckAndApplyCountermeasureForJanus(Mcs mcs) throws McsException {
            super(Build.VERSION_CODES.LOLLIPOP, Build.VERSION_CODES.O_MR1, 2017, 12, 1);
            // Sets the property on the Mcs instance once, when the scan is constructed, and only
            // on affected builds.
            if (applicable) {
                mcs.setProperty("10100", new McsProperty(1L));
            }
        }

        private final static byte expectedHeaderA[] = {0x64, 0x65, 0x78, 0x0a, 0x30, 0x33, 0x35};
        private final static byte expectedHeaderB[] = {0x64, 0x65, 0x78, 0x0a, 0x30, 0x33, 0x37};
        private final static byte expectedHeaderC[] = {0x64, 0x65, 0x78, 0x0a, 0x30, 0x33, 0x38};

        @Override
        boolean isApplicable(FileTask scantask) {
            // Checked first so that unaffected builds never open the file.
            if (!applicable) {
                return false;
            }

            // Signatures are null when the archive was parsed without GET_SIGNATURES, so only
            // signed packages are read.
            if (scantask.packageInfo.signatures == null) {
                return false;
            }

            boolean headerMatches = false;
            try {
                // All three expected headers have the same length, so one buffer serves every
                // comparison.
                byte[] buffer = new byte[expectedHeaderA.length];
                DataInputStream fos = new DataInputStream(new BufferedInputStream(
                        new FileInputStream(scantask.getPath()),
                        buffer.length));

                try {
                    // A single read shorter than the header, such as from a file under seven
                    // bytes, counts as no match.
                    headerMatches = fos.read(buffer, 0, buffer.length) == buffer.length
                            && (Arrays.equals(buffer, expectedHeaderA)
                            || Arrays.equals(buffer, expectedHeaderB)
                            || Arrays.equals(buffer, expectedHeaderC));
                } catch (IOException e) {
                    // an unreadable file does not match
                } finally {
                    fos.close();
                }
            } catch (FileNotFoundException e) {
            } catch (IOException e) {
            }
            // Any open, read or close failure leaves this false.
            return headerMatches;
        }

        @Override
        void apply(FileTask scantask) throws McsException {
            scantask.setTaskProperty("10101", new McsProperty(1L));
            scantask.setTaskProperty("100", new McsProperty(1L));
        }
    }

    /**
     * Scanning task for a file given by its path.
     */
    public static class FileTask extends McsScanBase.FileTaskBase {

        // Contains the context of the FileTask's package archive if
        //     this file is an APK; null otherwise
        protected PackageInfo packageInfo = null;

        // the path is the package's source dir, or null without package info
        protected FileTask(McsScan scan, PackageInfo info, McsParameter[] parms,
                McsProperty.Set pset, Object cbdata)
                throws McsException {
            // The path is the installed package's sourceDir. Caller properties are passed as null
            // here and written after initialize, so they are set last.
            super(scan, info != null ? info.applicationInfo.sourceDir : null, parms, null, cbdata);
            packageInfo = info;
            initialize(scan);

            // initialize the caller-requested properties if necessary
            if (pset != null) {
                McsScanTaskSetProperty(this.scanHandle, mTaskEnv, pset);
            }
        }

        /**
         * Creates a scanning task.
         *
         * @param scan  on-demand/scheduled scan context
         * @param path  path to the file to scan
         * @param parms (optional) scan parameters
         * @param pset  (optional) context properties to associate with the job
         * @param cbdata  (optional) custom data for callback association
         */
        public FileTask(McsScan scan, String path, McsParameter[] parms,
                McsProperty.Set pset, Object cbdata)
                throws McsException {
            super(scan, path, parms, null, cbdata);

            // only try to parse the package if the file name ends in .apk
            if (path.length() > ".apk".length()
                    && path.substring(path.length() - ".apk".length())
                                                                                .equalsIgnoreCase(".apk")) {
                // Reached only for names longer than ".apk" that end in it in any letter case,
                // e.g. "Base.APK"; a file named exactly ".apk" is not parsed.
                try {
                    // Tries with signatures first. If that throws, the retry without flags leaves
                    // signatures null, which every signature-dependent step checks for.
                    packageInfo = scan.packageManager.getPackageArchiveInfo(path, PackageManager.GET_SIGNATURES);
                } catch (Exception ex) {
                    try {
                        packageInfo = scan.packageManager.getPackageArchiveInfo(path, 0);
                    } catch (Exception e) {
                        throw new McsException(0, 2001001, "Runtime Exception is thrown");
                    }
                }

                // An archive the package manager cannot parse gets no package properties, and
                // generateProperty then defers to the base class.
                if(packageInfo != null) {
                    initialize(scan);
                }
            }

            // initialize the caller-requested properties if necessary
            if (pset != null) {
                McsScanTaskSetProperty(this.scanHandle, mTaskEnv, pset);
            }
        }

        // Convert a hex string to an array of bytes.
        private static int hexToBytes(String hex, byte[] bytes) {
            // Needs room for hex.length()/2 bytes; otherwise it writes nothing and returns 0. An
            // odd trailing digit is ignored, e.g. "0a1F" gives {0x0a, 0x1f} and returns 2. Non-hex
            // characters throw NumberFormatException.
            int i = 0;
            StringBuilder bytStr = new StringBuilder(2);
            if (bytes.length >= hex.length() / 2) {
                for (i = 0; i < hex.length()-1; i+=2) {
                    bytStr.insert( 0, hex.charAt(i));
                    bytStr.insert( 1, hex.charAt(i+1));
                    bytes[i / 2] = (byte) Integer.parseInt(bytStr.toString(), 16);
                    bytStr.delete(0, 2);
                }
            }
            return i / 2;
        }

        /**
         * Drops leading non-alphanumerics, e.g. "=00a1,e=3" gives "00a1,e=3". It returns "" when
         * the first letter or digit is the last character or there is none.
         */
        private static String digest(String strary) {
            int left = 0;
            int right = strary.length()-1;
            while(left!=right && !Character.isLetterOrDigit(strary.charAt(left))) {
                ++left;
            }

            return (left < right) ?
                strary.substring(left, right + 1) :
                "";
        }

        /**
         * Sets properties for this FileTask.
         */
        private void setBasicProperties(McsScan scan) {
            McsProperty.Set pset = new McsProperty.Set();
            pset.set("6000", new McsProperty(McsProperty.AppType.APK.getValue()));
            pset.set("6001", new McsProperty(packageInfo.packageName));
            pset.set("6002", new McsProperty(packageInfo.versionCode));
            // The cast gives the conditional type long, so both branches reach the same
            // McsProperty constructor.
            pset.set("10002", new McsProperty(
                ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) ?
                    (long) McsProperty.AndroidApkType.SYSTEM.getValue() :
                    McsProperty.AndroidApkType.DOWNLOAD.getValue()
            ));

            if (packageInfo.signatures != null) {
                pset.set("10000", new McsProperty(getSignatureProperties()));
            }

            if (packageInfo.versionName != null) {
                pset.set("10001", new McsProperty(packageInfo.versionName));
            }

            try {
                String installerPackageName = scan.packageManager.getInstallerPackageName(packageInfo.packageName);
                if (installerPackageName != null) {
                    pset.set("10005", new McsProperty(installerPackageName));
                }
            } catch(IllegalArgumentException e) {
                //This exception occurs when the package is not currently installed on the system
            }

            // All basic properties are written in one call.
            McsScanTaskSetProperty(this.scanHandle, mTaskEnv, pset);
        }

        /**
         * Keeps the leading run of letters and digits, e.g. "00a1,e=3" gives "00a1". A string with
         * no break before its last character comes back whole.
         */
        private static String stripTrailingNonAlnum(String strary) {
            // search for the first non-alphanumeric character starting from the beginning
            int right = strary.length() - 1;
            int left = 0;
            while (left != right
                    && Character.isLetterOrDigit(strary.charAt(left))) {
                ++left;
            }

            // if the strary is not entirely alpha-numeric, then we can strip whatever is
            // not alphanumeric
            return (left < right) ? strary.substring(0, left) : strary;
        }

        /**
         * Runs countermeasures to add potentally relevant extra properties to the task.
         */
        private void runCountermeasures(McsScan scan) throws McsException {
            // Runs in list order; each countermeasure decides for itself whether it applies.
            for(CheckAndApplyCountermeasure cm : scan.countermeasures) {
                if (cm.isApplicable(this)) {
                    cm.apply(this);
                }
            }
        }

        private void initialize(McsScan scan) throws McsException {
            // Basic properties come first, so countermeasure task properties are written after
            // them.
            setBasicProperties(scan);
            runCountermeasures(scan);
        }

        private List<McsProperty> getSignatureProperties() {
            // Callers must ensure signatures is non-null, as setBasicProperties does.
            List<McsProperty> signatures = new ArrayList<McsProperty>(packageInfo.signatures.length);
            for (Signature signature: packageInfo.signatures) {
                byte[] rawSignature = signature.toByteArray();
                ByteBuffer b = ByteBuffer.allocate(rawSignature.length);
                b.put(rawSignature);
                signatures.add(new McsProperty(b));
            }
            return signatures;
        }

        // Return the SHA-256 hashes of the certificates' public keys
        private List<McsProperty> getPublicKeyHashes() {
            final byte[] buffer = new byte[8192];
            final List<McsProperty> outputBytes = new ArrayList<McsProperty>();
            // Returns an empty list, never null, when the package has no signatures.
            if (packageInfo.signatures == null) {
                return outputBytes;
            }

            // Unparsable certificates are skipped, so the result can be shorter than signatures
            // and its positions need not match.
            for (int i = 0; i < packageInfo.signatures.length; i++) {
                byte[] signatureBytes = packageInfo.signatures[i].toByteArray();
                InputStream certStream = (new ByteArrayInputStream(signatureBytes));
                X509Certificate cert;
                try {
                    CertificateFactory certFactory = CertificateFactory.getInstance("X509");
                    cert = (X509Certificate)certFactory.generateCertificate(certStream);
                } catch(CertificateException ex) {
                    // skip certificates that cannot be parsed
                    continue;
                } finally {
                    try {
                        certStream.close();
                    } catch(Exception ex) {}
                }

                final String pubkey = cert.getPublicKey().toString();
                int index = -1;
                // Any algorithm name containing "DSA" takes this branch, including ECDSA names.
                // The key text is taken after the first "=" in the brace form, otherwise after the
                // first ":".
                if (cert.getSigAlgName().toUpperCase().contains("DSA")) { // DSA public key
                    if (pubkey.contains("{")) {
                        index = pubkey.indexOf("=");
                    } else {
                        index = pubkey.indexOf(":");
                    }
                    if (index != -1) {
                        index++;
                    }
                } else { // RSA public key
                    index = pubkey.indexOf("modulus");
                    if (index != -1) {
                        index += "modulus".length();
                    }
                }

                // A key whose text has none of the expected markers contributes no hash.
                if (index == -1) {
                    continue;
                }

                // Isolates the hex digits, e.g. "=00a1b2,publicExponent=10001" becomes "00a1b2".
                String mod = stripTrailingNonAlnum(digest(pubkey.substring(index)));

                // convert the stripped modulus from hexstring into a byte array.
                try {
                    // A non-hex character skips this certificate.
                    hexToBytes(mod, buffer);
                } catch (NumberFormatException ex) {
                    continue;
                }

                final MessageDigest digest;
                // hash the decoded public key bytes
                try {
                    digest = MessageDigest.getInstance("SHA-256");
                    // Hashes mod.length()/2 bytes, the count hexToBytes decodes; 512 hex digits
                    // give 256 bytes. The buffer holds up to 8192 bytes.
                    digest.update(buffer, 0, mod.length() / 2);
                    final byte[] pubKeyHash = digest.digest();
                    ByteBuffer b = ByteBuffer.allocate(pubKeyHash.length);
                    b.put(pubKeyHash);
                    outputBytes.add(new McsProperty(b));
                } catch(NoSuchAlgorithmException ex) {
                    continue;
                }
            }
            return outputBytes;
        }

        // Return a map of classes*.dex entry names to their SHA-256 hashes
        private McsProperty.Set getDexHashes() {
            final McsProperty.Set dexBytes = new McsProperty.Set();
            final byte[] buffer = new byte[8192];

            ZipFile zipFile = null;
            InputStream is = null;

            try {
                zipFile = new ZipFile(path);
                final Enumeration<? extends ZipEntry> e = zipFile.entries();
                String entryName = null;
                while (e.hasMoreElements()) {
                    final ZipEntry zipEntry = e.nextElement();
                    entryName = zipEntry.getName();
                    // Matches only names that start with "classes" and end in ".dex", such as
                    // "classes.dex" and "classes2.dex", so nested paths are excluded.
                    if (!(entryName.startsWith("classes") && entryName.endsWith(".dex"))) {
                        continue;
                    }

                    is = zipFile.getInputStream(zipEntry);

                    MessageDigest digest = MessageDigest.getInstance("SHA-256");
                    int size;
                    // The loop ends when read returns -1 at end of entry.
                    while ((size = is.read(buffer)) > 0) {
                        digest.update(buffer, 0, size);
                    }
                    final byte[] hashBytes = digest.digest();
                    ByteBuffer b = ByteBuffer.allocate(hashBytes.length);
                    b.put(hashBytes);
                    // Keyed by entry name, so each dex file in the archive keeps its own hash.
                    dexBytes.set(entryName, new McsProperty(b));

                    // Closed and cleared per entry so the finally block does not close it again.
                    is.close();
                    is = null;
                }
            } catch (Exception ex) {
                // return the hashes collected so far
            } finally {
                try {
                    if (is != null) {
                        is.close();
                    }
                    if (zipFile != null) {
                        zipFile.close();
                    }
                } catch (Exception ex) {
                }
            }

            return dexBytes;
        }

        public String getPath() {
            return path;
        }

        @Override
        protected int generateProperty(final String propId, long ident) {
            if (packageInfo != null) {
                try {
                    // Only these two properties are computed here, on demand, and only for parsed
                    // packages. Everything else goes to the base class.
                    switch (propId) {
                    case "10004":
                        return McsScanTaskSetPropCB(ident, propId, new McsProperty(getPublicKeyHashes()));
                    case "10003":
                        return McsScanTaskSetPropCB(ident, propId, new McsProperty(getDexHashes()));
                    };
                } catch (McsException e) {
                    // Failures are reported as the negated error code.
                    return -e.getErrorCode();
                }
            }
            return super.generateProperty(propId, ident);
        }
    }

    /**
     * Scanning task for an installed application given by its package name.
     */
    public static class ApplicationTask extends FileTask {
        // Appends parameter 26 set to 1 unless it is already present
        private static McsParameter[] withDefaultParameters(McsParameter[] parms) {
            if (parms != null) {
                // Null entries are ignored. If 26 is already present, the caller's array is
                // returned unchanged.
                for (McsParameter p : parms) {
                    if (p != null && p.getID() == 26) {
                        return parms;
                    }
                }
            }

            if (parms == null) {
                parms = new McsParameter[] {};
            }

            // Builds a new array one longer and leaves the caller's array untouched, e.g. [p5, p9]
            // becomes [p5, p9, (26, 1)]; a null array gives just [(26, 1)].
            McsParameter[] next = new McsParameter[parms.length + 1];
            System.arraycopy(parms, 0, next, 0, parms.length);
            next[parms.length] = new McsParameter(26, 1);
            return next;
        }

        /**
         * Creates a scanning task.
         *
         * @param scan  on-demand/scheduled scan context
         * @param appId the app ID to scan
         * @param parms (optional) scan parameters
         * @param pset  (optional) context properties to associate with the job
         * @param cbdata  (optional) custom data for callback association
         */
        public ApplicationTask(McsScan scan, String appId, McsParameter[] parms, McsProperty.Set pset,
                               Object cbdata) throws McsException {
            // The task scans the installed package's sourceDir, taken from the package info for
            // appId.
            super(scan, scan != null ? scan.mcs.getPackageInfo(appId) : null,
                withDefaultParameters(parms), pset, cbdata);
        }
    }
}
