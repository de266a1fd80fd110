/*
 * Picks a payment method from device checks and configuration, then launches the matching purchase
 * screen or browser URL, or builds a PendingIntent for it. getPaymentMethod is the hub: startODT,
 * getODTPendingIntent and checkPaymentMode all branch on its integer result, routing 1, 3, 4 and 5
 * to their own purchase starts, while other values fall to an error dialog or no intent.
 * checkPaymentMode runs a CluStateChecker and reacts to each state change on the UI thread,
 * sharing the static progress dialog and finish flag with its listeners. In-app intents are built
 * from a JSON list of subscription plans read by parseJson, and getSubscriptionDisplayText turns
 * one plan into a priced label. Product ids and ASP ids are derived from configuration and the
 * stored purchase policy.
 */
package com.ixsarix.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.UserManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.intel.android.log.Logger;
import com.zenrivio.activation.fragments.RenewalSucceedState;
import com.zenrivio.commandService.NetworkMgr;
import com.zenrivio.provider.Product;
import com.zenrivio.registration.storage.RegPolicyManager;
import com.zenrivio.resources.R;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.ConfigManager.Configuration;
import com.zenrivio.wsstorage.StateManager;
import com.ixsarix.core.CancelSignal;
import com.ixsarix.dataStorage.PolicyManager;
import com.ixsarix.managers.CluStateChecker;
import com.ixsarix.managers.CluStateListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Date;
import java.util.HashMap;

public class ODTUtils {

	private static final String TAG = "ODTUtils";

	/**
	 * Extra key under which a single ASP id string is passed to the method-5 single-plan purchase
	 * screen.
	 */
	public static final String ASP = "asp";
    /**
     * Extra key for the one SubscriptionModel passed when exactly one plan was parsed and the
     * method is not 5.
     */
    public static final String SUBSCRIPTION_SELECTED = "subscription_selected";
	/**
	 * Extra key for the whole list of parsed plans, used whenever more than one plan was parsed.
	 */
	public static final String SUBSCRIPTION_LIST = "subscription_list";
	public static final String AUTO_RENEW = "auto_renew";

	/**
	 * Query parameter prefixes searched case-insensitively in the buy URL; a value is inserted
	 * right after the '=' of the first match.
	 */
	private static final String LOGIN_PARAM = "login=";
	private static final String PRODUCT_KEY_PARAM = "epk=";

	/**
	 * Filled lazily on the first getPurchaseCurrency call and kept for the life of the class; it
	 * maps a country code to a currency code.
	 */
	private static HashMap<String, String> mCurrencyMap = null;

	/**
	 * Joins the id and the ASP with an underscore, so "sku" and "2" give "sku_2". An empty or null
	 * ASP returns the id unchanged.
	 */
	private static String appendPlanVersion(String productId, String asp) {
		StringBuffer sb = new StringBuffer(productId);

		if (!TextUtils.isEmpty(asp)) {
			sb.append("_").append(asp);
		}
		return sb.toString();
	}

