/*
 * Forwards reports to the AppsFlyer SDK through static AppsFlyerLib calls, configured from the
 * report.appsflyer storage. initialize registers this channel for storage changes. It then reads
 * the account key, currency code, HTTP fallback flag and enabled flag, and passes them to the SDK.
 * onStorageChanged pushes later edits of the same keys to the SDK. isAvailable combines the stored
 * enabled flag with the base channel's availability. mEnabled is shared between the storage
 * callback and any caller of isAvailable.
 */
package com.zenrivio.report.appsflyer;

import static com.zenrivio.report.appsflyer.Constants.*;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;

import com.appsflyer.AppsFlyerLib;
import com.intel.android.log.Logger;
import com.intel.android.storage.Storage;
import com.intel.android.storage.StorageManager;
import com.zenrivio.report.AdaptableReportChannel;
import com.zenrivio.report.Report;

public class AppsFlyerReportChannel extends AdaptableReportChannel implements Storage.Listener {
	
	/* constants */
	private static final String TAG = "AppsFlyerReportChannel";

	/* members */
	private volatile boolean mEnabled;

	public AppsFlyerReportChannel(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		/* setup default */
		mEnabled = DEFAULT_ENABLED;
	}
	
	@Override
	public void initialize() {
		/* retrieve storage */
		Storage storage = new StorageManager(mContext).getStorage(STORAGE_NAME);
		
		/* register listener */
		storage.registerOnStorageChangeListener(this);
		
		/* retrieve properties */
		final String key = storage.getString(PROPERTY_ACCOUNT_KEY, DEFAULT_ACCOUNT_KEY);
		final String currencyCode = storage.getString(PROPERTY_CURRENCY_CODE, DEFAULT_CURRENCY_CODE);
		final boolean httpFallback = storage.getBoolean(PROPERTY_HTTP_FALLBACK, DEFAULT_HTTP_FALLBACK);
		mEnabled = storage.getBoolean(PROPERTY_ENABLED, DEFAULT_ENABLED);
	
		/* configure SDK */
		AppsFlyerLib.b(key);
		AppsFlyerLib.c(currencyCode);
		AppsFlyerLib.a(httpFallback);
		
		AppsFlyerLib.b(false);
		
		// Base initialization runs last, after the SDK has been given every setting read above.
		super.initialize();
	}

	@Override
	public boolean isAvailable() {
		// Both must hold, so a stored af_enabled of false hides the channel even when the base
		// channel reports it available.
		return mEnabled && super.isAvailable();
	}

	@Override
	protected void onAvailabilitychanged() {
		AppsFlyerLib.b(isAvailable());
	}

	/**
	 * report callback
	 * @param report
	 */
	@Override
	protected void onReport(Report report) {
		if (Logger.isLoggable(TAG, Log.DEBUG)) {
			Logger.d(TAG, "Send " + report);
		}
		
		/* track */
		AppsFlyerLib.a(mContext);
	}
	
	/**
	 * storage change callback
	 * @param source
	 * @param name
	 */
	@Override
	public void onStorageChanged(Storage source, String name) {
		if (PROPERTY_ENABLED.equals(name)) {
			// isAvailable is passed rather than mEnabled alone, so the base channel's availability
			// is still honoured; names matching no branch are ignored.
			mEnabled = source.getBoolean(name, DEFAULT_ENABLED);
			
			AppsFlyerLib.b(isAvailable());
		} else if (PROPERTY_ACCOUNT_KEY.equals(name)) {
			AppsFlyerLib.b(source.getString(name, DEFAULT_ACCOUNT_KEY));
		} else if (PROPERTY_CURRENCY_CODE.equals(name)) {
			AppsFlyerLib.c(source.getString(name, DEFAULT_CURRENCY_CODE));
		} else if (PROPERTY_HTTP_FALLBACK.equals(name)) {
			AppsFlyerLib.a(source.getBoolean(name, DEFAULT_HTTP_FALLBACK));
		}
	}

}
