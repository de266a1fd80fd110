/*
 * Receives subscription-query responses and applies them on a background thread. Each broadcast is
 * checked for the requestor and subscription extras and the response action. initialize then pulls
 * collaborators from the SubscriptionManagerImpl singleton and unpacks the SubscriptionContainer.
 * preProcessSubscription swaps an empty subscription for the cached or default one,
 * handleBroadcast updates product state, cache, report and messages, and sendResult returns
 * feedback. Validation, initialization and handling failures send an error or exception intent
 * through SubscriptionManagerImpl; a receiver class other than the one registered with the manager
 * only logs a warning.
 */
package com.zenrivio.subscription;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.intel.android.log.Logger;
import com.zenrivio.subscription.messages.MessageManager;
import com.zenrivio.subscription.product.ProductManager;
import com.zenrivio.subscription.product.ProductStateAdapter;

import java.text.ParseException;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class SubscriptionBroadcastReceiver<S extends SubscriptionBase<?, ?>,
        M extends MessageManager<S>,
        P extends ProductManager> extends BroadcastReceiver {
    private static final String TAG = SubscriptionManagerImpl
            .getTag(SubscriptionBroadcastReceiver.class);

    /**
     * Shared across all receivers; initialize clears it when a matching receiver starts handling,
     * and sendResult logs its value.
     */
    public static AtomicBoolean sHasPendingActions = new AtomicBoolean(false);
    public static AtomicBoolean sExitAfterPendingActionsComplete = new AtomicBoolean(true);

    /**
     * The subscription read from the cache before this broadcast is applied, or an empty instance
     * when none exists; it is passed as the old value to reportSubscriptionChange.
     */
    private S mCachedSubscription;
    protected Context mContext;
    protected M mMessageManager;
    protected P mProductManager;
    private ProductStateAdapter<S> mProductStateAdapter;
    private SubscriptionQueryTriggerType mRequestorId;
    private SubscriptionContainer<S> mSubscriptionContainer;

    protected SubscriptionManagerImpl mSubscriptionManager;
    private SubscriptionReport<S> mSubscriptionReport;
    private SubscriptionQueryStorage mSubscriptionStorage;

    /**
     * Synchronized on the receiver instance, so threads started by repeated onReceive calls on the
     * same instance run one after another.
     */
    private synchronized void execute(Context context, Intent intent) {

        boolean isInitialized = false;
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.debug(TAG, "execute called, running on" + Thread.currentThread().getId());
        }
        boolean isValid = isIntentValid(intent);

        if (isValid) {

            try {
                // initialize may leave mSubscriptionContainer null because of a wrong receiver
                // class, or it may throw, for example a NullPointerException when the container
                // holds no subscription. In either case isInitialized stays false and handling is
                // skipped.
                initialize(context, intent);
                isInitialized = mSubscriptionContainer != null;
            } catch (Throwable t) {
                if (Logger.isLoggable(TAG, Log.ERROR)) {
                    Logger.error(TAG,
                            "Exception encountered while initializing the broadcast "
                                    + t.toString());
                }
                SubscriptionManagerImpl.sendSubscriptionIntentException(
                        context,
                        intent,
                        t,
                        SubscriptionAccessStatus.INTERNAL_ERROR,
                        true);

            }

            if (isInitialized) {
                try {

                    // sendResult runs only after handleBroadcast completes, so a throw while
                    // handling sends an exception intent instead of feedback.
                    handleBroadcast(intent);
                    sendResult(intent);
                } catch (SubscriptionException e) {
                    if (Logger.isLoggable(TAG, Log.ERROR)) {
                        Logger.error(TAG,
                                "SubscriptionException encountered while handling the broadcast "
                                        + e.toString());
                    }
                    SubscriptionManagerImpl.sendSubscriptionIntentException(
                            context,
                            intent,
                            e,
                            SubscriptionAccessStatus.ACCESS_ERROR,
                            true);

                } catch (Throwable t) {
                    if (Logger.isLoggable(TAG, Log.ERROR)) {
                        Logger.error(TAG,
                                "Exception encountered while handling the broadcast "
                                        + t.toString());
                    }
                    SubscriptionManagerImpl.sendSubscriptionIntentException(
                            context,
                            intent,
                            t,
                            SubscriptionAccessStatus.INTERNAL_ERROR,
                            true);
                }
            } else {
                if (Logger.isLoggable(TAG, Log.WARN)) {
                    Logger.warn(TAG, "Not initialized");
                }
            }

        } else {
            // The received intent may be null here, so a new query intent tagged SYSTEM_BROADCAST
            // carries the error.
            SubscriptionQueryIntent sqi = new SubscriptionQueryIntent();
            sqi.putRequestorIdExtra(SubscriptionQueryTriggerType.SYSTEM_BROADCAST);
            SubscriptionManagerImpl.sendSubscriptionIntentError(context,
                    sqi,
                    "Invalid Intent",
                    SubscriptionAccessStatus.INTERNAL_ERROR,
                    true);

            if (Logger.isLoggable(TAG, Log.WARN)) {
                Logger.warn(TAG, "Invalid Intent received, no work to be done.");
            }
        }

        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.debug(TAG, "execute completed, has run on" + Thread.currentThread().getId());
        }
    }

    /**
     * Handles the received subscription according to the query status: on success the product state is
     * updated from the subscription, the subscription is cached and reported when changed, and the
     * success messages are shown; on errors the error detail is only logged.
     *
     * @param intent
     * @throws ParseException
     */
    private void handleBroadcast(Intent intent) throws ParseException, SubscriptionException {
        switch (mSubscriptionContainer.getStatus()) {
            case ACCESS_SUCCESS:
                S subscriptionObject = mSubscriptionContainer.getSubscription();
                // adapt converts the subscription into product state, and the boolean result
                // decides below whether a change is reported.
                boolean updateResult = mProductManager.updateProductState(mContext,
                        mProductStateAdapter.adapt(subscriptionObject));

                // save unless no query ran yet or the subscription did not come from the cache
                if (mSubscriptionStorage.getSubscriptionQueryExecutionTime() == null
                        || !subscriptionObject
                                .isIsCached())
                {
                    // Reached when no query execution time is stored or when the subscription is
                    // not flagged as cached; a cached subscription with a stored time is not
                    // written again.
                    mSubscriptionStorage.saveSubscriptionToCache(subscriptionObject);
                }

                if (updateResult) {
                    // The old value is the cache read in preProcessSubscription; it may be the
                    // same object as the new one when an empty response was replaced by the cache.
                    mSubscriptionReport.reportSubscriptionChange(mCachedSubscription,
                            subscriptionObject);
                }

                // Success messages come last, after the product state, cache and report have been
                // updated.
                processSuccessFlow(mRequestorId);
                break;
            case ACCESS_ERROR:
            case UNKWOWN_ERROR:
            case INTERNAL_ERROR:
                // Error statuses are only logged; execute still sends feedback afterwards through
                // sendResult.
                String errorDetails = mSubscriptionContainer.getError();
                if (Logger.isLoggable(TAG, Log.ERROR)) {
                    Logger.error(TAG, ", Error: ErrorDetail: " + errorDetails);
                }

                break;
            default:
                // Only a status not listed above reaches this point; it surfaces in execute as
                // INTERNAL_ERROR.
                throw new IllegalStateException(TAG
                        + ", Error :"
                        + "Unknown subscription query API call status");
        }
    }

    /**
     * The initialize function is called before handling the broadcast to make sure that all the objects are initialized properly. For e.g. the
     * ProductState and the
     * messagemanager objects are initialized, etc.
     *
     * @param context
     * @param intent
     */
    private void initialize(Context context, Intent intent) {
        // Stores the context that the product update and the feedback use later.
        mContext = context;

        // Every collaborator comes from the initialized manager singleton; the unchecked casts
        // assume it was set up with types that match this receiver's S, M and P.
        mSubscriptionManager = SubscriptionManagerImpl.getInitializedInstance(mContext);
        mMessageManager = (M) mSubscriptionManager.getMessageManager();
        mProductManager = (P) mSubscriptionManager.getProductManager();
        mSubscriptionReport = (SubscriptionReport<S>) mSubscriptionManager
                .getSubscriptionReport();
        mSubscriptionStorage = mSubscriptionManager.getSubscriptionQueryStorage();
        mProductStateAdapter = (ProductStateAdapter<S>) mSubscriptionManager
                .getProductStateAdapter();

        // This is an exact class comparison, so a subclass of the registered receiver class fails
        // the check.
        if (getClass() == mSubscriptionManager.getSubscriptionBroadcastReceiverClass()) {
            sHasPendingActions.compareAndSet(true, false);
            SubscriptionQueryIntent subscriptionQueryIntent = new SubscriptionQueryIntent(
                    intent);
            mRequestorId = subscriptionQueryIntent.getRequestorIdExtra();
            // Must match the extra name checked in isIntentValid.
            mSubscriptionContainer = (SubscriptionContainer<S>) intent
                    .getParcelableExtra("mcafee.intent.extras.subscription.subscription");

            // Runs after mSubscriptionContainer is set, because it reads the container's
            // subscription and may replace it.
            preProcessSubscription();

        } else {
            if (Logger.isLoggable(TAG, Log.WARN)) {
                Logger.warn(TAG,
                        "Wrong handler: "
                                + mSubscriptionManager
                                .getSubscriptionBroadcastReceiverClass()
                                .getName());
            }

        }

    }

    /**
     * Checks if incoming intent contains all the required fields or not. This check is done to make sure that all the required data is present in the
     * incoming intent.
     *
     * @param validatee the intent to be validated {@link Intent}
     * @return true if all the thing are okay with intent otherwise false
     */
    private boolean isIntentValid(Intent validatee) {
        boolean isValid = false;
        if (validatee != null) {
            IntentValidator validator = new IntentValidator(validatee);
            // All three checks run, so every missing piece is listed in the warning.
            validator
                    .expectExtra("mcafee.intent.extras.subscription.requestor")
                    .expectExtra("mcafee.intent.extras.subscription.subscription")
                    .expectAction("mcafee.intent.action.partner.subscription.validation.response");
            if (validator.hasErrors()) {
                if (Logger.isLoggable(TAG, Log.WARN)) {
                    Logger.warn(TAG, "Invalid Intent received, with errors:"
                            + validator.getErrorMessage());
                }
            }
            isValid = !validator.hasErrors();
        }
        return isValid;

    }

    /**
     * Called before handling the broadcast. Reads the cached subscription and, when the received
     * subscription is empty, replaces it with the cached one, or with a default instance when the
     * cached one is empty too.
     */
    private void preProcessSubscription() {
        S tempSubscription = mSubscriptionContainer.getSubscription();
        // The cache lookup is keyed by the received subscription's runtime class.
        mCachedSubscription = mSubscriptionStorage.readSubscriptionFromCache((Class<S>) tempSubscription
                .getClass());
        if (mCachedSubscription == null) {
            mCachedSubscription = (S) tempSubscription.getEmptyInstance();
        }
        // For example, a received EMPTY with a VALID cache uses the cached copy, and a received
        // EMPTY with an EMPTY or absent cache uses getDefaultInstance(true). A received
        // subscription that is not EMPTY is kept as it is.
        if (tempSubscription.getSubscriptionState() == SubscriptionBase.State.EMPTY) {
            if (mCachedSubscription.getSubscriptionState() == SubscriptionBase.State.EMPTY) {
                tempSubscription = (S) tempSubscription.getDefaultInstance(true);
                mSubscriptionContainer.setSubscription(tempSubscription);
            } else {// if cached Subscription is available, use it
                mSubscriptionContainer.setSubscription(mCachedSubscription);
            }
        }
    }

    /**
     * Shows the success message that fits the requestor of the subscription query.
     *
     */
    private void processSuccessFlow(SubscriptionQueryTriggerType requestorId) {

        // A null requestor makes this switch throw NullPointerException, which execute catches as
        // INTERNAL_ERROR.
        switch (requestorId) {

            case APPLICATION_BROADCAST:
                mMessageManager
                .showMessageOnApplicationIntentReceived(mSubscriptionContainer
                        .getSubscription());
                break;

            case SYSTEM_BROADCAST:
                mMessageManager
                .showMessageOnSystemIntentReceived(mSubscriptionContainer
                        .getSubscription());
                break;
            case APPLICATION_SCHEDULE:
                mMessageManager
                .showMessageOnScheduleCheck(mSubscriptionContainer
                        .getSubscription());
                break;

            // UNKOWN is rejected; the exception reaches execute as INTERNAL_ERROR before any
            // feedback is sent.
            case UNKOWN: {
                throw new IllegalStateException("Illegal requestor Id: " + requestorId);
            }
            // Any other trigger type gets the application-broadcast message.
            default:
                mMessageManager
                .showMessageOnApplicationIntentReceived(mSubscriptionContainer
                        .getSubscription());
                break;
        }
    }

    /**
     * This send the feedback of current request to the caller.
     *
     * @param intent {@link Intent} Intent which was used to call receiver. Intent which is used to send back the feedback.
     */
    private void sendResult(Intent intent) {

        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.debug(TAG, "Handled request from: "
                    + mRequestorId
                    + " preparing feedback. HasPendingActions: " + sHasPendingActions.get());
        }

        // Feedback reuses the received intent and the container, whose subscription
        // preProcessSubscription may have replaced.
        SubscriptionManagerImpl.sendSubscriptionIntentFeedback(mContext, intent,
                mSubscriptionContainer);
    }

    /**
     * Throws NullPointerException if called before initialize has assigned a container.
     */
    public S getSubscription() {
        return mSubscriptionContainer.getSubscription();
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.debug(TAG, "onReceive called");
        }

        // execute runs on a new thread, so onReceive returns before the broadcast is handled.
        new Thread(new Runnable() {
            @Override
            public void run() {
                execute(context, intent);
            }
        }).start();

        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.debug(TAG, "onReceive completed");
        }
    }
}
