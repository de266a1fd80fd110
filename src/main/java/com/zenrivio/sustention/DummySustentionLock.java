/*
 * Stands in for a real lock when no sustention manager is registered. It has no state, releasing
 * it does nothing, and it writes nothing to a parcel, so reading one back just builds a fresh
 * empty instance.
 */
package com.zenrivio.sustention;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * The dummy lock implementation. <br/>
 */
final class DummySustentionLock implements SustentionLock {

    public DummySustentionLock() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void release(Context context) {
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    public static final Parcelable.Creator<DummySustentionLock> CREATOR
            = new Parcelable.Creator<DummySustentionLock>() {

        @Override
        public DummySustentionLock createFromParcel(Parcel in) {
            // Reads nothing from the parcel, matching writeToParcel, which writes nothing.
            return new DummySustentionLock();
        }

        @Override
        public DummySustentionLock[] newArray(int size) {
            return new DummySustentionLock[size];
        }
    };
}
