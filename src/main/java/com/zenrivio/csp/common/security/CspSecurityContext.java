/*
 * Builds the security headers for an outgoing request as SecurityToken name/value arrays, in two
 * formats. getTokens signs the request fields with SHA-256, wraps them and the signature in a JSON
 * object, encrypts that with the PBKDF2-derived AES key and IV from CryptoUtils, and
 * Base64-encodes it. getSecurityTokens encrypts only the salted hash. Both draw on the key and IV
 * cached in CryptoUtils, so one method can reuse a key the other derived. Each returns null when
 * any step throws.
 */
package com.zenrivio.csp.common.security;

import android.util.Base64;

import com.zenrivio.csp.common.SecurityToken;
import com.zenrivio.csp.common.logging.Tracer;

import java.util.ArrayList;

import javax.crypto.SecretKey;

public class CspSecurityContext {

	String vendorId;
	String appKey;
	String sharedKey;
	String clientId;

	String securityVersion;
	String securityType;
	int hashCount;
	int securePaddingLength;

	public static final String TAG = "CSPSecurityContext";

	/**
	 * Sets only fields that getSecurityTokens reads. clientId, hashCount, the padding length and
	 * the security type and version stay null or zero.
	 */
	public CspSecurityContext(String aAppKey, String aSharedKey,
			String aVendorId) {
		this.appKey = aAppKey;
		this.sharedKey = aSharedKey;
		this.vendorId = aVendorId;
	}

	/**
	 * Sets the fields that getTokens reads, while vendorId stays null.
	 */
	public CspSecurityContext(String aAppKey, String aSharedKey,
			String aClientId, String aSecVersion, String aSecType,
			int hashCount, int securePaddingLength) {
		this.appKey = aAppKey;
		this.sharedKey = aSharedKey;
		this.clientId = aClientId;
		this.securityVersion = aSecVersion;
		this.securityType = aSecType;
		this.hashCount = hashCount;
		this.securePaddingLength = securePaddingLength;
	}

	public SecurityToken[] getTokens(String aHttpMethod, String aRequestBody,
			String aDate, String aReqAgent, String aHost,
			boolean allowNewKeyGen) {
		String requestBodyHash = "";

		String token;
		try {
			if (aRequestBody != null && !aRequestBody.equals("")) {
				requestBodyHash = CryptoUtils.getHash(aRequestBody);
			}

			String requestDate = CryptoUtils.reformatRequestDate(aDate,
					CryptoUtils.OBFUSCATED_DATE_FORMAT);

			String uniqueId = CryptoUtils.getRandomUniqueString(false, 0);

			// The receiver must concatenate the same fields in this exact order to check the
			// signature. A null field such as clientId is appended as the text null.
			String StrToBeSigned = aReqAgent + requestDate + aHost + appKey
					+ sharedKey + aHttpMethod + uniqueId + clientId
					+ requestBodyHash;

			String sigHash = CryptoUtils.getHash(StrToBeSigned);

			// The uppercase hex hash string, not the raw digest bytes, is what gets
			// Base64-encoded.
			String encodedStr = new String(Base64.encodeToString(
					sigHash.getBytes("UTF-8"), Base64.NO_WRAP));

			String jsonToken = "{" + "\"MachineName\"" + ":" + "\"" + escapeJson(aReqAgent)
					+ "\"" + "," + "\"RequestDate\"" + ":" + "\"" + requestDate
					+ "\"" + "," + "\"IPAddress\"" + ":" + "\"" + escapeJson(aHost) + "\""
					+ "," + "\"MsgUniqueId\"" + ":" + "\"" + uniqueId + "\""
					+ "," + "\"HttpMethod\"" + ":" + "\"" + aHttpMethod + "\""
					+ "," + "\"ClientId\"" + ":" + "\"" + clientId + "\"" + ","
					+ "\"SignatureHash\"" + ":" + "\"" + encodedStr + "\""
					+ "}";

			// The first 12 characters of appKey serve as salt for both the key and the IV. An
			// appKey shorter than 12 characters throws, and the catch turns that into a null
			// result.
			byte[] sharedKeyByte = appKey.substring(0, 12).getBytes("UTF-8");

			// The key is derived from appKey and the IV from sharedKey, each with hashCount
			// iterations.
			SecretKey encryptionKey = CryptoUtils.getEncryptionKey(
					sharedKeyByte, appKey, hashCount, allowNewKeyGen);

			byte[] encryptionIV = CryptoUtils.getEncryptionIV(sharedKeyByte,
					sharedKey, hashCount, allowNewKeyGen);

			// Appending a random string to encrypted message for security

			String encryptedMessage = CryptoUtils.getEncryptedString(jsonToken,
					encryptionKey, encryptionIV)
					+ CryptoUtils.getRandomUniqueString(true, securePaddingLength);

			// The Base64 ciphertext plus securePaddingLength random hex characters (at most 32) is
			// Base64-encoded a second time to form the ac token.
			String encodedToken = new String(Base64.encodeToString(
					encryptedMessage.getBytes("UTF8"), Base64.NO_WRAP));

			token = encodedToken;
			if (token.length() > 0) {
				ArrayList<SecurityToken> secTokens = new ArrayList<SecurityToken>();

				// Tokens are added in the order ak, cd, ac, st, sv.
				SecurityToken secToken = new SecurityToken("ak", appKey);
				secTokens.add(secToken);

				secToken = new SecurityToken("cd", clientId);
				secTokens.add(secToken);

				secToken = new SecurityToken("ac", token);
				secTokens.add(secToken);

				secToken = new SecurityToken("st", securityType);
				secTokens.add(secToken);

				secToken = new SecurityToken("sv", securityVersion);
				secTokens.add(secToken);

				return secTokens.toArray(new SecurityToken[secTokens.size()]);

			}

		} catch (Exception e) {
			Tracer.e(TAG, "Exception at GetTokens :" + e.getMessage());
		}

		return null;
	}

