package com.zenrivio.purchase.google;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.intel.android.log.Logger;
import com.zenrivio.resources.R;
import com.zenrivio.wsstorage.ConfigManager;

import java.util.Random;

/**
 * Runs one subscription check or purchase for GIAB_PRODUCT_ID: set up billing, query inventory,
 * then report status or start the purchase flow. Results leave through the helper's
 * send*ResultIntent methods.
 */
public class PartnerPurchaseActivity extends Activity implements PartnerIabBroadcastReceiver.PartnerIabBroadcastListener {

	// Debug tag, for logging
	final static String TAG = "PartnerPurchaseActivity";

	// The helper object
	PartnerIabHelper mHelper;

	// Provides purchase notification while this app is running
	PartnerIabBroadcastReceiver mBroadcastReceiver;

	private ConfigManager mConfigManager;

	/**
	 * Static, so the value from the latest onCreate is what all listeners of every instance read.
	 */
	private static String GIAB_PRODUCT_ID;

	/**
	 * Random value in 0..Integer.MAX_VALUE-1, fixed for the process. It is both the lock for
	 * sNextRequestId and the request code given to launchPurchaseFlow. Request ids read
	 * "<prefix>-<n>", e.g. prefix 4711 gives "4711-0", then "4711-1".
	 */
	private static final Integer REQUEST_ID_PREFIX = new Random().nextInt(Integer.MAX_VALUE);

	/**
	 * Static, so it is shared by every instance in the process; read and bump it only while
	 * holding REQUEST_ID_PREFIX.
	 */
	private static long sNextRequestId = 0;

	String mRequestId;

	boolean hasActiveSubscription = false;

	boolean mAutoRenewEnabled = false;

	public PartnerPurchaseActivity() {
		// Looked up in the constructor so onCreate can read the product id right away.
		mConfigManager = ConfigManager.getInstance(this);
	}

