/*
 * Parcelable envelope for one subscription query result: the subscription, an access status, an
 * error text and an exception. The subscription's concrete class name is written ahead of it, so
 * the reading side can load that class and use its class loader; a sentinel name stands for no
 * subscription. The exception is not parcelled, so it is lost once the container crosses a Parcel.
 */
package com.zenrivio.subscription;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.intel.android.log.Logger;

public class SubscriptionContainer<T extends Parcelable> implements Parcelable {

    private static final String NULL_CLASS_NAME = "<NULL>";
    private static final String TAG = SubscriptionManagerImpl
            .getTag(SubscriptionContainer.class);
    public static final Parcelable.Creator<SubscriptionContainer<? extends Parcelable>> CREATOR
            = new Parcelable.Creator<SubscriptionContainer<? extends Parcelable>>() {

        @Override
        public SubscriptionContainer<? extends Parcelable> createFromParcel(Parcel in) {
            // A class name that cannot be loaded becomes an INTERNAL_ERROR container with the
            // exception text as its error, instead of failing the unparcel.
            SubscriptionContainer ret;
            try {
                ret = new SubscriptionContainer(in);
            } catch (ClassNotFoundException e) {
                String m = e.toString();
                if (Logger.isLoggable(TAG, Log.ERROR)) {
                    Logger.error(TAG, "Exception on creator:" + m);
                }
                ret = new SubscriptionContainer<>(SubscriptionAccessStatus.INTERNAL_ERROR, m);
            }
            return ret;
        }

        @Override
        public SubscriptionContainer<? extends Parcelable>[] newArray(int size) {
            return new SubscriptionContainer[size];
        }
    };
    private T mSubscription;

    private SubscriptionAccessStatus mStatus;

    private String mError;

    /**
     * Kept only in memory; the constructors set either an error text or an exception.
     */
    private Throwable mException;

    public SubscriptionContainer() {

    }

    public SubscriptionContainer(Parcel in) throws ClassNotFoundException {
        String subClass = in.readString();
        // The comparison ignores case, and a null name is treated like the sentinel.
        if (subClass != null && !(subClass.equalsIgnoreCase(NULL_CLASS_NAME))) {
            Class<T> clazz = (Class<T>) Class.forName(subClass);
            T subscription = (T) in.readParcelable(clazz.getClassLoader());

            setSubscription(subscription);

        } else {
            // The slot is still read, because writeToParcel wrote a null parcelable there;
            // skipping it would misalign the status and error reads.
            in.readParcelable(SubscriptionContainer.class.getClassLoader());
            mSubscription = null;
        }

        // The read order must mirror writeToParcel: class name, subscription, status, error.
        SubscriptionAccessStatus status = in
                .readParcelable(SubscriptionAccessStatus.class.getClassLoader());
        setStatus(status);

        String error = in.readString();
        setError(error);

    }

    public SubscriptionContainer(SubscriptionAccessStatus status) {
        setStatus(status);
    }

    public SubscriptionContainer(SubscriptionAccessStatus status, T subscription) {
        setStatus(status);
        setSubscription(subscription);
    }

    public SubscriptionContainer(SubscriptionAccessStatus status, String error) {
        setStatus(status);
        setError(error);
    }

    public SubscriptionContainer(SubscriptionAccessStatus status, Throwable t) {
        setStatus(status);
        setException(t);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getError() {
        return mError;
    }

    public Throwable getException() {
        return mException;
    }

    public SubscriptionAccessStatus getStatus() {
        return mStatus;
    }

    public T getSubscription() {
        return mSubscription;
    }

    public void setError(String m) {
        mError = m;
    }

    public void setException(Throwable t) {
        mException = t;
    }

    public void setStatus(SubscriptionAccessStatus status) {
        this.mStatus = status;
    }

    public void setSubscription(T subscription) {
        this.mSubscription = subscription;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        if (mSubscription != null) {
            dest.writeString(mSubscription.getClass().getName());
        } else {
            dest.writeString(NULL_CLASS_NAME);
        }

        dest.writeParcelable(mSubscription, flags);
        // A null status is written as a null parcelable and read back as null.
        dest.writeParcelable(mStatus, flags);
        dest.writeString(mError);
    }

}
