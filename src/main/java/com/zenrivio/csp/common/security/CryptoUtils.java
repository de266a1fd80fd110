/*
 * Static helpers for request signing: SHA-256 hex digests, UTC date reformatting, random UUID
 * strings, and AES/CBC encryption with a key and IV derived by PBKDF2 from a passphrase and salt.
 * The derived key and IV live in two static fields shared by every caller. Once set, they are
 * returned again until a call passes allowNewKeyGen as true. getEncryptedString builds and
 * initialises the cipher from that key and IV, then hands it to the encrypt overloads, which
 * return Base64 text.
 */
package com.zenrivio.csp.common.security;

import android.util.Base64;

import com.zenrivio.csp.common.logging.Tracer;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.UUID;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * A simple util class to have AES crypto helper methods.
 */

public class CryptoUtils {
	public static final String ENCODING_TYPE = "UTF-8";
	public static final int KEY_LENGTH = 256;
	public static final int IV_LENGTH = 128;
	public static final String ALGORITHM = "PBKDF2WithHmacSHA1";
	public static final String TAG = "CryptoUtils";
	public static final String DATE_FORMAT = "yyyy/MM/dd HH:mm:ss.SSS";
	public static final String OBFUSCATED_DATE_FORMAT = "yyyySSS$MM#,dd.HHmm-ss";
	public static final String TIME_ZONE = "UTC";

	public static int ITERATION_COUNT = 1000;
	public static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

	/**
	 * These stay null until the first getEncryptionKey or getEncryptionIV call, then are shared
	 * process-wide.
	 */
	public static SecretKey encryptionKey = null;
	public static byte[] encryptionIV = null;

	public static String encrypt(Cipher cipher, String plainText)
			throws UnsupportedEncodingException, BadPaddingException,
			IllegalBlockSizeException {

		byte[] encryptedData = null;

		// The cipher must already be initialised. PKCS5 padding rounds the output up past the next
		// 16-byte boundary, so 20 bytes give 32 and 16 bytes also give 32. NO_WRAP keeps the
		// Base64 on one line.
		encryptedData = encrypt(cipher, plainText.getBytes("UTF-8"));
		String encodedCipherText = new String(Base64.encodeToString(
				encryptedData, Base64.NO_WRAP));

		return encodedCipherText;
	}

	public static byte[] encrypt(Cipher cipher, byte[] toBeEncryptedData)
			throws BadPaddingException, IllegalBlockSizeException {

		byte[] encryptedData = cipher.doFinal(toBeEncryptedData);
		return (encryptedData);
	}

	public static String toHex(byte[] bytes) {
		// Signum 1 reads the bytes as a positive number, and the width of two digits per byte
		// restores the leading zeros BigInteger drops. So {0x0A, 0xFF} gives 0AFF, and a 32-byte
		// SHA-256 digest gives 64 uppercase characters.
		BigInteger bi = new BigInteger(1, bytes);
		return String.format("%0" + (bytes.length << 1) + "X", bi);
	}

	public static String getHash(String aString) {

		return sha256Digest(aString);
	}

	public static String getDigest(String aProtocol, String aStringToBeHashed,
			boolean isToLower) {

		String res = "";

		try {

			// Any failure, including an unknown algorithm name, is logged and leaves res empty, so
			// callers get an empty string instead of an exception.
			MessageDigest digest = MessageDigest.getInstance(aProtocol);
			digest.update(aStringToBeHashed.getBytes("UTF-8"));
			if (isToLower)
				res = new String(toHex(digest.digest())).toLowerCase();
			else
				res = new String(toHex(digest.digest()));

		} catch (NoSuchAlgorithmException e) {
			Tracer.e(TAG,
					"NoSuchAlgorithmException at getDigest :" + e.getMessage());
		} catch (UnsupportedEncodingException e) {
			Tracer.e(TAG,
					"UnsupportedEncodingException at getDigest :"
							+ e.getMessage());

		} catch (Exception e) {
			Tracer.e(TAG, "Exception at getDigest :" + e.getMessage());
		}

		return res;
	}

