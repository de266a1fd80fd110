/*
 * Builds AppInfo records from the package manager and computes SHA-256 fingerprints of an
 * installed package: of its APK file, of each classes*.dex entry inside it, and of each signing
 * certificate's public key. One process-wide instance serves all callers and owns a single
 * 8192-byte read buffer shared by the hashing methods. That buffer is reference-counted: open
 * allocates it and close releases it when the count drops back to zero, and getPackageHash,
 * getDexHash and getDeveloperId return null while it is absent, so callers bracket them with open
 * and close. Those methods are synchronized on the instance because they all write into the same
 * buffer.
 */
package com.zenrivio.cloudscan.mc20;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Log;

import com.intel.android.log.Logger;
import com.intel.android.debug.Tracer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class AppInfoGenerator {

	static final String TAG = "AppInfoGenerator";

	private static final String HASH_ALGORITHM = "SHA-256";
	private static final int BUFFER_SIZE = 8192;
	/**
	 * Published with double-checked locking; volatile keeps another thread from seeing a partly
	 * built instance.
	 */
	private static volatile AppInfoGenerator sInstance;

	/**
	 * Number of open calls not yet matched by close; mBuffer exists only while this is above zero.
	 */
	private int mBufCount = 0;
	private byte[] mBuffer;

	private Context mContext;

	private AppInfoGenerator(final Context context) {
		// Keeps the application context so the singleton does not hold on to whichever Activity or
		// Service first asked for it.
		mContext = context.getApplicationContext();
	}

	private int getAppType(final PackageInfo pkgInfo) {
		// Any package carrying the FLAG_SYSTEM bit counts as a system app; every other package is
		// treated as downloaded.
		if ((pkgInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM) {
			return AppInfo.APP_TYPE_SYSTEM;
		} else {
			return AppInfo.APP_TYPE_DOWNLOAD;
		}
	}

	/**
	 * Returns the installed versionCode, or -1 when the package is not found; AppInfo.needUpdate
	 * treats -1 as no comparison possible.
	 */
	static int getAppVersion(final Context ctx, final String pkg) {
		final PackageManager pm = ctx.getPackageManager();
		int versionCode = -1;

		try {
			final PackageInfo packageInfo = pm.getPackageInfo(pkg, 0);

			versionCode = packageInfo.versionCode;
		} catch (final PackageManager.NameNotFoundException e) {
		}

		return versionCode;
	}

	private String getFileHashCode(final String filename) {
		String hashcode = null;
		long tsGenStart = 0;

		InputStream fin = null;
		try {
			tsGenStart = Tracer.start("Generate app hash");
			final MessageDigest md = MessageDigest.getInstance(HASH_ALGORITHM);

			fin = new java.io.FileInputStream(filename);

			int nread;
			// Reads the file through the shared buffer, so this only works after open has
			// allocated it; getPackageHash checks that before calling.
			while ((nread = fin.read(mBuffer)) > 0) {
				md.update(mBuffer, 0, nread);
			}

			final byte[] hash = md.digest();

			StringBuffer hexDigest;
			hexDigest = new StringBuffer();
			for (int i = 0; i < hash.length; i++) {
				// Adding 0x100 forces a three-digit hex string whose first digit is dropped,
				// giving two lowercase digits per byte: 0x0a becomes 10a and then 0a, so a 32-byte
				// digest yields 64 characters.
				hexDigest.append(Integer.toHexString(0x100 + (hash[i] & 0xff)).substring(1));
			}

			Tracer.stop("Generate app hash", tsGenStart);

			hashcode = hexDigest.toString();
		} catch (final Exception e) {
			hashcode = null;
		} finally {
			try {
				if (fin != null) {
					fin.close();
				}
			} catch (final Exception e) {
			}
		}

		return hashcode;
	}

	public static AppInfoGenerator getInstance(final Context context) {
		if (sInstance == null) {
			synchronized (AppInfoGenerator.class) {
				if (sInstance == null) {
					sInstance = new AppInfoGenerator(context);
				}
			}
		}
		return sInstance;
	}

	/**
	 * Parses hex pairs left to right into content and returns the number of bytes written; for
	 * 00ab it writes 0x00 and 0xab and returns 2. A trailing odd character is ignored, content
	 * shorter than half the string length means nothing is written and 0 is returned, and a
	 * non-hex pair throws NumberFormatException, which getDeveloperId catches.
	 */
	private int stringToByte(final String hex, final byte[] content) {
		final StringBuffer bytehex = new StringBuffer(2);
		int i = 0;
		int j = 0;
		int count = 0;

		if (content.length < (hex.length() / 2)) {
			return 0;
		}

		while (i < (hex.length() - 1)) {
			bytehex.insert(0, hex.charAt(i));
			bytehex.insert(1, hex.charAt(i + 1));
			content[j] = (byte) Integer.parseInt(bytehex.toString(), 16);
			bytehex.delete(0, 2);

			i += 2;
			j++;
			count++;
		}

		return count;
	}

	/**
	 * Keeps the leading run of letters and digits, cutting at the first other character: 00ab,x
	 * becomes 00ab. The last character is never tested, so a run reaching it returns the string
	 * whole.
	 */
	private String trimEnd(final String str) {
		int i = 0;
		final int end = str.length() - 1;

		for (; i != end; i++) {
			final char ch = str.charAt(i);

			if (!Character.isLetterOrDigit(ch)) {
				break;
			}
		}

		if (i < end) {
			return str.substring(0, i);
		} else {
			return str;
		}
	}

	/**
	 * Drops leading non-alphanumeric characters: " 00ab,x" becomes "00ab,x". Returns an empty
	 * string when no letter or digit appears before the last character.
	 */
	private String trimStart(final String str) {
		int i = 0;
		final int end = str.length() - 1;

		for (; i != end; i++) {
			final char ch = str.charAt(i);
			if (Character.isLetterOrDigit(ch)) {
				break;
			}
		}

		if (i < end) {
			return str.substring(i, end + 1);
		} else {
			return "";
		}
	}

	/**
	 * Each close pairs with one earlier open; extra calls leave the count at zero rather than
	 * negative, and the buffer is released only when the last user closes.
	 */
	synchronized void close() {
		if (mBufCount > 0) {
			mBufCount--;
		}

		if (Logger.isLoggable(TAG, Log.DEBUG)) {
			Logger.debug(TAG, "close mBufCount = " + mBufCount);
		}

		if (mBufCount == 0) {
			mBuffer = null;
		}
	}

	/**
	 * Fills only identity, size, version and type; hashes, category, developer IDs and dex hashes
	 * keep their defaults here.
	 */
	AppInfo getAppInfo(final PackageInfo pkgInfo) {
		final AppInfo appInfo = new AppInfo();
		appInfo.pkgName = pkgInfo.packageName;

		// Size is the length of the APK at sourceDir, or 0 when it cannot be read.
		appInfo.size = getFileSize(pkgInfo.applicationInfo.sourceDir);

		appInfo.versionCode = pkgInfo.versionCode;
		appInfo.version = pkgInfo.versionName;
		appInfo.type = getAppType(pkgInfo);

		return appInfo;
	}

	/**
	 * Returns null when the package is not installed, after logging a warning.
	 */
	public AppInfo getAppInfo(final String pkg) {
		final PackageManager pm = mContext.getPackageManager();
		AppInfo appInfo = null;

		try {
			final PackageInfo packageInfo = pm.getPackageInfo(pkg, 0);

			appInfo = getAppInfo(packageInfo);
		} catch (final PackageManager.NameNotFoundException e) {
			Logger.warn(TAG, "getAppInfo()", e);
		}

		return appInfo;
	}

	/**
	 * Produces one SHA-256 hex string per signing certificate, derived from the text form of its
	 * public key. Returns null when the preconditions fail, including an unopened buffer, and an
	 * empty list when the package or its signatures cannot be read; a certificate that cannot be
	 * parsed or reduced to hex is skipped rather than failing the whole call.
	 */
	synchronized ArrayList<String> getDeveloperId(final String packageName) {
		ArrayList<String> devIdList = null;
		StringBuffer devIdHash;

		if ((mContext == null) || (packageName == null) || (packageName.length() == 0) || (mBuffer == null)) {
			return devIdList;
		}

		devIdHash = new StringBuffer();
		devIdList = new ArrayList<String>();

		PackageInfo packageInfo = null;
		try {
			packageInfo = mContext.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
		} catch (final Exception e) {
			Logger.warn(TAG, "getDeveloperId()", e);

			return devIdList;
		}

		if ((packageInfo == null) || ((packageInfo.signatures == null) || (packageInfo.signatures.length <= 0))) {
			return devIdList;
		}

		final Signature[] messySignatures = packageInfo.signatures;
		for (int i = 0; i < messySignatures.length; i++) {
			InputStream is = null;

			try {
				if (messySignatures[i] == null) {
					continue;
				}

				final byte[] certData = messySignatures[i].toByteArray();
				X509Certificate x509cert = null;

				try {
					is = new ByteArrayInputStream(certData);

					x509cert = (X509Certificate) CertificateFactory.getInstance("X509").generateCertificate(is);
				} catch (final Exception e) {
					Logger.warn(TAG, "getDeveloperId()", e);

					continue;
				} finally {
					try {
						if (is != null) {
							is.close();
						}
					} catch (final Exception e) {
					}
				}

				if ((x509cert == null) || ((x509cert.getPublicKey() == null) || (x509cert.getSigAlgName() == null))) {
					continue;
				}

				String modKey = null;
				final String fullKey = x509cert.getPublicKey().toString();
				// Any signature algorithm name containing DSA takes the DSA branch, where the key
				// text is split after the first '=' if it contains a brace and after the first ':'
				// otherwise; other keys are split right after the word modulus.
				final boolean isDSA = x509cert.getSigAlgName().toUpperCase().contains("DSA");
				int ix = 0;

				if (isDSA) {
					if (fullKey.contains("{")) {
						ix = fullKey.indexOf("=");
					} else {
						ix = fullKey.indexOf(":");
					}

					if (ix != -1) {
						modKey = fullKey.substring(ix + 1);
					}
				} else {
					ix = fullKey.indexOf("modulus");

					if (ix != -1) {
						modKey = fullKey.substring(ix + "modulus".length());
					}
				}

				if (modKey == null) {
					if (Logger.isLoggable(TAG, Log.INFO)) {
						Logger.warn(TAG, "getDeveloperId() invalid format fullKey" + fullKey);
					}

					continue;
				}

				String devIdStr = modKey;

				// The two trims isolate the first run of letters and digits after the split point,
				// which is then read as hex.
				devIdStr = trimStart(devIdStr);
				devIdStr = trimEnd(devIdStr);

				if (Logger.isLoggable(TAG, Log.INFO)) {
					Logger.warn(TAG, "Get devId for: Package: " + packageName + ". SigAlg: " + x509cert.getSigAlgName());
				}

				try {
					// The parsed bytes land in the shared buffer; the digest below covers half the
					// hex length, the byte count stringToByte writes when the buffer is large
					// enough.
					stringToByte(devIdStr, mBuffer);
				} catch (final Exception e) {
					Logger.warn(TAG, "getDeveloperId()", e);

					continue;
				}

				try {
					final MessageDigest md = MessageDigest.getInstance(HASH_ALGORITHM);
					md.update(mBuffer, 0, (devIdStr.length()) / 2);

					final byte[] sha256Hash = md.digest();

					// The StringBuffer is reused across certificates, so it is cleared before each
					// new digest is appended.
					devIdHash.setLength(0);

					for (int j = 0; j < sha256Hash.length; j++) {
						devIdHash.append(Integer.toHexString(0x100 + (sha256Hash[j] & 0xff)).substring(1));
					}

					devIdList.add(devIdHash.toString());
				} catch (final Exception e) {
					Logger.warn(TAG, "getDeveloperId()", e);

					continue;
				}
			} catch (final Exception e) {
			}
		}

		return devIdList;
	}

	/**
	 * Hashes every APK entry whose name starts with classes and ends in .dex, such as classes.dex
	 * or classes2.dex, in the zip's entry order. Returns null when preconditions fail or the
	 * package cannot be found; an exception while reading stops the scan, but the hashes collected
	 * so far are still returned.
	 */
	synchronized LinkedList<AppInfo.DexHash> getDexHash(final String packageName) {
		boolean entryFoundFlag = false;
		LinkedList<AppInfo.DexHash> dexHashes = null;
		ZipFile zip = null;

		if ((mContext == null) || (packageName == null) || (packageName.length() == 0) || (mBuffer == null)) {
			return dexHashes;
		}

		dexHashes = new LinkedList<AppInfo.DexHash>();

		PackageInfo packageInfo = null;
		try {
			final PackageManager pm = mContext.getPackageManager();
			if (pm == null) {
				return null;
			}
			packageInfo = pm.getPackageInfo(packageName, 0);
		} catch (final Exception e) {
			if (Logger.isLoggable(TAG, Log.ERROR)) {
				Logger.error(TAG, "Looking for package <" + packageName + "> exception.", e);
			}
		}

		if (packageInfo == null) {
			if (Logger.isLoggable(TAG, Log.DEBUG)) {
				Logger.debug(TAG, "1.1. Can not get packageInfo for: " + packageName);
			}

			return null;
		}

		if (Logger.isLoggable(TAG, Log.DEBUG)) {
			Logger.debug(TAG, "2. package path " + packageInfo.applicationInfo.sourceDir);
		}

		InputStream is = null;

		try {
			MessageDigest md;
			String hashStr;
			byte[] sha256Hash;

			zip = new ZipFile(packageInfo.applicationInfo.sourceDir);
			for (final Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements();) {

				final ZipEntry entry = entries.nextElement();
				final String name = entry.getName();

				if (!name.startsWith("classes") || !name.endsWith(".dex")) {
					continue;
				}

				is = zip.getInputStream(entry);

				// the entry counts as found once its stream is open, even if hashing fails
				entryFoundFlag = true;

				md = MessageDigest.getInstance(HASH_ALGORITHM);
				int count;
				while ((count = is.read(mBuffer)) > 0) {
					md.update(mBuffer, 0, count);
				}

				sha256Hash = md.digest();

				// Zero-pads the unsigned digest to 64 hex digits, so a hash with leading zero
				// bytes keeps its full width.
				hashStr = String.format("%0" + (sha256Hash.length * 2) + "x", new BigInteger(1, sha256Hash));

				dexHashes.add(new AppInfo.DexHash(name, hashStr));

				// Each entry stream is closed before the next one opens; clearing is keeps the
				// finally block from closing it a second time.
				if (is != null) {
					is.close();
					is = null;
				}
			}
		} catch (final Exception e) {
			if (Logger.isLoggable(TAG, Log.ERROR)) {
				Logger.error(TAG, "3.1 exception...", e);
			}
		} finally {
			try {
				if (is != null) {
					is.close();
				}

				if (zip != null) {
					zip.close();
				}
			} catch (final Exception e) {
				if (Logger.isLoggable(TAG, Log.ERROR)) {
					Logger.error(TAG, "3.2 zip.close() exception...", e);
				}
			}
		}

		if (Logger.isLoggable(TAG, Log.DEBUG)) {
			Logger.debug(TAG, "4. entryFoundFlag: " + entryFoundFlag);
		}

		return dexHashes;
	}

	/**
	 * File.length returns 0 for a missing file, so both that case and an exception leave size at
	 * 0.
	 */
	long getFileSize(final String filename) {
		long size = 0;

		try {
			size = (new File(filename)).length();
		} catch (final Exception e) {
			Logger.warn(TAG, "getFileSize()", e);
		}

		return size;
	}

	/**
	 * SHA-256 of the whole APK file as lowercase hex, or null on any failure, including an
	 * unopened buffer or an unknown package.
	 */
	synchronized String getPackageHash(final String packageName) {
		if ((mContext == null) || (packageName == null) || (packageName.length() == 0) || (mBuffer == null)) {
			return null;
		}

		String hashStr = null;

		try {
			final PackageManager pm = mContext.getPackageManager();
			final PackageInfo packageInfo = pm.getPackageInfo(packageName, 0);

			hashStr = getFileHashCode(packageInfo.applicationInfo.sourceDir);
		} catch (final Exception e) {
		}

		return hashStr;
	}

	/**
	 * Must be matched by a later close; the buffer is allocated only on the first open and reused
	 * by nested ones.
	 */
	public synchronized void open() {
		mBufCount++;
		if (mBuffer == null) {
			mBuffer = new byte[BUFFER_SIZE];
		}

		if (Logger.isLoggable(TAG, Log.DEBUG)) {
			Logger.debug(TAG, "open mBufCount = " + mBufCount);
		}
	}
}
