/*
 * Rebuilds text strings from byte arrays: the bytes are joined, read as Base64 text and decoded,
 * XORed against a fixed table, and each resulting character is mapped back through a substitution
 * alphabet. DecryptVersion follows this path with the VERSALT table. Both DecyptedSecrets
 * overloads use the RAINBOW table, and one of them first splices in a built-in fragment. No
 * instance state is kept, so every call depends only on its arguments and the static tables.
 */
package com.zenrivio.encryption;

import android.util.Base64;

import com.intel.android.log.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class SecretManager{

	private static final String source = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789abcdefghijklmnopqrstuvwxyz.";

	/**
	 * Must stay the same length as source and hold each character once, because a character's
	 * index here selects the character at that index in source.
	 */
	private static final String target = "jQa9lAb8ZWmS7XcEnDoCy6RzdFpVqT5eGrBu.Y4fHsNtU3Jv2iMgI1KhO0kLxPw";

	private static final String TAG = SecretManager.class.getName();

	private static final byte RAINBOW[] = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

	private static final byte VERSALT[] = { 0, 0, 0, 0, 0, 0, 0, 0 };

	private static final byte ENCRYPTION_SECRET1[] = { 0, 0, 0, 0, 0 };

	private static final byte SALT2[] = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

	private static final byte KEY3[] = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

	/**
	 * Replaces each character by finding its index in target and taking the character at that
	 * index in source. A null input gives null. A character missing from target makes indexOf
	 * return -1, so charAt throws.
	 */
	private String unobfuscate(String tempString) {
		String obfuscatedStr = null;

		if (tempString != null) {

			StringBuilder sb = new StringBuilder();

			for (int i = 0; i < tempString.length(); i++) {
				sb.append(source.charAt(target.indexOf(tempString.charAt(i))));
			}

			obfuscatedStr = sb.toString();
		}
		return obfuscatedStr;
	}

	/**
	 * Walks the table in steps of three and resets to 0 once the index reaches the table length.
	 * With 32 entries the indices run 0, 3, ..., 30 and then 0 again, so only those eleven entries
	 * are used. Only the first length bytes are set, while the result is as long as data.
	 */
	private byte[] xorSecretBytes(byte[] data, int length) {

		int rainbowLength = RAINBOW.length;
		int maxLength = length;
		int rainbowCounter = 0;
		byte[] xorBytes = new byte[data.length];

		for (int i = 0; i < maxLength; i++) {

			if (rainbowCounter >= rainbowLength) {
				rainbowCounter = 0;
			}
			xorBytes[i] = (byte) (data[i] ^ RAINBOW[rainbowCounter]);
			rainbowCounter += 3;
		}

		return xorBytes;
	}

	/**
	 * Uses the same stepping as xorSecretBytes over the eight-entry VERSALT table, so the indices
	 * cycle 0, 3, 6, 0, and so on.
	 */
	private byte[] xorVersionBytes(byte[] data, int length) {

		int vermaxLength = length;
		int verrainbowLength = VERSALT.length;
		int verrainbowCounter = 0;
		byte[] xorBytes = new byte[data.length];

		for (int i = 0; i < vermaxLength; i++) {

			if (verrainbowCounter >= verrainbowLength) {
				verrainbowCounter = 0;
			}
			xorBytes[i] = (byte) (data[i] ^ VERSALT[verrainbowCounter]);
			verrainbowCounter += 3;
		}

		return xorBytes;
	}

	public String DecryptVersion(byte[] rawSecretData) {

		byte[] DecodedData = Base64.decode(rawSecretData, Base64.NO_PADDING | Base64.NO_WRAP);
		byte[] xorBytes = xorVersionBytes(DecodedData, DecodedData.length);
		// new String decodes the XORed bytes with the platform default charset before the
		// character substitution.
		return unobfuscate(new String(xorBytes));
	}

	/**
	 * length is not a size; it chooses where a built-in fragment is spliced. A value of 1 puts
	 * ENCRYPTION_SECRET1 first, 2 puts SALT2 between the two arrays, and 3 appends KEY3. Any other
	 * value returns null.
	 */
	public String DecyptedSecrets(byte[] data1, byte[] data2, int length) {
		boolean byteMerging = false;
		String xorString = null;

		if (data1 == null || data2 == null) {
			return xorString;
		}

		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		try {

			switch (length) {
				case 1: // encryption secret
					byteArrayOutputStream.write(ENCRYPTION_SECRET1);
					byteArrayOutputStream.write(data1);
					byteArrayOutputStream.write(data2);
					break;
				case 2: // salt
					byteArrayOutputStream.write(data1);
					byteArrayOutputStream.write(SALT2);
					byteArrayOutputStream.write(data2);
					break;
				case 3: // key
					byteArrayOutputStream.write(data1);
					byteArrayOutputStream.write(data2);
					byteArrayOutputStream.write(KEY3);
					break;
				default:
					return xorString;

			}

		} catch (IOException e) {
			Logger.error(TAG, "IOException " + e);
			byteMerging = true;
		}

		// A write failure leaves byteMerging set, so null is returned instead of decoding a
		// partial buffer.
		if (!byteMerging) {

			byte[] WhiskeylessSecrets = null;

			// The joined bytes are read as one Base64 string, so the pieces must together form a
			// valid encoding. The table XOR is applied only after decoding.
			WhiskeylessSecrets = Base64.decode(new String(byteArrayOutputStream.toByteArray()), Base64.NO_PADDING | Base64.NO_WRAP);
			xorString = unobfuscate(new String(xorSecretBytes(WhiskeylessSecrets, WhiskeylessSecrets.length)));

		}

		return xorString;

	}

	/**
	 * Joins the three arrays in order with no built-in fragment, then runs the same decode, XOR
	 * and substitution path. Any null argument returns null.
	 */
	public String DecyptedSecrets(byte[] data1, byte[] data2, byte[] data3) {
		boolean byteMerging = false;
		String xorString = null;

		if (data1 == null || data2 == null || data3 == null) {
			return xorString;
		}

		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		try {
			byteArrayOutputStream.write(data1);
			byteArrayOutputStream.write(data2);
			byteArrayOutputStream.write(data3);
		} catch (IOException e) {
			Logger.error(TAG, "IOException " + e);
			byteMerging = true;
		}

		if (!byteMerging) {

			byte[] encodedSecrets = null;

			encodedSecrets = Base64.decode(new String(byteArrayOutputStream.toByteArray()), Base64.NO_PADDING | Base64.NO_WRAP);
			xorString = unobfuscate(new String(xorSecretBytes(encodedSecrets, encodedSecrets.length)));

		}

		return xorString;

	}
}
