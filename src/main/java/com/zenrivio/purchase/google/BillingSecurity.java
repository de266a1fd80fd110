/*
 * Checks that purchase data from the billing service was signed by the key embedded in
 * verifyPurchase, and turns accepted data into a BillingPurchase. verifyPurchase rejects empty
 * data and builds an RSA public key from its base64 X.509 encoding. It then checks an SHA1withRSA
 * signature over the data bytes, and only after that parses the JSON fields. Rejected data gives a
 * null result rather than an exception; only a key that cannot be parsed throws.
 */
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

import org.json.JSONException;
import org.json.JSONObject;

final class BillingSecurity {
    private static final String TAG = "BillingSecurity";
    
    private static final String KEY_FACTORY_ALGORITHM = "RSA";
    private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";
      
    /**
     * Decodes base64 X.509 key bytes into an RSA public key. A missing algorithm becomes a
     * RuntimeException. A bad key spec or bad base64 becomes an IllegalArgumentException, which
     * verifyPurchase does not catch.
     */
    private static PublicKey generatePublicKey (String encodedPublicKey) {
        try {
            byte[] decodePublicKey = Base64.decode(encodedPublicKey, Base64.DEFAULT);
            KeyFactory keyFactory = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM);
            return keyFactory.generatePublic(new X509EncodedKeySpec(decodePublicKey));
            
        } catch ( NoSuchAlgorithmException e ) {
            // This should never happen.
            throw new RuntimeException(e);
            
        } catch ( InvalidKeySpecException e ) {
            Logger.error(TAG, "Invalid key specification.");
            throw new IllegalArgumentException(e);

        } catch ( IllegalArgumentException e ) {
            Logger.error(TAG, "Base64 decoding failed.");
            throw new IllegalArgumentException(e);
        }        
    }
    
    /**
     * Returns true only when the signature verifies. Every exception, including a malformed base64
     * signature, is logged and turned into false, so callers need no exception handling.
     */
    private static boolean verify(PublicKey publicKey, String signedData, String signature) {
        
        try {

            Signature sig = Signature.getInstance(SIGNATURE_ALGORITHM);
            sig.initVerify(publicKey);
            // The signature covers the string's bytes in the platform default charset, so the data
            // must be passed exactly as the service returned it.
            sig.update(signedData.getBytes());
            if (!sig.verify(Base64.decode(signature, Base64.DEFAULT))) {
                Logger.error(TAG, "Signature verification failed.");
                return false;
            }
            return true;
            
        } catch (NoSuchAlgorithmException e) {
            Logger.error(TAG, "NoSuchAlgorithmException.");
        } catch (InvalidKeyException e) {
            Logger.error(TAG, "Invalid key specification.");
            
        } catch (SignatureException e) {
            Logger.error(TAG, "Signature exception.");
            
        } catch (IllegalArgumentException e) {
            Logger.error(TAG, "Base64 decoding failed.");
            
        } catch (Throwable e) {
            Logger.error(TAG, "Unkonwn.");
            
        }    
        
        return false;
    }
    
    /**
     * Returns null for empty data, a signature that does not verify, or JSON that cannot be
     * parsed.
     */
    public static BillingPurchase verifyPurchase(String data, String signature) {
        if (TextUtils.isEmpty(data)) {
            Logger.error(TAG, "data is null");
            return null;
        }
        
        // The key is rebuilt from its encoded form on every call.
        PublicKey realKey = generatePublicKey("MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAnsiAFESm5KGbVnvIog78S1eHnUUNGxnRiTc+oi0JtQbtZqCImpbnA69qEED3ob4Cme/H9tWITvD6/EFRHUC/yg0TVouN7rQeDxR2jvR+YgUaRWzi0c5a2CIXUpYw/C/UJWnwEq6FS95ZGyDpfdZ1lEwZI2Q6lrzX+sFGrEBMi0a39hUusHPcUFTBBqNPfjQ6N/CS8J/F+LmhLW3KWWcMPd6rQJ+9YNFEYTGk9UkzF2ECKy7EarW8d2yANle5AekuxTJs9uo3mVsAqQaRXfrk4cyw6fyR8W2kPdVpSIwcwDbLWl2n0mH3HokZDPESzUE55EUNVBPLiNJrNhEtUA6gLwIDAQAB");
        if (!verify(realKey, data, signature)) {
            Logger.warn(TAG, "signature does not match data.");
            return null;
        }
        try {
            
            if (Logger.isLoggable(TAG, 3))
                Logger.debug ( TAG, "the signedData is " + data );
            JSONObject jsonObject = new JSONObject(data);                        
            
            BillingPurchase purchase = new BillingPurchase();
            // The opt getters do not throw for missing keys. Absent fields come back as an empty
            // string, false or 0, so a purchase may hold empty values. The type field is left
            // unset for the caller.
            purchase.orderId = jsonObject.optString("orderId");
            purchase.packageName = jsonObject.optString("packageName");
            purchase.productId = jsonObject.optString("productId");
            purchase.autoRenewing = jsonObject.optBoolean("autoRenewing");
            purchase.purchaseTime = jsonObject.optLong("purchaseTime");
            purchase.purchaseState = jsonObject.optInt("purchaseState");
            purchase.developerPayload = jsonObject.optString("developerPayload");
            purchase.purchaseToken = jsonObject.optString("purchaseToken");
                        
            return purchase;
            
        } catch (JSONException e) {
            Logger.warn(TAG, "verifyPurchase()", e);
            
            return null;
        }
    }
}
