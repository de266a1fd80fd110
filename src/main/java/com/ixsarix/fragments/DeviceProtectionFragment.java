/*
 * Main-screen status tile for device protection. It derives a risk level and a colored HTML
 * summary from the buddy count, GPS state, device-admin state and SIM-tracking approval. It
 * refreshes on GPS status events, on changes to the location-provider, admin and buddy content
 * URIs, on changes to the user-registered value, and on enable or selection changes. Listeners are
 * registered in onStart and removed in onStop. A click opens the feature for registered users and
 * activation for others, and every click is reported.
 */
package com.ixsarix.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.location.GpsStatus;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;

import com.intel.android.concurrent.AsyncExecutor;
import com.intel.android.log.Logger;
import com.intel.android.storage.Storage;
import com.intel.android.storage.StorageManager;
import com.zenrivio.activation.ActivationManager;
import com.zenrivio.fragment.toolkit.StatusFeatureFragment;
import com.zenrivio.provider.User;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportManager;
import com.zenrivio.report.ReportManagerDelegate;
import com.zenrivio.report.builder.ReportBuilder;
import com.zenrivio.resources.R;
import com.zenrivio.riskrating.RiskLevel;
import com.zenrivio.utils.PermissionUtil;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.StateManager;
import com.ixsarix.core.services.SmsAndConnectionService;
import com.ixsarix.dataStorage.PolicyManager;
import com.ixsarix.dataStorage.WSConfigManager;
import com.ixsarix.dataStorage.WSFeatureConfig;
import com.ixsarix.managers.DeviceManager2;
import com.ixsarix.utils.CommonPhoneUtils;
import com.ixsarix.utils.StringUtils2;
import com.ixsarix.utils.QuaveVexIntents;

public class DeviceProtectionFragment extends StatusFeatureFragment implements GpsStatus.Listener {
	
	/**
	 * Set in onInitializeAttributes and possibly null, so each use checks for null first.
	 */
	private LocationManager locationManager;

