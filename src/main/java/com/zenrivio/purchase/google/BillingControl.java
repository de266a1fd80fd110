/*
 * Runs a billing purchase for a BillingPurchaseRequest through a single shared instance. While
 * mNeedCleanUp is set, execute first queries purchases the user already owns of both "inapp" and
 * "subs" types and synchronizes each one. It then finishes the request with result 7 if an active
 * subscription is found, or otherwise issues a BuyRequest. A successful buy moves the request to
 * Authorized, Synchronizing and Synchronized, with up to three synchronization attempts. The
 * purchase is then consumed unless it is a subscription, and the request ends Finished.
 * mNeedCleanUp is cleared after a successful query and set again whenever consumption fails or
 * synchronization gives up, so the next execute retries the cleanup.
 */
package com.zenrivio.purchase.google;

import android.content.Context;

import com.intel.android.debug.Tracer;
import com.zenrivio.license.LicenseManagerDelegate;
import com.zenrivio.purchase.PurchaseRequest;
import com.zenrivio.purchase.PurchaseRequest.State;
import com.zenrivio.purchase.PurchaseRequest.Type;
import com.zenrivio.purchase.google.BillingRequests.BuyRequest;
import com.zenrivio.purchase.google.BillingRequests.ConsumePurchaseRequest;
import com.zenrivio.purchase.google.BillingRequests.GetPurchasesRequest;
import com.zenrivio.purchase.google.BillingRequests.Request;
import com.zenrivio.purchase.google.BillingRequests.ResponseObserver;
import com.zenrivio.purchase.google.BillingSynchronizeOpreation.Observer;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.ConfigManager.Configuration;
import com.ixsarix.dataStorage.PolicyManager;
import com.ixsarix.utils.CommonPhoneUtils;
import com.ixsarix.utils.ODTUtils;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

final class BillingControl {
    /**
     * Receives three parallel arrays with one slot per owned purchase. All three are zero length
     * when the query failed or returned nothing.
     */
    public static interface CleanObserver {
        void onCleaned(BillingSynchronizeOpreation[] ops, boolean[] result, int[] errorCodes);
    }

    private static final String TAG = "BillingControl";

    /**
     * synchronizePurchase starts at retry 0 and retries while retry < 2, so a purchase gets at
     * most three synchronization attempts (retry 0, 1 and 2).
     */
    private static final int SYNCHRONIZATION_RETRY = 2;

    private static BillingControl sInstance = null;

    private final Context mContext;

    /**
     * Starts true so the first execute on this instance always runs the cleanup pass.
     */
    private final AtomicBoolean mNeedCleanUp = new AtomicBoolean(true);

    private BillingControl(final Context context) {
        super();
        // Keeps the application context so the long-lived singleton does not hold on to whatever
        // Activity or Service first asked for it.
        mContext = context.getApplicationContext();
    }

    /**
     * Maps billing response codes to purchase error codes: 0→0, 1→1, 2 and 3→2, 4 and 8→4,
     * anything else→6. For example, a response of 8 yields 4 and a response of 5 yields 6.
     */
    private static int billingResponseToPurchaseErrorCode(final int responseCode) {
        switch (responseCode) {
        case 0:
            return 0;
        case 1:
            return 1;
        case 2:
        case 3:
            return 2;
        case 4:
        case 8:
            return 4;
        default:
            return 6;
        }
    }

    /**
     * Purchase state 1 gives Canceled and 2 gives Refunded. Any other value, including 0, keeps
     * the default Purchased.
     */
    private static Type billingStateToPurchaseType(final int purchaseState) {
        Type type = Type.Purchased;

        switch (purchaseState) {
        case 1:
            type = Type.Canceled;
            break;
        case 2:
            type = Type.Refunded;
            break;
        default:
            break;
        }

        return type;
    }

