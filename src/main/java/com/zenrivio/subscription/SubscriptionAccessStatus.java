/*
 * Status of a subscription query that can travel in a Parcel as its int code. writeToParcel writes
 * the code given to each constant, and readFromParcel maps 0 to 3 back to the constants, so both
 * sides must keep the same numbering.
 */
package com.zenrivio.subscription;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.intel.android.log.Logger;

public enum SubscriptionAccessStatus implements Parcelable {
    ACCESS_SUCCESS(0),
    ACCESS_ERROR(1),
    INTERNAL_ERROR(2),
    UNKWOWN_ERROR(3);

    public static final String TAG = SubscriptionManagerImpl
            .getTag(SubscriptionAccessStatus.class);

    public static final Parcelable.Creator<SubscriptionAccessStatus> CREATOR
            = new Parcelable.Creator<SubscriptionAccessStatus>() {

        @Override
        public SubscriptionAccessStatus createFromParcel(Parcel in) {
            SubscriptionAccessStatus result = null;
            try {
                result = SubscriptionAccessStatus.readFromParcel(in);
            } catch (IllegalAccessException e) {
                if (Logger.isLoggable(TAG, Log.ERROR)) {
                    Logger.error(TAG,
                            "Exception using Parcelable:" + e.toString());
                }
            }
            return result;
        }

        @Override
        public SubscriptionAccessStatus[] newArray(int size) {
            return new SubscriptionAccessStatus[size];
        }
    };

    public static SubscriptionAccessStatus readFromParcel(Parcel in) throws IllegalAccessException {
        switch (in.readInt()) {

            case 0:
                return ACCESS_SUCCESS;

            case 1:
                return ACCESS_ERROR;

            case 2:
                return INTERNAL_ERROR;

            case 3:
                return UNKWOWN_ERROR;

            default:
                // Any code outside 0 to 3, for example 7, ends up here.
                throw new IllegalAccessException("Invalid enum value");
        }
    }

    private int mStatus;

    /**
     * The argument is the parcel code; in this listing it equals each constant's ordinal.
     */
    private SubscriptionAccessStatus(int mValue) {
        mStatus = mValue;
    }

    SubscriptionAccessStatus(Parcel in) {
        mStatus = in.readInt();
    }

    @Override
    public int describeContents() {
        // Returns 0, so no special objects such as file descriptors are declared in the parcelled
        // form.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mStatus);
    }

}
