/*
 * Runs an activation in the background, with no UI, and stores what the server sends back.
 * populateDataAndExecute builds a JSON request from device, locale, branding and config values in
 * populateDefaultValues, lays the caller's keys over it, and passes it to execute. execute sends
 * an encrypted challenge of that data as the authcontext query parameter and posts the data itself
 * as the body. The reply goes through handleServerResponse and parseServerResponse, which map the
 * SUCCESS and FAILURE_REASON keys to a ResultCode; only on SUCCESS does storeActivationData write
 * subscription, key, sequence, PIN and account values into ConfigManager and RegPolicyManager.
 * Exceptions in these steps are logged and turned into a result code rather than thrown to the
 * caller.
 */
package com.zenrivio.oobe;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.intel.android.log.Logger;
import com.intel.android.storage.Storage;
import com.intel.android.storage.StorageManager;
import com.zenrivio.activation.ActivationWebPage;
import com.zenrivio.dynamicbranding.DynamicBrandingManagerDelegate;
import com.zenrivio.mobile.web.managers.Secret;
import com.zenrivio.mobile.web.services.AuthorizationService;
import com.zenrivio.oobe.storage.OOBEConfigManager;
import com.zenrivio.provider.Device;
import com.zenrivio.registration.storage.RegPolicyManager;
import com.zenrivio.utils.NumberUtils;
import com.zenrivio.utils.PINUtils;
import com.zenrivio.utils.UrlUtils;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.OEMBranding;
import com.ixsarix.core.ServerTimeoutThread;
import com.ixsarix.utils.CommonPhoneUtils;
import com.ixsarix.utils.DeviceIdUtils;

import java.net.MalformedURLException;
import java.util.Iterator;
import java.util.Locale;

