/*
 * Builds the first branding request, InstallConfigAndBranding version 1, from device, product,
 * user and referrer settings. The base transaction calls getRequestEntry and getRequestHeader to
 * fill the body and headers. Each override adds its fields on top of the base class's, then lets
 * the DynamicBrandingCooperator adjust the map last. When the base response handling returns 0,
 * the server's config ID, if present, and the local content directory are passed to the
 * cooperator.
 */
package com.zenrivio.dynamicbranding;

import android.content.Context;
import android.text.TextUtils;

import com.zenrivio.provider.Device;
import com.zenrivio.provider.Product;
import com.zenrivio.provider.User;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Map;

class DynamicBrandingPrimaryTask extends DynamicBrandingTransaction {
	private static final String CONSTANT_API_NAME = "InstallConfigAndBranding";
	private static final String CONSTANT_API_VERSION = "1";

	private static final String CONSTANT_DEVICE_PHONE = "phone";
	private static final String CONSTANT_DEVICE_TABLET = "tablet";
	private static final String CONSTANT_PHONE_CDMA = "CDMA";
	private static final String CONSTANT_PHONE_GSM = "GSM";
	private static final String CONSTANT_PHONE_NONE = "NONE";
	private static final String CONSTANT_PHONE_SIP = "SIP";
	public static final String ENTRY_ACTIVATION_CODE = "activation_code";
	public static final String ENTRY_APP_VERSION = "mms_version";
	public static final String ENTRY_AFF_ID = "aff_id";
	public static final String ENTRY_DEVICE_ID = "device_id";
	public static final String ENTRY_DEVICE_TYPE = "device_type";
	public static final String ENTRY_FORCE_BRANDING = "force_branding";
	public static final String ENTRY_INSTALL_ID = "install_id";
	public static final String ENTRY_IS_FLEX = "ismaa";
	public static final String ENTRY_IS_UPGRADE = "is_upgrade";
	public static final String ENTRY_PHONE_NUMBER = "phone_number";
	public static final String ENTRY_PHONE_TYPE = "phone_type";
	public static final String ENTRY_PKG_ID = "package_id";
	public static final String ENTRY_PROVISIONING_ID = "provisioning_id";
	public static final String ENTRY_SIM_OP_NAME = "simop_name";
	public static final String ENTRY_SUBSCRIBER_ID = "subscriber_id";
	public static final String ENTRY_TABLET_EMAIL = "tablet_email";
	public static final String HEADER_API_NAME = "X-McAfee-MMS-Branding-APIName";
	public static final String HEADER_API_VERSION = "X-McAfee-MMS-Branding-API";
	public static final String HEADER_APP_VERSION = "X-McAfee-MMS-Version";
	public static final String HEADER_INSTALL_ID = "X-McAfee-MMS-Install-ID";

	private final DynamicBrandingCooperator mCooperator;

	public DynamicBrandingPrimaryTask(Context context, String brandingUrl, String localRoot, String authAccount, String productKey, DynamicBrandingCooperator cooperator) {
		super(context, brandingUrl, localRoot, authAccount, productKey, true, true);
		mCooperator = cooperator;
	}

	/**
	 * The referrer setting "iid" wins over the product's "install_id"; an empty iid counts as
	 * missing and falls through.
	 */
	private final String getInstallId() {
		String id = DynamicBrandingReferrerSettings.getString(mContext, "iid", null);
		if (TextUtils.isEmpty(id))
			id = Product.getString(mContext, "install_id");
		return id;
	}

	/**
	 * Maps the device's numeric phone type: 1 → "GSM", 2 → "CDMA", 3 → "SIP", and any other value,
	 * such as 0, → "NONE".
	 */
	private final String getPhoneType() {
		String ret = CONSTANT_PHONE_NONE;
		int type = Device.getInt(mContext, "phone_type");
		switch (type) {
		case 1:
			ret = CONSTANT_PHONE_GSM;
			break;
		case 2:
			ret = CONSTANT_PHONE_CDMA;
			break;
		case 3:
			ret = CONSTANT_PHONE_SIP;
			break;
		}
		return ret;
	}

	/**
	 * Checks in fixed precedence: referrer force_tablet, referrer force_phone, product
	 * force_tablet, product force_phone, then the device's is_tablet. The first override found
	 * wins, so a referrer force_phone beats a product force_tablet.
	 */
	private final boolean isTablet() {
		boolean flag = true;
		if (DynamicBrandingReferrerSettings.getBoolean(mContext, "force_tablet", false))
			return true;

		if (DynamicBrandingReferrerSettings.getBoolean(mContext, "force_phone", false)) {
			flag = false;
			return flag;
		}

		if (Product.getBoolean(mContext, "force_tablet"))
			return true;

		if (Product.getBoolean(mContext, "force_phone"))
			return false;

		return Device.getBoolean(mContext, "is_tablet");
	}

