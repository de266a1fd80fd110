package com.zenrivio.purchase.google;

import android.text.TextUtils;
import android.util.Base64;

import com.intel.android.log.Logger;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks signed purchase data against a Base64 X.509 RSA public key using SHA1withRSA.
 */
public class PartnerSecurity {

	// Debug tag, for logging
	private static final String TAG = "PartnerSecurity";

	private static final String KEY_FACTORY_ALGORITHM = "RSA";
	private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";

	/**
	 * Generates a PublicKey instance from a string containing the Base64-encoded public key.
	 * 
	 * @param encodedPublicKey
	 *            Base64-encoded public key
	 * @throws IllegalArgumentException
	 *             if encodedPublicKey is invalid
	 */
	public static PublicKey generatePublicKey(String encodedPublicKey) {
		try {
			byte[] decodedKey = Base64.decode(encodedPublicKey, Base64.DEFAULT);
			KeyFactory keyFactory = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM);
			return keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
		} catch (NoSuchAlgorithmException e) {
			// RSA is a required KeyFactory algorithm, so its absence is rethrown unchecked rather
			// than treated as bad input.
			throw new RuntimeException(e);
		} catch (InvalidKeySpecException e) {
			if (Logger.isLoggable(TAG, 6)) {
				Logger.e(TAG, "Invalid key specification.");
			}
			// A malformed key becomes IllegalArgumentException; a bad Base64 key string also
			// throws IllegalArgumentException from decode, which is not caught.
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * Verifies that the signature matches the computed signature on the data. Returns true if the data
	 * is correctly signed.
	 * 
	 * @param publicKey
	 *            public key to verify with
	 * @param signedData
	 *            signed data
	 * @param signature
	 *            Base64-encoded signature
	 * @return true if the data and signature match
	 */
	public static boolean verify(PublicKey publicKey, String signedData, String signature) {
		Signature sig;
		byte[] signatureBytes;
		try {
			// Malformed Base64 in the signature counts as a failed check, not an exception.
			signatureBytes = Base64.decode(signature, Base64.DEFAULT);
		} catch (IllegalArgumentException e) {
			if (Logger.isLoggable(TAG, 6)) {
				Logger.e(TAG, "Base64 decoding failed.");
			}
			return false;
		}
		try {
			sig = Signature.getInstance(SIGNATURE_ALGORITHM);
			sig.initVerify(publicKey);
			// Uses the platform default charset (UTF-8 on Android); the bytes must match exactly
			// what was signed.
			sig.update(signedData.getBytes());
			if (!sig.verify(signatureBytes)) {
				if (Logger.isLoggable(TAG, 6)) {
					Logger.e(TAG, "Signature verification failed.");
				}
				return false;
			}
			return true;
		} catch (NoSuchAlgorithmException e) {
			if (Logger.isLoggable(TAG, 6)) {
				Logger.e(TAG, "NoSuchAlgorithmException.");
			}
		} catch (InvalidKeyException e) {
			if (Logger.isLoggable(TAG, 6)) {
				Logger.e(TAG, "Invalid key specification.");
			}
		} catch (SignatureException e) {
			if (Logger.isLoggable(TAG, 6)) {
				Logger.e(TAG, "Signature exception.");
			}
		}
		// Every crypto exception ends here, so callers only ever see true or false.
		return false;
	}

	/**
	 * Verifies that the data was signed with the given signature. Returns false if any input is empty.
	 * 
	 * @param base64PublicKey
	 *            the base64-encoded public key to use for verifying.
	 * @param signedData
	 *            the signed string (signed, not encrypted)
	 * @param signature
	 *            the signature for the data, signed with the private key
	 */
	public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
		// TextUtils.isEmpty treats null as empty, so null and "" inputs both return false before
		// any key parsing.
		if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signature)) {
			if (Logger.isLoggable(TAG, 6)) {
				Logger.e(TAG, "PartnerPurchase verification failed: missing data.");
			}
			return false;
		}

		// Unlike a bad signature, a malformed key throws out of this method instead of returning
		// false.
		PublicKey key = generatePublicKey(base64PublicKey);
		return verify(key, signedData, signature);
	}
}
