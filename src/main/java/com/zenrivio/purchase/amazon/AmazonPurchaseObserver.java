package com.zenrivio.purchase.amazon;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;
import com.amazon.inapp.purchasing.SubscriptionPeriod;
import com.intel.android.log.Logger;
import com.zenrivio.debug.DebugSettings;
import com.zenrivio.wsstorage.ConfigManager;
import com.ixsarix.activities.AmazonPurchaseActivity;
import com.ixsarix.core.services.SchedulerService;
import com.ixsarix.taskScheduler.TaskBase;
import com.ixsarix.utils.ODTUtils;
import com.ixsarix.utils.QuaveVexIntents;

import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

public class AmazonPurchaseObserver extends BasePurchasingObserver {

	private static final String TAG = "AmazonPurchaseObserver";
	private static final String OFFSET = "offset";
	private static final String START_DATE = "startDate";
	private final AmazonPurchaseActivity baseAmazonPurchaseActivity;
	private boolean TRY_RETRY;
	public Set<String> purchaseTokens;
	private boolean ALREADY_OWN_ITEM;
	private String tokenToCancel;
	/**
	 * These static fields are shared by every observer instance. Flag value 0 means a normal
	 * purchase and 1 means an expired subscription was found.
	 */
	private static Date purchaseDate = null;
	private static Date purchaseDateForCancel = null;
    private static int PURCHASE_TYPE_SUCCESS_FAILURE = 0;
	private final Context mContext;

	public AmazonPurchaseObserver(AmazonPurchaseActivity activity) {
		super(activity);
		this.TRY_RETRY = false;
		this.ALREADY_OWN_ITEM = true;
		this.baseAmazonPurchaseActivity = activity;
		this.mContext = activity.getApplicationContext();
		this.purchaseTokens = new HashSet<String>();
		this.tokenToCancel = null;
		TRY_RETRY = false;
		// After construction both flags are false, whatever the earlier assignments set.
		ALREADY_OWN_ITEM = false;
	}

	private void createBSCommandAndSetupAlarmTask(String token) {
		// Milliseconds are turned into whole seconds so the value fits the int extra. For example,
		// 1,700,000,000,123 ms becomes 1,700,000,000 s, below the int limit of 2,147,483,647.
		Long purchaseTime = purchaseDateForCancel.getTime()/1000;
		if (Logger.isLoggable(TAG, 3)) {
			Logger.debug(TAG, "BuySubscriptionCommand parameters passed with amazon cancel token -" + token);
		}
		Intent intent = QuaveVexIntents.SEND_BS_COMMAND.toIntent(mContext);
		intent.putExtra("AFFID", ODTUtils.getInAppPurchaseASPId(mContext));
		intent.putExtra("PURCHASE_TOKEN",token);
		intent.putExtra("PURCHASE_TIME", purchaseTime.intValue());
		intent.putExtra("PURCHASE_TYPE", PURCHASE_TYPE_SUCCESS_FAILURE);
		intent.putExtra("PURCHASE_MODE", 5);

		// No delay is added, so the alarm is due at once.
		long start = System.currentTimeMillis() + 0;
		TaskBase.scheduleAlarm(mContext, intent, SchedulerService.class, 1, start, false);
		try {
			ConfigManager configManager = ConfigManager.getInstance(mContext);
			// The flag is written only after the alarm is scheduled. A failure here is logged and
			// does not undo the alarm.
			configManager.setConfig(ConfigManager.Configuration.SCHEDULE_SQ_COMMAND, "true");
		} catch (Exception e) {
			Logger.error(TAG, "Exception thrown in checkPaymentMode", e);
		}
	}

	private SharedPreferences.Editor getSharedPreferencesEditor() {
		return getSharedPreferencesForCurrentUser().edit();
	}

	/**
	 * The file name is whatever was last passed to setSku, which the user ID handlers set to the
	 * Amazon user ID. Each user therefore gets a separate preferences file.
	 */
	private SharedPreferences getSharedPreferencesForCurrentUser() {
		return baseAmazonPurchaseActivity.getSharedPreferences(
				baseAmazonPurchaseActivity.getSku(), Context.MODE_PRIVATE);
	}