    /**
     * Queries owned purchases of both "inapp" and "subs" types, synchronizes every result with no
     * PurchaseRequest attached, and calls cleanObserver once after all of them have reported back.
     */
    private void cleanupMissedPurchases(final CleanObserver cleanObserver) {
        Tracer.d(TAG, "cleanupMissedPurchases()");

        final GetPurchasesRequest getReq = new GetPurchasesRequest(mContext,
            new ResponseObserver() {
                @Override
                public void onRequestResponded(Request request, int responseCode) {
                    if (Tracer.isLoggable(TAG, 3)) {
                        Tracer.d(TAG, "cleanupMissedPurchases() : onRequestResponded("
                                + request + ", " + responseCode + ")");
                    }

                    if (responseCode == 0) {
                        // Cleared before the synchronizations start, so a failed consume or an
                        // exhausted retry during them sets it back to true.
                        mNeedCleanUp.set(false);

                        final int size = ((GetPurchasesRequest) request).getPurchases().size();
                        final BillingSynchronizeOpreation[] ops = new BillingSynchronizeOpreation[size];
                        final boolean[] result = new boolean[size];
                        final int[] errorCodes = new int[size];
                        // Counts responses: each one fills the next free slot, and the callback
                        // fires when the count reaches size. Slots therefore follow response
                        // order, not list order. With three purchases, the third response triggers
                        // onCleaned.
                        final AtomicInteger index = new AtomicInteger(0);

                        final BillingSynchronizeOpreation.Observer observer = new BillingSynchronizeOpreation.Observer() {
                            @Override
                            public void onResponded(
                                    BillingSynchronizeOpreation opreation,
                                    boolean success, int errorCode) {

                                ops[index.get()] = opreation;
                                result[index.get()] = success;
                                errorCodes[index.get()] = errorCode;

                                if (index.addAndGet(1) == size) {
                                    cleanObserver.onCleaned(ops, result, errorCodes);
                                }
                            }
                        };

                        // With no purchases the observer would never be called, so the empty
                        // arrays are reported straight away.
                        if (size > 0) {
                            for (final BillingPurchase purchase :
                                ((GetPurchasesRequest) request).getPurchases()) {

                                // A null request means no request state is touched. The retry
                                // count starts at 0, and this observer collects each outcome.
                                synchronizePurchase(null, purchase, 0, observer);
                            }
                        } else {
                            cleanObserver.onCleaned(ops, result, errorCodes);
                        }
                    } else {
                        // A failed query leaves mNeedCleanUp true, so the next execute repeats the
                        // cleanup. The caller gets empty arrays and so proceeds to buy.
                        final BillingSynchronizeOpreation[] ops = new BillingSynchronizeOpreation[0];
                        final boolean[] result = new boolean[0];
                        final int[] errorCodes = new int[0];

                        cleanObserver.onCleaned(ops, result, errorCodes);
                    }
                }
            }, "inapp", "subs");

        getReq.submit();
    }

    /**
     * Consumes a synchronized purchase by its token. A non-zero response re-arms the cleanup, but
     * the request is still finished with result 0 because the purchase was already synchronized.
     * request is null for purchases found during cleanup.
     */
    private void consumePurchase(final BillingPurchaseRequest request,
            final BillingPurchase purchase) {
        if (Tracer.isLoggable(TAG, 3)) {
            Tracer.d(TAG, "consumePurchase(" + request + ", " + purchase + ")");
        }

        final ConsumePurchaseRequest consumeReq = new ConsumePurchaseRequest(
                mContext, new ResponseObserver() {
                    @Override
                    public void onRequestResponded(Request consumeRes, int responseCode) {
                        if (Tracer.isLoggable(TAG, 3)) {
                            Tracer.d(TAG, "consumePurchase() : onRequestResponded("
                                    + consumeRes + ", " + responseCode + ")");
                        }

                        if (responseCode != 0) {
                            mNeedCleanUp.set(true); // Try to clean up later
                        }

                        if (request != null) {
                            request.setResult(0);
                            request.setState(State.Finished);
                        }
                    }
                }, purchase.purchaseToken);

        consumeReq.submit();
    }

