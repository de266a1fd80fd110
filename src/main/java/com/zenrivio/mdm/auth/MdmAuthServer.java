/*
 * Authenticates vendor keys and keeps the vendor-key blacklist refreshed. A symmetric session key
 * is created lazily, and verifyVendor decrypts the incoming vendor key with it, then checks the
 * result against a blacklist loaded from a raw resource, decrypts it with the MDM public key and
 * validates it as an MdmVendorKey. Constructing an instance also registers a repeating alarm that
 * starts MdmAuthService, which updates that blacklist. verifyVendor should follow getSessionKey,
 * because mSessionKey stays null until then.
 */
package com.zenrivio.mdm.auth;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.intel.android.log.Logger;
import com.zenrivio.app.InternalIntent;
import com.zenrivio.mdm.configure.MdmConfigure;
import com.zenrivio.mdm.crypto.PkiCrypto;
import com.zenrivio.mdm.crypto.SymmetricCrypto;
import com.zenrivio.resources.R;
import com.zenrivio.utils.AlarmUtils;

import java.io.IOException;

public class MdmAuthServer implements IMdmAuth {
    private static final String TAG = "MdmAuthServer";
    public static final String BC_MDM_AUTH_SERVER = "com.zenrivio.mdm.auth.server";

    private Context mContext;
    private String mSessionKey = null;

    public MdmAuthServer(Context c) {
        // Only the application context is kept; it is used later for the alarm, the configuration
        // and the blacklist lookup.
        mContext = c.getApplicationContext();

        startSchedule();
    }

    @Override
    public String getSessionKey () throws Exception {
        // The key is generated once per instance and then reused, so each new MdmAuthServer hands
        // out a different session key.
        if (mSessionKey == null) {
            // Session key is a symmetric key
            mSessionKey = SymmetricCrypto.generateKey(SESSION_KEY_SIZE);
        }

        return mSessionKey;
    }

    @Override
    public MdmPlainVendorKey verifyVendor(String encrypt_vk) throws IOException {
        // Stays null on every rejection path: null input, failed or wrong-length decryption, or a
        // failed check in validateVendorKey.
        MdmPlainVendorKey pvk = null;
        if (encrypt_vk != null) {
            String key;

            key = SymmetricCrypto.decrypt(encrypt_vk, mSessionKey);
            // Any decrypted value that is not exactly 88 characters is rejected here, before the
            // blacklist or public-key checks.
            if (key != null && key.length() == mdmVkEncryptedKeyLength) {
                // Encrypted Vendor Key LENGTH = 88
                pvk = validateVendorKey(key);
            }
        }

        return pvk;
    }

    private boolean isBlacklisted(String vk) throws IOException {
        MdmBlackList blk = MdmBlackList.getInstance(mContext, R.raw.vkblacklist);


        return blk.isBlackListed(vk);
    }

    private void startSchedule() {
        Intent intent = InternalIntent.get(mContext, MdmAuthService.MDM_AUTH_SERVICE_ACTION);
        // FLAG_NO_CREATE returns null when no matching PendingIntent exists, so a non-null result
        // means the alarm was already registered and must not be set again.
        PendingIntent pi = PendingIntent.getService(mContext, 0, intent,
                PendingIntent.FLAG_NO_CREATE);

        // Check if already started
        if (pi == null) {
            Logger.log(TAG, "start MDM auth server schedule");
            AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
            PendingIntent pi1 = PendingIntent.getService(mContext, 0, intent, 0);

            MdmConfigure cfg = MdmConfigure.getInstance(mContext);

            String default_interval = "86400000"; // 24 * 3600 * 1000
            // The interval is in milliseconds and is parsed as an int. A non-numeric config value
            // makes parseInt throw, and values above about 24.8 days do not fit. The 24-hour
            // default is 86400000.
            String iv = cfg.getConfig("AuthServerInterval", default_interval);
            int interval = Integer.parseInt(iv);
            if (Logger.isLoggable(TAG, Log.INFO)) {
                Logger.log(TAG, "MDM black list udpate interval : " + interval);
                Logger.log(TAG, "millisecs : interval = " + interval);
            }

            // The first run fires right away, and later runs repeat every interval milliseconds.
            AlarmUtils.setRepeating(am, AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), (long) interval, pi1);
        }
        else {
            Logger.log(TAG, "MDM auth server schedule already started");
        }
    }

    /**
     * The checks run in a fixed order, blacklist first and then public-key decryption and
     * validate(); the result is null if any step fails.
     */
    private MdmPlainVendorKey validateVendorKey(String vk) throws IOException {
        MdmPlainVendorKey vendorKey = null;

        // Check the black list
        if (isBlacklisted(vk)) {
            Logger.log(TAG, "vendor key is black listed.");
        } else {
            // parse and verify with public key
            String vk1 = vk;

            vk1 = PkiCrypto.decrypt(vk1, MdmPublicKey.getKey());
            if (vk1 == null) {
                Logger.log(TAG, "vendor key is not certified.");
            } else {
                MdmVendorKey mvk = new MdmVendorKey(vk1);
                if (mvk.validate()) {
                    vendorKey = mvk;
                }
            }
        }
        return vendorKey;
    }

    private static final int SESSION_KEY_SIZE = 128;
    private static final int mdmVkEncryptedKeyLength = 88;
}
