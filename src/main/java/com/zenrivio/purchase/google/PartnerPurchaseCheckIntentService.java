/*
 * Checks in the background whether the configured subscription is owned and reports the answer as
 * a status result intent. onHandleIntent reads the product id from ConfigManager, creates a
 * PartnerIabHelper and starts its setup. The setup callback runs a blocking inventory query,
 * checks the owned purchase's developer payload, sends true or false, and then calls exit() to
 * dispose of the helper. A failed setup or a failed inventory query is reported as false.
 */
package com.zenrivio.purchase.google;

import android.app.IntentService;
import android.content.Intent;

import com.intel.android.log.Logger;
import com.zenrivio.wsstorage.ConfigManager;

public class PartnerPurchaseCheckIntentService extends IntentService {

	// Debug tag, for logging
	final static String TAG = "PartnerPurchaseCheckIntentService";

	// The helper object
	PartnerIabHelper mHelper;

	private ConfigManager mConfigManager;

	private static String GIAB_PRODUCT_ID;

	public PartnerPurchaseCheckIntentService() {
		super("PartnerPurchaseCheckIntentService");
		mConfigManager = ConfigManager.getInstance(this);
	}

	/**
	 * Releases the helper after a result has been sent. A failure in dispose is only logged, and
	 * mHelper is set to null whether or not dispose threw.
	 */
	private void exit() {
		try {
			mHelper.dispose();
		} catch (Exception e) {
			if (Logger.isLoggable(TAG, 3)) {
				Logger.debug(TAG, "Unable to dispose PartnerIABHelper");
			}
		}
		mHelper = null;
	}

	@Override
	protected void onHandleIntent(final Intent workIntent) {
		if (Logger.isLoggable(TAG, 3)) {
			Logger.debug(TAG, "Starting Google In-App Billing process");
		}
		// The SKU is read from configuration again for each intent and stored in a static field,
		// so each check uses the current configured value.
		GIAB_PRODUCT_ID = mConfigManager.getStringConfig(ConfigManager.Configuration.AFFID_SKU_PAIR);
		if (Logger.isLoggable(TAG, 3)) {
			Logger.debug(TAG, "Creating IAB helper");
		}
		// create the helper, passing it our context
		mHelper = new PartnerIabHelper(PartnerPurchaseCheckIntentService.this);

		if (Logger.isLoggable(TAG, 3)) {
			Logger.debug(TAG, "Starting IABHelper setup");
		}
		// Start setup. This is asynchronous and the specified listener will be called once setup completes.
		mHelper.startSetup(new PartnerIabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(PartnerIabResult result) {
				if (!result.isSuccess()) {
					// Oh noes, there was a problem.
					if (Logger.isLoggable(TAG, 6)) {
						Logger.e(TAG, "IABHelper Setup failed: " + result);
					}
					mHelper.sendPartnerPurchaseStatusResultIntent(false);
					exit();
				} else {
					// Hooray, IAB is fully set up. Now, let's get an inventory
					// of stuff we own.
					if (Logger.isLoggable(TAG, 3)) {
						Logger.debug(TAG, "IABHelper Setup finished.");
					}
					if (mHelper == null) {
						mHelper.sendPartnerPurchaseStatusResultIntent(false);
						exit();
						return;
					}

					// The result starts as success (code 0) and is replaced only when
					// queryInventory throws, so a failure is detected from the exception rather
					// than from the returned inventory.
					PartnerInventory mInventory = null;
					PartnerIabResult mRefreshInventoryResult = new PartnerIabResult(0,
							"PartnerInventory refresh successful.");

					// Defaults to true when the caller leaves out the extra.
					boolean querySkuDetails = workIntent.getBooleanExtra("QUERY_SKU_DETAILS",
							true);
					try {
						mInventory = mHelper.queryInventory(querySkuDetails, null);
					} catch (PartnerIabException ex) {
						mRefreshInventoryResult = ex.getResult();
					}

					if (mHelper == null) {
						mHelper.sendPartnerPurchaseStatusResultIntent(false);
						exit();
						return;
					} else if (mRefreshInventoryResult.isFailure()) {
						if (Logger.isLoggable(TAG, 6)) {
							Logger.e(TAG, "Failed to query inventory: " + mRefreshInventoryResult);
						}
						mHelper.sendPartnerPurchaseStatusResultIntent(false);
						exit();
						return;
					}

					if (Logger.isLoggable(TAG, 3)) {
						Logger.debug(TAG, "Query inventory was successful.");
					}

					/*
					 * Check for items we own. Notice that for each purchase, we check the developer payload to see if
					 * it's correct! See verifyDeveloperPayload().
					 */

					PartnerPurchase subscriptionPurchase = mInventory.getPurchase(GIAB_PRODUCT_ID);
					// A purchase counts only if its developer payload verifies, so a missing
					// purchase and a failed payload check both report false.
					boolean hasActiveSubscription = (subscriptionPurchase != null && mHelper
							.verifyDeveloperPayload(subscriptionPurchase));

					if (Logger.isLoggable(TAG, 3)) {
						Logger.debug(TAG, "User " + (hasActiveSubscription ? "HAS" : "DOES NOT HAVE") + " active subscription.");
					}

					if (Logger.isLoggable(TAG, 3)) {
						Logger.debug(TAG, "Initial inventory query finished");
					}

					if (hasActiveSubscription) {
						mHelper.sendPartnerPurchaseStatusResultIntent(true);
					} else {
						mHelper.sendPartnerPurchaseStatusResultIntent(false);
					}
					exit();
				}
			}
		});
	}
}
