/*
 * Runs the file at a fixed external-storage path through SignatureVerifier. It hands the verified
 * text to OverrideBuildConfigParser or returns it directly. Each call builds a fresh verifier and
 * rereads the file.
 */
package com.zenrivio.sign;

import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

public class SignerUtils {
    /**
     * Computed once, when the class loads, from the external storage directory.
     */
    public static final String OVERRIDE_FILE_NAME = Environment.getExternalStorageDirectory() + "/override.txt";

    private static final String TAG = "Signer";

    /**
     * Malformed JSON is printed and returns null, the same result as null input.
     */
    public static final JSONObject getJSONObject(String content) {
        if (content != null) {
            try {
                JSONObject jobj = new JSONObject(content);
                return jobj;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * A missing or unverified file gives the parser null, so its data is null and every flag reads
     * false.
     */
    public static final OverrideBuildConfigParser getParser() {
        SignatureVerifier verifier = new SignatureVerifier();
        verifier.setPath(OVERRIDE_FILE_NAME);
        return new OverrideBuildConfigParser(verifier.getVerifiedContents());
    }

    public static final String getVerifiedFile() {
        return getVerifiedFile(OVERRIDE_FILE_NAME);
    }

    public static final String getVerifiedFile(String path) {
        SignatureVerifier verifier = new SignatureVerifier();
        return verifier.setPath(path).getVerifiedContents();
    }
}