	public static String getEncryptedString(String plainText,
			SecretKey encKey, byte[] encIV)
			throws UnsupportedEncodingException,
			InvalidAlgorithmParameterException, InvalidKeyException,
			NoSuchAlgorithmException, BadPaddingException,
			IllegalBlockSizeException, NoSuchPaddingException {

		Cipher encryptCipher;
		encryptCipher = Cipher.getInstance(TRANSFORMATION);
		encryptCipher.init(Cipher.ENCRYPT_MODE, encKey,
				new IvParameterSpec(encIV));
		return encrypt(encryptCipher, plainText);
	}

	public static byte[] getEncryptionIV(final byte[] salt,
			final String passPhrase, final int iterationCount,
			final boolean allowNewKeyGen) throws NoSuchAlgorithmException,
			InvalidKeySpecException {

		// A cached IV is returned as is when allowNewKeyGen is false, even if the salt, passphrase
		// or iteration count differ from the call that made it.
		if (encryptionIV == null || allowNewKeyGen) {

			SecretKeyFactory factory = SecretKeyFactory.getInstance(ALGORITHM);
			// Derive the IV bytes
			SecretKey iv = factory.generateSecret(new PBEKeySpec(passPhrase
					.toCharArray(), salt, iterationCount, IV_LENGTH));
			// IV_LENGTH of 128 bits yields 16 bytes, the AES block size that the CBC
			// IvParameterSpec needs.
			encryptionIV = iv.getEncoded();
		}

		return encryptionIV;
	}

	public static SecretKey getEncryptionKey(final byte[] salt,
			final String passPhrase, final int iterationCount,
			final boolean allowNewKeyGen) throws NoSuchAlgorithmException,
			InvalidKeySpecException {

		if (encryptionKey == null || allowNewKeyGen) {

			SecretKeyFactory factory = SecretKeyFactory.getInstance(ALGORITHM);
			SecretKey genKey = factory.generateSecret(new PBEKeySpec(
					passPhrase.toCharArray(), salt, iterationCount, KEY_LENGTH));
			// KEY_LENGTH of 256 bits gives a 32-byte key, rewrapped under the Rijndael name for
			// the AES cipher. The same caching rule as the IV applies.
			encryptionKey = new SecretKeySpec(genKey.getEncoded(), "Rijndael");
		}
		return encryptionKey;
	}

	public static String sha256Digest(String aStringToBeHashed) {
		return getDigest("SHA-256", aStringToBeHashed, false);
	}

	public static String reformatRequestDate(String aInputString,
			String aOutputPattern) {

		String reformatedDate = "";
		String pattern = DATE_FORMAT;
		try {
			// check the input format
			String aSource = aInputString.replace("T", " ");

			// Two or more slashes select the slash pattern, and anything else is parsed with the
			// dashed pattern. Replacing every T first lets ISO-style date-T-time input parse.
			if (aSource.indexOf("/") != aSource.lastIndexOf("/")) {
				pattern = DATE_FORMAT;
			} else {
				pattern = "yyyy-MM-dd HH:mm:ss.SSS";
			}

			SimpleDateFormat formater = new SimpleDateFormat(pattern);
			SimpleDateFormat outputFormater = new SimpleDateFormat(
					aOutputPattern);
			outputFormater.setTimeZone(TimeZone.getTimeZone(TIME_ZONE));
			// Both sides use UTC, so the instant is not shifted. A parse failure is logged and the
			// empty string is returned.
			formater.setTimeZone(TimeZone.getTimeZone(TIME_ZONE));

			Date mydate = formater.parse(aSource);
			reformatedDate = outputFormater.format(mydate);
		}

		catch (Exception e) {
			Tracer.e(TAG,
					"Exception at reformatRequestDate :" + e.getMessage());
		}

		return reformatedDate;

	}

	public static String getRandomUniqueString(boolean noHypen, int padLength) {

		String ranStr = UUID.randomUUID().toString();
		// A UUID string has 36 characters. Dropping its four hyphens leaves 32 hex characters, cut
		// to padLength when that is smaller, so padLength 6 gives 6 characters. With hyphens kept,
		// padLength is ignored.
		if (noHypen) {
			ranStr = ranStr.replace("-", "");
			if (padLength < ranStr.length()) {
				ranStr = ranStr.substring(0, padLength);
			}
		}

		return ranStr;
	}

}
