/*
 * Handles broadcasts that trigger a subscription query and answers each one with a result, an
 * error or a forwarded service request. handleBroadcast stores the context and the initialized
 * SubscriptionManagerImpl in fields, checks the intent, and hands the work to a
 * SubscriptionQueryExecutor along with this receiver. doSubscriptionQuery reads those two fields,
 * so handleBroadcast must run first. It checks preconditions and the trigger action, runs a status
 * check, then chooses a forced bypass result, a cached result, or forwarding to the query service.
 * Failures go back to the requestor as error or exception intents with INTERNAL_ERROR status.
 */
package com.zenrivio.subscription;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.intel.android.log.Logger;
import com.zenrivio.android.framework.PostponableReceiver;

import java.util.concurrent.atomic.AtomicBoolean;

public class SubscriptionQueryTriggerEventBroadcastReceiver extends PostponableReceiver {
    private final String TAG = SubscriptionManagerImpl
            .getTag(SubscriptionQueryTriggerEventBroadcastReceiver.class);
    /**
     * Set at the start of each handleBroadcast call and read by the error helpers below; it stays
     * null until the first broadcast arrives.
     */
    private Context mContext;
    private SubscriptionManagerImpl mSubManager;
    public AtomicBoolean onReceiveCalled = new AtomicBoolean(false);

    /**
     * Returns true only for a non-null intent that carries the requestor extra. A null intent
     * returns false without logging anything.
     */
    private boolean isIntentValid(Intent intent) {
        boolean isValid = false;
        if (intent != null) {
            IntentValidator validator = new IntentValidator(intent);
            validator.expectExtra("mcafee.intent.extras.subscription.requestor");
            if (validator.hasErrors() && Logger.isLoggable(TAG, Log.WARN)) {
                Logger.warn(TAG,
                        "Invalid Intent received, with errors:" + validator.getErrorMessage());
            }
            isValid = !validator.hasErrors();
        }
        return isValid;
    }

    private void sendSubscriptionIntentError(String message, Intent intent) {

        // Reports a message-only failure for this request with INTERNAL_ERROR status; it uses
        // mContext, so handleBroadcast must have stored it first.
        SubscriptionManagerImpl.sendSubscriptionIntentError(mContext, intent, message,
                SubscriptionAccessStatus.INTERNAL_ERROR, false);
    }

    private void sendSubscriptionIntentException(Throwable ex, Intent intent) {

        // Reports a Throwable for this request with INTERNAL_ERROR status, using mContext in the
        // same way as the error helper above.
        SubscriptionManagerImpl.sendSubscriptionIntentException(mContext, intent, ex,
                SubscriptionAccessStatus.INTERNAL_ERROR, false);

    }

    /**
     * Answers without validation according to mode: BYPASS_AND_DISABLE asks for the fallback
     * subscription with false, BYPASS_AND_ENABLE with true, and BYPASS_AND_USE_CACHED takes the
     * cached subscription. NO_BYPASS or any other mode throws IllegalStateException, as does a
     * null subscription; doSubscriptionQuery wraps that in a RuntimeException instead of sending
     * an exception intent.
     */
    @SuppressWarnings({
            "unchecked", "rawtypes"
    })
    private void sendSubscriptionIntentForceBypassResult(Context context, Intent intent,
            SubscriptionQueryMode mode) {
        SubscriptionProxy<?> storage = SubscriptionManagerImpl.getInitializedInstance(context)
                .getSubscriptionProxy();
        SubscriptionContainer subscription;
        switch (mode) {
            case BYPASS_AND_DISABLE:
                subscription = storage.getFallbackSubscriptionForBypass(false);
                break;
            case BYPASS_AND_ENABLE:
                subscription = storage.getFallbackSubscriptionForBypass(true);
                break;
            case BYPASS_AND_USE_CACHED:
                subscription = storage.retrieveCachedSubscription();
                break;
            case NO_BYPASS:
            default:
                throw new IllegalStateException(
                        "Subscription validation cannot be bypassed. Subscription query mode is: "
                                + mode.name());
        }
        if (Logger.isLoggable(TAG, Log.DEBUG))
            Logger.debug(TAG,
                    "Subscription validation is bypassed. Subscritpion query mode is : "
                            + mode.name());

        if (subscription != null) {
            if (Logger.isLoggable(TAG, Log.DEBUG))
                Logger.debug(TAG, "Sending subscription validation bypassed result: "
                        + subscription.toString());
            SubscriptionManagerImpl.sendSubscriptionIntentResult(context, intent, subscription);
        } else {
            throw new IllegalStateException(
                    "Cannot send subscription validation bypassed result. Failed to get subscription");

        }

    }

