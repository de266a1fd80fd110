/*
 * Base receiver for sequentially dispatched broadcasts; while the package-private onReceive runs,
 * a subclass can abort the broadcast or make it asynchronous through the current
 * SequentialBroadcast.
 */
package com.zenrivio.sequentialevent;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class SequentialBroadcastReceiver extends BroadcastReceiver {
    private SequentialBroadcast mBroadcast;
    
    /**
     * The broadcast is bound only for the duration of the subclass's onReceive and cleared
     * afterwards, so setAborted and setAsync act only when called from inside it.
     */
    final void onReceive(Context context, SequentialBroadcast broadcast) {
        mBroadcast = broadcast;
        onReceive(context, broadcast.getIntent());
        mBroadcast = null;
    }

    public final void setAborted() {
        if(mBroadcast != null) {
            mBroadcast.setAborted(this);
        }
    }
    
    /**
     * Returns null when called outside onReceive.
     */
    public final PendingBroadcast setAsync() {
        if(mBroadcast != null) {
            return mBroadcast.goAsync(this);
        }
        return null;
    }
    
    interface SequentialBroadcast {
        Intent getIntent();
        PendingBroadcast goAsync(BroadcastReceiver receiver);
        void setAborted(BroadcastReceiver receiver);
    }
    
    public interface PendingBroadcast {
        void finish(boolean aborted);
    }
}
