/*
 * Checks on a background work queue whether the user holds an active subscription to the in-app
 * billing product whose id comes from configuration. enqueue hands an intent to the queue;
 * onHandleWork reads the product id, creates a PartnerIABHelper and starts its setup, and the
 * setup callback queries the inventory, looks up that product's purchase and reports the outcome
 * through onPurchaseCheckFinished. Each path that reports a result then disposes the helper and
 * clears the field, so a later run starts with a new helper.
 */
package com.zenrivio.purchase.google;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.JobIntentService;

import com.intel.android.log.Logger;
import com.zenrivio.wsstorage.ConfigManager;

/**
 * This class is responsible for initializing helper object through which user purchase check query is done for a specific IAB product
 */
public class PartnerPurchaseCheckJobIntentService extends JobIntentService {
    /**
     * Held in a field so the setup callback and disposeHelper reach the same instance; set to null
     * after disposal.
     */
    PartnerIABHelper iabHelper;
    private ConfigManager configManager = ConfigManager.getInstance(this);
    /**
     * Read from configuration at the start of each run, before setup, and used by the callback to
     * find the purchase.
     */
    private static String productId;

    public static void enqueue(Context context, Intent intent) {
        // JobIntentService needs the same job id, here 7001, for all work enqueued for this class.
        enqueueWork(context, PartnerPurchaseCheckJobIntentService.class, 7001, intent);
    }

    // This method disposes of the in-app billing helper object
    private void disposeHelper() {
        // A failure while disposing is only logged, and the field is cleared either way.
        try {
            iabHelper.dispose();
        } catch (Exception e) {
            if (Logger.isLoggable("PartnerPurchaseCheckJobIntentService", 3)) {
                Logger.debug("PartnerPurchaseCheckJobIntentService", "Unable to dispose PartnerIABHelper");
            }
        }
        iabHelper = null;
    }

    @Override
    protected void onHandleWork(Intent intent) {
        if (Logger.isLoggable("PartnerPurchaseCheckJobIntentService", 3)) {
            Logger.debug("PartnerPurchaseCheckJobIntentService", "Starting Google In-App Billing process");
        }
        productId = configManager.getStringConfig(ConfigManager.Configuration.GIAB_PRODUCT_ID);
        if (Logger.isLoggable("PartnerPurchaseCheckJobIntentService", 3)) {
            Logger.debug("PartnerPurchaseCheckJobIntentService", "Creating IAB helper");
        }
        iabHelper = new PartnerIABHelper(this);

        if (Logger.isLoggable("PartnerPurchaseCheckJobIntentService", 3)) {
            Logger.debug("PartnerPurchaseCheckJobIntentService", "Starting IABHelper setup");
        }
        iabHelper.startSetup(new PartnerIABHelper.SetupFinishedListener() {
            @Override
            public void onSetupFinished(IabResult result) {
                // A failed setup is reported as no subscription.
                if (!result.isSuccess()) {
                    if (Logger.isLoggable("PartnerPurchaseCheckJobIntentService", 6))
                        Logger.error("PartnerPurchaseCheckJobIntentService", "IABHelper Setup failed: " + result);
                    iabHelper.onPurchaseCheckFinished(false);
                    disposeHelper();
                    return;
                }
                if (Logger.isLoggable("PartnerPurchaseCheckJobIntentService", 3)) {
                    Logger.debug("PartnerPurchaseCheckJobIntentService", "IABHelper Setup finished.");
                }

                if (iabHelper == null) {
                    iabHelper.onPurchaseCheckFinished(false);
                    disposeHelper();
                } else {
                    // Starts as success and is replaced only when queryInventory throws, so a
                    // normal return counts as success even with a null inventory.
                    IabResult localResult = new IabResult(0, "PartnerInventory refresh successful.");

                    // Defaults to true when the intent lacks the extra; the flag is passed
                    // straight to queryInventory.
                    boolean isQuerySku = intent.getBooleanExtra("QUERY_SKU_DETAILS", true);
                    PartnerInventory partnerInventory = null;
                    try {
                        partnerInventory = iabHelper.queryInventory(isQuerySku, null);
                    } catch (PartnerIabException ex) {
                        localResult = ex.getResult();
                    }
                    if (iabHelper == null) {
                        iabHelper.onPurchaseCheckFinished(false);
                        disposeHelper();
                    } else {
                        if (localResult.isFailure()) {
                            if (Logger.isLoggable("PartnerPurchaseCheckJobIntentService", 6)) {
                                Logger.error("PartnerPurchaseCheckJobIntentService", "Failed to query inventory: " + result);
                            }
                            iabHelper.onPurchaseCheckFinished(false);
                            disposeHelper();
                            return;
                        } else {
                            if (Logger.isLoggable("PartnerPurchaseCheckJobIntentService", 3)) {
                                Logger.debug("PartnerPurchaseCheckJobIntentService", "Query inventory was successful.");
                            }
                            PartnerPurchase purchase = null;
                            // A null inventory yields no purchase and so reports false.
                            if (partnerInventory != null) {
                                purchase = partnerInventory.getPurchase(productId);
                            }
                            boolean bHasSubscription = false;
                            // The purchase must exist and be judged active by the helper; every
                            // other case reports false.
                            if (purchase != null && iabHelper.isActiveSubscription(purchase)) {
                                bHasSubscription = true;
                            }
                            if (Logger.isLoggable("PartnerPurchaseCheckJobIntentService", 3)) {
                                Logger.debug("PartnerPurchaseCheckJobIntentService", "User " + (bHasSubscription ? "HAS" : "DOES NOT HAVE") + " active subscription.");
                            }
                            if (Logger.isLoggable("PartnerPurchaseCheckJobIntentService", 3)) {
                                Logger.debug("PartnerPurchaseCheckJobIntentService", "Initial inventory query finished");
                            }
                            if (bHasSubscription) {
                                iabHelper.onPurchaseCheckFinished(true);
                            } else {
                                iabHelper.onPurchaseCheckFinished(false);
                            }
                            disposeHelper();
                            return;
                        }
                    }
                }
            }
        });
    }
}
