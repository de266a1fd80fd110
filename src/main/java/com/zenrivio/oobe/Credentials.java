/*
 * Carries five credential strings (MSISDN, token, email, PIN, password) across a Parcel as
 * hex-encoded AES ciphertext. getCredential encrypts and hex-encodes each value through
 * CommonUtils and stores the results in the plain fields, which writeToParcel writes in a fixed
 * order. The Parcel constructor reads the five strings back in that order, keeps them in mEncoded,
 * and decrypts each one with the key built in the static initializer. A received object that is
 * parcelled again writes mEncoded unchanged, so it passes on the same ciphertext.
 */
package com.zenrivio.oobe;

import android.os.Parcel;
import android.os.Parcelable;

import com.intel.android.log.Logger;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

final class Credentials implements Parcelable {
    /**
     * With ECB and PKCS7 padding, the ciphertext must be a whole number of 16-byte AES blocks, or
     * doFinal throws and decrypt returns null.
     */
    private static final String ALGORITHM = "AES/ECB/PKCS7Padding";
    private static final SecretKeySpec SECRET_KEY;
    /**
     * Parsed as hex into the AES key when the class is initialized; its 32 hex digits give a
     * 16-byte key.
     */
    private static final String SEED = "53655734566f6461666f6e332d557064";
    private static final String HEX_VALUES = "0123456789abcdef";
    public static final Parcelable.Creator<Credentials> CREATOR;
    private String mMsisdn;
    private String mToken;
    private String mEmail;
    private String mPin;
    private String mPassword;
    /**
     * Non-null only for objects built from a Parcel, where it holds the five ciphertext strings in
     * the order they were read.
     */
    private String[] mEncoded;

    // Non-hex characters are skipped; a trailing odd digit fills the high nibble of the last byte.
    private static byte[] convertHexStringToByteArray(String hexString) {
        hexString = hexString.toLowerCase();
        // This is an upper bound on the output size. For example, "a-b" allows 2 bytes, but the
        // '-' is skipped, so only 0xab is produced and the array is trimmed below.
        int resultLength = (hexString.length() + 1) / 2;

        int buffer = 0;
        byte[] result = new byte[resultLength];
        // -1 means no high nibble is waiting for its partner.
        int hex = -1;

        int value;
        for (int i = 0; i < hexString.length(); ++i) {
            value = HEX_VALUES.indexOf(hexString.charAt(i));
            if (value >= 0) {
                if (hex < 0) {
                    hex = value;
                } else {
                    result[buffer++] = (byte) ((hex << 4) + value);
                    hex = -1;
                }
            }
        }

        if (hex >= 0) {
            result[buffer++] = (byte) (hex << 4);
        }

        if (buffer < result.length) {
            byte[] tmp = new byte[buffer];
            System.arraycopy(result, 0, tmp, 0, buffer);
            result = tmp;
        }

        return result;
    }

    private Credentials(Parcel source) {
        // Array initializer elements are evaluated left to right, so indexes 0 to 4 match the
        // write order in writeToParcel.
        mEncoded = new String[] {source.readString(), source.readString(), source.readString(),
                source.readString(), source.readString()};
        // A field ends up null if its ciphertext fails to decrypt. A null string read from the
        // Parcel also gives null, because toLowerCase throws inside decrypt's try.
        mMsisdn = decrypt(mEncoded[0]);
        mToken = decrypt(mEncoded[1]);
        mEmail = decrypt(mEncoded[2]);
        mPin = decrypt(mEncoded[3]);
        mPassword = decrypt(mEncoded[4]);
    }

    /**
     * Stores the values as given. getCredential passes hex ciphertext here, so a sender's getters
     * return encoded text until the receiving side decrypts it.
     */
    public Credentials(String msisdn, String token, String email, String pin, String password) {
        mMsisdn = msisdn;
        mToken = token;
        mEmail = email;
        mPin = pin;
        mPassword = password;
    }

    private String decrypt(String ciphertext) {
        String plainText = null;

        try {
            Cipher cipher = Cipher.getInstance(ALGORITHM);
            cipher.init(Cipher.DECRYPT_MODE, SECRET_KEY);
            // The plaintext bytes are turned into a String with the platform default charset.
            plainText = new String(cipher.doFinal(convertHexStringToByteArray(ciphertext)));
        } catch (Exception e) {
            Logger.debug("Credentials", "Failed to decrypt", e);
        }

        return plainText;
    }

    public static Credentials getCredential(String msisdn, String token, String email, String pin, String
            password) {
        // The receiving side recovers the text only if CommonUtils.encrypt uses the same ALGORITHM
        // and key as SECRET_KEY.
        return new Credentials(CommonUtils.convertByteArrayToHex(CommonUtils.encrypt(msisdn)),
                CommonUtils.convertByteArrayToHex(CommonUtils.encrypt(token)),
                CommonUtils.convertByteArrayToHex(CommonUtils.encrypt(email)),
                CommonUtils.convertByteArrayToHex(CommonUtils.encrypt(pin)),
                CommonUtils.convertByteArrayToHex(CommonUtils.encrypt(password)));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getAccountPassword() {
        return mPassword;
    }

    public String getEmail() {
        return mEmail;
    }

    public String getMsisdn() {
        return mMsisdn;
    }

    public String getPin() {
        return mPin;
    }

    public String getToken() {
        return mToken;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Forwards the ciphertext exactly as received rather than the decrypted fields.
        if (mEncoded != null) {
            for (String value : mEncoded) {
                dest.writeString(value);
            }
            return;
        }
        dest.writeString(mMsisdn);
        dest.writeString(mToken);
        dest.writeString(mEmail);
        dest.writeString(mPin);
        dest.writeString(mPassword);
    }

    static {
        // SEED and HEX_VALUES are compile-time constants, so they are already usable here before
        // SECRET_KEY and CREATOR are assigned.
        byte[] keySpec = convertHexStringToByteArray(SEED);
        SECRET_KEY = new SecretKeySpec(keySpec, "AES");
        CREATOR = new Creator<Credentials>() {
            @Override
            public Credentials createFromParcel(Parcel source) {
                return new Credentials(source);
            }

            @Override
            public Credentials[] newArray(int size) {
                return new Credentials[size];
            }
        };
    }
}
