package com.zenrivio.csp.common;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Class that encapsulates security token data and ID/value retrieval. Because
 * this class implements {@link Parcelable}, it can be written to and read
 * from a {@link Parcel}.
 * 
 */
public class SecurityToken implements Parcelable {
    public static final String KEY = "key";

    public static final String VALUE = "value";

    /**
     * Parcelable requires a public static field named exactly CREATOR to rebuild instances from a
     * Parcel.
     */
    public static final Parcelable.Creator<SecurityToken> CREATOR
            = new Parcelable.Creator<SecurityToken>() {
            
                @Override
                public SecurityToken createFromParcel(Parcel in) {
                    return new SecurityToken(in);
                }

                @Override
                public SecurityToken[] newArray(int size) {
                    return new SecurityToken[size];
                }
            };

    private String mKey;

    private String mValue;

    /**
     * Constructor for creating the SecurityToken by specifying both ID and
     * value.
     * 
     * @param key the ID for the token
     * @param value the value for the token
     */
    public SecurityToken(String key, String value) {
        // Stored as given; null is accepted for either field.
        mKey = key;
        mValue = value;
    }

    /**
     * Empty constructor; key and value are set to empty strings.
     */
    public SecurityToken() {
        // Uses empty strings so getKey and getValue return non-null for a token built this way.
        mKey = "";
        mValue = "";
    }

    /**
     * Constructor for creating a SecurityToken from a {@link Parcel}.
     * 
     * @param in the parcel to create the token from.
     */
    public SecurityToken(Parcel in) {
        readParcel(in);
    }

    @Override
    public int describeContents() {
        // 0 means the parcel holds no file descriptors.
        return 0;
    }

    /**
     * Gets the SecurityToken ID.
     * 
     * @return the ID for the token
     */
    public String getKey() {
        return mKey;
    }

    /**
     * Gets the value of the SecurityToken ID
     * 
     * @return the value for the token
     */
    public String getValue() {
        return mValue;
    }

    /**
     * Reads the token from a parcel.
     * 
     * @param in the parcel containing the token.
     */
    public void readParcel(Parcel in) {
        // Must read in the order writeToParcel writes: key, then value. A null written to the
        // parcel reads back as null.
        String key = in.readString();
        String value = in.readString();

        setKey(key);
        setValue(value);
    }

    /**
     * Sets the SecurityToken ID.
     * 
     * @param key the SecurityToken ID
     */
    public void setKey(String key) {
        this.mKey = key;
    }

    /**
     * Sets the value for the SecurityToken ID.
     * 
     * @param value the value for the SecurityToken ID
     */
    public void setValue(String value) {
        this.mValue = value;
    }

    @Override
    public String toString() {
        // Example: key "ak", value "x" gives: Token information -- Key = "ak" -- Value = "x" --
        return "Token information -- Key = \"" + getKey() + "\" -- Value = \"" + getValue() + "\" --";
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here fixes the read order in readParcel; changing one without the other
        // swaps key and value.
        dest.writeString(getKey());
        dest.writeString(getValue());
    }
}
