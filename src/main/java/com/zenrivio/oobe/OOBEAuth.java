/*
 * Decides whether an app is authorized by matching its signing certificates against a hash carried
 * in an authentication key. The key is Base64-decoded and passed, with the bytes from
 * OOBEPublicKey.genKey, to JniHelper.decryptData. That result is Base64-decoded again to get the
 * expected hash. Each signature of the package is hashed with JniHelper.hashData and compared byte
 * for byte. The uid overload repeats this for each package that shares the uid.
 */
package com.zenrivio.oobe;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.util.Base64;
import android.util.Log;

import com.intel.android.log.Logger;
import com.zenrivio.utils.JniHelper;

import java.util.Arrays;

public class OOBEAuth {
    public static final String TAG = "OOBEAuth";

    public static boolean verify(Context context, int uid, String authenticationKey) {
        // A uid can map to several packages. Null here gives false.
        String[] packages = context.getPackageManager().getPackagesForUid(uid);
        boolean verified = false;
        if (packages != null) {
            for (int i = 0; i < packages.length; ++i) {
                verified = verify(context, packages[i], authenticationKey);
                if (verified) {
                    break;
                }
            }
        }

        return verified;
    }

    public static boolean verify(Context context, String packageName, String authenticationKey) {
        boolean verified = false;
        // Any null argument skips the check and returns false.
        if (authenticationKey != null && packageName != null && context != null) {
            try {
                byte[] encrypted = Base64.decode(authenticationKey, Base64.NO_WRAP);
                byte[] publicKey = OOBEPublicKey.genKey();
                byte[] decrypted = JniHelper.decryptData(encrypted, publicKey);
                String decoded = new String(decrypted);
                byte[] signatureHash = Base64.decode(decoded, Base64.NO_WRAP);
                // 64 is the PackageManager flag that fills PackageInfo.signatures.
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 64);
                Signature[] signatures = packageInfo.signatures;
                Signature[] signaturehashes = signatures;
                int signatureCount = signatures.length;

                for (int index = 0; index < signatureCount; ++index) {
                    Signature signature = signaturehashes[index];
                    byte[] hash = JniHelper.hashData(signature.toByteArray());
                    // One matching signature is enough. Any exception while decoding, decrypting
                    // or looking up the package is caught and leaves the result false.
                    if (Arrays.equals(signatureHash, hash)) {
                        verified = true;
                        break;
                    }
                }
            } catch (Exception ex) {
                if (Logger.isLoggable("OOBEAuth", Log.DEBUG)) {
                    Logger.debug("OOBEAuth", "doAuthentication...exeption happened ", ex);
                }
            }
        }

        if (Logger.isLoggable("OOBEAuth", Log.DEBUG)) {
            Logger.debug("OOBEAuth", "packageName:" + packageName + ", authenticationKey:" +
                    authenticationKey + ", verified:" + verified);
        }

        return verified;
    }
}
