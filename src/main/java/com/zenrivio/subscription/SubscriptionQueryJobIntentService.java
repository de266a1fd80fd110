/*
 * Background worker that answers one subscription query per work item. It first initializes the
 * manager's subscription proxy, then asks the proxy for the subscription. It passes the outcome to
 * an optional ResultReceiver taken from the intent, broadcasts it through SubscriptionManagerImpl,
 * and releases the proxy. Errors from initialization or from the query are not thrown; they become
 * an INTERNAL_ERROR container that carries the error, and that container is delivered like any
 * other result.
 */
package com.zenrivio.subscription;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.ResultReceiver;
import android.support.v4.app.JobIntentService;

import com.intel.android.log.Logger;

public class SubscriptionQueryJobIntentService extends JobIntentService {

    private static final String TAG = SubscriptionManagerImpl.getLogTag(SubscriptionQueryJobIntentService.class);
    /**
     * Set by initialize on every work item, and also read later by retrieveSubscription and
     * release.
     */
    private SubscriptionProxy<?> subscriptionProxy;
    private SubscriptionManagerImpl subscriptionManager;

    /**
     * The order matters. The proxy is checked for null and initialized before the receiver-class
     * check, so a missing receiver class throws with the proxy already initialized, and release()
     * in onHandleWork still releases it.
     */
    private void initialize(Context context) throws ConfigurationException {

        if (Logger.isLoggable(TAG, 3)) {
            Logger.debug(TAG, "Begin Initialization");
        }

        subscriptionManager = SubscriptionManagerImpl.getInstance(context);
        subscriptionProxy = subscriptionManager.getSubscriptionProxy();

        if (subscriptionProxy == null) {
            throw new ConfigurationException(TAG, "Invalid subscritpion proxy initialized");
        } else {
            subscriptionProxy.initialize();
            if (Logger.isLoggable(TAG, 3)) {
                Logger.debug(TAG, "Proxy Initialized!");
            }
        }

        if (subscriptionManager.getBroadcastReceiverClass() == null) {
            throw new ConfigurationException(TAG, "Invalid subscription broadcast receiver class configured");
        }

        if (Logger.isLoggable(TAG, 3)) {
            Logger.debug(TAG, "Initialization Finished!");
        }
    }

    /**
     * Job id 7000 must stay the same for all work enqueued to this class, as JobIntentService
     * requires.
     */
    static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, SubscriptionQueryJobIntentService.class, 7000, work);
    }

    /**
     * Returns the proxy's container through an unchecked cast, which may be null if the proxy
     * returns null. A Throwable from the proxy becomes an INTERNAL_ERROR container that holds it.
     */
    @SuppressWarnings("unchecked")
    private SubscriptionContainer<Parcelable> retrieveSubscription(Intent intent) {
        SubscriptionContainer<Parcelable> container = null;

        if (Logger.isLoggable(TAG, 3)) {
            Logger.debug(TAG, "Begin retrieve subscription");
        }

        if (subscriptionProxy != null) {
            try {
                container = (SubscriptionContainer<Parcelable>) subscriptionProxy.querySubscription(intent);

                if (Logger.isLoggable(TAG, 3)) {
                    Logger.debug(TAG, "Subscription retreived");
                }
            } catch (Throwable e) {

                if (Logger.isLoggable(TAG, 6)) {
                    Logger.error(TAG, "Exception retrieving Subscription from proxy: " + e.toString());
                }

                container = (SubscriptionContainer<Parcelable>) new SubscriptionContainer<Parcelable>(SubscriptionAccessStatus.INTERNAL_ERROR, e);
            }
        } else {

            if (Logger.isLoggable(TAG, 5)) {
                Logger.warn(TAG, "No subscription proxy configured, so broadcasting internal error!");
            }

            container = (SubscriptionContainer<Parcelable>) new SubscriptionContainer<Parcelable>(SubscriptionAccessStatus.INTERNAL_ERROR,
                    "No subscription proxy configured.");
        }

        return container;
    }

    private void release() {

        if (Logger.isLoggable(TAG, 3)) {
            Logger.debug(TAG, "release started.");
        }

        if (subscriptionProxy != null) {
            subscriptionProxy.release();
        }
    }

    @Override
    protected void onHandleWork(Intent fullIntent) {
        SubscriptionQueryTriggerType type;

        if (Logger.isLoggable(TAG, 3)) {
            Logger.debug(TAG, "Begin onHandleWork " + this);
        }

        // A null intent is the one input that throws here instead of being reported as an error
        // result.
        if (fullIntent == null) {
            throw new IllegalStateException(TAG + "NULL intent");
        }

        type = (new SubscriptionQueryIntent(fullIntent)).getTriggerType();

        // This default is what gets delivered when initialization succeeds but
        // retrieveSubscription returns null. For example, if the proxy returns null, UNKWOWN_ERROR
        // is broadcast.
        SubscriptionContainer<Parcelable> container = (SubscriptionContainer<Parcelable>) new SubscriptionContainer<Parcelable>(SubscriptionAccessStatus.UNKWOWN_ERROR);

        if (Logger.isLoggable(TAG, 3)) {
            Logger.debug(TAG, "Received request from: " + type + " starting initialization.");
        }

        try {
            initialize(getApplicationContext());
        } catch (Throwable e) {
            container.setStatus(SubscriptionAccessStatus.INTERNAL_ERROR);
            container.setError(e);

            if (Logger.isLoggable(TAG, 6)) {
                Logger.error(TAG, "Exception initializing Service: " + e.toString());
            }
        }

        // The INTERNAL_ERROR status doubles as the "initialization failed" flag, so no query is
        // made after a failed initialize.
        if (container.getStatus() != SubscriptionAccessStatus.INTERNAL_ERROR) {
            SubscriptionContainer<Parcelable> tempContainer = retrieveSubscription(fullIntent);

            if (tempContainer != null) {
                container = tempContainer;
            }
        }

        // The result code is 0 in every case. The bundle holds the subscription only on
        // ACCESS_SUCCESS and is null otherwise, so the receiver can tell the two apart only by the
        // bundle.
        ResultReceiver resultReceiver = fullIntent.getParcelableExtra("mcafee.intent.extras.subscription.query.resultreceiver");
        if (resultReceiver != null) {
            if (container.getStatus() == SubscriptionAccessStatus.ACCESS_SUCCESS) {
                Bundle bundle = new Bundle();
                bundle.putParcelable("mcafee.intent.extras.subscription.subscription", (SubscriptionBase) container.getData());
                resultReceiver.send(0, bundle);
            } else {
                resultReceiver.send(0, null);
            }
        }

        // The broadcast goes out in addition to any ResultReceiver reply, on both the success and
        // the error paths.
        SubscriptionManagerImpl.broadcastResult(getApplicationContext(), fullIntent, container);

        if (Logger.isLoggable(TAG, 3)) {
            Logger.debug(TAG, "Completed request from: " + type + " .");
        }

        release();
        if (Logger.isLoggable(TAG, 3)) {
            Logger.debug(TAG, "Finished onHandleWork " + this);
        }
    }
}
