/*
 * Wraps the repository stub that the manager records for each acquired lock. The stub is the only
 * state, so parceling writes just the stub and unparceling rebuilds it through the stub's own
 * creator, keeping the key the manager needs on release.
 */
package com.zenrivio.sustention;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.zenrivio.utils.RuntimeRepository;

/**
 * This class provides sustention features. <br/>
 */
final class SustentionLockImpl implements SustentionLock {

    /**
     * The key the manager uses to remove this lock's repository entry. It is package-visible so
     * SustentionManagerImpl can read it.
     */
    RuntimeRepository.Stub stub;

    private SustentionLockImpl(Parcel in) {
        stub = RuntimeRepository.Stub.CREATOR.createFromParcel(in);
    }

    public SustentionLockImpl(RuntimeRepository.Stub stub) {
        this.stub  = stub;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void release(Context context) {
        // Goes through a new delegate, so release reaches whichever manager is registered, or only
        // logs if none is.
        new SustentionManagerDelegate(context).releaseSustentionLock(this);
    }

    @Override
    public String toString() {
        return new StringBuilder(128)
          .append("SustentionLockImpl { stub = ").append(stub).append(" }").toString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        stub.writeToParcel(dest, flags);
    }

    public static final Parcelable.Creator<SustentionLockImpl> CREATOR
            = new Parcelable.Creator<SustentionLockImpl>() {

        @Override
        public SustentionLockImpl createFromParcel(Parcel in) {
            return new SustentionLockImpl(in);
        }

        @Override
        public SustentionLockImpl[] newArray(int size) {
            return new SustentionLockImpl[size];
        }
    };
}