	private void printReceipt(Receipt receipt) {
		if (Logger.isLoggable(TAG, 3)) {
			Logger.debug(
					TAG,
					String.format(
							"Receipt: ItemType: %s Sku: %s SubscriptionPeriod: %s",
							receipt.getItemType(), receipt.getSku(),
							receipt.getSubscriptionPeriod()));
		}
	}

	/**
	 * This function is called when the GetUserId response is received. Collects
	 * the User ID here
	 * 
	 * @param getUserIdResponse
	 *            receives the response which has the user ID
	 */
	@Override
	public void onGetUserIdResponse(final GetUserIdResponse getUserIdResponse) {
		if (Logger.isLoggable(TAG, 3)) {
			Logger.debug(TAG, "onGetUserIdResponse recieved: Response -"
					+ getUserIdResponse);
			Logger.debug(TAG, "RequestId:" + getUserIdResponse.getRequestId());
			Logger.debug(
					TAG,
					"IdRequestStatus:"
							+ getUserIdResponse.getUserIdRequestStatus());

		}

		// SDK callbacks hand their work to AsyncTasks. doInBackground runs off the UI thread, and
		// onPostExecute runs on it.
		new GetUserIdAsyncTask().execute(getUserIdResponse);
	}

	/**
	 * This function is called when the ItemData response is received. Collects
	 * All the item details here
	 * 
	 * @param itemDataResponse
	 *            receives the response which has the details for all the items
	 *            given in the items list
	 */
	@Override
	public void onItemDataResponse(final ItemDataResponse itemDataResponse) {
		Logger.debug(TAG, "onItemDataResponse recieved");

		if (Logger.isLoggable(TAG, 3)) {
			Logger.debug(TAG,
					"ItemDataRequestStatus"
							+ itemDataResponse.getItemDataRequestStatus());
			Logger.debug(TAG,
					"ItemDataRequestId" + itemDataResponse.getRequestId());
		}

		new ItemDataAsyncTask().execute(itemDataResponse);
	}

	/**
	 * This function is called when the Purchase response is received. Collects
	 * all the receipt details.
	 * 
	 * @param purchaseResponse
	 *            receives the response which has the receipt details
	 */
	@Override
	public void onPurchaseResponse(final PurchaseResponse purchaseResponse) {
		Logger.debug(TAG, "onPurchaseResponse recieved");
		if (Logger.isLoggable(TAG, 3)) {
			Logger.debug(TAG, "PurchaseRequestStatus:"
					+ purchaseResponse.getPurchaseRequestStatus());
		}

		new PurchaseAsyncTask().execute(purchaseResponse);
	}

	/**
	 * This function is called when the PurchaseUpdates response is
	 * received. It collects the details here.
	 * 
	 * @param purchaseUpdatesResponse
	 *            receives the response with the receipts and revoked skus
	 */
	@Override
	public void onPurchaseUpdatesResponse(
			final PurchaseUpdatesResponse purchaseUpdatesResponse) {
		if (Logger.isLoggable(TAG, 3)) {
			Logger.debug(TAG, "onPurchaseUpdatesRecived recieved: Response -"
					+ purchaseUpdatesResponse);
			Logger.debug(
					TAG,
					"PurchaseUpdatesRequestStatus:"
							+ purchaseUpdatesResponse
									.getPurchaseUpdatesRequestStatus());
			Logger.debug(TAG,
					"RequestID:" + purchaseUpdatesResponse.getRequestId());
		}

		new PurchaseUpdatesAsyncTask().execute(purchaseUpdatesResponse);
	}