import org.apache.http.util.EncodingUtils;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * This class`s purpose is Background Registration Activation to send and parse the server
 * resonse. It is way of doing activation silently in the background without doing any UI
 * workflow.
 */
public final class BackgroundActivationState {

	/**
	 * Reply key that is read only when SUCCESS is not "1"; its value must parse as an integer,
	 * which the switch in getServerResponseResultCode maps to a ResultCode.
	 */
	public static final String FAILURE_REASON = "FAILURE_REASON";

	/**
	 * Reply key whose value is compared, ignoring case, with SERVER_SUCCESS_CODE.
	 */
	public static final String SUCCESS = "SUCCESS";

	public static final String SERVER_SUCCESS_CODE = "1";

	/**
	 * Holds the result of the last execute call, which is also its return value.
	 */
	private BackgroundRegistrationError.ResultCode mResultCode;

	private Context mContext;

	private static String TAG = "BackgroundActivationState";

	private ServerTimeoutThread mTimeoutThread;

	/**
	 * Request key that populateDefaultValues sets to true once the earlier fields have been added
	 * without an exception.
	 */
	private static final String USE_EXPANDED_KEY_ID = "USE_EXPANDED_KEY_ID";

	private RegPolicyManager mPolicyManager;

	/**
	 * Default constructor. Sets the context and the policy manager.
	 * 
	 * @param context - The current context being used.
	 */
	public BackgroundActivationState(Context context) {
		// The application context is kept so that this object does not hold on to the caller's
		// context.
		mContext = context.getApplicationContext();
		mPolicyManager = RegPolicyManager.getInstance(context);
	}

	/**
	 * This will call the server and get the Acitivtion Data
	 * 
	 * @param aData
	 * @return resultCode
	 */
	private BackgroundRegistrationError.ResultCode execute(JSONObject aData) {

		// The outer handler catches only a failure while reading the activation URL and gives
		// UNKNOWN; anything thrown later is caught by the inner handler and gives ERROR_NETWORK.
		try {
			Logger.debug(TAG, "execute start");
			String lUrl = OOBEConfigManager.getInstance(mContext).getOOBEActivationUrl();
			try {
				// Single quotes are escaped with a backslash, and this same escaped string is both
				// encrypted for the query parameter and sent as the body, so both carry identical
				// text.
				String lRegData = aData.toString().replace("'", "\\'");
				if (Logger.isLoggable(TAG, Log.DEBUG)) {
					Logger.debug(TAG, ("lUrl = " + lUrl));
					Logger.debug(TAG, "aRegData = " + lRegData);
				}

				// The challenge from getEncryptedData is joined to the URL as it is returned.
				String mNetUrl = lUrl + "?authcontext=" + getEncryptedData(lRegData, lUrl);
				if (Logger.isLoggable(TAG, Log.DEBUG)) {
					Logger.debug(TAG, ("after adding encryption url  = " + mNetUrl));
				}
				// The body is the UTF-8 bytes of the escaped data; a null reply from postData is
				// read as a network failure below.
				String lResponse = NetworkHandler.postData(mContext, mNetUrl,
						EncodingUtils.getBytes(lRegData, "UTF-8"));
				if (Logger.isLoggable(TAG, Log.DEBUG)) {
					Logger.debug(TAG, ("lResponse :" + lResponse));
				}
				if (lResponse != null) {
					// handleServerResponse catches its own parsing errors, so a bad reply gives
					// UNKNOWN and not ERROR_NETWORK.
					mResultCode = handleServerResponse(mContext, lResponse);
				} else {
					mResultCode = BackgroundRegistrationError.ResultCode.ERROR_NETWORK;
				}
			} catch (Exception e1) {
				Logger.error(TAG, "Exception", e1);
				mResultCode = BackgroundRegistrationError.ResultCode.ERROR_NETWORK;
			}
		} catch (Exception e) {
			// should never get here
			mResultCode = BackgroundRegistrationError.ResultCode.UNKNOWN;
			Logger.error(TAG, "catch Exception", e);
		}

		if (Logger.isLoggable(TAG, Log.DEBUG)) {
			Logger.debug(TAG, ("startBGRegistartion end lResultCode :" + mResultCode));
		}
		return mResultCode;
	}

	/*
	 * Builds the encrypted challenge for the registration data.
	 * 
	 * @param aRegData :Data used in registration process.
	 * 
	 * @param aUrl : Url to be called by this registration process.
	 * 
	 * @result string : Encrypted challenge in JSON.
	 */
	private String getEncryptedData(String aRegData, String aUrl) {
		if (Logger.isLoggable(TAG, Log.DEBUG)) {
			Logger.debug(TAG, ("getEncryptedData :" + aRegData + " aUrl: " + aUrl));
		}
		// searchedUrl stays null if the URL is malformed or null; it is passed on to
		// Secret.getDefaultSecret in that state as well.
		String searchedUrl = null;
		try {
			searchedUrl = UrlUtils.getAbsolutePathAfterDomainName(aUrl);
		} catch (MalformedURLException e) {
			Logger.error(TAG, "URL is mailformed");
		} catch (IllegalArgumentException e) {
			Logger.error(TAG, "URL is null");
		}
		// The secret is built from the URL path after the domain together with two constants from
		// ActivationWebPage, so the server must use the same path to check it.
		Secret secret = Secret.getDefaultSecret(mContext, searchedUrl, ActivationWebPage.SALT1,
				ActivationWebPage.ENCRYPTION_SECRET3);
		// The challenge is built over the already escaped registration string, the same text that
		// execute posts as the body.
		String enc = AuthorizationService.getChallengeInJson(aRegData, mContext, secret);
		if (Logger.isLoggable(TAG, Log.DEBUG)) {
			Logger.debug(TAG, ("getEncryptedData encrypted data:" + enc));
		}
		return enc;
	}

	/**
	 * This method Login or ReActivation server response check and call the process methnod
	 * 
	 * @param aContext
	 * @param aResponse
	 */
	private BackgroundRegistrationError.ResultCode handleServerResponse(Context aContext,
			String aResponse) {
		// The starting SUCCESS value is always replaced; the result is simply what
		// parseServerResponse returns.
		BackgroundRegistrationError.ResultCode mReturnCode = BackgroundRegistrationError.ResultCode.SUCCESS;
		if (Logger.isLoggable(TAG, Log.DEBUG)) {
			Logger.debug(TAG, "handleServerResponse called response = " + aResponse);
		}
		mReturnCode = parseServerResponse(aResponse);
		return mReturnCode;
	}

	/**
	 * This method checks the Result Code from lSuccess and Failure code
	 * 
	 * @param aData - server response JSON.
	 * @return the result code
	 */

	public BackgroundRegistrationError.ResultCode getServerResponseResultCode(JSONObject aData) {
		// UNKNOWN stays the result when the SUCCESS value is empty, when FAILURE_REASON is empty,
		// or when either key is missing.
		BackgroundRegistrationError.ResultCode lResultCodes = BackgroundRegistrationError.ResultCode.UNKNOWN;
		String lResult = "";
		try {
			// getString throws JSONException when the key is absent, which leads to the UNKNOWN
			// result in the catch below.
			lResult = aData.getString(SUCCESS);
			if (!TextUtils.isEmpty(lResult)) {
				if (Logger.isLoggable(TAG, Log.DEBUG)) {
					Logger.debug(TAG, ("lResult = " + lResult));
				}
				// For example SUCCESS "1" gives SUCCESS, while "0" or "false" sends the code on to
				// FAILURE_REASON.
				if (SERVER_SUCCESS_CODE.equalsIgnoreCase(lResult)) {
					lResultCodes = BackgroundRegistrationError.ResultCode.SUCCESS;
				} else {
					// A missing FAILURE_REASON throws here and gives UNKNOWN.
					String lFailurereason = aData.getString(FAILURE_REASON);
					if (Logger.isLoggable(TAG, Log.DEBUG)) {
						Logger.debug(TAG, "Failure Reason = " + lFailurereason);
					}
					if (!TextUtils.isEmpty(lFailurereason)) {
						// A reason that is not a whole number, such as "abc", throws
						// NumberFormatException and gives UNKNOWN. For example "12" gives
						// ERROR_PIN and "3" falls to the default, UNKNOWN.
						switch (Integer.parseInt(lFailurereason)) {
						case 10:
							Logger.debug(TAG, "FAILURE_REASON_DEVICEALREADYUSED");
							lResultCodes = BackgroundRegistrationError.ResultCode.ALREADY_REGISTERED;
							break;
						case 12:
							lResultCodes = BackgroundRegistrationError.ResultCode.ERROR_PIN;
							break;
						case 17:
							lResultCodes = BackgroundRegistrationError.ResultCode.ERROR_MULTIPELICENSE;
							break;
						// Each of these listed reasons gives ERROR_FATAL.
						case 1:
						case 2:
						case 6:
						case 7:
						case 8:
						case 9:
						case 13:
						case 14:
						case 100:
							lResultCodes = BackgroundRegistrationError.ResultCode.ERROR_FATAL;
							break;
						default:
							lResultCodes = BackgroundRegistrationError.ResultCode.UNKNOWN;
							break;
						}
					}
				}
			}
		} catch (JSONException localJSONException) {
			lResultCodes = BackgroundRegistrationError.ResultCode.UNKNOWN;
			Logger.error(TAG, "Ex", localJSONException);
		} catch (NumberFormatException lNumberFormatException) {
			Logger.error(TAG, "Ex", lNumberFormatException);
			lResultCodes = BackgroundRegistrationError.ResultCode.UNKNOWN;
		}
		return lResultCodes;
	}

	/**
	 * This method processes the server response data string like SubscriptionStartDate ,
	 * SubscriptionType , ActivationTs etc.
	 * 
	 * @param aServerResponse
	 * @return lResultCodes
	 */

	private BackgroundRegistrationError.ResultCode parseServerResponse(String aServerResponse) {
		BackgroundRegistrationError.ResultCode lResultCodes = BackgroundRegistrationError.ResultCode.UNKNOWN;
		// Keeps the text from the first "{" through the last "}" and then removes every backslash,
		// including any inside string values; for example cb({"SUCCESS":"1"}) becomes
		// {"SUCCESS":"1"}. A reply with no braces makes substring or the JSONObject constructor
		// throw, which the catch turns into UNKNOWN.
		try {
			/**
			 * Extracting the JSON object from response string
			 */
			String lData = aServerResponse.substring(aServerResponse.indexOf("{"),
					aServerResponse.lastIndexOf("}") + 1).trim().replaceAll("\\\\", "");
			if (Logger.isLoggable(TAG, Log.INFO)) {
				Logger.info(TAG, "After lData = " + lData);
			}
			JSONObject lJsonObject = new JSONObject(lData);
			Logger.info(TAG, "Callback with no error");
			lResultCodes = getServerResponseResultCode(lJsonObject);
			if (Logger.isLoggable(TAG, Log.INFO)) {
				Logger.info(TAG, "getServerResponseResultCode lResultCodes = " + lResultCodes);
			}

			// Data is stored only on success, and storeActivationData can still turn a SUCCESS
			// into UNKNOWN if a required key is missing.
			if (BackgroundRegistrationError.ResultCode.SUCCESS == lResultCodes) {
				lResultCodes = storeActivationData(lJsonObject);
			}

		} catch (Exception lException) {
			lResultCodes = BackgroundRegistrationError.ResultCode.UNKNOWN;
			// "Error in parsing server response"
			Logger.warn(TAG, "parseServerResponse: ", lException);
		}
		return lResultCodes;
	}

	/**
	 * This method process the server subscription data string like ValidTs , SubscriptionType ,
	 * ActivationTs etc.
	 * 
	 * @param jsonobject
	 * @return lResultCode
	 */
	public BackgroundRegistrationError.ResultCode storeActivationData(JSONObject jsonobject) {
		// The result stays SUCCESS when handleServerSubscriptionInformation returns false; in that
		// case only the subscription call has run and no other value is stored.
		BackgroundRegistrationError.ResultCode lResultCode = BackgroundRegistrationError.ResultCode.SUCCESS;
		// Any pending timeout thread is cancelled first, so it cannot act after a reply has
		// arrived.
		if (mTimeoutThread != null) {
			mTimeoutThread.cancelThread();
			mTimeoutThread = null;
		}
		if (Logger.isLoggable(TAG, Log.INFO)) {
			Logger.info(TAG, "object = " + jsonobject);
		}
		try {
			// SUBSCRIPTION_EXPIRY and SUBSCRIPTION_TYPE are both required; if either is missing,
			// JSONException gives UNKNOWN before anything is stored.
			String lExpiry = jsonobject.getString("SUBSCRIPTION_EXPIRY");
			long lValidTs = 0;
			long lActivationTs = System.currentTimeMillis();
			int lSubscriptionType = jsonobject.getInt("SUBSCRIPTION_TYPE");
			if (Logger.isLoggable(TAG, Log.INFO)) {
				Logger.info(TAG, "Subscription type " + lSubscriptionType + " Subscription expiry "
						+ lExpiry);
			}
			// Appending "000" scales the expiry by 1000 as text, so "1234" becomes 1234000 and an
			// empty string becomes 0. A non-numeric value throws NumberFormatException, which
			// gives UNKNOWN.
			lValidTs = Long.parseLong(lExpiry + "000");
			ConfigManager cMgr = ConfigManager.getInstance(mContext);
			boolean isValidSubscription = cMgr.handleServerSubscriptionInformation(
					Integer.toString(lSubscriptionType), lValidTs, lActivationTs, true);

			if (isValidSubscription) {
				// PIN_HASH is required. Writes made before a missing key are not undone, so a
				// reply that lacks a later required key can leave part of its values stored and
				// still return UNKNOWN.
				String lATS = jsonobject.getString("PIN_HASH");
				// Throughout this method the literal text "null", in any case, counts as absent,
				// the same as an empty value.
				if (!TextUtils.isEmpty(lATS) && !lATS.equalsIgnoreCase("null")) {
					mPolicyManager.setUserPIN(lATS);
					// avoid prompting PIN creation question if the user's PIN is created.
					cMgr.setPINCreationQuestion(false);
				}else{
					cMgr.setPINCreationQuestion(true);
				}
				// PIN_CREATED is optional. If it is missing, the exception is logged and the
				// legacy PIN flag is left as it was, rather than being set to false.
				try {
					String isPINCreated = jsonobject.getString("PIN_CREATED");
					
					if(!TextUtils.isEmpty(isPINCreated) && isPINCreated.equalsIgnoreCase("true")){
						mPolicyManager.setLegacyFlowPINCreated(true);
					}else{
						mPolicyManager.setLegacyFlowPINCreated(false);
					}
				} catch (Exception e) {
					Logger.error(TAG, "StoreActivationData", e);
				}

				// KEY_INDEX through IS_REACTIVATION are read with getString outside any inner try,
				// so any one of them missing stops storing at that point and gives UNKNOWN.
				String lkeyIndex = jsonobject.getString("KEY_INDEX");
				if (!TextUtils.isEmpty(lkeyIndex) && !lkeyIndex.equalsIgnoreCase("null")) {
					cMgr.setConfig(ConfigManager.Configuration.ENC_KEY_ID, lkeyIndex);
				}

				String lkeySecret = jsonobject.getString("KEY_SECRET");
				if (!TextUtils.isEmpty(lkeySecret) && !lkeySecret.equalsIgnoreCase("null")) {
					cMgr.setConfig(ConfigManager.Configuration.ENC_KEY, lkeySecret);
				}

				String lserverSeq = jsonobject.getString("SERVER_SEQ_NO");
				if (!TextUtils.isEmpty(lserverSeq) && !lserverSeq.equalsIgnoreCase("null")) {
					cMgr.setServerSeqNumber(NumberUtils.GetIntFromBaseNumberString(lserverSeq));
				}

				String lclientSeq = jsonobject.getString("CLIENT_SEQ_NO");
				if (!TextUtils.isEmpty(lclientSeq) && !lclientSeq.equalsIgnoreCase("null")) {
					cMgr.setClientSeqNumber(NumberUtils.GetIntFromBaseNumberString(lclientSeq));
				}

				String lmyAccountId = jsonobject.getString("MY_ACCOUNT_ID");
				// Account IDs of one or two characters are ignored, as are branding IDs of that
				// length below.
				if (!TextUtils.isEmpty(lmyAccountId) && !lmyAccountId.equalsIgnoreCase("null")
						&& lmyAccountId.length() > 2) {
					mPolicyManager.setEBizAccountID(lmyAccountId);
				}
				String brandingId = jsonobject.getString("BRANDING_ID");
				if (!TextUtils.isEmpty(brandingId) && !brandingId.equalsIgnoreCase("null")
						&& brandingId.length() > 2) {
					DynamicBrandingManagerDelegate lBrandingMgr = new DynamicBrandingManagerDelegate(
							mContext);
					lBrandingMgr.setBrandingId(brandingId);
				}
				String verifiedmsisdn = jsonobject.getString("VERIFIED_MSISDN");
				if (!TextUtils.isEmpty(verifiedmsisdn)
						&& !verifiedmsisdn.equalsIgnoreCase("null")) {
					// A verified number hides the phone-number display. A plus sign is added when
					// missing, so "4412345" is stored as "+4412345".
					mPolicyManager.setDisplayPhoneNo(false);
					if(! verifiedmsisdn.startsWith("+"))
					{
						verifiedmsisdn = "+"+verifiedmsisdn;
					}
					mPolicyManager.setActivationNumber(verifiedmsisdn);
				}else{
					mPolicyManager.setDisplayPhoneNo(true);
				}
				String deviceEmail  = jsonobject.getString("DEVICE_EMAIL");
				if (!TextUtils.isEmpty(deviceEmail)
						&& !deviceEmail.equalsIgnoreCase("null")) {
					
					mPolicyManager.setUserEmail(deviceEmail);
					mPolicyManager.setIsDummyMcAfeeAccount(false);
				}else{
					// With no email, an empty email is stored and the dummy-account flag is set to
					// true.
					mPolicyManager.setUserEmail("");
					mPolicyManager.setIsDummyMcAfeeAccount(true);
				}
				
				
				String isReActivation = jsonobject.getString("IS_REACTIVATION");
				
				// Any value other than empty, "null" or "false" (ignoring case) sets the flag, so
				// "true", "1" and "yes" all count as a reactivation.
				if (!TextUtils.isEmpty(isReActivation)
						&& !isReActivation.equalsIgnoreCase("null")  && !isReActivation.equalsIgnoreCase("false")){
					mPolicyManager.setReactivationFlag(true);
				}else{
					mPolicyManager.setReactivationFlag(false);
				}
				
				// The two licence counts are optional, each in its own try, so a missing one is
				// logged and skipped.
				try {
					String totalLicenses = jsonobject.getString("TOTAL_LICENSES");
					if (!TextUtils.isEmpty(totalLicenses)
							&& !totalLicenses.equalsIgnoreCase("null")){
						mPolicyManager.setTotalLicenses(totalLicenses);
					}
				} catch (Exception e) {
					Logger.error(TAG, "StoreActivationData", e);
				}
				try {
					String remainingLicenses = jsonobject.getString("REMAINING_LICENSES");
					if (!TextUtils.isEmpty(remainingLicenses)
							&& !remainingLicenses.equalsIgnoreCase("null")){
						mPolicyManager.setRemainingLicenses(remainingLicenses);
					}
				} catch (Exception e) {
					Logger.error(TAG, "StoreActivationData", e);
				}
				/**
				 * For Normal Activation
				 */
				mPolicyManager.setActivationInstallID("");
			}

		} catch (JSONException e) {
			// JSON errors and all other exceptions both end as UNKNOWN after being logged.
			Logger.error(TAG, "StoreActivationData", e);
			lResultCode = BackgroundRegistrationError.ResultCode.UNKNOWN;
		} catch (Exception e) {
			Logger.error(TAG, "StoreActivationData", e);
			lResultCode = BackgroundRegistrationError.ResultCode.UNKNOWN;
		}
		return lResultCode;
	}

	/**
	 * This is used to populate the default activation related data.
	 * 
	 * @param jsonObject :JSONObject
	 * @return the populated JSONObject
	 */

	private JSONObject populateDefaultValues(JSONObject jsonObject) {
		ConfigManager cMgr = ConfigManager.getInstance(mContext);
		RegPolicyManager pMgr = RegPolicyManager.getInstance(mContext);
		// An exception anywhere in this outer block stops further keys from being added, and the
		// partly filled object is still returned and sent.
		try {
			jsonObject.put("PLATFORM", "ANDROID");
			jsonObject.put("OS_VERSION", CommonPhoneUtils.getOSVersion());
			jsonObject.put("APP_VERSION", CommonPhoneUtils.getAppVersion(mContext));
			// A failure here skips only CAMPAIGN and ORIGIN_COUNTRY and does not stop the keys
			// after it.
			try {
				Storage data = new StorageManager(mContext).getStorage("branding.referrer");
				String referrer = data.getString("campaign_name", "");
				if (Logger.isLoggable(TAG, Log.DEBUG)) {
					Logger.debug(TAG, "Campaign name from GA: " + referrer);
				}
				// A referrer that is empty or only whitespace is replaced by the default campaign
				// "MMS".
				if (!TextUtils.isEmpty(referrer.trim())) {
					jsonObject.put("CAMPAIGN", referrer);
				} else {
					String campaignName = "MMS";
					jsonObject.put("CAMPAIGN", campaignName);
				}
				String originCountry = cMgr
						.getStringConfig(ConfigManager.Configuration.ORIGIN_COUNTRY);
				// The origin country is taken from config first, then from the SIM operator
				// country, and then from the network operator country only while not roaming. If
				// all of these are empty, it is sent as JSON null.
				if (TextUtils.isEmpty(originCountry)) {
					originCountry = Device.getString(this.mContext,
							"sim_op_conuntry");

					if (TextUtils.isEmpty(originCountry)
							&& !((TelephonyManager) mContext
									.getSystemService(Context.TELEPHONY_SERVICE)).isNetworkRoaming()) {
						originCountry = Device.getString(mContext,
								"net_op_conuntry");
					}
				}

				if (TextUtils.isEmpty(originCountry))
					jsonObject.put("ORIGIN_COUNTRY", JSONObject.NULL);
				else
					jsonObject.put("ORIGIN_COUNTRY", originCountry);

			} catch (Exception ex) {
				Logger.debug(TAG, "Exception in getting campaign name from GA.");
			}

			// Sent as the string "2" for a tablet and "1" otherwise.
			jsonObject.put("DEVICE_TYPE", Integer.toString(pMgr.isTablet() ? 2 : 1));
			jsonObject.put("MODEL_CODE", cMgr.getDeviceTypeID());
			jsonObject.put("PHONE_TYPE_GSM", "GSM"
					.equalsIgnoreCase(CommonPhoneUtils.getPhoneType(mContext)));

			// HAS_TELEPHONY is sent as the string "true" or "false", while PHONE_TYPE_GSM above is
			// sent as a JSON boolean.
			String scanDeviceStatus = CommonPhoneUtils.hasTelephony(mContext) ? "true" : "false";
			jsonObject.put("HAS_TELEPHONY", scanDeviceStatus);
			jsonObject.put("MODEL_NAME", DeviceIdUtils.getModel());
			// branding changes
			String lVal = cMgr.getConfig(ConfigManager.Configuration.AFFID_SKU_PAIR_UNIFIED).getValue();
			// Takes the text between the first and second commas, so "a,b,c" gives "b". With fewer
			// than two commas it takes the text after the first comma, or "" without one.
			if (!lVal.equalsIgnoreCase("null")) {
				// split drops trailing empty parts, so "a," yields a single element and gives "".
				final String[] info = lVal.split(",");
				lVal = info.length >= 2 ? info[1] : "";
				jsonObject.put("PACKAGE_ID", lVal);
			} else {
				jsonObject.put("PACKAGE_ID", "");
			}

			String counttryCode = Locale.getDefault().getCountry();
			String localeCode = "";

			// LOCALE comes from the string table when FORCE_LANG_AND_BRANDING is set; otherwise it
			// is language plus country, such as "en-US", or just "en" when there is no country.
			// DEFAULT_LOCALE below is always built the second way.
			if (cMgr.getBooleanConfig(ConfigManager.Configuration.FORCE_LANG_AND_BRANDING)) {
				localeCode = cMgr.getLocaleFromStringtable();
			} else {
				localeCode = Locale.getDefault().getLanguage();
				if (counttryCode.length() > 0) {
					localeCode += "-" + counttryCode;
				}
			}

			if (Logger.isLoggable(TAG, Log.DEBUG)) {
				Logger.debug(TAG, ("FORCE_LANG_AND_BRANDING is true: " + localeCode));
			}
			jsonObject.put("LOCALE", localeCode);
			String defaultLocale = Locale.getDefault().getLanguage();
			if (counttryCode.length() > 0) {
				defaultLocale += "-" + counttryCode;
			}
			jsonObject.put("DEFAULT_LOCALE", defaultLocale);

			jsonObject.put("HARDWARE_ID", CommonPhoneUtils.getHardwareId(mContext));
			/**
			 * Subscriber ID (IMSI)
			 */
			jsonObject.put("IMSI", CommonPhoneUtils.getImsi(mContext));

			
				// A stored branding ID wins over the OEM one, and only IDs longer than two
				// characters are sent.
				DynamicBrandingManagerDelegate lBrandingMgr = new DynamicBrandingManagerDelegate(
						mContext);
				String lBrandingId = lBrandingMgr.getBrandingId();
				if (TextUtils.isEmpty(lBrandingId))
					lBrandingId = OEMBranding.getOEMBrandingId(mContext);

				if (lBrandingId != null && lBrandingId.length() > 2) {
					jsonObject.put("BRANDING_ID", lBrandingId);
				}
			 

			jsonObject.put("MOBILE_COUNTRY_CODE", CommonPhoneUtils.getMcc(mContext));
			jsonObject.put("MOBILE_NETWORK_CODE", CommonPhoneUtils.getMnc(mContext));
			jsonObject.put("COUNTRY_CODE", counttryCode);
			jsonObject.put("MMS_PACKAGE_EXISTS",
					RegUtils.isMMSPartnerInstalled(mContext));
			jsonObject.put("ACTUAL_START_DATE", "");

			String operatorName = CommonPhoneUtils.getOperatorName(mContext);
			if (!TextUtils.isEmpty(operatorName) && operatorName.length() > 2) {
				jsonObject.put("OPERATOR_NAME", operatorName);
			}

			String networkName = CommonPhoneUtils.getNetworkName(mContext);
			if (!TextUtils.isEmpty(networkName) && networkName.length() > 2) {
				jsonObject.put("NETWORK_NAME", networkName);
			}
			// A new master PIN is made on each call and saved before the request is sent, so it
			// stays stored even if the activation later fails.
			String masterPin = PINUtils.generateMasterPIN();
			jsonObject.put("MASTER_PIN", masterPin);
			pMgr.setMasterPIN(masterPin);
			
			// This install ID is sent with the request; storeActivationData sets it to an empty
			// string after a valid subscription.
			String mInstallID = pMgr.getActivationInstallID();
			jsonObject.put("INSTALL_ID", mInstallID);

			try {
				// FORCE_TABLET is sent as the string "true" or "false"; a failure to read it is
				// logged and does not stop the remaining keys.
				Storage data = new StorageManager(mContext).getStorage("branding.referrer");
				Boolean forceTablet = data.getBoolean("force_tablet", false);
				jsonObject.put("FORCE_TABLET", String.valueOf(forceTablet));		
			}
			catch (Exception e) {
				Logger.warn(TAG, "Input FORCE_TABLET JSON Data", e);
			}
			
			jsonObject.put(USE_EXPANDED_KEY_ID, true);
		} catch (Exception e) {
			Logger.error(TAG, "Exception is creating JSON Data", e);
		}
		return jsonObject;
	}

	/**
	 * This method will be called from outside to populate the data and call the registration
	 * process.
	 * 
	 * @param jsonObject
	 * @return resultCode
	 */
	public BackgroundRegistrationError.ResultCode populateDataAndExecute(JSONObject jsonObject) {
		// Default values are added first so that caller keys with the same name replace them.
		JSONObject inputObject = new JSONObject();
		inputObject = populateDefaultValues(inputObject);
		if (jsonObject != null) {// JSON input may be null
			Iterator<String> iterator = jsonObject.keys();
			String key;
			while (iterator.hasNext()) {
				key = iterator.next();
				try {
					// Values are read with getString, so a caller's number or boolean is sent as a
					// string; for example 5 is sent as "5". A key that cannot be read is logged
					// and skipped.
					String value = jsonObject.getString(key);
					inputObject.put(key, value);
					if (Logger.isLoggable(TAG, Log.DEBUG)) {
						Logger.debug(TAG, " key:" + key + ":value:" + value);
					}
				} catch (Exception e) {
					Logger.warn(TAG, "populateDataAndExecute: ", e);
				}
			}
		}
		// The combined object goes to execute, whose ResultCode is returned unchanged.
		BackgroundRegistrationError.ResultCode resultCode = execute(inputObject);
		if (Logger.isLoggable(TAG, Log.DEBUG)) {
			Logger.debug(TAG, ("startRegistartion: resultCode :" + resultCode));
		}
		return resultCode;
	}

}
