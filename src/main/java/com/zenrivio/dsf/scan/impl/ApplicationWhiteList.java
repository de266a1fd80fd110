/*
 * Decides whether an installed app counts as whitelisted. Its signer's certificate fingerprint
 * must appear in a developer list loaded once from an asset file, with a flag mask that overlaps
 * the app's flags. On releases before API 19, its APK must also contain no duplicate entry names.
 * isWhitelisted is the only entry point: it fetches the package's signatures, checks the shared
 * static developer map (loading it on first use), then checks the APK, and turns any failure into
 * false.
 */
package com.zenrivio.dsf.scan.impl;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.util.Log;

import com.intel.android.log.Logger;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Application White List
 *
 */
final class ApplicationWhiteList {
    private static final String TAG = "ApplicationWhiteList";

    private static final String DEVELOPER_WHITELIST_FILE = "dsf_dwl.dat";

    /**
     * mapping the fingerprint of a developer's signature to the flag mask to be
     * applied to the application flags of an application signed by the developer.
     */
    private static volatile Map<BigInteger, Integer> sDeveloperWhitelist = null;

    /**
     * ensure the whitelist is prepared
     */
    private static void ensureDeveloperWhiteList(Context ctx) {
        // Double-checked locking: the volatile field is assigned only after the map is filled, so
        // other threads never see a half-loaded map. If loading fails, the entries read so far
        // (possibly none) are still stored, so the asset is not read again.
        if (sDeveloperWhitelist == null) {
            synchronized (ApplicationWhiteList.class) {
                if (sDeveloperWhitelist == null) {
                    final Map<BigInteger, Integer> whiteList = new HashMap<BigInteger, Integer>();
                    try {
                        loadDeveloperWhiteList(ctx, DEVELOPER_WHITELIST_FILE, whiteList);
                    } catch (Exception e) {
                        Logger.e(TAG, "ensureDeveloperWhiteList()", e);
                    }

                    sDeveloperWhitelist = whiteList;
                }
            }
        }
    }

    /**
     * get the top level signatures
     */
    private static final Signature[] getTopLevelSignatures(Signature[] signatures)
                                                                throws CertificateException {
        Signature[] result;
        // From API 21 on, or with a single signature, the array is used as given. Otherwise each
        // signature is parsed as an X.509 certificate, and one is dropped when its subject equals
        // the previous certificate's issuer. For example, [leaf issued by CA, CA] keeps only the
        // leaf.
        if (Build.VERSION.SDK_INT >= 21 || 1 == signatures.length) {
            result = signatures;
        } else {
            ArrayList<Signature> top = new ArrayList<Signature>(signatures.length);
            Principal previousIssuer = null;
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            for (Signature sig : signatures) {
                X509Certificate cert = (X509Certificate) cf.generateCertificate(
                                            new ByteArrayInputStream(sig.toByteArray()));
                if (!cert.getSubjectDN().equals(previousIssuer)) {
                    top.add(sig);
                }

                previousIssuer = cert.getIssuerDN();
            }

            result = top.toArray(new Signature[top.size()]);
        }

        return result;
    }

    /**
     *  is the developer of an application whitelisted
     */
    private static boolean isDevloperWhitelisted(Context ctx, PackageInfo pInfo)
                            throws NoSuchAlgorithmException, CertificateException {
        ensureDeveloperWhiteList(ctx);

        final MessageDigest md = MessageDigest.getInstance("SHA-256");

        int flags = 0;
        Signature []signatures = getTopLevelSignatures(pInfo.signatures);
        for (Signature sig : signatures) {
            final byte[] bytes = sig.toByteArray();
            // digest() resets the MessageDigest, so each signature is hashed on its own and not
            // combined with the one before it.
            md.update(bytes, 0, bytes.length);
            final byte[] digest = md.digest();
            // The SHA-256 digest is read as a non-negative integer, so it matches keys parsed from
            // hex in the asset file regardless of leading zeros or letter case.
            final BigInteger fingerPrint = new BigInteger(1, digest);
            final Integer value = sDeveloperWhitelist.get(fingerPrint);
            if (value != null) {
                flags = value.intValue();
                // The listed value is a mask tested against the app's flags. The default of -1
                // matches any app with at least one flag set, and a mask of 0 never matches. The
                // first matching signature decides.
                if ((flags & pInfo.applicationInfo.flags) != 0) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * detect offline whether the vulnerability exploited
     */
    private static boolean isVulnerabilityExploited(Context ctx, PackageInfo pInfo)
                                        throws IOException {
        // This check runs only below API 19; on later releases the method always returns false.
        // The APK at sourceDir is read, and the first entry name seen twice returns true.
        if (Build.VERSION.SDK_INT < 19) {
            ZipFile zipFile = new ZipFile(pInfo.applicationInfo.sourceDir);
            try {
                final Enumeration<? extends ZipEntry> itor = zipFile.entries();
                Set<String> set = new HashSet<String>();
                while (itor.hasMoreElements()) {
                    ZipEntry zipEntry = itor.nextElement();
                    if (!set.add(zipEntry.getName())) { // duplicated
                        return true;
                    }
                }
            } finally {
                // Errors while closing are ignored, so they cannot replace the result or an
                // exception thrown while reading entries.
                try {
                    zipFile.close();
                } catch (Exception e) {
                }
            }
        }

        return false;
    }

    /**
     * is the application whitelisted
     */
    public static boolean isWhitelisted(Context ctx, String packageName) {
        boolean whitelisted = false;
        try {
            PackageManager pm = ctx.getPackageManager();
            PackageInfo pInfo = pm.getPackageInfo(packageName,
                                                  PackageManager.GET_SIGNATURES);

            // Short-circuit order means the APK is opened only when the developer check passes.
            // Any exception, such as an unknown package or a certificate parsing failure, leaves
            // the result false.
            whitelisted = isDevloperWhitelisted(ctx, pInfo)
                          && !isVulnerabilityExploited(ctx, pInfo);
        } catch (Exception e) {
            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.e(TAG, "isWhitelisted(" + packageName + ")", e);
            }
        }

        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.d(TAG, "isWhitelisted: " + packageName + " = " + whitelisted);
        }

        return whitelisted;
    }

    /**
     * load the whitelist from a file
     */
    private static void loadDeveloperWhiteList(Context ctx, String fileName,
                                               Map<BigInteger, Integer> map)
                                         throws IOException {
        InputStream is = null;
        BufferedReader br = null;
        try {
            is = ctx.getAssets().open(fileName);
            br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            String str;
            // Each line holds a hexadecimal fingerprint, optionally followed by a comma and a
            // decimal flag mask; without the mask, the value is -1. A line that fails to parse is
            // logged and skipped, and the rest of the file is still read.
            while ((str = br.readLine()) != null) {
                String[] results = str.split(",");
                try {
                    int perm = (results.length > 1) ? Integer.parseInt(results[1])
                                                    : Integer.valueOf(-1);
                    map.put(new BigInteger(results[0], 16), perm);
                } catch (Exception e) {
                    if (Logger.isLoggable(TAG, Log.WARN)) {
                        Logger.e(TAG, "loadDeveloperWhiteList(" + fileName + "): str = " + str, e);
                    }
                }
            }
        } finally {
            // Closing the reader also closes the asset stream it wraps, so the stream is closed
            // directly only when the reader was never created.
            if (br != null) {
                br.close();
            } else if (is != null) {
                is.close();
            }
        }
    }
}
