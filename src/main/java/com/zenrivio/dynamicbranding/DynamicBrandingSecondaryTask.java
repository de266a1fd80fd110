/*
 * Builds the secondary branding request, tagged with platform "Android", the product alias and the
 * version name, and lets a DynamicBrandingCooperator amend the body and headers last. After a base
 * result of 0 it passes the local content directory to the cooperator, and run() reports a base
 * result of 9 as 0.
 */
package com.zenrivio.dynamicbranding;

import android.content.Context;

import com.zenrivio.provider.Product;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Map;

class DynamicBrandingSecondaryTask extends DynamicBrandingTransaction {
	private static final String CONSTANT_ANDROID_PLATFORM = "Android";
	public static final String ENTRY_APPLICATION_VERSION = "client_version";
	public static final String ENTRY_PLATFORM = "platform";
	public static final String ENTRY_PROCUDT_NAME = "product_name";

	private final DynamicBrandingCooperator mCooperator;

	public DynamicBrandingSecondaryTask(Context context, String brandingUrl, String localRoot, String authAccount, String productKey, DynamicBrandingCooperator cooperator) {
		super(context, brandingUrl, localRoot, authAccount, productKey, true, false);
		mCooperator = cooperator;
	}

	@Override
	protected void getRequestEntry(Map<String, Object> entry) {
		super.getRequestEntry(entry);
		entry.put(ENTRY_PLATFORM, CONSTANT_ANDROID_PLATFORM);
		entry.put(ENTRY_PROCUDT_NAME, Product.getString(mContext, "product_alias"));
		entry.put(ENTRY_APPLICATION_VERSION, Product.getString(mContext, "product_verName"));

		mCooperator.onPrepareSecondaryRequestEntry(entry);
	}

	@Override
	protected void getRequestHeader(Map<String, String> header) {
		super.getRequestHeader(header);
		mCooperator.onPrepareSecondaryRequestHeader(header);
	}

	@Override
	protected int handleSuccessResponse(HttpURLConnection connection) throws IOException {
		int ret = super.handleSuccessResponse(connection);
		if (0 == ret)
			mCooperator.onReceiveSecondaryContent(mLocalDir);
		return ret;
	}

	@Override
	public int run() {
		int ret = super.run();
		// A base result of 9 is returned as 0, so callers treat it the same as 0; every other code
		// passes through unchanged, e.g. 9 → 0, 3 → 3.
		return (9 == ret) ? 0 : ret;
	}
}
