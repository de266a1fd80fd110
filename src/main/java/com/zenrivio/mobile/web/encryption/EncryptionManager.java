/*
 * Hashes strings into Base64 digests with a named MessageDigest algorithm, and derives a key bound
 * to the current device's id. AuthorizationService calls computeHash when it builds challenge
 * signatures and again when it checks them, so both sides depend on its exact output format.
 */
package com.zenrivio.mobile.web.encryption;

import android.content.Context;
import android.util.Base64;

import com.intel.android.log.Logger;
import com.ixsarix.utils.CommonPhoneUtils;
import com.ixsarix.utils.DeviceIdUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class EncryptionManager {

    private static final String TAG = EncryptionManager.class.getName();

    public static String computeHash(String data, String alogrithm) {

        try {
            MessageDigest digest;

            digest = MessageDigest.getInstance(alogrithm);
            // getBytes() with no argument uses the platform default charset, so input that is not
            // ASCII hashes to charset-dependent bytes.
            digest.update(data.getBytes());
            // NO_WRAP keeps the digest on one line, so it can be joined into later hash inputs and
            // headers without stray line breaks.
            data = Base64.encodeToString(digest.digest(), Base64.NO_WRAP);
            return data;
        } catch (NoSuchAlgorithmException e) {
            Logger.error(TAG, "No such algorithm", e);
        }
        return data;
    }

    /**
     * Derives a key from the given key and the device id; returns null when no
     * device id is available.
     */
    public static String generateKey(final Context aContext, final String key) {
        final String deviceid = CommonPhoneUtils.getDeviceId(aContext);
        if (deviceid == null || deviceid.length() == 0) {
            return null;
        }

        return DeviceIdUtils.keyedHexDigits(key, deviceid, aContext);
    }
}