	/**
	 * Registers a CluStateChecker whose listener handles each state on the UI thread. bFinish is
	 * stored statically so the listener and its dialog callbacks can tell whether to finish the
	 * activity, and each branch that uses it resets it to false. A null activity returns before
	 * any state is touched.
	 */
	public static void checkPaymentMode(final Activity activity,
			final CancelSignal signal, final boolean bFinish) {
		if (activity == null) {
			return;
		}
		// Stored before the checker starts so the asynchronous callbacks see this call's choice; a
		// second call before a callback runs overwrites it.
		ODTUtils.bFinish = bFinish;
		Logger.d(TAG, "Check Payment Mode");
		final CluStateChecker checker = new CluStateChecker(activity,
				new CluStateListener() {
					@Override
					public void onCluStateChanged(final int cluState) {
						if (Logger.isLoggable(TAG, Log.DEBUG)) {
							Logger.d(TAG, "New clu state" + cluState);
						}
						// State changes may arrive off the UI thread, so all dialog and activity
						// work is posted to it.
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								try {
									// Any showing progress dialog is closed on every state change,
									// so only state 2 leaves one on screen afterwards.
									if (mProgDialog != null
											&& mProgDialog.isShowing()) {
										mProgDialog.dismiss();
										mProgDialog = null;
									}
									ConfigManager configMgr = ConfigManager
											.getInstance(activity);
									switch (cluState) {
									// State 2 shows a progress dialog titled with the app name and
									// the purchase-wait message.
									case 2: {
										if (mProgDialog == null) {
											// start progress dialog
											mProgDialog = ProgressDialog
													.show(activity,
															StateManager
																	.getInstance(
																			activity)
																	.getAppName(),
															activity.getString(R.string.ws_purchase_wait_title));
										}
									}
										break;
									// State 3 starts the purchase flow directly unless the method
									// is 3 or 5 or the buy page goes to a browser. It then decides
									// per method: method 1 finishes the activity at once when
									// bFinish is set, while methods 3 and 5 show the no-internet
									// dialog and finish only when it is clicked.
									case 3: {
										// start ODT flow
										int iPaymentMethod = ODTUtils
												.getPaymentMethod(activity);
										boolean bAppendKeyToServerISFURL = configMgr
												.getBooleanConfig(Configuration.ADD_PRODUCT_KEY_PARAM_TO_SERVER_BUY_URL);
										boolean bShowBuyNowPageInBrowser = configMgr
												.getBooleanConfig(Configuration.SHOW_BUY_NOW_PAGE_IN_BROWSER);
										if (!((iPaymentMethod == 3)
												|| (iPaymentMethod == 5)
												|| bShowBuyNowPageInBrowser)) {
											ODTUtils.startODT(activity);
										}
										switch (iPaymentMethod) {
										case 1:
											if (ODTUtils.bFinish) {
												activity.finish();
											}
											ODTUtils.bFinish = false;
											break;
										// For method 4 the dialog is shown only when the product
										// key is appended to the buy URL; otherwise bFinish is
										// cleared at once. Neither branch finishes the activity.
										case 4:
											if (bAppendKeyToServerISFURL) {
												MessageUtils
														.showDialog(
																activity,
																Constants.DialogID.ERROR_NO_INTERNET,
																new DialogInterface.OnClickListener() {
																	@Override
																	public void onClick(
																			final DialogInterface dialog,
																			final int which) {
																		ODTUtils.bFinish = false;
																	}
																});
											} else {
												ODTUtils.bFinish = false;
											}
											break;
										// Finishing is deferred to the dialog click, so the
										// activity stays visible until the user answers.
										case 3:
										case 5:
											MessageUtils
													.showDialog(
															activity,
															Constants.DialogID.ERROR_NO_INTERNET,
															new DialogInterface.OnClickListener() {
																@Override
																public void onClick(
																		final DialogInterface dialog,
																		final int which) {
																	if (ODTUtils.bFinish) {
																		activity.finish();
																	}
																	ODTUtils.bFinish = false;
																}
															});
											break;
										default:
											ODTUtils.bFinish = false;
											break;
										}
									}
										break;
									// State 4 opens the buy URL in the browser only for method 4
									// with the product-key setting on; every other case starts the
									// normal purchase flow. Afterwards the activity finishes only
									// for methods 1, 3 and 5, and only when bFinish was set.
									case 4: {
										int iPaymentMethod = ODTUtils
												.getPaymentMethod(activity);
										if (iPaymentMethod == 4
												&& configMgr
														.getBooleanConfig(Configuration.ADD_PRODUCT_KEY_PARAM_TO_SERVER_BUY_URL)) {
											ODTUtils.startBSCommandInBrowser(activity);
										} else {
											ODTUtils.startODT(activity);
										}
										if (ODTUtils.bFinish) {
											switch (iPaymentMethod) {
											case 1:
											case 3:
											case 5:
												activity.finish();
												break;
											default:
												break;
											}
											ODTUtils.bFinish = false;
										}
									}
										break;
									// State 5 cancels the dialog instead of dismissing it;
									// afterwards the field is cleared as in the other paths.
									case 5: {
										if (mProgDialog != null) {
											mProgDialog.cancel();
											mProgDialog = null;
										}
									}
										break;
									default:
										break;
									}
								} catch (Exception e) {
									Logger.e(TAG, "exception", e);
								}
							}
						});

					}
				}, signal);

		// Checking starts only after the listener is wired; results come back through
		// onCluStateChanged.
		checker.start();
	}

	/**
	 * Tablets and other devices read separate config keys, so the same call gives a
	 * device-specific pair string.
	 */
	private static String getAffIdSKUPair(Context context) {
		Configuration aff_id_sku_pair_config = StateManager.getInstance(context)
				.isTablet() ? Configuration.AFFID_SKU_PAIR_TAB
				: Configuration.AFFID_SKU_PAIR;

		String affIdSKUPair = ConfigManager.getInstance(context)
				.getStringConfig(aff_id_sku_pair_config);

		return affIdSKUPair;
	}

	/**
	 * The tablet check picks between two configured default product ids.
	 */
	public static String getDefaultInAppPurchaseProductId(Context context) {
		String productId = StateManager.getInstance(context)
				.isTablet() ? ConfigManager.getInstance(context)
				.getStringConfig(
						Configuration.ODT_TABLET_DEFAULT_PRODUCT_ID)
				: ConfigManager.getInstance(context).getStringConfig(
						Configuration.ODT_SP_DEFAULT_PRODUCT_ID);

		return productId;
	}

	/**
	 * Returns an intent for the app's current e-biz page
	 */
	private static Intent getEBizPurchaseIntent(Context context) {
		return QuaveVexIntents.SHOW_EBIZ_PAYMENT.getIntent(context);
	}

	/**
	 * FLAG_UPDATE_CURRENT keeps a matching existing PendingIntent and replaces its extras with
	 * this intent's; every builder in this class uses request code 0.
	 */
	private static PendingIntent getEBizPurchasePendingIntent(Context context) {
		final int flags = PendingIntent.FLAG_UPDATE_CURRENT;

		return PendingIntent.getActivity(context, 0,
				getEBizPurchaseIntent(context), flags);
	}

	/**
	 * The configured ASP id template has its placeholders filled with the stored purchase ASP
	 * first and the purchase currency second, in the order of the array passed to
	 * formatPlaceholders.
	 */
	public static String getInAppPurchaseASPId(Context context) {
		String aspId = ConfigManager.getInstance(context).getStringConfig(
				Configuration.ODT_ASP_ID);
		String purchaseASP = PolicyManager.sharedInstance(context)
				.getPurchaseAsp();
		String purchaseCurrency = getPurchaseCurrency(context);
		String str[] = { purchaseASP, purchaseCurrency };
		aspId = StringUtils2.formatPlaceholders(aspId, str);
		return aspId;
	}

	/**
	 * Returns an intent for in-app purchase
	 */
	private static Intent getInAppPurchaseIntent(Context context) {
		Intent intent = null;
		int paymentMode = ODTUtils.getPaymentMethod(context);
		PolicyManager pm = PolicyManager.sharedInstance(context);
		ArrayList<SubscriptionModel> subscriptions = parseJson(pm
				.getSubscriptionTypes());

		if (paymentMode == 5) {
			// Starts Amazon InApp Billing.
			if (subscriptions.size() > 1) {
				// Intent for more than 1 schemes.
				intent = QuaveVexIntents.SHOW_AVAILABLE_SUBSCRIPTIONS_ACTIVITY.getIntent(
						context);
				intent.putExtra(SUBSCRIPTION_LIST, subscriptions);
			} else {
				// Intent for 1 or less schemes.
				String aspId = "";
				if (subscriptions.size() > 0) {
					aspId = subscriptions.get(0).getASP();
				}
				intent = QuaveVexIntents.SHOW_AMAZON_PURCHASE_ACTIVITY.getIntent(
						context);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra(
						ASP, aspId);
			}
		} else {
			if (subscriptions.size() > 1) {
				// Intent for more than 1 subscriptions.
				intent = QuaveVexIntents.SHOW_AVAILABLE_SUBSCRIPTIONS_ACTIVITY.getIntent(
						context);
				intent.putExtra(SUBSCRIPTION_LIST, subscriptions);
			} else {
				// Intent for 1 or less subscriptions.
				intent = QuaveVexIntents.SHOW_PURCHASE_ACTIVITY.getIntent(context);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				if (subscriptions.size() > 0) {
					intent.putExtra(SUBSCRIPTION_SELECTED, subscriptions.get(0));
				}
			}
		}
		return intent;
	}

	/**
	 * Returns null while renewal is not yet allowed, so getODTPendingIntent then gives null for
	 * methods 3 and 5.
	 */
	private static PendingIntent getInAppPurchasePendingIntent(Context context) {
		if (!isRenewAllowed(context)) {
			return null;
		}

		final int flags = PendingIntent.FLAG_UPDATE_CURRENT;

		return PendingIntent.getActivity(context, 0,
				getInAppPurchaseIntent(context), flags);
	}

	/**
	 * An empty id makes the overload below fall back to the configured pair.
	 */
	public static String getInAppPurchaseProductId(final Context context) {
		return ODTUtils.getInAppPurchaseProductId(context, "");
	}

	/**
	 * An empty or null id is replaced by the configured pair. The raw value is stored as the
	 * purchase ASP before commas and hyphens become underscores, so "a,b-c" is stored unchanged
	 * and returned as "a_b_c".
	 */
	public static String getInAppPurchaseProductId(Context context,
			String productId) {
		if (TextUtils.isEmpty(productId)) {
			productId = getAffIdSKUPair(context);
		}
		PolicyManager.sharedInstance(context).setPurchaseAsp(productId);
		if (Logger.isLoggable(TAG, Log.DEBUG)) {
			Logger.d(TAG, "Purchase ASP = " + productId);
		}
		productId = productId.replace(',', '_');
		productId = productId.replace('-', '_');

		return productId;
	}

	public static String getNewDefaultInAppPurchaseProductId(Context context,
			String asp) {
		String productId = getDefaultInAppPurchaseProductId(context);
		return appendPlanVersion(productId, asp);
	}

	/**
	 * Also overwrites the stored purchase ASP through getInAppPurchaseProductId before the suffix
	 * is appended.
	 */
	public static String getNewInAppPurchaseProductId(Context context,
			String productId, String asp) {
		productId = getInAppPurchaseProductId(context, productId);
		return appendPlanVersion(productId, asp);
	}

	/**
	 * Returns a pending intent for the app's current ODT page, based on the
	 * payment method
	 */
	public static PendingIntent getODTPendingIntent(Context context) {
		PendingIntent pi = null;
		// Any method other than 1, 3, 4 or 5 leaves the result null.
		switch (getPaymentMethod(context)) {
		case 1: // e-biz
			pi = getEBizPurchasePendingIntent(context);
			break;
		case 3: // in-app
		case 5: // Amazon in-app
			pi = getInAppPurchasePendingIntent(context);
			break;
		case 4: // web purchase
			pi = getWebPurchasePendingIntent(context);
		}
		return pi;
	}

	@SuppressLint("InlinedApi")
	public static int getPaymentMethod(Context context) {
		int iPaymentMethod;

		boolean bInappBillingAllowed = CommonPhoneUtils
				.isInAppBillingAllowed(context);
		boolean bAmazonInappBillingAllowed = CommonPhoneUtils
				.isAmazonInAppBillingAllowed(context);
		if (CommonPhoneUtils.isAmazonDevice()
				|| (bInappBillingAllowed && bAmazonInappBillingAllowed)) {
			iPaymentMethod = 5;
		} else {
			iPaymentMethod = ConfigManager.getInstance(context).getIntegerConfig(
					Configuration.ODT_PAYMENT_METHOD);
	
			switch (iPaymentMethod) {
	
			case 3: // in-app
				// Fall back to e-biz when in-app billing can't be used
				if (!DeviceCheckUtils.isGooglePlayBillingAvailable(context)) {
					iPaymentMethod = 1;
				} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2
						&& PolicyManager.sharedInstance(context).isTablet()) {
					UserManager um = (UserManager) context
							.getSystemService(Context.USER_SERVICE);
	
					final boolean hasAccount = um.getUserRestrictions()
							.getBoolean(UserManager.DISALLOW_MODIFY_ACCOUNTS,
									false);
	
					if (hasAccount) {
						iPaymentMethod = 1;
					}
				}
				break;
			case 5: // Amazon in-app
				// A configured 5 reaching this branch has already failed the combined check above,
				// so it always becomes 1 here.
				if (!bInappBillingAllowed
						|| !bAmazonInappBillingAllowed) {
					iPaymentMethod = 1;
				}
				break;
			}
		}
		return iPaymentMethod;
	}

	public static String getProvisionId(Context context) {
		return Product.getString(context, "provisioning_id");
	}

	/**
	 * Synchronized so the map is built only once. Each resource entry is "country,currency", so
	 * "IN,INR" maps IN to INR. An entry without a comma throws on codes[1] and is skipped, and for
	 * duplicate countries the later entry wins. The device's country code is then looked up, with
	 * the configured default currency used when there is no match.
	 */
	private static synchronized String getPurchaseCurrency(Context context) {
		// get currency
		if (mCurrencyMap == null) {
			mCurrencyMap = new HashMap<String, String>();
			CharSequence[] currencyArray = context.getResources()
					.getTextArray(R.array.ws_purchase_currencies);
			if (currencyArray != null) {

				for (int i = 0, n = currencyArray.length; i < n; ++i) {
					CharSequence currency = currencyArray[i];
					try {
						String currencyStr = currency.toString();
						String[] codes = currencyStr.split(",");
						mCurrencyMap.put(codes[0], codes[1]);
					} catch (Exception e) {
						// do nothing
					}
				}
			}
		}

		String currencyCode = mCurrencyMap.get(CommonPhoneUtils
				.getCountryCode(context));
		if (currencyCode == null) {
			currencyCode = ConfigManager.getInstance(context)
					.getStringConfig(Configuration.ODT_DEFAULT_CURRENCY);
		}

		return currencyCode;
	}

	/**
	 * The template is chosen by the plan duration in days: 30 and 365 have their own, and any
	 * other value, including an empty duration read as 0, uses the default template with the
	 * duration shown. A non-numeric duration throws NumberFormatException here.
	 */
	public static String getSubscriptionDisplayText(Context context,
			SubscriptionModel sub) {
		StringBuffer buffer = new StringBuffer();
		int iPlanDuration = 0;
		if (!TextUtils.isEmpty(sub.getDuration())) {
			iPlanDuration = Integer.parseInt(sub.getDuration());
		}
		boolean bShowDuration = false;
		String discount = "";
		String currencyCode = sub.getCurrency();
		if (Logger.isLoggable(TAG, Log.DEBUG)) {
			Logger.d(TAG, "Currency Code = " + currencyCode);
		}
		// A missing currency falls back to USD. The symbol comes from java.util.Currency, except
		// for INR on API 7, where the code itself is shown.
		if (TextUtils.isEmpty(currencyCode)) {
			currencyCode = "USD";
		}
		String currencySymbol = currencyCode;
		if (!(Build.VERSION.SDK_INT == Build.VERSION_CODES.ECLAIR_MR1 && currencyCode
				.equalsIgnoreCase("INR"))) {
			currencySymbol = Currency.getInstance(currencyCode).getSymbol();
		}
		ConfigManager configMgr = ConfigManager.getInstance(context);
		// During the configured campaign, monthly and yearly prices and the discount come from
		// config instead of from the plan.
		boolean bCampaignPriceDuration = isAmazonCampaignPriceDuration(context,
				currencyCode);
		String price = "";
		// Prices are the symbol, a space and the amount, so "$" and "4.99" give "$ 4.99".
		switch (iPlanDuration) {
		case 30:
			buffer.append(context.getResources().getString(
					R.string.monthly_subscription_text));
			if (bCampaignPriceDuration) {
				price = configMgr
						.getStringConfig(Configuration.AMAZON_CAMPAIGN_MONTHLY_PRICE);
				price = currencySymbol + " " + price;
			} else {
				price = currencySymbol + " " + sub.getPrice();
			}
			break;
		case 365:
			buffer.append(context.getResources().getString(
					R.string.yearly_subscription_text));
			if (bCampaignPriceDuration) {
				price = configMgr
						.getStringConfig(Configuration.AMAZON_CAMPAIGN_YEARLY_PRICE);
				price = currencySymbol + " " + price;
			} else {
				price = currencySymbol + " " + sub.getPrice();
			}
			break;
		default:
			buffer.append(context.getResources().getString(
					R.string.default_subscription_text));
			price = currencySymbol + " " + sub.getPrice();
			bShowDuration = true;
			break;
		}

		// The discount text is appended only when the parsed value reaches the configured cutoff,
		// and a non-numeric value counts as 0. With a cutoff of 10, "20" appends it and "abc" does
		// not.
		if (!TextUtils.isEmpty(sub.getDiscountPercentage())) {
			int iPercentage = 0;
			if (bCampaignPriceDuration) {
				String discountPrice = configMgr
						.getStringConfig(Configuration.AMAZON_CAMPAIGN_DISCOUNT_PRICE);
				discount = discountPrice;
			} else {
				discount = sub.getDiscountPercentage();
			}
			try {
				iPercentage = Integer.parseInt(discount);
			} catch (Exception e) {
				if (Logger.isLoggable(TAG, Log.DEBUG)) {
					Logger.d(TAG, "Discount received is not a number: "
							+ sub.getDiscountPercentage() + " exception = " + e);
				}
				iPercentage = 0;
			}
			int iDiscountLimit = ConfigManager.getInstance(context)
					.getIntegerConfig(
							Configuration.SHOW_DISCOUNT_PERCENTAGE_LOWER_CUTOFF);
			if (iPercentage >= iDiscountLimit) {
				buffer.append(" ").append(
						context.getResources().getString(
								R.string.discount_text));
			}
		}

		// Placeholders: the price, then the duration for other plans or the
		// discount
		String str[] = { price, bShowDuration ? sub.getDuration() : discount };
		return StringUtils2.formatPlaceholders(buffer.toString(), str);
	}

	/**
	 * Returns an intent for the app's current web purchase page
	 */
	private static Intent getWebPurchaseIntent(Context context) {
		return QuaveVexIntents.SHOW_WEBCHECKOUT_ACTIVITY.getIntent(context);
	}

	/**
	 * Built the same way as the e-biz PendingIntent, with FLAG_UPDATE_CURRENT and request code 0.
	 */
	private static PendingIntent getWebPurchasePendingIntent(Context context) {
		final int flags = PendingIntent.FLAG_UPDATE_CURRENT;
		return PendingIntent.getActivity(context, 0,
				getWebPurchaseIntent(context), flags);
	}

	// Amazon InApp: Check if discount price or duration is applicable for any
	// Amazon scheme.
	private static boolean isAmazonCampaignPriceDuration(Context context,
			String currency) {
		if ((CommonPhoneUtils.isInAppBillingAllowed(context))
				&& (currency.toLowerCase().equals("usd") || currency
						.toLowerCase().equals("cad"))) {
			ConfigManager configMgr = ConfigManager.getInstance(context);
			// CampaignDate format- MM/dd/yyyy
			final SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
			try {
				final Date date1 = sdf
						.parse(configMgr
								.getStringConfig(Configuration.AMAZON_CAMPAIGN_START_DATE));
				final Date date2 = sdf
						.parse(configMgr
								.getStringConfig(Configuration.AMAZON_CAMPAIGN_END_DATE));
				final Date date3 = sdf.parse(DateUtils2.getFormattedDate(context,
						System.currentTimeMillis()));
				if ((date3.compareTo(date1) >= 0)
						&& (date3.compareTo(date2) <= 0)) {
					return true;
				}
				return false;
			} catch (final ParseException exp) {
				return false;
			}
		}
		return false;
	}

	public static boolean isODTEnabled(Context context) {
		return ConfigManager.getInstance(context.getApplicationContext())
				.getBooleanConfig(Configuration.ODT_ALLOWED);
	}

	/**
	 * Renewal is allowed for free or trial configurations, or when the remaining days, rounded up,
	 * are at most the configured check day. A negative remaining time counts as 0 days.
	 */
	private static boolean isRenewAllowed(Context context) {
		ConfigManager configMgr = ConfigManager.getInstance(context);
		PolicyManager policyMgr = PolicyManager.sharedInstance(context);

		boolean isFree = configMgr.isFree();
		boolean isTrial = configMgr.isTrial();

		long timeLeftMillisec = policyMgr.subscriptionRemainingTime(false);
		long daysLeft = 0;

		// Remaining whole days, rounded up
		if (timeLeftMillisec >= 0) {
			// For example, 1 ms gives 1 day, exactly 86400000 ms gives 1, and 86400001 ms gives 2.
			daysLeft = (timeLeftMillisec + 86400000L - 1)
					/ 86400000L;
		}

		int checkAtDayLeft = configMgr.getIntegerConfig(
				Configuration.ODT_RENEWAL_BANNER_CHECK_DAY);

		return isFree || isTrial || daysLeft <= checkAtDayLeft;
	}

	/**
	 * Null or empty input returns an empty list. Malformed JSON, or JSON that is not an array,
	 * throws from parse or getAsJsonArray, which this method does not catch.
	 */
	public static ArrayList<SubscriptionModel> parseJson(String str) {
		ArrayList<SubscriptionModel> ret;

		ret = new ArrayList<SubscriptionModel>();

		if (!TextUtils.isEmpty(str)) {

			Gson gson;

			gson = new Gson();

			JsonElement el;
			JsonParser parser;

			parser = new JsonParser();

			el = parser.parse(str);

			JsonArray jsonArray;

			jsonArray = el.getAsJsonArray();

			if (jsonArray.size() > 0) {
				try {
					for (int i = 0; i < jsonArray.size(); ++i) {
						JsonElement jsonElement;
						
						jsonElement = jsonArray.get(i);

						SubscriptionModel model;

						// Each element is mapped by Gson and kept only if it has a non-empty
						// price. An exception ends the loop but keeps the models already added.
						model = gson.fromJson(jsonElement,
								com.ixsarix.utils.SubscriptionModel.class);

						if ((model != null) && !TextUtils.isEmpty(model.getPrice())) {
							ret.add(model);
						}
					}

				} catch (Exception exception) {
					Logger.e(TAG, "get subscription models from json...",
							exception);
				}
			}
		}

		return ret;
	}

	/**
	 * Only raises the renewal-succeeded flag; no purchase data is stored here.
	 */
	public static void purchaseSucceeded(Context context) {
		RenewalSucceedState.getInstance().setVisibility(true);
		Logger.d(TAG, "purchase succeeded");
	}

	/**
	 * Fills the buy URL's placeholders with the ENC_KEY_ID value and the URL-encoded device model,
	 * whose hyphens are turned into tildes first. It then optionally fills the login and epk
	 * params and opens the result with ACTION_VIEW. Any failure, such as missing config or no app
	 * to handle the URL, is logged and nothing opens.
	 */
	private static void startBSCommandInBrowser(Context context) {
		try {
			String strBuyURL;
			ConfigManager configMgr = ConfigManager.getInstance(context);

			// Formatting of BS URL is done to ensure that encryption key is
			// appended properly to the URL
			String encKey = configMgr.getConfig(Configuration.ENC_KEY_ID)
					.toString();
			String productDeviceModel = DeviceIdUtils.getModel().replace(
					'-', '~');
			productDeviceModel = NetworkMgr
					.URLEncode(productDeviceModel);
			String serverBuyUrl = configMgr
					.getConfig(Configuration.SERVER_BUY_URL).getValue();
			String str[] = { encKey, productDeviceModel };
			strBuyURL = StringUtils2.formatPlaceholders(serverBuyUrl, str);
			// Insert the e-mail address after the login param of the buy URL
			if(configMgr.getBooleanConfig(Configuration.ADD_LOGINPARAM_TO_SERVER_BUY_URL)){
				String emailId = RegPolicyManager.getInstance(context).getPhoneEmail();
				// Falls back to the setup e-mail address when the stored phone e-mail is not a
				// valid address.
				if(!StringUtils2.isValidEmail(emailId)){
					emailId = ContactEmailUtils.getSetupEmailAddress(context);
				}
				if (emailId != null) {
					emailId = NetworkMgr.URLEncode(emailId);
				}
				if (Logger.isLoggable(TAG, Log.DEBUG)) {
					Logger.d(TAG, "Before altering login param in buy URL is - "
							+ strBuyURL);
				}
				// The match is case-insensitive and only the first occurrence is used;
				// "a?login=&b" becomes "a?login=x%40y&b". Without the param the URL is left as is.
				int iIndex = strBuyURL.toLowerCase().indexOf(LOGIN_PARAM);
				if(iIndex >= 0){
					strBuyURL = strBuyURL.substring(0, iIndex + LOGIN_PARAM.length()) + emailId +
							strBuyURL.substring(iIndex + LOGIN_PARAM.length());
				}	
			}
			// Insert the encrypted product key after the epk param of the buy URL
			if(configMgr.getBooleanConfig(Configuration.ADD_PRODUCT_KEY_PARAM_TO_SERVER_BUY_URL)){
				String prdctEncKey = Product.getString(context, "product_encrypted_key");
				if (Logger.isLoggable(TAG, Log.DEBUG)) {
					Logger.d(TAG, "Before altering epk param in buy URL is - "
							+ strBuyURL);
				}
				// The same first-match, case-insensitive insertion as for login=, searched in the
				// URL as already changed by that step.
				int iIndex = strBuyURL.toLowerCase().indexOf(PRODUCT_KEY_PARAM);
				if(iIndex >= 0){
					strBuyURL = strBuyURL.substring(0, iIndex + PRODUCT_KEY_PARAM.length()) + prdctEncKey +  
					strBuyURL.substring(iIndex + PRODUCT_KEY_PARAM.length());
				}
			}
			if (Logger.isLoggable(TAG, Log.DEBUG)) {
				Logger.d(TAG, "Hitting URL in the browser");
			}
			Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
					Uri.parse(strBuyURL));
			context.startActivity(intent);
		} catch (Exception e) {
			Logger.e(TAG, "Exception in sending BS to server", e);
		}
	}

	// Opens the server buy URL in a browser, or checks the payment mode first
	// when the product key is to be added to that URL
	public static void startBuyCommandInBrowser(final Activity activity) {
		if (activity == null) {
			return;
		}
		boolean bAppendKeyToServerISFURL = ConfigManager.getInstance(activity)
				.getBooleanConfig(
						Configuration.ADD_PRODUCT_KEY_PARAM_TO_SERVER_BUY_URL);
		// With the key setting on, the CLU check runs first, and its state 4 opens the URL.
		// Passing false keeps the activity open afterwards.
		if (bAppendKeyToServerISFURL) {
			checkPaymentMode(activity, null, false);
		} else {
			startBSCommandInBrowser(activity);
		}
	}

	/**
	 * NEW_TASK is added only for a non-activity context, because the platform requires it when
	 * starting an activity from any other context. Returns true only when startActivity did not
	 * throw.
	 */
	private static boolean startEBizPurchase(Context context) {
		Intent intent = getEBizPurchaseIntent(context);
		boolean success = false;

		if (intent != null) {
			if (!(context instanceof Activity)) {
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			try {
				context.startActivity(intent);
				success = true;
			} catch (Exception e) {
				Logger.e(TAG, "startEBizPurchase", e);
			}
		}

		return success;
	}

	/**
	 * Opens the payment screen by default, and once renewal is allowed the intent is replaced by
	 * the plan-based one from getInAppPurchaseIntent. Returns true only when startActivity did not
	 * throw.
	 */
	private static boolean startInAppPurchase(Context context) {
		boolean success = false;
		Intent intent = QuaveVexIntents.SHOW_PAYMENT_ACTIVITY.getIntent(context);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		if (isRenewAllowed(context)) {
			intent = getInAppPurchaseIntent(context);
		}

		if (!(context instanceof Activity)) {
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}

		try {
			context.startActivity(intent);
			success = true;
		} catch (Exception e) {
			Logger.e(TAG, "startInAppPurchase", e);
		}
		return success;
	}

	/**
	 * Starts the purchase flow for the current payment method
	 */
	public static boolean startODT(Context context) {
		// Unknown methods show the common error dialog and return false. Methods 3 and 5 share the
		// in-app path, which branches on the method again inside getInAppPurchaseIntent.
		boolean success = false;
		int iPaymentMethod = getPaymentMethod(context);

		if (Logger.isLoggable(TAG, Log.DEBUG)) {
			Logger.d(TAG, "startODT " + iPaymentMethod);
		}

		switch (iPaymentMethod) {
		case 1: // e-biz
			success = startEBizPurchase(context);
			break;
		case 3: // in-app
			success = startInAppPurchase(context);
			break;
		case 4: // web purchase
			success = startWebPurchase(context);
			break;
		case 5: // Amazon in-app
			success = startInAppPurchase(context);
			break;
		default:
			DisplayUtils.showCustomDialog(context, StateManager
					.getInstance(context).getAppName(),
					context.getString(R.string.ws_purchase_error_common), null);
			break;
		}
		return success;
	}

	private static boolean startWebPurchase(Context context) {
		Intent intent = getWebPurchaseIntent(context);
		boolean success = false;

		if (intent != null) {
			if (!(context instanceof Activity)) {
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			try {
				context.startActivity(intent);
				success = true;
			} catch (Exception e) {
				Logger.e(TAG, "startWebPurchase", e);
			}
		}

		return success;
	}

	/**
	 * The one progress dialog shown during CLU state 2; in this class it is read and replaced only
	 * inside the UI-thread runnable of checkPaymentMode.
	 */
	static ProgressDialog mProgDialog = null;
	/**
	 * Whether a later CLU callback should finish the activity. It is set by checkPaymentMode and
	 * cleared by whichever branch uses it.
	 */
	static boolean bFinish = false;
}
