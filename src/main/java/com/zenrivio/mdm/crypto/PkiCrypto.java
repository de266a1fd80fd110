/*
 * Wraps native public-key operations. decrypt and encrypt take Base64 strings, decode them to
 * bytes, and pass the data and the decoded key to JniHelper; they return null when the key decodes
 * to null or the native call yields null. generateKey passes straight through to the native
 * key-pair generator.
 */
package com.zenrivio.mdm.crypto;

import android.util.Base64;

import com.zenrivio.utils.JniHelper;
import com.zenrivio.utils.MalKeyPair;

public class PkiCrypto {

	static final String TAG = "PkiCrypto";
	public static String decrypt(String strToBeDecrypted, String privkey) {
			String result = null;
			byte byteKey[] = Base64.decode(privkey, Base64.NO_WRAP);
			if (byteKey == null) {
				return result;
			}

			byte byteStrToBeDecrypted[] = Base64.decode(strToBeDecrypted,
					Base64.NO_WRAP);
			if (byteStrToBeDecrypted == null) {
				return result;
			}

			byte[] byteDecrypted = JniHelper.decryptData(byteStrToBeDecrypted,
					byteKey);
			if (byteDecrypted != null) {
				// The decrypted bytes become text through the platform default charset, so the
				// plaintext must have been encoded that way.
				result = new String(byteDecrypted);
			}
		
		return result;
	}

	public static String encrypt(String strToBeEncrypted, String privkey) {
		String result = null;
		byte byteKey[] = Base64.decode(privkey, Base64.NO_WRAP);
		if (byteKey == null) {
			return result;
		}

		// The input to encrypt is itself Base64, so callers pass encoded bytes rather than plain
		// text, and the result is Base64 again.
		byte byteStrToBeEncrypted[] = Base64.decode(strToBeEncrypted, Base64.NO_WRAP);

		byte[] byteEncrypted = JniHelper.encryptData(byteStrToBeEncrypted,
				byteKey);
		if (byteEncrypted != null) {
			result = Base64.encodeToString(byteEncrypted, Base64.NO_WRAP);
		}

		return result;
	}

	public static MalKeyPair generateKey() {
		return JniHelper.generateKey();
	}

}
