package com.zenrivio.mdm.crypto;

import android.util.Log;

import com.intel.android.log.Logger;
import com.zenrivio.encryption.AESEncryption;

import java.security.SecureRandom;
import java.util.Random;

public class SymmetricCrypto {

	private static final String TAG = "SymmetricCrypto";
	private static final long SEED = 8;
	private static final long MAXSEED = 65535;
	private static final String HEXTABLE = "abc0123456789def";
	private static long mSeed = SEED;

	public static String decrypt(String strToBeDecrypted, String privkey) {
		String b64String = AESEncryption.CBCBase64DecodeAndDecryptString(strToBeDecrypted,
				privkey);
		return b64String;
	}

	public static String encrypt(String strToBeEncrypted, String privkey)
			throws Exception {
		// Uses CBC mode, and the ciphertext comes back Base64-encoded.
		String b64String = AESEncryption
				.CBCEncryptAndBase64EncodeString(strToBeEncrypted, privkey);
		return b64String;
	}

	/**
	 * Generate a random key that can be using for AES algorithm, with specified
	 * size.
	 * 
	 * @param keysize
	 *            The key size of the generated AES symmetric key
	 * @return The generated AES symmetric key in string (hexdecimal)
	 * @throws Exception
	 */
	public synchronized static String generateKey(int keysize) throws Exception {
		
		// Only AES key sizes are accepted. Anything else throws before mSeed is touched.
		if ((keysize != 128) && (keysize != 192) && (keysize != 256))
			throw new Exception("Incorrect length");

		//Mix the rolling mSeed into the time-based seed
		byte[] ignore = new byte[(int)mSeed % 16];
		int ig = ignore.toString().hashCode() ^ (int)mSeed;
		long tmp = ig;
		tmp = tmp << 16;
		long seed = tmp |  System.currentTimeMillis();

		if (Logger.isLoggable(TAG, Log.INFO)) {
			Logger.info(TAG, "seed is " + seed);
		}
		
		Random r = new SecureRandom();

		// Random number to hexdecimal string
		int stringlength = keysize / 4;

		String aesKey = "";

		while (stringlength != 0) {
			stringlength--;
			aesKey += HEXTABLE.charAt(r.nextInt(HEXTABLE.length()));
		}

		//step the mSeed for the next key
		mSeed += 2;
		
		// mSeed runs 8, 10, 12 and so on. Once it reaches 65535 it wraps back to 8.
		if(mSeed >= MAXSEED) {
			mSeed = SEED;
		}

		return aesKey;
	}
}
