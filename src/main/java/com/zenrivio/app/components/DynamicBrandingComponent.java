/*
 * Drives dynamic branding setup when the component is initialized. initialize brings the branding
 * license key in line with the stored product key, deleting backup files on a mismatch, and, if
 * branding is enabled, queues fetchDynamicBranding on the async executor. Without a network the
 * fetch waits by registering this object as a constraint callback, and onAvailable retries it.
 * When the request finishes with result 0, InitCallback clears corrupted settings, syncs the
 * feature switch with the config and runs handleVersionChange.
 */
package com.zenrivio.app.components;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;

import com.zenrivio.component.Component;
import com.intel.android.concurrent.AsyncExecutor;
import com.intel.android.log.Logger;
import com.zenrivio.android.network.NetworkManager;
import com.zenrivio.android.network.NetworkManagerImpl;
import com.zenrivio.dynamicbranding.DynamicBrandingListener;
import com.zenrivio.dynamicbranding.DynamicBrandingManagerDelegate;
import com.zenrivio.license.LicenseListener;
import com.zenrivio.modules.feature.FeatureManager;
import com.zenrivio.provider.Product;
import com.zenrivio.provider.User;
import com.zenrivio.utils.Version;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.StateManager;
import com.ixsarix.fragments.DynamicBrandingInitializeTaskFragment;
import com.ixsarix.utils.AppUtils;

import java.io.File;

