/*
 * Started service that carries a broadcast from a port receiver to the process-wide
 * BroadcastObserver. dispatchBroadcast packs the port's component name and the original intent
 * into a start intent, and onStartCommand unpacks them into a Broadcast holding a token from the
 * shared AsyncServiceControl. The observer owns that token and must call Broadcast.end to release
 * it; if no observer is set or the handover fails, the service releases the token itself. Observer
 * and control are static, so setObserver must run before broadcasts arrive, or they are not
 * delivered and only a warning is logged.
 */
package com.zenrivio.sequentialevent;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.intel.android.log.Logger;
import com.zenrivio.utils.AsyncServiceControl;

public final class SequentialBroadcastService extends Service {
    private static final String TAG = "SequentialBroadcastDispatcher";

    private static final String PROPERTY_SEQUENTIAL_PORT = "mfe.sequential.port";
    private static final String PROPERTY_SEQUENTIAL_INTENT = "mfe.sequential.intent";

    private static BroadcastObserver sObserver;
    private static AsyncServiceControl sAsyncControl;

    public SequentialBroadcastService() {
        // Empty!
    }
    
    /**
     * Only the port's class is recorded, as a ComponentName built from its runtime class;
     * startService failures are logged and not rethrown.
     */
    static final void dispatchBroadcast(Context context, BroadcastReceiver receiver, Intent intent) {
        try {
            Intent service = new Intent(context, SequentialBroadcastService.class);
            service.putExtra(PROPERTY_SEQUENTIAL_PORT,
                    new ComponentName(context, receiver.getClass()));
            service.putExtra(PROPERTY_SEQUENTIAL_INTENT, intent);
            context.startService(service);
        } catch(Exception e) {
            if (Logger.isLoggable(TAG, Log.WARN)) {
                Logger
                        .warn(
                                TAG,
                                "dispatchBroadcast(" + receiver + ", "
                                        + (intent != null ? intent.toUri(0) : intent) + ")", e);
            }
        }
    }

    /**
     * Keeps one observer in a static field; a later call replaces the earlier one.
     */
    static final void setObserver(BroadcastObserver observer) {
        sObserver = observer;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        
        // The control is created once per process and shared by every service instance and every
        // Broadcast.
        if(sAsyncControl == null) {
            sAsyncControl = new AsyncServiceControl(this, "sequntial.dispatcher");
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.debug(TAG, "onStartCommand(" + (intent != null ? intent.toUri(0) : intent) + ", "
                    + flags + ", " + startId + ")");
        }

        AsyncServiceControl.Token token;
        // When no token is granted, this start command is not handled.
        token = sAsyncControl.acquireToken(this, flags, startId);
        
        if(token != null) {
            BroadcastObserver observer = sObserver;
            if(observer != null) {
                try {
                    Intent dispatching = intent.getParcelableExtra(PROPERTY_SEQUENTIAL_INTENT);
                    ComponentName component = intent.getParcelableExtra(PROPERTY_SEQUENTIAL_PORT);
                    // Once the observer accepts the broadcast, clearing token hands its release
                    // over to Broadcast.end.
                    observer.onReceiveBroadcast(new Broadcast(component.getClassName(), dispatching, token));
                    token = null;
                } catch(Exception e) {
                    Logger.warn(TAG, "onStartCommand()", e);
                }
            } else {
                Logger.warn(TAG, "No observer is set!");
            }
            
            // Reached when no observer is set or the handover threw; releasing here keeps the
            // token from staying held.
            if(token != null) {
                sAsyncControl.releaseToken(token);
            }
        }
        // If the process dies before this start is stopped, Android restarts the service with the
        // same intent.
        return START_REDELIVER_INTENT;
    }

    interface BroadcastObserver {
        void onReceiveBroadcast(Broadcast broadcast);
    }
    
    /**
     * Immutable record of one dispatched broadcast: the port class name, the original intent and
     * the token that keeps it in progress.
     */
    static final class Broadcast {
        private final String mPort;
        private final AsyncServiceControl.Token mToken;
        private final Intent mIntent;

        private Broadcast(String port, Intent intent, AsyncServiceControl.Token token) {
            mPort = port;
            mIntent = intent;
            mToken = token;
        }

        /**
         * Releases the token through the shared control; call it when the observer has finished
         * with the broadcast.
         */
        public void end() {
            sAsyncControl.releaseToken(mToken);
        }

        public Intent getIntent() {
            return mIntent;
        }

        public String getPort() {
            return mPort;
        }
    }
}