	private class GetUserIdAsyncTask extends
			AsyncTask<GetUserIdResponse, Void, Boolean> {
		/**
		 * This function is called in the background of the onGetUserIdResponse
		 * 
		 * @param params
		 *            receives the GetUserIdResponse which contains the user ID
		 */
		@Override
		protected Boolean doInBackground(GetUserIdResponse... params) {
			try {

				final GetUserIdResponse getUserIdResponse = params[0];
				final GetUserIdResponse.GetUserIdRequestStatus userIdRequestStatus = getUserIdResponse
						.getUserIdRequestStatus();

				boolean success = false;
				if (userIdRequestStatus == GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL) {

					final String userId = getUserIdResponse.getUserId();
					baseAmazonPurchaseActivity.setSku(userId);
					success = true;
				} else {
					Logger.debug(TAG,
							"onGetUserIdResponse: Unable to get user ID.");
				}

				// Success comes only from a SUCCESSFUL status, and an exception counts as failure.
				// In both failure cases no update request follows.
				return success;
			} catch (Exception e) {
				Logger.error(TAG,
						"exception in doInBackground for GetUserIdAsyncTask",
						e);
			}
			return false;
		}

		/**
		 * Runs on the UI thread after the user ID was fetched and requests
		 * the purchase updates from the stored offset
		 */
		@Override
		protected void onPostExecute(Boolean success) {
			super.onPostExecute(success);
			if (success) {
				final Context context = mContext;
				SharedPreferences preferencesForCurrentUser = context
						.getSharedPreferences(
								baseAmazonPurchaseActivity.getSku(),
								Context.MODE_PRIVATE);

				// With no stored offset the history is requested from the beginning.
				String offsetString = preferencesForCurrentUser.getString(
						OFFSET, Offset.BEGINNING.toString());
				Offset offset = Offset.fromString(offsetString);

				PurchasingManager.initiatePurchaseUpdatesRequest(offset);
			}
		}
	}

	/**
	 * This is the AsyncTask which logs the ItemData values
	 */

	private class ItemDataAsyncTask extends
			AsyncTask<ItemDataResponse, Void, Void> {
		/**
		 * This function is called in the background of the onItemDataResponse
		 * 
		 * @param params
		 *            has the ItemDataResponse object
		 */
		@Override
		protected Void doInBackground(ItemDataResponse... params) {
			try {
				final ItemDataResponse itemDataResponse = params[0];
				// Only the two successful statuses go on to read item data. This task does nothing
				// but log.
				switch (itemDataResponse.getItemDataRequestStatus()) {
				case SUCCESSFUL_WITH_UNAVAILABLE_SKUS:

					for (final String unavailableSku : itemDataResponse
							.getUnavailableSkus()) {
						if (Logger.isLoggable(TAG, 3)) {
							Logger.debug(TAG, "Unavailable SKU:"
									+ unavailableSku);
						}
					}
					break;

				case SUCCESSFUL:
					break;

				default:
					return null;
				}
				final Map<String, Item> itemData = itemDataResponse
						.getItemData();
				for (final String sku : itemData.keySet()) {
					final Item item = itemData.get(sku);
					if (Logger.isLoggable(TAG, 3)) {
						Logger.debug(TAG, String.format(
								"Item: %s\n Type: %s\n SKU: %s\n Price: %s\n "
										+ "Description: %s\n", item.getTitle(),
								item.getItemType(), item.getSku(),
								item.getPrice(), item.getDescription()));
					}
				}
			} catch (Exception e) {
				Logger.error(TAG,
						"exception in doInBackground for ItemDataAsyncTask", e);
			}

			return null;
		}

	}