public class DynamicBrandingComponent implements Component,
		NetworkManager.ConstraintCallback, LicenseListener {

	private Context appContext;
	
	public DynamicBrandingComponent(Context context, AttributeSet attrs) {
		// Only the application context is kept, so the component does not hold on to the context
		// passed in.
		this.appContext = context.getApplicationContext();
	}

	public String getName() {
		return "dynamic_branding";
	}

	@Override
	public void clearUserData() {
	}

	private void fetchDynamicBranding() {
		// Network state is checked once; if unmet, this component waits for Constraint.Any and the
		// same method runs again from onAvailable.
		final NetworkManager networkManager = new NetworkManagerImpl(appContext);
		boolean isNetworkAvailable = networkManager
		        .isConstraintMet(NetworkManager.Constraint.Any);
		if (isNetworkAvailable) {
		    DynamicBrandingManagerDelegate brandingManager = new DynamicBrandingManagerDelegate(
		            appContext);
		    brandingManager.requestBranding(new InitCallback());
		} else {
		    Logger.debug(
		            "DynamicBrandingComponent",
		            "Network isn't available, skip dynamic branding");
		    networkManager.waitForConstraint(
		            NetworkManager.Constraint.Any, this);
		}
	}

	@Override
	public void initialize() {
		// Any Exception thrown here is logged at debug level and swallowed, so it does not reach
		// the caller.
		try {
			DynamicBrandingManagerDelegate brandingManager = new DynamicBrandingManagerDelegate(
					appContext);
			String lastLicenseKey = StateManager
					.getInstance(appContext).getEncryptedProductKey();
			String newLicenseKey = brandingManager.getLicenseKey();

			// Resync the branding key with the stored one; when both are set
			// but differ, the old backup files are dropped first.
			if (TextUtils.isEmpty(newLicenseKey)
					|| (!TextUtils.isEmpty(lastLicenseKey) && !lastLicenseKey
							.equals(newLicenseKey))) {

				// E.g. stored key A and branding key B: the three backups are deleted, then the
				// branding key becomes A. With an empty branding key only the copy below runs;
				// with an empty stored key and a set branding key nothing changes.
				if (!TextUtils.isEmpty(newLicenseKey)
						&& !TextUtils.isEmpty(lastLicenseKey)
						&& !lastLicenseKey.equals(newLicenseKey)) {
					// clear files
					String loc_path = appContext.getFilesDir()
							.getAbsolutePath()
							+ File.separator;
					File file1 = new File(loc_path + "config_backup.txt");
					File file2 = new File(loc_path + "provision_backup.txt");
					File file3 = new File(loc_path + "general_backup.txt");
					// Each file is deleted only if it exists as a regular file; delete results are
					// ignored.
					if (file1.exists() && file1.isFile()) {
						file1.delete();
					}
					if (file2.exists() && file2.isFile()) {
						file2.delete();
					}
					if (file3.exists() && file3.isFile()) {
						file3.delete();
					}
				}
				brandingManager.setLicenseKey(lastLicenseKey);
			}
			// Prepared before the fetch is queued. The fetch runs on a background worker, and only
			// when the framework runs the dynamic branding service.
			DynamicBrandingInitializeTaskFragment.initialize(appContext);
			// With branding off no fetch is queued, though the key sync and task initialization
			// above still run.
			if (AppUtils.isBrandingEnabled(appContext)) {
				AsyncExecutor.submit(new Runnable() {

					@Override
					public void run() {
						fetchDynamicBranding();
					}
				});
			}
		} catch (Exception e) {
			Logger.debug("DynamicBrandingComponent", "initialize error", e);
		}
	}

	@Override
	public void onLicenseChanged() {
	}

	@Override
	public void onAvailable() {
		Logger.debug("DynamicBrandingComponent",
				"Network is available now, dynamic branding from server.");
		// This callback is dropped first; if the network is gone again when fetchDynamicBranding
		// checks, it registers again.
		new NetworkManagerImpl(appContext).unregisterCallback(this);
		fetchDynamicBranding();
	}

	@Override
	public void onUnavailable() {
	}

	private class InitCallback implements DynamicBrandingListener {
		@Override
		public void onStarted() {
		}

		@Override
		public void onFinished(int result) {
			if (Logger.isLoggable("DynamicBrandingComponent",
					Log.DEBUG))
				Logger.debug("DynamicBrandingComponent", "result = "
						+ result);
			// The listener removes itself on every result, before the result is looked at.
			new DynamicBrandingManagerDelegate(appContext).removeListener(this);

			// Only result 0 leads to any follow-up; any other value ends here.
			if (result == 0) {
				if (StateManager.getInstance(appContext).areSettingsCorrupted()) {
					StateManager.getInstance(
							appContext)
							.clear();
				}
				// The feature switch always mirrors the config flag, in both directions.
				if (ConfigManager
						.getInstance(appContext)
						.isFeatureEnabled()) {
					FeatureManager
							.getInstance(appContext)
							.setEnabled(true);

				} else {
					FeatureManager.getInstance(appContext)
							.setEnabled(false);
				}
				handleVersionChange();
			}
		}

		@Override
		public void onStepFinished(int result) {
		}

		@Override
		public void onCancelled(int result) {
		}
	}

	/**
	 * What's-new is turned off when no previous version is stored, or when the previous version
	 * compares greater than the current one, as after a downgrade. In that case the registered
	 * flag is also copied from the user provider. Otherwise both settings are left unchanged.
	 */
	private void handleVersionChange() {
		String oldVersion = StateManager.getInstance(appContext)
				.getVersionName();
		String newVersion;
		Version old = null;
		Version modified;
		newVersion = Product.getString(appContext,
				Product.PROPERTY_PRODUCT_VERSION_NAME);
		// True when no previous version is stored; the comparison below can only turn it true,
		// never back to false.
		boolean what_is_this_version = TextUtils.isEmpty(oldVersion);
		if (Logger.isLoggable("DynamicBrandingComponent",
				Log.DEBUG)) {
			Logger.debug("DynamicBrandingComponent",
					"WhatsNew, old version = " + oldVersion);
			Logger.debug("DynamicBrandingComponent",
					"WhatsNew, cur version = " + newVersion);
		}
		
		if (!what_is_this_version) {
			old = new Version(oldVersion);
			modified = new Version(newVersion);
			what_is_this_version = what_is_this_version
					|| old.compareTo(modified) > 0;
		}

		if (what_is_this_version) {
			StateManager.getInstance(appContext)
					.setWhatsNewEnabled(false);
			StateManager.getInstance(appContext).setUserRegistered(User.getBoolean(appContext,
					"user_registered"));
		}
	}
}