    /**
     * Runs the checks in a fixed order: preconditions, then the trigger action, then the query
     * mode, then whether the query can be postponed. A failed precondition or unknown trigger
     * sends an error intent and ends normally without throwing.
     */
    public void doSubscriptionQuery(Intent intent) {
        if (Logger.isLoggable(TAG, Log.DEBUG))
            Logger.debug(TAG, "Start doSubscriptionQuery");
        try {
            if (Logger.isLoggable(TAG, Log.DEBUG))
                Logger.debug(TAG, "Check preconditions");

            if (!mSubManager.canExecuteSubscriptionQuery()) {
                if (Logger.isLoggable(TAG, Log.WARN))
                    Logger.warn(TAG,
                            "doSubscriptionQuery aborted. SubscriptionManager cannot be executed.");
                sendSubscriptionIntentError("Preconditions not met", intent);
            } else {
                if (Logger.isLoggable(TAG, Log.DEBUG))
                    Logger.debug(TAG, "Validate trigger point");

                // The trigger is judged only by the intent's action. A null intent throws
                // NullPointerException here, and the catch below turns it into an exception
                // intent.
                if (!mSubManager.isSubscriptionQueryTriggerValid(intent.getAction())) {
                    if (Logger.isLoggable(TAG, Log.WARN))
                        Logger.warn(TAG, "This trigger is not configured:" + intent.getAction());
                    sendSubscriptionIntentError("Invalid Subscription trigger", intent);
                } else {
                    mSubManager.statusCheck();

                    if (Logger.isLoggable(TAG, Log.DEBUG))
                        Logger.debug(TAG, "Validate can performe subscription query");

                    SubscriptionQueryMode queryMode = mSubManager.getSubscriptionQueryStorage()
                            .getSubscriptionQueryMode();
                    // A null mode is treated like NO_BYPASS, so a missing stored mode falls
                    // through to the normal query path.
                    if (queryMode != null && queryMode != SubscriptionQueryMode.NO_BYPASS) {
                        if (Logger.isLoggable(TAG, Log.DEBUG))
                            Logger.debug(TAG,
                                    "Subscription query mode is set to bypass subscription validation.");

                        sendSubscriptionIntentForceBypassResult(mContext, intent, queryMode);
                    } else if (!mSubManager.isForcedSubscriptionQuery(intent)
                            && mSubManager.canPosptpone()) {
                        // The cached answer is used only when the request is not forced and the
                        // manager allows postponing. If the cache is empty this throws
                        // IllegalStateException, which surfaces as a RuntimeException.
                        sendSubscriptionIntentCachedResult(mContext, intent);
                    } else {
                        // Forced requests, and requests that cannot be postponed, go to the query
                        // service.
                        startSubscriptionQuery(mContext, intent);
                    }
                }
            }
        } catch (Throwable e) {
            if (Logger.isLoggable(TAG, Log.ERROR)) {
                Logger.error(TAG, "Exception: " + e.toString());
                e.printStackTrace();
            }
            // These two types are rethrown wrapped, so no exception intent is sent for them. For
            // example, an empty cache on the postpone path raises IllegalStateException and
            // reaches the caller as a RuntimeException, while any other Throwable becomes an
            // exception intent.
            if (e instanceof IllegalAccessError || e instanceof IllegalStateException)
                throw new RuntimeException(e);

            sendSubscriptionIntentException(e, intent);

        }
        if (Logger.isLoggable(TAG, Log.DEBUG))
            Logger.debug(TAG, "End doSubscriptionQuery");
    }

