/*
 * Keeps live objects in memory and hands out small Stub handles that can be written to a Parcel or
 * serialized in their place, then resolves a handle back to its object. Each repository stamps its
 * stubs with a magic code taken from elapsedRealtime at creation and with ids counting up from 0.
 * A stub is accepted only by a repository with the same magic. getPublicRepository gives a lazily
 * created shared instance, and newPrivateRepository makes independent ones. Access to the slot
 * table is synchronized on the repository.
 */
package com.zenrivio.utils;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;
import android.util.Log;
import android.util.SparseArray;

import com.intel.android.log.Logger;

import java.io.Serializable;

public final class RuntimeRepository {

    /**
     * Handle for one stored object: the owning repository's magic plus the slot id, with no
     * reference to the object itself.
     */
    public final static class Stub implements Parcelable, Serializable {

        private static final long serialVersionUID = 2202536899216474585L;

        public static final Parcelable.Creator<Stub> CREATOR = new Parcelable.Creator<Stub>() {

            @Override
            public Stub createFromParcel(Parcel in) {
                return new Stub(in);
            }

            @Override
            public Stub[] newArray(int size) {
                return new Stub[size];
            }

        };

        final long magic;

        final int id;

        /**
         * Package-private, so outside this package stubs come from add() or from a Parcel.
         */
        Stub(long magic, int id) {
            this.magic = magic;
            this.id = id;
        }

        /**
         * Reads in the order writeToParcel writes, long magic then int id; changing one order
         * requires changing the other.
         */
        private Stub(Parcel in) {
            magic = in.readLong();
            id = in.readInt();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public String toString() {
            return new StringBuilder(128).append("RuntimeRepository.Stub ").append("{ ")
                    .append("magic = ").append(magic).append(", ").append("id = ").append(id)
                    .append(" }").toString();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            out.writeLong(magic);
            out.writeInt(id);
        }

    }

    private static final String TAG = "RuntimeRepository";

    private static volatile RuntimeRepository sPublicRepository;

    private final String mTag;

    /**
     * Fixed at construction; a stub from a repository created at another moment carries a
     * different value, so get and remove reject it.
     */
    private final long mMagicCode = SystemClock.elapsedRealtime();

    /**
     * Ids are never reused within a repository; after Integer.MAX_VALUE additions the increment
     * wraps to negative values.
     */
    private int mNextId = 0;

    private final SparseArray<Object> mSlot = new SparseArray<Object>();

    private RuntimeRepository(String tag) {
        mTag = tag;
    }

    public static RuntimeRepository getPublicRepository() {
        // Double-checked locking; the field is volatile, so a reader outside the lock sees a fully
        // built instance.
        if (sPublicRepository == null) {
            synchronized (RuntimeRepository.class) {
                if (sPublicRepository == null) {
                    sPublicRepository = newPrivateRepository(TAG);
                }
            }
        }
        return sPublicRepository;
    }

    public static RuntimeRepository newPrivateRepository(String tag) {
        return new RuntimeRepository(tag);
    }

    /**
     * A null object is stored too; get returns null for it, and remove clears its slot.
     */
    public synchronized <T> Stub add(T object) {
        // append takes its fast path because mNextId is above every key already stored.
        mSlot.append(mNextId, object);
        Stub stub = new Stub(mMagicCode, mNextId++);
        if (Logger.isLoggable(mTag, Log.DEBUG)) {
            Logger.debug(mTag, toString() + " add(" + object + ") = " + stub);
        }
        return stub;
    }

    public synchronized <T> T get(Stub stub, Class<T> clz) {
        T result = null;
        // Wrong magic, an unknown id, a stored null or a value not of type clz all yield null, and
        // get never removes the entry; for example, a stored Integer read with String.class gives
        // null.
        if (stub.magic == mMagicCode) {
            Object object = mSlot.get(stub.id);
            if (object != null && clz.isInstance(object)) {
                result = clz.cast(object);
            }
        }
        if (Logger.isLoggable(mTag, Log.DEBUG)) {
            Logger.debug(mTag, toString() + " get(" + stub + ", " + clz.getName() + ") = " + result);
        }
        return result;
    }

    @SuppressLint("NewApi")
    public synchronized <T> T remove(Stub stub, Class<T> clz) {
        T result = null;
        if (stub.magic == mMagicCode) {
            int index = mSlot.indexOfKey(stub.id);
            if (index >= 0) {
                Object object = mSlot.valueAt(index);
                // A stored value of another type is left in place and null is returned; a stored
                // null is removed and null is returned.
                if (object == null || clz.isInstance(object)) {
                    result = clz.cast(object);
                    // removeAt exists only from API 11, so older releases remove by key instead.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        mSlot.removeAt(index);
                    } else {
                        mSlot.remove(stub.id);
                    }
                }
            }
        }
        if (Logger.isLoggable(mTag, Log.DEBUG)) {
            Logger.debug(mTag,
                    toString() + " remove(" + stub + ", " + clz + ") = " + result);
        }
        return result;
    }

    /**
     * Counts stored entries, nulls included.
     */
    public synchronized int size() {
        return mSlot.size();
    }

    @Override
    public String toString() {
        return new StringBuilder(64).append("RuntimeRepository ").append("{ ").append("magic = ")
                .append(mMagicCode).append(", ").append("size = ").append(mSlot.size())
                .append(" }").toString();
    }

}
