/*
 * ResultReceiver that passes each delivered result to a listener set at run time, on the thread of
 * the Handler given to the constructor.
 */
package com.zenrivio.subscription;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

public class SubscriptionQueryResultReceiver extends ResultReceiver {
    private Listener listener;

    public SubscriptionQueryResultReceiver(Handler handler) { super(handler); }

    public void setListener(Listener listener){this.listener = listener;}

    public interface Listener{ void onResult(int resultCode, Bundle resultData);}

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        // Results that arrive while no listener is set are dropped.
        if(listener != null)
            listener.onResult(resultCode, resultData);
    }
}