    /**
     * The entry point from PostponableReceiver; it fills mContext and mSubManager before starting
     * the executor, which gets this receiver.
     */
    @Override
    protected void handleBroadcast(Context context, Intent intent) {

        if (Logger.isLoggable(TAG, Log.DEBUG))
            Logger.debug(TAG, "handleBroadcast Begin : " + this);

        // Keeps UNKOWN for the end log when the intent is invalid or an exception occurs before
        // the requestor is read.
        SubscriptionQueryTriggerType type = SubscriptionQueryTriggerType.UNKOWN;
        // Assigned before the manager lookup so the failure path below can use it.
        mContext = context;
        try {
            // If the manager cannot be initialized, an exception intent tagged as SYSTEM_BROADCAST
            // is sent with the final flag true, unlike the other paths, which pass false. The
            // method returns because the remaining steps need mSubManager.
            mSubManager = SubscriptionManagerImpl.getInitializedInstance(mContext);
        } catch (Throwable ex) {
            SubscriptionQueryIntent errorIntent = new SubscriptionQueryIntent();
            errorIntent.putRequestorIdExtra(SubscriptionQueryTriggerType.SYSTEM_BROADCAST);
            SubscriptionManagerImpl.sendSubscriptionIntentException(mContext, errorIntent, ex,
                    SubscriptionAccessStatus.INTERNAL_ERROR, true);
            return;
        }

        try {
            if (isIntentValid(intent)) {
                // The requestor type is read only for the debug and end logs.
                type = new SubscriptionQueryIntent(intent).getRequestorIdExtra();

                if (Logger.isLoggable(TAG, Log.DEBUG))
                    Logger.debug(TAG, "handleBroadcast received for: " + type);

                // The executor receives the context, the original intent, this receiver and the
                // value 420, and is started right away.
                new SubscriptionQueryExecutor(context, intent, this,
                        420).execute();
            } else {
                // A fresh intent tagged as SYSTEM_BROADCAST carries the error, because the
                // received intent may be null or missing its requestor extra.
                SubscriptionQueryIntent errorIntent = new SubscriptionQueryIntent();
                errorIntent.putRequestorIdExtra(SubscriptionQueryTriggerType.SYSTEM_BROADCAST);
                sendSubscriptionIntentError("Invalid Intent", errorIntent);

                if (Logger.isLoggable(TAG, Log.WARN))
                    Logger.warn(TAG, "No work to be done, Invalid intent");
            }
        } catch (Throwable ex) {
            if (Logger.isLoggable(TAG, Log.ERROR))
                Logger.error(TAG, "Exception: " + ex.toString());

            // Any failure while validating or starting the executor is reported the same way, on a
            // fresh SYSTEM_BROADCAST intent rather than the received one.
            SubscriptionQueryIntent errorIntent = new SubscriptionQueryIntent();
            errorIntent.putRequestorIdExtra(SubscriptionQueryTriggerType.SYSTEM_BROADCAST);

            sendSubscriptionIntentException(ex, errorIntent);

        }

        if (Logger.isLoggable(TAG, Log.DEBUG))
            Logger.debug(TAG, "handleBroadcast End for: " + type);

    }

    /**
     * Looks up the manager from the given context instead of mSubManager and replies with the
     * cached subscription. An empty cache throws IllegalStateException instead of replying.
     */
    public void sendSubscriptionIntentCachedResult(Context context, Intent requestIntent) {

        SubscriptionContainer subscription = SubscriptionManagerImpl
                .getInitializedInstance(context).getSubscriptionProxy().retrieveCachedSubscription();
        if (subscription != null) {
            SubscriptionManagerImpl.sendSubscriptionIntentResult(context, requestIntent,
                    subscription);
            if (Logger.isLoggable(TAG, Log.DEBUG))
                Logger.debug(TAG,
                        "Subscritpion validation using cached value. A subscription validation has been done recently. Threshold not exceeded.");
        } else {
            throw new IllegalStateException(
                    "Subscription validation not performed, as no details found in cache. A subscription validation has been done recently. Threshold not exceeded.");
        }
    }

    /**
     * Forwards the original request intent unchanged to the subscription query service through the
     * manager.
     */
    public void startSubscriptionQuery(Context context, Intent intent) {
        if (Logger.isLoggable(TAG, Log.DEBUG))
            Logger.debug(TAG, "Start Sending subscription query intent to service");
        SubscriptionManagerImpl.sendSubscriptionQueryServiceIntent(context, intent);
        if (Logger.isLoggable(TAG, Log.DEBUG))
            Logger.debug(TAG, "End sending subscription query intent to service");
    }
}
