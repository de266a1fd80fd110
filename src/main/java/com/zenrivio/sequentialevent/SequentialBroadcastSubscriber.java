/*
 * Base for a registered receiver paired with an optional IntentFilter, which supplies its priority
 * and decides which intents it receives.
 */
package com.zenrivio.sequentialevent;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;

abstract class SequentialBroadcastSubscriber {
    private static final String TAG = "SequentialBroadcastSubscriber";

    private final IntentFilter mIntentFilter;

    public SequentialBroadcastSubscriber(IntentFilter filter) {
        mIntentFilter = filter;
    }

    /**
     * Without a filter the priority is 0.
     */
    public int getPriority() {
        return mIntentFilter != null ? mIntentFilter.getPriority() : 0;
    }
    
    public abstract BroadcastReceiver getReceiver();

    /**
     * A null filter matches every intent; otherwise IntentFilter.match returns a negative code on
     * a mismatch, so any non-negative result counts as a match.
     */
    public boolean match(Intent intent, String type) {
        return mIntentFilter == null || mIntentFilter.match(intent.getAction(), type, intent.getScheme(), intent.getData(), intent.getCategories(), TAG) >= 0;
    }
}