    /**
     * Submits the buy with the product id, product type and a developer payload built from the
     * request id. On response 0 the request takes its type from the purchase state and goes
     * through synchronization. Any other response finishes it with the mapped error code.
     */
    private void doBuyRequest(final BillingPurchaseRequest request) {
        final BuyRequest buyReq = new BuyRequest(mContext,
                new ResponseObserver() {
                    @Override
                    public void onRequestResponded(Request buyRes,
                            int responseCode) {
                        if (Tracer.isLoggable(TAG, 3)) {
                            Tracer.d(TAG, "execute() : onRequestResponded("
                                    + request + ", "
                                    + responseCode + ")");
                        }

                        if (responseCode == 0) {
                            final BillingPurchase purchase = ((BuyRequest) buyRes).getPurchase();

                            request.setType(billingStateToPurchaseType(purchase.purchaseState));
                            request.setState(PurchaseRequest.State.Authorized);

                            synchronizePurchase(request, purchase, 0, null);
                        } else {
                            request.setResult(billingResponseToPurchaseErrorCode(responseCode));
                            request.setState(PurchaseRequest.State.Finished);
                        }
                    }
                }, request.getProductId(), request.getProductType(),
                    generatePayloadByRequestId(request.getRequestId()));

        buyReq.submit();
    }

    private String generatePayloadByRequestId(final String requestId) {
        final StringBuffer buf = new StringBuffer();

        buf.append(CommonPhoneUtils.getDeviceId(mContext)).append(".")
           .append(getFormatedASP()).append(".")
           .append(requestId).append(".")
           .append(ODTUtils.getProvisionId(mContext)).append(".")
           .append(ODTUtils.getInAppPurchaseASPId(mContext));

        return buf.toString();
    }

    /**
     * Picks the tablet or phone configuration key from the device type, then turns every ',' and
     * '-' into '_'. For example, "a,b-c" becomes "a_b_c".
     */
    private String getFormatedASP() {
        final Configuration key = PolicyManager.sharedInstance(mContext).isTablet() ?
                Configuration.AFFID_SKU_PAIR_TAB : Configuration.AFFID_SKU_PAIR;

        return ConfigManager.getInstance(mContext)
                            .getStringConfig(key)
                            .replace(',', '_')
                            .replace('-', '_');
    }

    /**
     * Lazily creates the singleton under the class lock; only the context of the first call is
     * used.
     */
    public synchronized static BillingControl getInstance(final Context context) {
        if (sInstance == null) {
            sInstance = new BillingControl(context);
        }

        return sInstance;
    }

