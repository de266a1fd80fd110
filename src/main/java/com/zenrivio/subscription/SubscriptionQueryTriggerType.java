/*
 * Lists the kinds of requestor that can trigger a subscription query and makes them Parcelable.
 * writeToParcel writes only an int code, and CREATOR turns the code back into a constant through
 * readFromParcel.
 */
package com.zenrivio.subscription;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.intel.android.log.Logger;

/**
 * The enumeration of subscription query triggers
 */
public enum SubscriptionQueryTriggerType implements Parcelable {
    /**
     * Defines all broadcast and internal events triggers
     */
    SYSTEM_BROADCAST(0), APPLICATION_BROADCAST(1), APPLICATION_SCHEDULE(2), UNKOWN(3);
    public static final String TAG = SubscriptionManagerImpl
            .getTag(SubscriptionQueryTriggerType.class);
    /**
     * The int code written to a parcel; it must match the cases in readFromParcel, so any new
     * constant needs its own case there.
     */
    private int mType;

    /**
     * An unknown code is logged and yields null instead of an exception, so code reading the
     * parcel must handle a null value.
     */
    public static final Parcelable.Creator<SubscriptionQueryTriggerType> CREATOR = new Parcelable.Creator<SubscriptionQueryTriggerType>() {
        @Override
        public SubscriptionQueryTriggerType createFromParcel(
                Parcel source) {
            SubscriptionQueryTriggerType value = null;
            try {
                value = SubscriptionQueryTriggerType.readFromParcel(source);
            } catch (IllegalAccessException ex) {
                if (Logger.isLoggable(TAG, Log.ERROR)) {
                    Logger.error(TAG,
                            "Exception using Parcelable:" + ex.toString());
                }
            }
            return value;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public SubscriptionQueryTriggerType[] newArray(int size) {
            return new SubscriptionQueryTriggerType[size];
        }
    };

    private SubscriptionQueryTriggerType(int type) {
        mType = type;
    }

    private SubscriptionQueryTriggerType(Parcel in) {
        mType = in.readInt();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int describeContents() {

        // No file descriptors or other special contents are written, so this returns 0.
        return 0;
    }

    /**
     * Reads one int and maps it back: for example, 2 gives APPLICATION_SCHEDULE, while 7 throws
     * IllegalAccessException.
     */
    public static SubscriptionQueryTriggerType readFromParcel(Parcel parcel)
            throws IllegalAccessException {
        SubscriptionQueryTriggerType value = null;
        switch (parcel.readInt()) {
            case 0:
                value = SubscriptionQueryTriggerType.SYSTEM_BROADCAST;
                break;
            case 1:
                value = SubscriptionQueryTriggerType.APPLICATION_BROADCAST;
                break;
            case 2:
                value = SubscriptionQueryTriggerType.APPLICATION_SCHEDULE;
                break;
            case 3:
                value = SubscriptionQueryTriggerType.UNKOWN;
                break;
            default:
                throw new IllegalAccessException("Invalid enum value");
        }
        return value;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the code is written, not the name, so the reading side relies on the same
        // number-to-constant mapping.
        dest.writeInt(mType);
    }

}