	/**
	 * This is the AsyncTask which handles the Purchase Receipt details.
	 * Gives the success/failure according to the receipt of the PurchaseResponse
	 */
	private class PurchaseAsyncTask extends
			AsyncTask<PurchaseResponse, Void, Boolean> {

		/**
		 * This function is called in the background of the onPurchaseResponse.
		 * 
		 * @param params
		 *            has the PurchaseResponse object
		 * @return success or failure based on the purchase request status
		 */
		@Override
		protected Boolean doInBackground(PurchaseResponse... params) {
			String requestId = "";
			try {
				final PurchaseResponse purchaseResponse = params[0];
				String userId = purchaseResponse.getUserId();
				String storedUserId = baseAmazonPurchaseActivity.getSku();
				// The stored ID is switched before the editor is fetched so the writes below go to
				// this user's file. A null user ID throws here, and the catch turns that into a
				// failure.
				if (!userId.equals(storedUserId)) {
					baseAmazonPurchaseActivity.setSku(purchaseResponse
							.getUserId());

				}

				// The update request is issued before this response's status is examined, from the
				// stored offset or from the beginning if none is stored.
				PurchasingManager
						.initiatePurchaseUpdatesRequest(Offset
								.fromString(getSharedPreferencesForCurrentUser()
										.getString(OFFSET,
												Offset.BEGINNING.toString())));
				final SharedPreferences.Editor editor = getSharedPreferencesEditor();

				// Any other status falls through to return false with TRY_RETRY unchanged from the
				// last response.
				switch (purchaseResponse.getPurchaseRequestStatus()) {

				case SUCCESSFUL:
					final Receipt receipt = purchaseResponse.getReceipt();
					switch (receipt.getItemType()) {
					case ENTITLED:
						editor.putBoolean(receipt.getSku(), true);
						Logger.debug(TAG, "PurchaseAsyncTask - Type ENTITLED - NOT SUPPORTED FOR MMS 2.3.1");
						break;
					case SUBSCRIPTION:
						final String sku = receipt.getSku();
						editor.putBoolean(sku, true);
						// The start date is the device's current time, not the receipt's period
						// start.
						editor.putLong(START_DATE, new Date().getTime());

						Logger.debug(TAG,
								   "PurchaseAsyncTask - Type SUBSCRIPTION - SUPPORTED FOR MMS 2.3.1");
						
						if (Logger.isLoggable(TAG, 3)) {
						Logger.debug(TAG,
								"PurchaseAsyncTask - store the purchase token for server. Sku returned from amazon is - "+sku);
						}
						purchaseDate = receipt.getSubscriptionPeriod().getStartDate();      
                        PURCHASE_TYPE_SUCCESS_FAILURE = 0;
						// Tokens accumulate across responses. Nothing in this class removes them,
						// so every server update sends the whole set.
						purchaseTokens.add(receipt.getPurchaseToken());
						break;
					case CONSUMABLE:
						Logger.debug(TAG, "PurchaseAsyncTask - Type CONSUMABLE - NOT SUPPORTED");
						break;
					}
					editor.commit();
					printReceipt(purchaseResponse.getReceipt());
					return true;

				case ALREADY_ENTITLED:
					requestId = purchaseResponse.getRequestId();
					editor.commit();
					if (Logger.isLoggable(TAG, 3)) {
					    Logger.debug(TAG, "PurchaseAsyncTask - Type ALREADY_ENTITLED - user tries to purchase again"
					    		+ " - request id" + requestId);
					    }
				    // The call still counts as handled, but onPostExecute then shows the error
				    // instead of sending an update. Nothing here sets this flag back to false.
				    ALREADY_OWN_ITEM = true;
					return true;

				case FAILED:
					// Retry is offered only while purchaseCount is 0, 1 or 2.
					if (AmazonPurchaseActivity.purchaseCount < 3) {
						TRY_RETRY = true;
					} else {
						TRY_RETRY = false;
					}
					if (Logger.isLoggable(TAG, 3)) {
						Logger.debug(TAG, "PurchaseAsyncTask - Failed purchase for request"
									+ purchaseResponse.getRequestId());
					}
					return false;
				case INVALID_SKU:
					// An invalid SKU is never retried and ends in the buy-on-PC error.
					TRY_RETRY = false;
					if (Logger.isLoggable(TAG, 3)) {
						Logger.debug(TAG, "PurchaseAsyncTask - Invalid Sku for request "
									+ purchaseResponse.getRequestId());
					}
					return false;
				}
			} catch (Exception e) {
				Logger.error(TAG,
						"exception in doInBackground for PurchaseAsyncTask", e);
			}
			return false;
		}

		/**
		 * This function is called on the UI thread after doInBackground of
		 * the PurchaseAsyncTask. It sends the server update or shows the
		 * error messages or the dialog box to retry the purchase
		 * 
		 * @param success
		 *            whether the purchase response was handled successfully
		 */

		@Override
		protected void onPostExecute(Boolean success) {
			super.onPostExecute(success);
			Logger.debug(TAG, "PurchaseAsyncTask - onPostExecute ");
			if (success)
			{
				// PURCHASE_TYPE_SUCCESS_FAILURE is static and is set back to 0 only by a
				// successful SUBSCRIPTION purchase. While it is 1, none of the branches here shows
				// anything.
				if(PURCHASE_TYPE_SUCCESS_FAILURE == 0)
				{    
					if(!ALREADY_OWN_ITEM){    
					if (Logger.isLoggable(TAG, 3)) {
						Logger.debug(TAG, " Calling update in postexecute PurchaseAsyncTask - onPostExecute "+purchaseTokens);
					}
		            baseAmazonPurchaseActivity.showWaitDialog();
		            baseAmazonPurchaseActivity.sendServerUpdate(purchaseTokens,PURCHASE_TYPE_SUCCESS_FAILURE, purchaseDate);
				}
					else if(ALREADY_OWN_ITEM){
				    if (Logger.isLoggable(TAG, 3)) {
					Logger.debug(TAG, " Calling update in postexecute PurchaseAsyncTask - onPostExecute ALREADY_OWN_ITEM is "
										+ ALREADY_OWN_ITEM);
				     }
					baseAmazonPurchaseActivity.showNotEntitledError();
				    }
				}
			}
			// A failure without retry reaches the else branch, so with the flag at 0 the user sees
			// either the retry dialog or the PC error.
			if (!success && TRY_RETRY == true)
			{    
			     if(PURCHASE_TYPE_SUCCESS_FAILURE == 0)
				 {    
					 
			         Logger.debug(TAG, " not success - try retry");
			         baseAmazonPurchaseActivity.showRetryDialog();
			     }
			}
			else if ((!success) && (PURCHASE_TYPE_SUCCESS_FAILURE == 0))
			{
				Logger.debug(TAG, " not success -  try buy on PC");
				baseAmazonPurchaseActivity.showGoToPcError();
			}
		}
	}

