/*
 * Holds the credentials a user entered for registration and checks the email, PIN and password
 * formats with static regex tests. ToJson turns a credential into the JSON object that background
 * registration reads, adding a package id taken from the AFFID_SKU_PAIR config.
 */
package com.zenrivio.oobe;

import android.content.Context;
import android.text.TextUtils;

import com.intel.android.log.Logger;
import com.zenrivio.wsstorage.ConfigManager;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class Credential {
	/**
	 * The password must be 8 to 32 characters of letters and digits only, with at least one of
	 * each; "abc12345" passes and "abcdefgh" fails.
	 */
	private static final String PASSWORD_REGEX = "^(?=.*[a-zA-Z])(?=.*[0-9])(?!.*[^0-9a-zA-Z]).{8,32}$";
	private static final String EMAIL_REGEX = "^[a-zA-Z0-9_/']+([\\.\\'-][\\..\\'-]?\\w+)*(\\-)?@\\w+([\\.\\'-]?\\w+)*\\.(\\w{2}|(com|net|org|edu|int|mil|gov|arpa|biz|aero|name|coop|info|pro|museum|mobi|asia|jobs|cat))$";
	/**
	 * The PIN must be exactly six digits; "123456" passes and "12345" fails.
	 */
	private static final String PIN_REGEX = "^\\d{6}$";

	public static boolean isValidEmailAddress(final String emailAddress) {
		// Addresses over 49 characters are rejected before the regex runs, and matching ignores
		// case.
		if (emailAddress != null && emailAddress.length() <= 49) {
			final Pattern pattern = Pattern.compile(EMAIL_REGEX, Pattern.CASE_INSENSITIVE);
			final Matcher matcher = pattern.matcher(emailAddress);
			return matcher.matches();
		}
		return false;
	}

	public static boolean isValidPIN(final String startKeyValue) {
		return (startKeyValue != null && startKeyValue.matches(PIN_REGEX));
	}

	public static boolean isValidPassword(final String password) {
		return password != null && password.matches(PASSWORD_REGEX);
	}
	private static final String TAG = "Credential";

	private final String mEmail;

	private final String mPassword;

	private final String mMsisdn;

	private final String mPin;

	private final String mActivationCode;
	private final String mSerialKey;

	public Credential(final String email, final String password,
			final String msisdn, final String pin,
			final String activationCode, final String serialKey) {
		mEmail = email;
		mPassword = password;
		mMsisdn = msisdn;
		mPin = pin;
		mActivationCode = activationCode;
		mSerialKey = serialKey;
	}

	public JSONObject ToJson(final Context context) {
		final JSONObject jsonObj = new JSONObject();
		try {
			// A leading "+" is stripped, so "+4912345" is stored as "4912345".
			if (mMsisdn != null && mMsisdn.startsWith("+")) {
                jsonObj.put("PHONE_NUMBER", mMsisdn.substring(1));
			} else
                jsonObj.put("PHONE_NUMBER", mMsisdn);
			jsonObj.put("PIN", getPin());
			jsonObj.put("DEFAULT_EMAIL_ADDRESS", getEmail());
			final ConfigManager configManager = ConfigManager
					.getInstance(context);

			String skuAffiliationInfo = null;
			// A failed config lookup is logged and treated as absent, which makes PACKAGE_ID "".
			try {
				skuAffiliationInfo = configManager
						.getConfig(ConfigManager.Configuration.AFFID_SKU_PAIR).getValue();
			} catch (final Exception e) {
				Logger.error(TAG, "Failed to get AFFID_SKU_PAIR", e);
			}

			jsonObj.put("MCAFEE_ACCOUNT_PASSWORD", getPassword());

			// The activation code takes priority over the serial key, so at most one of the two
			// keys is written.
			if (!TextUtils.isEmpty(mActivationCode))
				jsonObj.put("ACTIVATION_CODE", mActivationCode);
			else if (!TextUtils.isEmpty(mSerialKey))
				jsonObj.put("SERIAL_KEY", mSerialKey);

			// The config value is comma-separated and its second field becomes PACKAGE_ID, so
			// "aff,sku" gives "sku"; fewer than two fields give "".
			if (!TextUtils.isEmpty(skuAffiliationInfo)) {
				final String[] info = skuAffiliationInfo.split(",");
				if (info != null && info.length >= 2)
					jsonObj.put("PACKAGE_ID", info[1]);
				else
					jsonObj.put("PACKAGE_ID", "");
			} else
				jsonObj.put("PACKAGE_ID", "");
		} catch (final JSONException e) {
			// On a JSON error the partly filled object is still returned.
			Logger.error(TAG,
					"Failed to convert Credential object to JSON representation",
					e);
		}
		return jsonObj;
	}

	public String getActivationCode() {
		return mActivationCode;
	}

	public String getEmail() {
		return mEmail;
	}

	public String getMsisdn() {
		return mMsisdn;
	}

	public String getPassword() {
		return mPassword;
	}

	public String getPin() {
		return mPin;
	}

	public String getSerialKey() {
		return mSerialKey;
	}

	@Override
	public String toString() {
		return "email: " + mEmail + " password: " + mPassword
				+ " phone number: " + mMsisdn + " pin: " + mPin;
	}
}
