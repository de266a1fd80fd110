/*
 * Loads a native library when the class is first initialized and declares static native methods
 * that library provides.
 */
package com.zenrivio.utils;

import android.util.Log;

import com.intel.android.log.Logger;

public class JniHelper {

	/** The Constant TAG. */
	private static final String TAG = "JniHelper";

	static {
		// The system property mfe.lib.jnihelper can override the library name; without it,
		// jnihelper is loaded.
		String libName = System.getProperty("mfe.lib.jnihelper", "jnihelper");

		try {
			System.loadLibrary(libName);

		} catch (Throwable e) {
			if (Logger.isLoggable(TAG, Log.ERROR)) {
				Logger.error(TAG, "load " + libName, e);
			}
		}
	}

	public static native byte[] hashData(byte[] inData);

	public static native byte[] encryptData(byte[] inData, byte[] key);

	public static native byte[] decryptData(byte[] inData, byte[] key);

	public static native byte[] signData(byte[] inData, byte[] key);

	public static native int verifyData(byte[] data, byte[] sign, byte[] key);

	public static native int verifyFile(String fPath, byte[] sign, byte[] key);

    public static native MalKeyPair generateKey();

	public static native int setEnv(String name, String value);
	
	public static native String resolveSymLink(String path);
	
	public static native FileStat getFileStat(String path);
	
}
