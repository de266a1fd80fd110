/*
 * Subscriber that wraps a BroadcastReceiver instance registered at runtime together with its
 * filter, which the base class stores.
 */
package com.zenrivio.sequentialevent;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;

final class DynamicBroadcastSubscriber extends SequentialBroadcastSubscriber {
    private final BroadcastReceiver mReceiver;

    public DynamicBroadcastSubscriber(BroadcastReceiver receiver, IntentFilter filter) {
        super(filter);
        mReceiver = receiver;
    }

    /**
     * Equality depends on receiver identity alone and ignores the filter, so two subscribers
     * holding the same receiver object with different filters compare equal.
     */
    @Override
    public boolean equals(Object object) {
        if(this == object) {
            return true;
        } else if(object == null || (!(object instanceof DynamicBroadcastSubscriber))) {
            return false;
        }
        return mReceiver == ((DynamicBroadcastSubscriber) object).mReceiver;
    }

    @Override
    public BroadcastReceiver getReceiver() {
        return mReceiver;
    }

    /**
     * Hashes the receiver only, consistent with equals.
     */
    @Override
    public int hashCode() {
        return mReceiver.hashCode();
    }
}
