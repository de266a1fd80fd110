/*
 * Queues billing Requests and sends them to the in-app billing service over a lazily bound
 * connection, on the looper of AsyncExecutor's handler thread. The first queued request posts a
 * dispatch message. handleMessage then binds if needed, or sends every queued request once the
 * service is connected. A failed bind or a disconnect withdraws all queued requests with code 3.
 * After each dispatch a shutdown is scheduled for two minutes later, which unbinds only if the
 * queue is still empty. The queue, service and connection fields are guarded by this, while
 * binding, sending and withdrawing happen outside the lock.
 */
package com.zenrivio.purchase.google;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.android.vending.billing.IInAppBillingService;
import com.intel.android.concurrent.AsyncExecutor;
import com.intel.android.debug.Tracer;
import com.zenrivio.purchase.google.BillingRequests.Request;

import java.util.LinkedList;

final class BillingIOHandler extends Handler {
    private static final String TAG = "BillingIOHandler";

    private static final long SHUTDOWN_DELAY = 120000L; // 2 minutes

    private static final int MESSAGE_DISPATCH = 200;
    private static final int MESSAGE_SHUTDOWN = 201;

    private static BillingIOHandler sInstance = null;

    private final Context mContext;
    /**
     * FIFO queue of requests waiting for the service; read and written only under this lock.
     */
    private final LinkedList<Request> mPendingRequests = new LinkedList<Request>();

    /**
     * mBillingService stays null until onServiceConnected arrives for the current connection.
     * mBillingConnection is non-null while a bind is pending or active.
     */
    private IInAppBillingService mBillingService;
    private ServiceConnection mBillingConnection;

    private BillingIOHandler(final Context context) {
        super(AsyncExecutor.getHandlerThread().getLooper());

        mContext = context.getApplicationContext();
    }

    public synchronized static BillingIOHandler getInstance(final Context context) {
        if (sInstance == null) {
            sInstance = new BillingIOHandler(context);
        }

        return sInstance;
    }

    /**
     * Returns true when requests are waiting but no service is available, so handleMessage does
     * not try to send. A new bind is started only when no connection exists yet. If one is already
     * pending, it just waits for the dispatch posted on connect.
     */
    private final boolean handleEstablishment(final Message message) {
        ServiceConnection connection = null;
        boolean estabhlish = false;

        synchronized(this) {
            if (!mPendingRequests.isEmpty()) {
                if (mBillingService == null) {
                    connection = mBillingConnection;
                    estabhlish = true;
                }
            }
        }

        if (estabhlish && connection == null) {
            Tracer.d(TAG, "Create a connnection to billing service");

            mBillingConnection = connection = new BillingServiceConnection();
            try {
                final Intent billIn = new Intent("com.android.vending.billing.InAppBillingService.BIND");
                billIn.setPackage("com.android.vending");

                final boolean bind = mContext.bindService(billIn, connection, Context.BIND_AUTO_CREATE);
                // A false bind result clears the connection so a later message can try again.
                if (!bind) {
                    mBillingConnection = null;
                }
            } catch (final Exception e) {
                Tracer.e(TAG, "handleConnection()", e);
            }

            // If the bind did not succeed, queued requests are withdrawn instead of being left
            // waiting.
            if (mBillingConnection == null) {
                withdrawPendingRequests();
            }
        }

        return estabhlish;
    }

    /**
     * Acts only on MESSAGE_SHUTDOWN with an empty queue. It clears both fields under the lock and
     * unbinds outside it. If a request arrived after the shutdown was scheduled, it returns false
     * and the message falls through to establishment and dispatch.
     */
    private final boolean handleShutdown(final Message message) {
        ServiceConnection connection = null;
        boolean shutdown = false;

        synchronized(this) {
            if (mPendingRequests.isEmpty()) {
                if (MESSAGE_SHUTDOWN == message.what) {
                    connection = mBillingConnection;
                    mBillingConnection = null;
                    mBillingService = null;

                    shutdown = true;
                }
            }
        }

        if (connection != null) {
            Tracer.d(TAG, "Shutdown the connnection to billing service");

            try {
                mContext.unbindService(connection);
            } catch (final Exception e) {
                Tracer.d(TAG, "handleShutdown()", e);
            }
        }

        return shutdown;
    }

    private final void onBillingServiceConnected(final ServiceConnection connection,
            final IBinder binder) {

        Tracer.d(TAG, "Billing service is connected now...");

        boolean sent = false;
        synchronized (this) {
            // Callbacks from a connection that was replaced or shut down are ignored.
            if (connection == mBillingConnection) {
                mBillingService = IInAppBillingService.Stub.asInterface(binder);
                sent = true;
            }
        }

        if (sent) {
            sendMessage(obtainMessage(MESSAGE_DISPATCH));
        }
    }

    /**
     * Only the current connection withdraws the queue. A stale connection's disconnect changes
     * nothing.
     */
    private final void onBillingServiceDisconnected(final ServiceConnection connection) {
        Tracer.d(TAG, "Billing service is disconnected now...");

        boolean withdraw = false;

        synchronized (this) {
            if (connection == mBillingConnection) {
                mBillingConnection = null;
                withdraw = true;
            }
        }

        if (withdraw) {
            withdrawPendingRequests();
        }
    }

    /**
     * Pops one request at a time under the lock and sends it outside the lock, so submitRequest is
     * never blocked by a service call. Stops when the queue empties or the service is gone.
     */
    private final void sendPendingRequests() {
        for (;;) {
            final IInAppBillingService bs;
            final Request request;

            synchronized(this) {
                if (mBillingService == null) {
                    break;
                }

                if (mPendingRequests.isEmpty()) {
                    break;
                }

                bs = mBillingService;
                request = mPendingRequests.pop();
            }

            if (Tracer.isLoggable(TAG, 3)) {
                Tracer.d(TAG, "Send: " + request);
            }

            request.send(bs);
        }
    }

    private final void withdrawPendingRequests() {
        for (;;) {
            final Request request;

            synchronized(this) {
                if (mPendingRequests.isEmpty()) {
                    break;
                }

                request = mPendingRequests.pop();
            }

            if (Tracer.isLoggable(TAG, 3)) {
                Tracer.d(TAG, "Withdraw: " + request);
            }

            request.withdraw(3);
        }
    }

    @Override
    public void handleMessage(final Message message) {
        // Every message cancels a pending shutdown, so the two-minute idle timer restarts after
        // each dispatch.
        removeMessages(MESSAGE_SHUTDOWN);

        if (!handleShutdown(message)) {
            if (!handleEstablishment(message)) {
                sendPendingRequests();

                synchronized (this) {
                    sendMessageDelayed(obtainMessage(MESSAGE_SHUTDOWN),
                            SHUTDOWN_DELAY);
                }
            }
        }
    }

    public void removeRequest(final Request request) {
        synchronized(this) {
            mPendingRequests.remove(request);
        }
    }

    /**
     * Only the transition from empty to one request posts a dispatch. For example, three quick
     * submits produce one message, and that pass drains all three.
     */
    public void submitRequest(final Request request) {
        synchronized (this) {
            mPendingRequests.add(request);

            if (1 == mPendingRequests.size()) {
                sendMessage(obtainMessage(MESSAGE_DISPATCH));
            }
        }
    }

    /**
     * Passes itself to the callbacks so they can be matched against the current
     * mBillingConnection.
     */
    private class BillingServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            onBillingServiceConnected(this, service);
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            onBillingServiceDisconnected(this);
        }
    }
}