	/**
	 * This is the AsyncTask to handle the PurchaseUpdatesResponse
	 */

	private class PurchaseUpdatesAsyncTask extends
			AsyncTask<PurchaseUpdatesResponse, Void, Boolean> {

		/**
		 * This function is called in the background of the
		 * onPurchaseUpdatesResponse
		 * 
		 * @param params
		 *            has the PurchaseUpdatesResponse object
		 * @return success or failure
		 */
		@Override
		protected Boolean doInBackground(PurchaseUpdatesResponse... params) {
			try {
				final PurchaseUpdatesResponse purchaseUpdatesResponse = params[0];
				Receipt receipt = null;
				final SharedPreferences.Editor editor = getSharedPreferencesEditor();
				String sku = baseAmazonPurchaseActivity.getSku();

				// Responses for a user other than the current one are ignored. A null user ID
				// throws and ends as a failure.
				if (!purchaseUpdatesResponse.getUserId().equals(sku)) {
					return false;
				}

				for (final String revokedSku : purchaseUpdatesResponse
						.getRevokedSkus()) {
					if (Logger.isLoggable(TAG, 3)) {
						Logger.debug(TAG, "Revoked Sku:" + revokedSku);
					}
					// A revoked SKU is marked not owned before the receipts are read, so a receipt
					// in the same response can set it back to true.
					editor.putBoolean(revokedSku, false);
					editor.commit();
				}

				switch (purchaseUpdatesResponse.getPurchaseUpdatesRequestStatus()) {
				case SUCCESSFUL:
					LinkedList<SubscriptionPeriod> currentSubcriptionPeriods = new LinkedList<SubscriptionPeriod>();
					SubscriptionPeriod currentPeriod = null;
					for (final Iterator<Receipt> i = purchaseUpdatesResponse
							.getReceipts().iterator(); i.hasNext();) {
						receipt = i.next();
						sku = receipt.getSku();
						switch (receipt.getItemType()) {
						case ENTITLED:
							Logger.debug(TAG, "PurchaseUpdatesAsyncTask - Type ENTITLED - NOT SUPPORTED FOR MMS 2.3.1");
							
							editor.putBoolean(sku, true);
							editor.commit();
							break;
						case SUBSCRIPTION:
							final SubscriptionPeriod subscriptionPeriod = receipt
									.getSubscriptionPeriod();
							final Date startDate = subscriptionPeriod
									.getStartDate();
							
							Logger.debug(TAG,
									   "PurchaseUpdatesAsyncTask - Type SUBSCRIPTION - SUPPORTED FOR MMS 2.3.1");
							
							// Only the receipts with the latest start date seen so far are kept,
							// and equal start dates are kept together. With receipts A (start 1,
							// ended) then B (start 2, open), A is dropped when B arrives.
							if (currentPeriod == null
									|| startDate.after(currentPeriod
											.getStartDate())) {
								currentSubcriptionPeriods.clear();
								currentSubcriptionPeriods
										.add(subscriptionPeriod);
								currentPeriod = subscriptionPeriod;
							} else if (startDate.equals(currentPeriod
									.getStartDate())) {
								currentSubcriptionPeriods.add(receipt
										.getSubscriptionPeriod());
							}
							// An ended subscription period means the token is to be cancelled on the server
							if (currentPeriod != null
									&& currentPeriod.getEndDate() != null) {
								if (Logger.isLoggable(TAG, 3)) {
									Logger.debug(TAG, "adding receipt to token set " +receipt.getPurchaseToken());
								}
								tokenToCancel=receipt.getPurchaseToken();
							}
							break;
						}
						printReceipt(receipt);
					}

					if (currentPeriod != null) {
						boolean noPeriodExists = true;
						// The flag becomes 1 as soon as any period sharing the latest start date
						// has ended. hasSubscription is true only when none of them has.
						for (SubscriptionPeriod curr : currentSubcriptionPeriods) {
							if (curr.getEndDate() != null) {
								noPeriodExists = false;
								Logger.debug(TAG,"subscription expired - should update server");
								PURCHASE_TYPE_SUCCESS_FAILURE=1;
								purchaseDateForCancel = currentPeriod.getStartDate();
								break;
							}
						}
						editor.putBoolean("hasSubscription", noPeriodExists);
						editor.commit();
					}

					final Offset newOffset = purchaseUpdatesResponse
							.getOffset();
					// The offset is saved so the next request resumes after the receipts already
					// handled.
					editor.putString(OFFSET, newOffset.toString());
					editor.commit();

					// Each further page arrives through onPurchaseUpdatesResponse and runs in a
					// new task.
					if (purchaseUpdatesResponse.isMore()) {
						if (Logger.isLoggable(TAG, 3)) {
							Logger.debug(
									TAG,
									"Initiating Another Purchase Updates with offset: "
											+ newOffset.toString());
							
						}
						PurchasingManager.initiatePurchaseUpdatesRequest(newOffset);
					}
					return true;

				// Any status other than SUCCESSFUL and FAILED ends at the final return false.
				case FAILED:
					Logger.debug(TAG, "PurchaseUpdatesAsyncTask - Failed ");
					return false;
				}

			} catch (Exception e) {
				Logger.error(
						TAG,
						"exception in doInBackground for PurchaseUpdatesAsyncTask",
						e);
			}
			return false;
		}

		
		/**
		 * This function is called on the UI thread after doInBackground of
		 * the PurchaseUpdatesAsyncTask. If an expired subscription was found,
		 * it schedules the server update with the token to cancel
		 * 
		 * @param success
		 *            whether the purchase updates were handled successfully
		 */
		@Override
		protected void onPostExecute(Boolean success) {
	           
			super.onPostExecute(success);
			if (success) {
				Logger.debug(TAG,"onPostExecute- success");
				// Nothing in this class clears tokenToCancel, so any later successful update with
				// the flag still 1 schedules the same token again.
				if(tokenToCancel != null && !TextUtils.isEmpty(tokenToCancel))
				{
					// A token is scheduled only when the latest-start periods include an ended
					// one. That same step set purchaseDateForCancel, which
					// createBSCommandAndSetupAlarmTask reads without a null check.
					if(PURCHASE_TYPE_SUCCESS_FAILURE == 1)
					{    
					    if (Logger.isLoggable(TAG, 3)) {
						Logger.debug(TAG,"onPostExecute- update server with the receipt details for refund "+tokenToCancel);
					    }
				        createBSCommandAndSetupAlarmTask(tokenToCancel);
					}
				}
				
			} else {
				Logger.debug(TAG,"onPostExecute- failed");
			}
                   
		}
	}

	/**
	 * This function is called when the sdk is available. Only in the
	 * unsecured mode the user ID request is started
	 * 
	 * @param response
	 *           the availability flag given by the sdk
	 */
	@Override
	public void onSdkAvailable(final boolean response) {
		if (Logger.isLoggable(TAG, 3)) {
			Logger.debug(TAG, "onSdkAvailable recieved: Response -" + response);
		}

		
		// The user ID request, and so the chain of update requests after it, starts here only when
		// the unsecured_mode debug setting is true. It defaults to false.
		if (DebugSettings.getBoolean(mContext,
				"unsecured_mode",false)) {
			Logger.debug(TAG,
					"Debug build. starting the initiateGetUserIdRequest -");
            PurchasingManager.initiateGetUserIdRequest();  
		} else {
			Logger.debug(
					TAG,
					"Release build. So disabling the SDK tester environment -");
			
		}

	}

}
