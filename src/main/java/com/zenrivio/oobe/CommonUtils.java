/*
 * Helpers for background registration: hex encoding and decoding of byte arrays, AES encryption of
 * a UTF-8 string with a key decoded from the SEED hex constant, and a check for a connected active
 * network. encrypt depends on convertHexStringToByteArray to build its key bytes.
 */
package com.zenrivio.oobe;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;

import com.intel.android.log.Logger;

import java.nio.charset.Charset;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Class Name: CommonUtils.java
 * Description:
 * This class contains some common functions should be used
 * by background registration classes.
 */
final class CommonUtils {

	private static final String SEED = "53655734566f6461666f6e332d557064";
	private static final String ALGORITHM = "AES/ECB/PKCS7Padding";
	private static final String HEX_VALUES = "0123456789abcdef";

	private static void appendHex(final StringBuffer sb, final byte b) {

		// Writes the high nibble, then the low nibble. The 0x0f mask undoes sign extension of
		// negative bytes, so (byte) 0xA5 gives "a5".
		sb.append(HEX_VALUES.charAt((b >> 4) & 0x0f)).append(
				HEX_VALUES.charAt(b & 0x0f));
	}

	public static String convertByteArrayToHex(final byte[] original) {

		String result = null;

		// Null input gives an empty string instead of throwing.
		if (original == null) {
			result = "";
		} else {
			final StringBuffer sb = new StringBuffer(original.length * 2);
			for (int i = 0; i < original.length; i++)
				appendHex(sb, original[i]);
			result = sb.toString();
		}
		return result;
	}

	public static byte[] convertHexStringToByteArray(final String hex) {

		// Lowercasing lets uppercase digits decode, and any character not in HEX_VALUES is
		// skipped, so "a b1" decodes like "ab1" to {0xab, 0x10}.
		final String results = hex.toLowerCase();
		final byte[] result = new byte[(results.length() + 1) / 2];

		int nextinbyte = -1;
		int current = 0;
		int inbyte;

		for (int i = 0; i < results.length(); i++) {
			inbyte = HEX_VALUES.indexOf(results.charAt(i));
			if (inbyte >= 0) {
				if (nextinbyte < 0) {
					nextinbyte = inbyte;
				} else {
					result[current++] = (byte) ((nextinbyte << 4) + inbyte);
					nextinbyte = -1;
				}
			}
		}
		// An odd trailing digit becomes the high nibble of a final byte, so "abc" gives {0xab,
		// 0xc0}.
		if (nextinbyte >= 0) {
			result[current++] = (byte) (nextinbyte << 4);
		}
		byte[] output = result;
		// Trims the buffer when skipped characters left fewer bytes than (length + 1) / 2.
		if (current < result.length) {
			output = new byte[current];
			System.arraycopy(result, 0, output, 0, current);
		}
		return output;
	}

	@SuppressLint("NewApi")
	public static byte[] encrypt(final String plainText) {

		byte[] encryptedBytes;
		try {

			final byte[] keyBytes = convertHexStringToByteArray(SEED);
			final SecretKeySpec keySpec = new SecretKeySpec(keyBytes, "AES");
			final Cipher cipher = Cipher.getInstance(ALGORITHM);
			// No IV is passed, which matches the ECB mode named in ALGORITHM.
			cipher.init(Cipher.ENCRYPT_MODE, keySpec);
			encryptedBytes = cipher.doFinal(plainText.getBytes(Charset
					.forName("UTF-8")));

		} catch (final Exception e) {
			Logger.warn("CommonUtils", "encrypt: ", e);
			// Any failure, including a null plainText, is logged and yields null, so callers must
			// check for null.
			encryptedBytes = null;
		}
		return encryptedBytes;
	}

	public static boolean isConnected(final Context context) {

		boolean result = false;
		final ConnectivityManager conManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Without a connectivity service the result stays false.
		if (conManager != null) {
			final NetworkInfo info = conManager.getActiveNetworkInfo();
			final State state;
			// No active network counts as disconnected. Only CONNECTED returns true, so CONNECTING
			// gives false.
			if (info == null) {
				state = State.DISCONNECTED;
			} else {
				state = info.getState();
			}
			result = (state != null) && (state == State.CONNECTED);
		}
		return result;
	}

}
