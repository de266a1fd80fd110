package com.zenrivio.mdm.crypto;

import android.util.Base64;

import com.zenrivio.utils.JniHelper;

/**
 * Hashes the string's bytes in the platform's default charset through native code. A null input
 * throws a NullPointerException.
 */
public class Hash {
    /**
     * Get the Base64 encoded hash for given input string.
     * 
     * @param inputString The string to hash.
     * @return Base64 encoded hash for given input string, or null if hashing failed.
     */
    public static String getHash(String inputString) {
        String result = null;
        // A null result from the native hash is passed on to the caller as null.
        byte[] hash = JniHelper.hashData(inputString.getBytes());
        if (hash != null) {
            result = Base64.encodeToString(hash, Base64.NO_WRAP);
        }
        return result;
    }
}