	@Override
	protected void getRequestEntry(Map<String, Object> entry) {
		super.getRequestEntry(entry);

		entry.put(ENTRY_DEVICE_ID, Device.getString(mContext, "device_id"));
		boolean isTablet = isTablet();
		entry.put(ENTRY_DEVICE_TYPE, isTablet ? CONSTANT_DEVICE_TABLET : CONSTANT_DEVICE_PHONE);
		entry.put(ENTRY_PHONE_TYPE, getPhoneType());

		// Optional fields such as subscriber ID and phone number are left out of the map entirely
		// when empty rather than sent blank.
		String subscriberId = Device.getString(mContext, "phone_subscriber");
		if (!TextUtils.isEmpty(subscriberId))
			entry.put(ENTRY_SUBSCRIBER_ID, subscriberId);

		String number = Device.getString(mContext, "phone_number");
		if (!TextUtils.isEmpty(number))
			entry.put(ENTRY_PHONE_NUMBER, number);

		// Falls back to the network operator name when the SIM name is empty; the key is omitted
		// if both are empty.
		String op = Device.getString(mContext, "sim_op_name");
		if (TextUtils.isEmpty(op))
			op = Device.getString(mContext, "net_op_name");

		if (!TextUtils.isEmpty(op))
			entry.put(ENTRY_SIM_OP_NAME, op);

		String version = Product.getString(mContext, "product_verName");
		entry.put(ENTRY_APP_VERSION, version);

		// An upgrade means a stored content_version that is non-empty and differs from the current
		// version name. Stored "4.1" with current "4.2" sends is_upgrade "true"; no stored value
		// or an equal one sends no is_upgrade key.
		String oldVersion = DynamicBrandingConfigSettings.getString(mContext, "content_version", null);
		boolean isUpgrade = (!TextUtils.isEmpty(oldVersion) && !oldVersion.equals(version));
		if (isUpgrade)
			entry.put(ENTRY_IS_UPGRADE, String.valueOf(Boolean.TRUE));

		// Booleans are sent as strings via String.valueOf here, while force_branding below goes in
		// as a boxed Boolean.
		entry.put(ENTRY_IS_FLEX, String.valueOf(Product.getBoolean(mContext, "is_flex")));

		// The user's email is sent only for tablets on a non-upgrade request, and only if
		// non-empty.
		if (isTablet && !isUpgrade) {
			String email = User.getString(mContext, "user_email");
			if (!TextUtils.isEmpty(email))
				entry.put(ENTRY_TABLET_EMAIL, email);
		}

		entry.put(ENTRY_AFF_ID, Product.getString(mContext, "product_affid"));
		entry.put(ENTRY_PKG_ID, Product.getString(mContext, "product_sku"));

		String installId = getInstallId();
		if (!TextUtils.isEmpty(installId))
			entry.put(ENTRY_INSTALL_ID, installId);

		String activationCode = Product.getString(mContext, "activation_code");
		if (!TextUtils.isEmpty(activationCode))
			entry.put(ENTRY_ACTIVATION_CODE, activationCode);

		String provisioningId = Product.getString(mContext, "provisioning_id");
		if (!TextUtils.isEmpty(provisioningId))
			entry.put(ENTRY_PROVISIONING_ID, provisioningId);

		entry.put(ENTRY_FORCE_BRANDING, DynamicBrandingConfigSettings.getBoolean(mContext, "force_branding", false));

		// Runs after every built-in field is set, so the cooperator can add entries or replace any
		// of them.
		mCooperator.onPrepareRequestEntry(entry);
	}

	@Override
	protected void getRequestHeader(Map<String, String> header) {
		super.getRequestHeader(header);

		header.put(HEADER_API_NAME, CONSTANT_API_NAME);
		header.put(HEADER_API_VERSION, CONSTANT_API_VERSION);

		// The install ID header uses the same lookup as the body field and is likewise left out
		// when empty.
		header.put(HEADER_APP_VERSION, Product.getString(mContext, "product_verName"));

		String installId = getInstallId();
		if (!TextUtils.isEmpty(installId))
			header.put(HEADER_INSTALL_ID, installId);

		mCooperator.onPrepareRequestHeader(header);
	}

	@Override
	protected int handleSuccessResponse(HttpURLConnection connection) throws IOException {
		// Content is reported only on a base result of 0. The config ID header is forwarded only
		// when non-empty, and before onReceiveContent gets mLocalDir.
		int ret = super.handleSuccessResponse(connection);
		if (0 == ret) {
			String configId = connection.getHeaderField("X-McAfee-MMS-Branding-ConfigID");
			if (!TextUtils.isEmpty(configId))
				mCooperator.onChangeBrandingId(configId);
			mCooperator.onReceiveContent(mLocalDir);
		}
		return ret;
	}
}
