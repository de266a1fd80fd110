/*
 * Holds the parameters of the challenge scheme: secret id, encryption secret, salt, version, AES
 * key size, noise-prefix length, hash algorithm and a path that is mixed into signatures.
 * Instances come only from getDefaultSecret, which decodes the embedded byte arrays through
 * SecretManager and fixes the numeric settings. AuthorizationService reads every value through the
 * getters when it builds or verifies a challenge.
 */
package com.zenrivio.mobile.web.managers;

import android.content.Context;

import com.zenrivio.encryption.SecretManager;

public class Secret {

    /**
     * Encoded inputs for SecretManager; only the decoded results are stored in the fields below.
     */
    private static final byte[] SECRETID = {
        'j', 'm', 'F', 'J'
    };
    private static final byte[] VERSION = {
        'j', 'm', 'Z', 'v'
    };
    private static final byte[] ENCRYPTION_SECRET2 = {
        'S', 'E', 'C', 'R', 'E', 'T', '_', 'P', 'L', 'A', 'C', 'E', 'H', 'O', 'L', 'D', 'E', 'R'
    };
    private static final byte[] SALT3 = {
        'S', 'A', 'L', 'T', '_', 'P', 'L', 'A', 'C', 'E', 'H', 'O', 'L', 'D', 'E', 'R'
    };

    /**
     * Static, so it is shared by all instances: once any Secret has been constructed, isIntialized
     * returns true for every instance.
     */
    private static boolean mInitialize = false;
    int mSecretId = -1;
    int mKeySize = 0;
    int mPrefixNoiseLength = 0;
    String mEncryptionSecret = null;
    String mVersion = null;
    String mSalt = null;
    String mPath = null;
    String mSupportedHashingAlgorithms = "SHA256";


    private Secret(final int secretId, final String encryptionSecret, final String version,
            final String salt, final int keySize, final int noiseLength, final String algorithm,
            final String absPath, final Context aContext) {
        mSecretId = secretId;
        mEncryptionSecret = encryptionSecret;
        mVersion = version;
        mSalt = salt;
        mKeySize = keySize;
        mPrefixNoiseLength = noiseLength;
        mSupportedHashingAlgorithms = algorithm;
        mPath = absPath;
        mInitialize = true;
    }

    public static Secret getDefaultSecret(final Context aContext, final String absPath,
            final byte[] str, final byte[] str2) {
        SecretManager secretMgr = new SecretManager();
        // Integer.valueOf throws NumberFormatException if the decoded version text is not a
        // decimal integer, so this call fails rather than returning a Secret.
        int secretId = Integer.valueOf(secretMgr.DecryptVersion(SECRETID));
        // The two decode calls take the caller's arrays in different positions (str2 second here,
        // str first for the salt) and use different modes, 1 and 2. Swapping either one changes
        // the secret or the salt and breaks signatures shared with the peer.
        String encryptionSecret = secretMgr.DecyptedSecrets(ENCRYPTION_SECRET2, str2, 1);
        String salt = secretMgr.DecyptedSecrets(str, SALT3, 2);
        String version = secretMgr.DecryptVersion(VERSION);
        // The fixed key size of 128 goes to AESEncryption.encryptInput. The noise length of 7 is
        // both the length of the random prefix added to outgoing challenges and the number of
        // characters stripped from incoming ones, so the two sides must use the same value.
        return new Secret(secretId, encryptionSecret, version, salt, 128, 7, "SHA256", absPath,
                aContext);
    }

    public String getAbsPath() {
        return mPath;
    }

    public String getEncryptionSecret() {
        return mEncryptionSecret;
    }

    public int getKeySize() {
        return mKeySize;
    }

    public int getNoiseLength() {
        return mPrefixNoiseLength;
    }

    public String getSalt() {
        return mSalt;
    }

    public int getSecretId() {
        return mSecretId;
    }

    public String getSupportedAlgorithm() {
        return mSupportedHashingAlgorithms;
    }

    public String getVersion() {
        return mVersion;
    }

    public boolean isIntialized() {
        return mInitialize;
    }
}
