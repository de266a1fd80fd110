/*
 * Abstract parcelable base for a subscription that reports its State and produces empty and
 * default instances of itself. It also carries an isCached flag, which the broadcast receiver
 * consults before saving a subscription to storage.
 */
package com.zenrivio.subscription;

import android.os.Parcelable;

public abstract class SubscriptionBase<T, F> implements Parcelable {
    public enum State {
        EMPTY,
        VALID,
        INVALID;

        public static State fromId(int id) {
            // Maps an ordinal back to its State; an id outside 0 to 2 throws
            // ArrayIndexOutOfBoundsException.
            return State.values()[id];
        }

        @Override
        public String toString() {
            // Prints the name and ordinal, for example VALID(1).
            return name() + "(" + ordinal() + ")";
        }
    }

    private boolean mIsCached = false;

    public abstract T getDefaultInstance(boolean withExceptionHandling);

    public abstract T getEmptyInstance();

    public abstract F getSubscriptionFlow();

    public abstract State getSubscriptionState();

    public abstract boolean hasSameState(State anotherState);

    public boolean isIsCached() {
        return mIsCached;
    }

    public void setIsCached(boolean isCached) {
        mIsCached = isCached;
    }

}
