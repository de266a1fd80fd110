/*
 * Builds and checks signed, encrypted challenges for web requests. Outgoing: a ChallengeContext of
 * device fields is created, signed by hashing salt, context text, secret, a hash of the request
 * data and the path, then serialised to JSON with Gson, AES-encrypted, prefixed with random noise,
 * wrapped with the secret id in Base64 JSON and placed in an Authorization header. Incoming: the
 * noise is stripped, the text decrypted and parsed, the same signature recomputed, and the result
 * compared with the stored idur.
 */
package com.zenrivio.mobile.web.services;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.google.gson.Gson;
import com.intel.android.log.Logger;
import com.zenrivio.encryption.AESEncryption;
import com.zenrivio.encryption.Util;
import com.zenrivio.mobile.web.encryption.EncryptionManager;
import com.zenrivio.mobile.web.managers.Secret;
import com.zenrivio.mobile.web.storage.AuthorizationModels.ChallengeContext;

import java.nio.charset.UnsupportedCharsetException;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class AuthorizationService {

    private static final String TAG = AuthorizationService.class.getName();
    private static final String MC_AFEE_MOBILE_AUTHORIZATION = "McAfee-Mobile-Authorization";
    private static final String AUTHORIZATION = "Authorization";

    /**
     * Recomputes a signature from a received context with the same formula as
     * generateSignatureForChallenge: hash(salt + context.toString() + secret + hash(data) +
     * absPath). Any change to the order or to the inputs must be made in both methods, or no
     * challenge will verify.
     */
    private static String GenerateBase64EncodedSignature(final String salt, String secret, final String algorithm,
            final ChallengeContext context, final String data, final String absPath) {
        String challenge = null;
        String sb = null;

        String apiUrl = data;

        apiUrl = EncryptionManager.computeHash(apiUrl, algorithm);
        // StringBuilder.append(context) calls ChallengeContext.toString(), which leaves out idur,
        // so the signature field does not feed into its own hash.
        sb = new StringBuilder().append(salt).append(context).append(secret).append(apiUrl).append(absPath)
                .toString();
        challenge = EncryptionManager.computeHash(sb, algorithm);
        return challenge;
    }

    /**
     * Returns null when decryption or JSON parsing throws, which verifyAuthorized treats as not
     * authorised.
     */
    private static ChallengeContext GetChallengeContext(final int noiseLength, final String encryptedDataWithNoise,
            final String encrytionSecret) {
        String decryptedChallengeData = null;
        ChallengeContext replyContext = null;
        final int index = noiseLength;
        // Drops the random prefix. For example, with noiseLength 7, "abcdefgXYZ" becomes "XYZ".
        // The input must have at least noiseLength characters, because substring throws outside
        // the try block.
        final String encryptedText = encryptedDataWithNoise.substring(index);
        try {
            decryptedChallengeData = AESEncryption.decryptInput(encryptedText);
            replyContext = jsonToString(decryptedChallengeData);
        } catch (final Exception e) {
            Logger.error(TAG, "Exception while decrypting");
        }
        return replyContext;
    }

    /**
     * Serialises the signed context with Gson, encrypts the JSON with the secret, salt and key
     * size, and prepends random noise. GetChallengeContext undoes these steps in reverse order.
     */
    private static String generateHashEncryptedChallenge(final ChallengeContext generatedChallenege,
            final String encryptionSecret, final String salt, final int keysize, final int noiseLength) {
        String encryptedChallengeData = null;
        final String jsonData = getJson(generatedChallenege);

        try {
            encryptedChallengeData = AESEncryption.encryptInput(jsonData, encryptionSecret, salt, keysize);
        } catch (final Exception e) {
            Logger.error(TAG, "Exception while encryption of challenge", e);
        }
        // The receiver strips exactly noiseLength leading characters, so this prefix has to be
        // that long for decryption to line up.
        final String secureRandom = Util.generateSecureRandom(noiseLength);

        final StringBuilder encryptedChallenge = new StringBuilder(secureRandom).append(encryptedChallengeData
                .toString());
        return encryptedChallenge.toString();
    }

    /**
     * Builds a fresh context from the device, signs it with the shared formula over the request
     * data, and stores the signature in idur through setIdsi.
     */
    private static ChallengeContext generateSignatureForChallenge(final Context aContext, final String nonceData,
            final String algorithm, final String salt, final String encryptionSecret, final String absPath) {
        String challengeSignature = null;
        final ChallengeContext context = new ChallengeContext(aContext);
        String replySignature = null;

        replySignature = EncryptionManager.computeHash(nonceData, algorithm);
        // This must append its parts in the same order as GenerateBase64EncodedSignature: salt,
        // context, secret, data hash, path.
        final StringBuilder generatedChallengeData = new StringBuilder().append(salt).append(context)
                .append(encryptionSecret).append(replySignature).append(absPath);

        challengeSignature = EncryptionManager.computeHash(generatedChallengeData.toString(), algorithm);
        context.setIdsi(challengeSignature.toString());
        return context;
    }

    /**
     * Wraps the encrypted challenge as {"SecretId": id, "challenge": text}, encoded as single-line
     * Base64. It returns null if the secret is not initialised or JSON building fails.
     */
    public static String getChallengeInJson(final String data, final Context aContext, final Secret secret) {
        final String challenge = getHashEncryptedChallenge(aContext, data, secret);
        if (challenge != null) {
            final JSONObject obj = new JSONObject();
            try {
                obj.put("SecretId", secret.getSecretId());
                obj.put("challenge", challenge);
                final String challengeJson = Base64.encodeToString(obj.toString().getBytes(),
                        Base64.NO_WRAP);
                return challengeJson;
            } catch (final JSONException e) {
                Logger.error(TAG, "JSONException  - " + e);
            }
        }
        return null;
    }

    /**
     * Returns null, after logging, when the secret reports it is not initialised. Otherwise the
     * context is signed first and then encrypted, because the signature travels inside the
     * encrypted JSON.
     */
    public static String getHashEncryptedChallenge(final Context aContext, final String nonceData,
            final Secret secret) {
        final ChallengeContext generatedChallenege;

        String encryptedChallenge = null;
        if (secret.isIntialized()) {

            generatedChallenege = generateSignatureForChallenge(aContext, nonceData, secret.getSupportedAlgorithm(),
                    secret.getSalt(), secret.getEncryptionSecret(), secret.getAbsPath());

            encryptedChallenge = generateHashEncryptedChallenge(generatedChallenege, secret.getEncryptionSecret(),
                    secret.getSalt(), secret.getKeySize(), secret.getNoiseLength());
        } else {
            Logger.error(TAG, "Configuration params are not intialized");
        }
        return encryptedChallenge;
    }

    public static String getJson(final ChallengeContext context) {
        final Gson gson = new Gson();
        final String json = gson.toJson(context, ChallengeContext.class);
        return json;
    }

    /**
     * Passes the Secret's fields to verifyAuthorized. argNonceResponse takes the place of the
     * request data that was hashed when the challenge was signed.
     */
    public static boolean isAuthorized(final String argChallenge, final String argNonceResponse, final Secret secret) {
        boolean isAuthorized = false;
        isAuthorized = verifyAuthorized(argChallenge, secret.getSecretId(), secret.getSalt(),
                secret.getEncryptionSecret(), secret.getNoiseLength(), secret.getSupportedAlgorithm(), argNonceResponse,
                secret.getAbsPath());
        if (isAuthorized) {
            Logger.debug(TAG, " is Authorized ------------------");
        } else {
            Logger.debug(TAG, " is NOT Authorized ------------------");
        }
        return isAuthorized;
    }

    /**
     * Despite the name, it parses JSON into a ChallengeContext. It returns null on any Gson
     * failure.
     */
    public static ChallengeContext jsonToString(final String jsonString) {
        final Gson gson = new Gson();

        ChallengeContext context = null;
        try {
            context = gson.fromJson(jsonString, ChallengeContext.class);
        } catch (final Exception ex) {
            Logger.error(TAG, ex.toString());
        }
        return context;
    }

    /**
     * The body is the raw data, and the challenge goes in the Authorization header as the scheme
     * token, a space, then the challenge. The same data was hashed into the signature, which ties
     * the body to the header. It returns null when no challenge could be built.
     */
    public static HttpPost makeChallenge(final String nextNonceWebService, final String data,
            final Context aContext, final Secret secret) {
        StringEntity stringEntity;
        HttpPost httpPost = null;
        final String challenge = getChallengeInJson(data, aContext, secret);
        if (!TextUtils.isEmpty(challenge)) {
            httpPost = new HttpPost(nextNonceWebService);
            try {
                // If the charset is rejected, the request is still returned with the header but
                // without a body.
                stringEntity = new StringEntity(data, "UTF-8");
                stringEntity.setContentType("application/json");
                httpPost.setEntity(stringEntity);
            } catch (final UnsupportedCharsetException e) {

                Logger.error(TAG, "UnsupportedCharsetException", e);
            }
            httpPost.addHeader(AUTHORIZATION, MC_AFEE_MOBILE_AUTHORIZATION + " " + challenge);
        } else {
            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.debug(TAG, "returning null for HttpPsot" + httpPost);
            }
        }
        return httpPost;
    }

    /**
     * Returns a single string, "Authorization=" + scheme token + " " + challenge, for callers that
     * set headers themselves. It returns null when the challenge is empty.
     */
    public static String makeChallengeForHeader(final String data, final Context aContext, final Secret secret) {
        String authorizationKey = null;
        final String challenge = getChallengeInJson(data, aContext, secret);
        if (!TextUtils.isEmpty(challenge)) {
            authorizationKey = new StringBuilder().append(AUTHORIZATION).append("=").append(
                    MC_AFEE_MOBILE_AUTHORIZATION).append(" ").append(challenge).toString();
        } else {
            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.debug(TAG, "returning null for makeChallengeForHeader" + authorizationKey);
            }
        }
        return authorizationKey;
    }

    /**
     * preShareSecret is the noise-prefixed encrypted challenge, and apiUrl is the data that was
     * hashed into its signature.
     */
    public static boolean verifyAuthorized(final String preShareSecret, final int secretId,
            final String salt, final String encryptionSecret, final int noiseLength,
            final String algorithm, final String apiUrl, final String absPath) {
        boolean IsAuthorized = false;
        ChallengeContext challengeContext = null;
        challengeContext = GetChallengeContext(noiseLength, preShareSecret, encryptionSecret);
        if (challengeContext == null) {
            IsAuthorized = false;
        } else {
            final String calculatedChallengeSignature = GenerateBase64EncodedSignature(salt, encryptionSecret, algorithm,
                    challengeContext, apiUrl, absPath);
            // Equality holds only if salt, secret, algorithm, path, data and every context field
            // match the values used when signing.
            if (challengeContext != null && challengeContext.getIdur().equals(calculatedChallengeSignature)) {
                IsAuthorized = true;
            }
        }

        return IsAuthorized;
    }
}