	/**
	 * Backslashes are doubled before quotes are escaped, so the backslashes added for quotes are
	 * not doubled again: a"b becomes a\"b.
	 */
	private static String escapeJson(String s) {
		if (s == null) {
			return null;
		}
		return s.replace("\\", "\\\\").replace("\"", "\\\"");
	}

	public SecurityToken[] getSecurityTokens(String aHttpMethod,
			String aRequestBody, String aDate, String aReqAgent, String aHost) {

		try {

			String reformatedDate = CryptoUtils.reformatRequestDate(aDate,
					CryptoUtils.OBFUSCATED_DATE_FORMAT);

			// Unlike getTokens, this uses the raw body, so a null body enters as the text null. It
			// also uses vendorId in place of clientId and the unique id.
			String hashText = aReqAgent + reformatedDate + aHost + appKey
					+ sharedKey + aHttpMethod + aRequestBody + vendorId;
			hashText = CryptoUtils.getHash(hashText);

			byte[] sharedKeyByte = appKey.substring(0, 12).getBytes("UTF-8");
			// With allowNewKeyGen false, a cached key or IV is reused even if getTokens derived it
			// with a different hashCount.
			SecretKey encryptionKey = CryptoUtils.getEncryptionKey(
					sharedKeyByte, appKey, CryptoUtils.ITERATION_COUNT, false);

			byte[] encryptionIV = CryptoUtils.getEncryptionIV(sharedKeyByte,
					sharedKey, CryptoUtils.ITERATION_COUNT, false);
			// Appending a random string to the hash before encryption

			hashText += CryptoUtils.getRandomUniqueString(true, 6);
			// Six hex characters follow the 64-character hash, so 70 bytes of plaintext pad to 80
			// bytes of ciphertext, which is 108 Base64 characters.
			hashText = CryptoUtils.getEncryptedString(hashText, encryptionKey,
					encryptionIV);

			if (hashText.length() > 0) {
				ArrayList<SecurityToken> secTokens = new ArrayList<SecurityToken>();

				SecurityToken secToken = new SecurityToken("AppKey", appKey);
				secTokens.add(secToken);

				secToken = new SecurityToken("IPAddress", aHost);
				secTokens.add(secToken);

				secToken = new SecurityToken("MachineName", aReqAgent);
				secTokens.add(secToken);

				// The original aDate is sent here, not the reformatted date that went into the
				// hash.
				secToken = new SecurityToken("RequestDate", aDate);
				secTokens.add(secToken);

				secToken = new SecurityToken("VendorId", vendorId);
				secTokens.add(secToken);

				secToken = new SecurityToken("VerificationToken", hashText);
				secTokens.add(secToken);

				return secTokens.toArray(new SecurityToken[secTokens.size()]);

			}

		} catch (Exception e) {
			Tracer.e(TAG,
					"Exception at getSecurityTokens :" + e.getMessage());
		}

		return null;
	}
}
