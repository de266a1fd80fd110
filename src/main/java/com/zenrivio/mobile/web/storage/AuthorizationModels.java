/*
 * Data models for the challenge exchange. ChallengeContext collects device and app facts (device
 * id, Android id, OS name, SDK level, app label and version, UTC time) together with a signature
 * field. Gson turns it into the JSON that AuthorizationService encrypts. Its toString
 * concatenation is the text that gets signed, so both peers must build it the same way.
 * AuthorizationContext pairs a secret id with a challenge string.
 */
package com.zenrivio.mobile.web.storage;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.intel.android.log.Logger;
import com.ixsarix.utils.CommonPhoneUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class AuthorizationModels {

    public static final String TAG = "AuthorizationModels";

    /**
     * Plain holder for a secret id and challenge. The getter turns a null challenge into "".
     */
    public static class AuthorizationContext {

        public String challenge = null;
        public int secertId = 0;

        public AuthorizationContext(final int secertId, final String challenge) {
            this.secertId = secertId;
            this.challenge = challenge;
        }

        public String getChallenge() {
            final String ret = challenge == null ? "" : challenge;
            return ret;
        }

        public int getSecertId() {
            return secertId;
        }

        public void setChallenge(final String ch) {
            challenge = ch;
        }

        public void setSecertId(final int id) {
            secertId = id;
        }
    }

    /**
     * Gson uses these public field names as JSON keys. Renaming any field changes the serialised
     * challenge and breaks parsing on the receiving side.
     */
    public static class ChallengeContext {

        private static final String TAG = ChallengeContext.class.getName();
        public String idH = null;
        public String idS = null;
        public String idoN = null;
        public String idoV = null;
        public String idaN = null;
        public String idaV = null;
        public String idT = null;
        public String idur = null;


        /**
         * Fills every field from the live device at construction time, so two contexts built at
         * different moments usually differ at least in idT.
         */
        public ChallengeContext(final Context aContext) {
            idH = CommonPhoneUtils.getDeviceId(aContext);
            idS = Settings.Secure.getString(aContext.getContentResolver(), Settings.Secure.ANDROID_ID);
            idoN = System.getProperty("os.name");
            idoV = String.valueOf(Build.VERSION.SDK_INT);
            // If the package lookup fails, idaN may already be set but idaV stays null. The
            // getters later turn null into "" for signing.
            try {
                idaN = (String) aContext.getApplicationInfo().loadLabel(aContext.getPackageManager());
                idaV = aContext.getPackageManager().getPackageInfo(aContext.getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                Logger.error(TAG, "NameNotFoundException " + e);
            }
            idT = getTimeInUTC();
            // Starts empty. setIdsi replaces it with the signature once it has been computed.
            idur = "";
        }

        public String getIdH() {
            final String ret = idH == null ? "" : idH;
            return ret;
        }

        public String getIdS() {
            final String ret = idS == null ? "" : idS;
            return ret;
        }

        public String getIdT() {
            final String ret = idT == null ? "" : idT;
            return ret;
        }

        public String getIdaN() {
            final String ret = idaN == null ? "" : idaN;
            return ret;
        }

        public String getIdaV() {
            final String ret = idaV == null ? "" : idaV;
            return ret;
        }

        public String getIdoN() {
            final String ret = idoN == null ? "" : idoN;
            return ret;
        }

        public String getIdoV() {
            final String ret = idoV == null ? "" : idoV;
            return ret;
        }

        public String getIdur() {
            final String ret = idur == null ? "" : idur;
            return ret;
        }

        public void setIdH(final String ch) {
            idH = ch;
        }

        public void setIdS(final String ch) {
            idS = ch;
        }

        public void setIdT(final String ch) {
            idT = ch;
        }

        public void setIdaN(final String ch) {
            idaN = ch;
        }

        public void setIdaV(final String ch) {
            idaV = ch;
        }

        public void setIdoN(final String ch) {
            idoN = ch;
        }

        public void setIdoV(final String ch) {

            idoV = ch;

        }

        /**
         * Despite the name, this writes idur, the field that verifyAuthorized compares against the
         * recomputed signature.
         */
        public void setIdsi(final String ch) {
            idur = ch;

        }

        /**
         * Joins the fields with no separators in the order aV, oN, S, oV, aN, T, H, with nulls
         * turned into "" by the getters. idur is left out so the signature does not include
         * itself. Changing this order changes every signature.
         */
        @Override
        public String toString() {
            String titalSignatureKey;
            titalSignatureKey = new StringBuilder().append(getIdaV()).append(getIdoN()).append(getIdS())
                    .append(getIdoV()).append(getIdaN()).append(getIdT()).append(getIdH()).toString();
            return titalSignatureKey;
        }
    }

    /**
     * Formats the current time as "yyyy-MM-dd HH:mm:ss" in UTC. Locale.US keeps the digits ASCII
     * whatever the device locale is, so the signed text is the same on both sides.
     */
    private static String getTimeInUTC() {
        final Date timestamp = new Date();
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.debug("date", timestamp.toString());
        }
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        final TimeZone tz = TimeZone.getTimeZone("UTC");
        sdf.setTimeZone(tz);
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.debug("date", "utc time" + sdf.format(timestamp));
        }
        return sdf.format(timestamp);
    }

}