	// Listener that's called when we finish querying the items and subscriptions we own
	PartnerIabHelper.QueryInventoryFinishedListener mGotInventoryListener = new PartnerIabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(PartnerIabResult result, PartnerInventory inventory) {
			// Have we been disposed of in the meantime? If so, quit.
			if (mHelper == null) {
				if (Logger.isLoggable(TAG, 6)) {
					Logger.e(TAG, "onQueryInventoryFinished: mHelper is null");
				}
				finish();
				return;
			}

			// Is it a failure?
			if (result.isFailure()) {
				if (Logger.isLoggable(TAG, 6)) {
					Logger.e(TAG, "Failed to query inventory: " + result);
				}
				mHelper.sendPartnerPurchaseResultIntent(false);
				mHelper.dispose();
				finish();
				return;
			}

			if (Logger.isLoggable(TAG, 3)) {
				Logger.debug(TAG, "Query inventory was successful.");
			}

			/*
			 * Check for items we own. Notice that for each purchase, we check the developer payload to see if it's
			 * correct! See verifyDeveloperPayload().
			 */

			PartnerPurchase subscriptionPurchase = inventory.getPurchase(GIAB_PRODUCT_ID);
			// Auto-renew is recorded for any owned purchase, but the subscription counts as active
			// only when its developer payload verifies.
			mAutoRenewEnabled = (subscriptionPurchase != null && subscriptionPurchase.isAutoRenewing());
			hasActiveSubscription = (subscriptionPurchase != null && mHelper
					.verifyDeveloperPayload(subscriptionPurchase));

			if (Logger.isLoggable(TAG, 3)) {
				Logger.debug(TAG, "User " + (hasActiveSubscription ? "HAS" : "DOES NOT HAVE") + " active subscription.");
			}

			if (Logger.isLoggable(TAG, 3)) {
				Logger.debug(TAG, "Initial inventory query finished");
			}

			// Outcomes: active gives status true; GET_STATUS_ONLY gives status false; SHOW_DIALOG
			// asks the user first; otherwise the purchase flow starts at once.
			if (hasActiveSubscription) {
				mHelper.sendPartnerPurchaseStatusResultIntent(true);
				finish();
			} else {
				Intent intent = getIntent();
				if (intent.getBooleanExtra("GET_STATUS_ONLY", false)) {
					mHelper.sendPartnerPurchaseStatusResultIntent(false);
					finish();
				} else if (intent.getBooleanExtra("SHOW_DIALOG", false)) {
					AlertDialog.Builder builder = new AlertDialog.Builder(PartnerPurchaseActivity.this);
					builder.setTitle(getString(R.string.app_short_name));
					builder.setMessage(getString(R.string.giab_confirm_dialog_message));
					// Not cancelable, so the dialog only closes through a button; each button
					// either starts the purchase or reports false and finishes.
					builder.setCancelable(false);
					builder.setPositiveButton(R.string.giab_confirm_dialog_button_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.dismiss();

									// The id is taken and the counter bumped in one locked step,
									// so two instances in the same process never share an id.
									synchronized (REQUEST_ID_PREFIX) {
										mRequestId = REQUEST_ID_PREFIX.toString() + "-" + sNextRequestId;
										sNextRequestId++;
									}

									String payload = mHelper.generatePayloadByRequestId(mRequestId);

									if (Logger.isLoggable(TAG, 3)) {
										Logger.debug(TAG, "Launching purchase flow for subscription.");
									}
									// REQUEST_ID_PREFIX is the request code, and onActivityResult
									// hands the result to the helper.
									mHelper.launchPurchaseFlow(PartnerPurchaseActivity.this, GIAB_PRODUCT_ID,
											"subs", null, REQUEST_ID_PREFIX,
											mPurchaseFinishedListener, payload);
								}
							});
					builder.setNegativeButton(R.string.giab_confirm_dialog_button_cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.dismiss();
									mHelper.sendPartnerPurchaseResultIntent(false);
									finish();
								}
							});

					AlertDialog alert = builder.create();
					alert.show();
				} else {
					synchronized (REQUEST_ID_PREFIX) {
						mRequestId = REQUEST_ID_PREFIX.toString() + "-" + sNextRequestId;
						sNextRequestId++;
					}

					String payload = mHelper.generatePayloadByRequestId(mRequestId);

					if (Logger.isLoggable(TAG, 3)) {
						Logger.debug(TAG, "Launching purchase flow for subscription.");
					}
					mHelper.launchPurchaseFlow(PartnerPurchaseActivity.this, GIAB_PRODUCT_ID,
							"subs", null, REQUEST_ID_PREFIX, mPurchaseFinishedListener,
							payload);
				}
			}
		}
	};

	// Callback for when a purchase is finished
	PartnerIabHelper.OnPartnerIabPurchaseFinishedListener mPurchaseFinishedListener = new PartnerIabHelper.OnPartnerIabPurchaseFinishedListener() {
		// This listener never calls finish(); the activity closes in onActivityResult once the
		// helper reports the result handled.
		public void onPartnerIabPurchaseFinished(PartnerIabResult result, PartnerPurchase purchase) {
			if (Logger.isLoggable(TAG, 3)) {
				Logger.debug(TAG, "PartnerPurchase finished: " + result + ", purchase: " + purchase);
			}

			// Have we been disposed of in the meantime? If so, quit.
			if (mHelper == null) {
				if (Logger.isLoggable(TAG, 6)) {
					Logger.e(TAG, "onPartnerIabPurchaseFinished: mHelper is null");
				}
				finish();
				return;
			}

			// Is it a failure?
			if (result.isFailure()) {
				if (Logger.isLoggable(TAG, 6)) {
					Logger.e(TAG, "PartnerPurchase failed: " + result);
				}
				// A failed purchase is reported as false and the activity is left open here.
				mHelper.sendPartnerPurchaseResultIntent(false);
				return;
			}
			if (!mHelper.verifyDeveloperPayload(purchase)) {
				if (Logger.isLoggable(TAG, 6)) {
					Logger.e(TAG, "Failed to verify developer payload");
				}
				mHelper.sendPartnerPurchaseResultIntent(false);
				return;
			}

			if (Logger.isLoggable(TAG, 3)) {
				Logger.debug(TAG, "PartnerPurchase successful.");
			}

			// State is updated before the result intent is sent.
			hasActiveSubscription = true;
			mAutoRenewEnabled = purchase.isAutoRenewing();
			mHelper.sendPartnerPurchaseResultIntent(true);
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (Logger.isLoggable(TAG, 3)) {
			Logger.debug(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
		}

		// Pass on the activity result to the helper for handling
		if (mHelper == null) {
			if (Logger.isLoggable(TAG, 6)) {
				Logger.e(TAG, "onActivityResult: mHelper is null");
			}
			// Helper already disposed, so nothing can handle the result; close.
			finish();
		} else if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
			// not handled by the helper, so pass it on
			super.onActivityResult(requestCode, resultCode, data);
		} else {
			if (Logger.isLoggable(TAG, 3)) {
				Logger.debug(TAG, "onActivityResult handled by IABUtil.");
			}
			finish();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		if (Logger.isLoggable(TAG, 3)) {
			Logger.debug(TAG, "Starting Google In-App Billing process");
		}
		super.onCreate(savedInstanceState);
		
		GIAB_PRODUCT_ID = mConfigManager.getStringConfig(ConfigManager.Configuration.AFFID_SKU_PAIR);
		if (Logger.isLoggable(TAG, 3)) {
			Logger.debug(TAG, "Creating IAB helper");
		}
		
		// create the helper, passing it our context
		mHelper = new PartnerIabHelper(PartnerPurchaseActivity.this);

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
					// Setup failure goes out as a setup result, not a purchase result.
					mHelper.sendPartnerSetupResultIntent(false);
					mHelper.dispose();
					finish();
				} else {
					// Hooray, IAB is fully set up. Now, let's get an inventory of stuff we own.
					if (Logger.isLoggable(TAG, 3)) {
						Logger.debug(TAG, "IABHelper Setup finished.");
					}
					if (mHelper == null) {
						if (Logger.isLoggable(TAG, 6)) {
							Logger.e(TAG, "onCreate: mHelper is null");
						}
						finish();
						return;
					}

					// Dynamically register for broadcast messages about updated purchases.
					mBroadcastReceiver = new PartnerIabBroadcastReceiver(PartnerPurchaseActivity.this);
					IntentFilter broadcastFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
					registerReceiver(mBroadcastReceiver, broadcastFilter);

					// IAB is fully set up. Now, let's get an inventory of stuff we own.
					if (Logger.isLoggable(TAG, 3)) {
						Logger.debug(TAG, "Setup successful. Querying inventory.");
					}
					// QUERY_SKU_DETAILS defaults to true when the extra is absent.
					boolean querySkuDetails = getIntent().getBooleanExtra(
							"QUERY_SKU_DETAILS", true);
					mHelper.queryInventoryAsync(querySkuDetails, mGotInventoryListener);
				}
			}
		});
	}

	@Override
	public void onDestroy() {
		if (Logger.isLoggable(TAG, 3)) {
			Logger.debug(TAG, "onDestroy()");
		}
		super.onDestroy();

		if (Logger.isLoggable(TAG, 3)) {
			Logger.debug(TAG, "Unregister PartnerIabBroadcastReceiver");
		}
		if (null != mBroadcastReceiver) {
			unregisterReceiver(mBroadcastReceiver);
		}

		if (Logger.isLoggable(TAG, 3)) {
			Logger.debug(TAG, "Destroying IABHelper");
		}
		if (mHelper != null) {
			// A failing dispose is logged and swallowed so onDestroy still finishes.
			try {
				mHelper.dispose();
			} catch (Exception e) {
				if (Logger.isLoggable(TAG, 6)) {
					Logger.e(TAG, "Unable to dispose PartnerIABHelper: " + e.getMessage());
				}
			}
			// Cleared so callbacks that arrive later see null and finish instead of using a
			// disposed helper.
			mHelper = null;
		}
	}

	// We're being notified that data in our PartnerInventory has been updated.
	// We should re-query inventory.
	public void receivedBroadcast() {
		// Received a broadcast notification that the inventory of items has changed
		if (Logger.isLoggable(TAG, 3)) {
			Logger.debug(TAG, "Received broadcast notification. Querying inventory.");
		}
		// Reuses mGotInventoryListener, so an update goes through the same status and purchase
		// branches as the first query.
		mHelper.queryInventoryAsync(mGotInventoryListener);
	}
}