	private Storage.Listener storageListener = new Storage.Listener() {
		@Override
		public void onStorageChanged(Storage storage, final String prop) {
			// Only the user_registered property triggers a refresh, and the refresh is posted to
			// the UI thread.
			if (TextUtils.equals(prop, "user_registered")) {
				final Activity activity = DeviceProtectionFragment.this.getActivity();
				if (activity != null) {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							DeviceProtectionFragment.this.refreshStatus();
						}
					});
				}
			}
		}
	};
	
	/**
	 * Runs on the AsyncExecutor handler. refreshStatus posts its own UI work, so calling it from
	 * here is fine. One instance serves every content URI registered in onStart.
	 */
	private final ContentObserver settingsObserver = new ContentObserver(AsyncExecutor.getHandler()) {
		@Override
		public void onChange(boolean selfChange) {
			DeviceProtectionFragment.this.refreshStatus();
		}
	};
	
	
	/**
	 * Sends one "event" report per click with fixed fields. &cd11 records the status color: Safe
	 * is Green, Risk is Red and Reminding is Orange; any other level omits the field. Nothing is
	 * sent when detached or when reporting is unavailable.
	 */
	private void reportFindDeviceClick() {
		Activity activity = this.getActivity();		
		Context context = null;
		if (activity != null) {
			context = activity.getApplicationContext();
		}
		if (context != null) {
			ReportManager reportManager = new ReportManagerDelegate(context);
			if (reportManager.isAvailable()) {
				Report report = ReportBuilder.build("event");
				report.putField("event", "application_menu_find_device");
				report.putField("category", "Application");
				report.putField("action", "Menu - Find Device");
				report.putField("feature", "General");
				report.putField("screen", "Application - Main Screen");
				report.putField("interactive", "true");
				report.putField("userInitiated", "true");
				final RiskLevel level = this.getStatus();
				if (level == RiskLevel.Safe) {
					report.putField("&cd11", "Green");
				} else if (level == RiskLevel.Risk) {
					report.putField("&cd11", "Red");
				} else if (level == RiskLevel.Reminding) {
					report.putField("&cd11", "Orange");
				}
				
				reportManager.report(report);
			}
		}
	}

	private boolean hasRequiredPermissions(Context context) {
		// True only when all three permissions are granted. onResume uses it to gate the UU send.
		return PermissionUtil.hasSelfPermission(context, new String[] {Manifest.permission.SEND_SMS,
				Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CONTACTS});
	}

	/**
	 * May be called from any thread, since all view updates run in a posted Runnable. That
	 * Runnable checks the activity again because the fragment can detach before it runs.
	 */
	private void refreshStatus() {		
		Activity activity = this.getActivity();
		if(activity == null){
			return;
		}
		if (isFeatureEnable()) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					final Activity activity = DeviceProtectionFragment.this.getActivity();
					if (activity == null) {
						return;
					}
					// Starts as Safe. Each later check may overwrite the level and summary, so the
					// last check that applies decides what is shown.
					RiskLevel level = RiskLevel.Safe;
					String summary = null;
					int colorId = R.color.text_safe;
					if(WSFeatureConfig.ETrack_Location.isEnabled(activity) || WSFeatureConfig.ETrack_SIM.isEnabled(activity)) {
						PolicyManager policyManager = PolicyManager.sharedInstance(activity);
						boolean isTablet = policyManager.isTablet();
						boolean isRestrictedCountry = WSConfigManager.isRestrictedCountry(activity);
						// The buddy summary applies only to phones outside restricted countries. A
						// count of 0 or less gives Reminding with the plural text, 1 gives Safe
						// with the singular text, and for example 3 gives Safe with "3" and the
						// plural text.
						if ((!isTablet) && (!isRestrictedCountry )) {
							int buddyCount = policyManager.getBuddyCount();							
							if (buddyCount <= 0) {
								level = RiskLevel.Reminding;
								colorId = R.color.text_reminder;
				    			String resStr = activity.getString(R.string.ws_dp_state_buddy);
				    			String[] placeHolderTexts = { String.valueOf(buddyCount), activity.getString(R.string.ws_dp_state_buddy_more) };
				    			resStr = StringUtils2.formatPlaceholders(resStr, placeHolderTexts);
				    			// The mask drops the alpha byte, so %06X prints six hex digits for
				    			// the HTML color: 0xFF00AA00 becomes "00AA00".
				    			summary = String.format("<font color=\"#%06X\">%s</font>", activity.getResources().getColor(colorId) & 0xFFFFFF, 
				    					resStr);				    			
				    		} else if (buddyCount == 1){
				    			level = RiskLevel.Safe;
								colorId = R.color.text_safe;
				    			String resStr = activity.getString(R.string.ws_dp_state_buddy);
				    			String[] placeHolderTexts = { String.valueOf(buddyCount), activity.getString(R.string.ws_dp_state_buddy_one) };
				    			resStr = StringUtils2.formatPlaceholders(resStr, placeHolderTexts);
				    			summary = String.format("<font color=\"#%06X\">%s</font>", activity.getResources().getColor(colorId) & 0xFFFFFF, 
				    					resStr);
				    		} else {
				    			level = RiskLevel.Safe;
								colorId = R.color.text_safe;
				    			String resStr = activity.getString(R.string.ws_dp_state_buddy);
				    			String[] placeHolderTexts = { String.valueOf(buddyCount), activity.getString(R.string.ws_dp_state_buddy_more) };
				    			resStr = StringUtils2.formatPlaceholders(resStr, placeHolderTexts);
				    			summary = String.format("<font color=\"#%06X\">%s</font>", activity.getResources().getColor(colorId) & 0xFFFFFF,
				    					resStr);
				    		}							
						}						
					}
					
					boolean featureFlag = false;
					// Applies only when location tracking is enabled and the device has GPS. GPS
					// off forces Reminding. GPS on replaces the summary only while the level is
					// still Safe, so an earlier buddy reminder stays.
					if(WSFeatureConfig.ETrack_Location.isEnabled(activity) && CommonPhoneUtils.hasGpsFeature(activity)) {
						if(!isGpsEnabled()){
							level = RiskLevel.Reminding;
							colorId = R.color.text_reminder;
							summary = String.format("<font>%s</font><font color=\"#%06X\">%s</font>", 
								activity.getString(R.string.ws_dp_state_gps_prefix), 
								activity.getResources().getColor(colorId) & 0xFFFFFF, activity.getString(R.string.state_off));
						} else if (level == RiskLevel.Safe) {
							summary = String.format("<font>%s</font><font color=\"#%06X\">%s</font>", 
								activity.getString(R.string.ws_dp_state_gps_prefix), 
								activity.getResources().getColor(colorId) & 0xFFFFFF, activity.getString(R.string.state_on));
						}
					}
					
					if(WSFeatureConfig.ELock_Device.isEnabled(activity)) {
						// The label prefix depends on whether the config uses the older
						// device-administrator wording.
						final int deviceAdminTextId = (ConfigManager.getInstance(activity).isOldDeviceAdministrator()) ? R.string.ws_dp_state_deviceadmin_prefix : R.string.ws_dp_state_uninstall_protection_prefix;
						// The admin check runs only on SDK 8 or later and when this config check
						// passes.
						if (CommonPhoneUtils.getSdkVersion(activity) >= 8 && ConfigManager.getInstance(activity).ifAmazoncheckForKindleFireFirstGen()) {
							if (!DeviceManager2.getInstance((Context) activity).isAdminActive()) {
								// featureFlag stops the SIM check below from replacing the
								// admin-off reminder.
								featureFlag = true;
								level = RiskLevel.Reminding;
								colorId = R.color.text_reminder;
								summary = String.format("<font>%s</font><font color=\"#%06X\">%s</font>", 
									activity.getString(deviceAdminTextId), 
									activity.getResources().getColor(colorId) & 0xFFFFFF, activity.getString(R.string.state_off));
							} else if (level == RiskLevel.Safe) {							    
								summary = String.format("<font>%s</font><font color=\"#%06X\">%s</font>", 
									activity.getString(deviceAdminTextId),
									activity.getResources().getColor(colorId) & 0xFFFFFF, activity.getString(R.string.state_on));
							}
						}
					}
					
					// SIM tracking counts as off when the user has not approved SMS or SEND_SMS is
					// missing. Its "on" text appears only while Safe and when device lock is
					// disabled, so an admin summary is not replaced.
					if(WSFeatureConfig.ETrack_SIM.isEnabled(activity) && !featureFlag) {
						if(!PolicyManager.sharedInstance(activity).isSMSAprovedByUser()
								|| !PermissionUtil.hasSelfPermission(DeviceProtectionFragment.this.getActivity(), Manifest.permission.SEND_SMS)){
							level = RiskLevel.Reminding;
							colorId = R.color.text_reminder;
							summary = String.format("<font>%s</font><font color=\"#%06X\">%s</font>", 
								activity.getString(R.string.ws_main_dp_state_track_sim_prefix), 
								activity.getResources().getColor(colorId) & 0xFFFFFF, activity.getString(R.string.state_off));
						} else if (level == RiskLevel.Safe && !WSFeatureConfig.ELock_Device.isEnabled(activity)) {
							summary = String.format("<font>%s</font><font color=\"#%06X\">%s</font>", 
								activity.getString(R.string.ws_main_dp_state_track_sim_prefix), 
								activity.getResources().getColor(colorId) & 0xFFFFFF, activity.getString(R.string.state_on));
						}
					}
					
					if (summary == null) {
						DeviceProtectionFragment.this.setSummary(null);
					} else {
						// The summary is hidden while the tile is selected. setSelected refreshes
						// so it comes back once the tile is deselected.
						if (DeviceProtectionFragment.this.isSelected()) {
							DeviceProtectionFragment.this.setSummary(null);
						} else {
							DeviceProtectionFragment.this.setSummary(Html.fromHtml(summary));
						}
					}					
					DeviceProtectionFragment.this.setStatus(level);						
				}
			});
		} else {

			// Registration is read before posting, and the Runnable uses that value. Registered
			// users get super.onEnabledChanged(false) directly, because this class's override
			// would call refreshStatus again.
			final boolean isRegistered = User.getBoolean(activity, "user_registered");
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					final Activity activity = DeviceProtectionFragment.this.getActivity();
					if (activity == null) {
						return;
					}
					if (!isRegistered) {
						int colorId = R.color.text_reminder;
						String summary = String.format("<font color=\"#%06X\">%s</font>", activity
								.getResources().getColor(colorId) & 0xFFFFFF,
								activity.getString(R.string.activate_now));
						DeviceProtectionFragment.this.setSummary(Html.fromHtml(summary));
						DeviceProtectionFragment.this.setStatus(RiskLevel.Reminding);
					} else {
						DeviceProtectionFragment.super.onEnabledChanged(false);
					}
				}
			});
		}
	}

	private boolean isGpsEnabled() {
		// False when the device has no GPS, no location manager was obtained, or the GPS provider
		// is off.
		return CommonPhoneUtils.hasGpsFeature(getActivity()) && (locationManager != null) && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	@Override
	public void onClick(View v) {		
		if (User.getBoolean(this.getActivity(), "user_registered")) {
            super.onClick(v);
        } else {
            // open license activation screen if user is not registered
            Bundle attr = new Bundle();
            // For unregistered users, trigger id 1 and the post-activation action are placed in
            // mAttrExtras before the activation screen starts.
            attr.putInt("trigger_id", 1);
            attr.putString("action_after_activation", "mcafee.intent.action.main.lock");
            mAttrExtras = attr;
            startActivity(QuaveVexIntents.ACTIVATE_PHONE.toString());
        }
		// The click is reported whether or not the user is registered.
		reportFindDeviceClick();
	}

	@Override
	protected void onEnabledChanged(boolean enabled) {
		super.onEnabledChanged(enabled);
		this.refreshStatus();
	}

	@Override
	public void onGpsStatusChanged(int event) {
		// Only started, stopped and first-fix events refresh the tile. Other GPS events are
		// ignored.
		switch (event) {
			case GpsStatus.GPS_EVENT_STARTED:
			case GpsStatus.GPS_EVENT_STOPPED:
			case GpsStatus.GPS_EVENT_FIRST_FIX:
				this.refreshStatus();
				break;
		}
	}

	@Override
	protected void onInitializeAttributes(Context context) {
		super.onInitializeAttributes(context);
		// The location manager is fetched here so it exists before onStart and onResume try to add
		// the GPS listener.
		this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		this.mAttrFeature = context.getString(R.string.feature_dp_mainpage);
		this.mAttrIcon = R.drawable.ic_dp_watermark;
		this.mAttrTitle = context.getText(R.string.ws_missing_device_title);
		// Selecting the tile opens the fragment class named here.
		this.mAttrFragmentClass = "com.ixsarix.fragments.MissingDeviceFragment";
	}

	@Override
	public void onResume() {
		super.onResume();
		// When the activation UU state is 2 and all three permissions are held, the UU is sent and
		// SmsAndConnectionService is started with the SIM-state-changed intent.
		if (StateManager.getInstance(getContext()).getActivationUUState() == 2 && hasRequiredPermissions(getContext())) {
			ActivationManager.getInstance(getContext()).sendUUToServer(false);
			Intent intent = QuaveVexIntents.ACTION_SIM_STATE_CHANGED.createIntent(getContext());
				intent.setClass(getContext(),SmsAndConnectionService.class);
			getContext().startService(intent);
		}
		if (this.locationManager != null) {
			try {
				// The GPS listener is added in both onStart and onResume. A SecurityException or
				// UnsupportedOperationException is only logged, which leaves updates to the
				// content observers.
				this.locationManager.addGpsStatusListener(this);
			} catch (final SecurityException | UnsupportedOperationException e) {
				Logger.warn("DeviceProtectionFragment", "", e);
			}
		}		
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		if (this.locationManager != null) {
			try {
				this.locationManager.addGpsStatusListener(this);
			} catch (final SecurityException | UnsupportedOperationException e) {
				Logger.warn("DeviceProtectionFragment", "", e);
			}
		}
		final Activity activity = this.getActivity();
		// Watches the location-providers setting always, the admin URI with descendants on SDK 8
		// or later, and the buddy URI with descendants on phones only. All three feed the same
		// observer.
		activity.getContentResolver().registerContentObserver(Settings.Secure.getUriFor(Settings.Secure.LOCATION_PROVIDERS_ALLOWED),
				false, this.settingsObserver);
		if (CommonPhoneUtils.getSdkVersion(activity) >= 8) {
			activity.getContentResolver().registerContentObserver(DeviceManager2.getInstance((Context) activity)
							.getAdminUri(), true, this.settingsObserver);
		}
		if (!PolicyManager.sharedInstance(activity).isTablet()) {
			activity.getContentResolver().registerContentObserver(PolicyManager.sharedInstance(activity)
							.getBuddyUri(), true, this.settingsObserver);
		}
		// The provider.user storage carries user_registered. Its listener is removed again in
		// onStop.
		final Storage storage = new StorageManager(this.getActivity()).getStorage("provider.user");
		if (storage != null) {
			storage.registerOnStorageChangeListener(this.storageListener);
		}
		// An initial refresh brings the tile up to date without waiting for a change event.
		this.refreshStatus();
	}

	@Override
	public void onStop() {
		super.onStop();
		if (this.locationManager != null) {
			try {
				this.locationManager.removeGpsStatusListener(this);
			} catch (UnsupportedOperationException e) {
				// Android 12 and later refuse GpsStatus listeners to apps targeting it: none was added
			}
		}
		final Activity activity = this.getActivity();
		// unregisterContentObserver removes every registration of this observer, whichever URIs it
		// was registered on.
		activity.getContentResolver().unregisterContentObserver(this.settingsObserver);
		if (CommonPhoneUtils.getSdkVersion(activity) >= 8) {
			activity.getContentResolver().unregisterContentObserver(this.settingsObserver);
		}
		if (!PolicyManager.sharedInstance(activity).isTablet()) {
			activity.getContentResolver().unregisterContentObserver(this.settingsObserver);
		}
		final Storage storage = new StorageManager(this.getActivity()).getStorage("provider.user");
		if (storage != null) {
			storage.unregisterOnStorageChangeListener(this.storageListener);
		}
	}

	@Override
	public void setSelected(boolean selected) {
		super.setSelected(selected);
		// Refreshing is needed because the summary is shown or hidden depending on selection.
		this.refreshStatus();
	}


}