    /**
     * Synchronizes one purchase with a BillingSynchronizeOpreation and drives the attached
     * request, if any, to its final state. request is null for cleanup calls, and wrapedObserver
     * is null for calls made after a buy. Failures retry recursively with retry + 1, keeping the
     * same observer, so the observer hears exactly once per purchase.
     */
    private void synchronizePurchase(final BillingPurchaseRequest request,
            final BillingPurchase purchase, final int retry, final Observer wrapedObserver) {
        if (Tracer.isLoggable(TAG, 3)) {
            Tracer.d(TAG, "synchronizePurchase(" + request + ", " +
                    purchase + ", " + retry + ")");
        }

        // Set on every attempt, including retries.
        if (request != null) {
            request.setState(PurchaseRequest.State.Synchronizing);
        }

        if (request == null && (purchase.purchaseState == 1
                || purchase.purchaseState == 2)
                    && purchase.isAutoRenewType()){
            // Canceled or refunded auto-renewing purchases are not synchronized again
            wrapedObserver.onResponded(null, false, -1);
        } else {
            // Canceled or refunded subscriptions reached through the cleanup branch are skipped,
            // reported with a null operation and error code -1. Every other purchase goes through
            // a new synchronize operation.
            final BillingSynchronizeOpreation op = new BillingSynchronizeOpreation(
                    mContext, purchase, new BillingSynchronizeOpreation.Observer() {

                        @Override
                        public void onResponded(
                                BillingSynchronizeOpreation operation,
                                boolean success, int errorCode) {

                            if (Tracer.isLoggable(TAG, 3)) {
                                Tracer.d(TAG, "synchronizePurchase() : onResponded(" +
                                        operation + ", " + success + ")");
                            }

                            if (success) {
                                if (request != null) {
                                    request.setResult(0);
                                    request.setState(PurchaseRequest.State.Synchronized);
                                }

                                // Non-subscription purchases are consumed, and consumePurchase
                                // finishes the request. Subscriptions are not consumed, so the
                                // request is finished here.
                                if (!purchase.isAutoRenewType()) {
                                    consumePurchase(request, purchase);
                                } else {
                                    if (request != null) {
                                        request.setResult(0);
                                        request.setState(PurchaseRequest.State.Finished);
                                    }
                                }

                                // The wrapped observer is told once consumption has been
                                // submitted, not once it has completed.
                                if (wrapedObserver != null) {
                                    wrapedObserver.onResponded(operation, success, errorCode);
                                }
                            } else {
                                if (retry < SYNCHRONIZATION_RETRY) {
                                    synchronizePurchase(request, purchase, retry + 1, wrapedObserver);
                                } else {
                                    // After the third failed attempt the request finishes with
                                    // result 3 and the cleanup is re-armed.
                                    mNeedCleanUp.set(true); // Synchronize failed again and again, need to try again later

                                    if (request != null) {
                                        request.setResult(3);
                                        request.setState(PurchaseRequest.State.Finished);
                                    }

                                    if (wrapedObserver != null) {
                                        wrapedObserver.onResponded(operation, success, errorCode);
                                    }
                                }
                            }
                        }
                    });

            op.execute();
        }

    }

    /**
     * When cleanup is pending, records the subscription expiry time before the cleanup pass and
     * compares it with the time afterwards to spot purchases that extended it.
     */
    public void execute(final BillingPurchaseRequest request) {
        if (Tracer.isLoggable(TAG, 3)) {
            Tracer.d(TAG, "execute(" + request + ")");
        }

        if (mNeedCleanUp.get()) {
            final LicenseManagerDelegate mLic = new LicenseManagerDelegate(mContext);
            final long oldExpireTime = mLic.getSubscriptionExpiryTime();
            cleanupMissedPurchases(new CleanObserver() {
                @Override
                public void onCleaned(
                        BillingSynchronizeOpreation[] ops, boolean[] result, int[] errorCodes) {

                    final LicenseManagerDelegate mLic =  new LicenseManagerDelegate(mContext);
                    final long expireTime = mLic.getSubscriptionExpiryTime();
                    boolean hasActiveAutoRenewing = false;
                    boolean hasOneTime = false;

                    // Only operations that ran (non-null) and reported error code 0 count. The
                    // loop stops at the first auto-renewing subscription that is still renewing.
                    // Any other counted purchase marks hasOneTime.
                    for (int i = 0; i < errorCodes.length; i++) {
                        if (ops[i] != null && errorCodes[i] == 0) {
                            if (ops[i].isAutoRenewType() && ops[i].isAutoRenewing()) {
                                hasActiveAutoRenewing = true;
                                break;
                            } else {
                                hasOneTime = true;
                            }
                        }
                    }

                    // A synchronized one-time purchase that extended the subscription
                    // expiry time is treated like an active subscription.
                    if (!hasActiveAutoRenewing && hasOneTime && (expireTime > oldExpireTime)){
                        if (Tracer.isLoggable(TAG, 3)){
                            Tracer.d(TAG, "the old expire time is " + oldExpireTime) ;
                            Tracer.d(TAG, "the new expire time is " + expireTime) ;
                        }
                        hasActiveAutoRenewing = true ;
                    }

                    // An active subscription makes the buy unnecessary: the request finishes with
                    // result 7 and no BuyRequest is sent.
                    if (hasActiveAutoRenewing) {
                        request.setResult(7);
                        request.setState(PurchaseRequest.State.Finished);
                    } else {
                        doBuyRequest(request);
                    }
                }
            });
        } else {
            doBuyRequest(request);
        }
    }
}
