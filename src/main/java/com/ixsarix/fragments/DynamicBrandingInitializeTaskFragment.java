/*
 * Performs a one-time dynamic-branding setup and then finishes the task. execute checks the
 * policy's branding-done flag; if it is unset, it runs applyBranding on a background executor.
 * applyBranding calls the static initialize with the application context and, when the config's
 * isIntelBuild check passes, posts an update of the branding text view to the UI thread.
 * initialize reads the "branding.referrer" storage, copies the install id and EULA acceptance into
 * policy, forwards the force_tablet and force_phone values into config, and records the device
 * type. finish cancels the corrupt-settings notification when an activity is attached, then
 * delegates to the base class.
 */
package com.ixsarix.fragments;

import android.app.Activity;
import android.content.Context;
import android.widget.TextView;

import com.intel.android.concurrent.AsyncExecutor;
import com.intel.android.log.Logger;
import com.intel.android.storage.Storage;
import com.intel.android.storage.StorageManager;
import com.zenrivio.dynamicbranding.GPReferrerHandler;
import com.zenrivio.exceptions.UseConfigSpecificMethod;
import com.zenrivio.fragment.toolkit.TaskFragment;
import com.zenrivio.notificationtray.NotificationTray;
import com.zenrivio.resources.R;
import com.zenrivio.wsstorage.ConfigManager;
import com.ixsarix.dataStorage.PolicyManager;
import com.ixsarix.utils.CommonPhoneUtils;

public class DynamicBrandingInitializeTaskFragment extends TaskFragment {

	/**
	 * Until dynamic branding is marked done: copies the install-referrer values into policy and
	 * config, and records the device type.
	 */
	public static void initialize(Context context) {
			PolicyManager policy = PolicyManager.sharedInstance(context);
			ConfigManager configManager = ConfigManager.getInstance(context);
			
			// Everything below is skipped once branding is marked done, so later calls do nothing.
			// Nothing in this method sets that flag.
			if(!policy.isDynamicBrandingDone()) {
				Logger.debug(DYNA_BRANDING_TASK_FG, "reading Analytics file");
				Storage brandingStore = new StorageManager(context).getStorage("branding.referrer");
				// The campaign_name key gates only the install-id and EULA copy. The device-type
				// overrides below are read whether or not it is present.
				if(brandingStore.contains("campaign_name")) {
					// A missing iid is stored as the empty string.
					policy.setActivationInstallID(brandingStore.getString("iid",""));
					String eula_accept = brandingStore.getString("eula",null); 
					if (eula_accept != null)
					{
						// The match is case-sensitive, so only "true" or "1" counts; "True" leaves
						// the EULA flag untouched. Referral events are reported only on
						// acceptance.
						if (eula_accept.equals(Boolean.TRUE.toString()) || eula_accept.equals("1")){
							policy.setEULAAcceptance(true);
							GPReferrerHandler.reportReferalEvents(context);
						}
					}
				}
				// If setConfig throws UseConfigSpecificMethod, it is only logged. When that
				// happens on FORCE_TABLET, FORCE_PHONE is not written, but the device type below
				// is still recorded.
				try {
					if (brandingStore.contains("force_tablet")) {
						boolean isTablet = brandingStore.getBoolean("force_tablet", false);
						// Config stores the flag as its string form, "true" or "false". A stored
						// value that is absent from storage falls back to false.
						String forceTablet = String.valueOf(isTablet);
						configManager.setConfig(ConfigManager.Configuration.FORCE_TABLET, forceTablet);
					}
					if (brandingStore.contains("force_phone")) {
						boolean isPhone = brandingStore.getBoolean("force_phone", false);
						String forcePhone = String.valueOf(isPhone);
						configManager.setConfig(ConfigManager.Configuration.FORCE_PHONE, forcePhone);
					}
				} catch(UseConfigSpecificMethod ucsm) {
					Logger.debug(DYNA_BRANDING_TASK_FG, "setConfig", ucsm);
				}
				// The device type is written on every call made before branding is done, after any
				// config overrides above.
				if(CommonPhoneUtils.isTabletDevice(context)) {
					policy.setTablet();
				}
				else {
					policy.setPhone();
				}
				
			}
	}

	/**
	 * Called on the background executor from execute. It does nothing if the fragment has no
	 * activity.
	 */
	private void applyBranding() {
		final Activity act = getActivity();
		if(act != null) {
			Context context = act.getApplicationContext();
			ConfigManager configManager = ConfigManager.getInstance(context);
			initialize(context);

			// For Intel builds apply the branding
			if(configManager.isIntelBuild())
			{
				final TextView brandingView = (TextView)act.findViewById(R.id.branding);
				final String brandingText = act.getString(R.string.ws_branding_intel);
				// The view and text are fetched first so that the runnable only applies them. The
				// view changes are posted because this method runs off the UI thread.
				act.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// Passing 0 for all four resource ids clears every compound drawable,
						// leaving only the text.
						brandingView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
						brandingView.setText(brandingText);
						brandingView.setVisibility(TextView.VISIBLE);						
					}
					
				});
			}
		}
	}
	
	@Override
	public void execute() {

		PolicyManager policy = PolicyManager.sharedInstance(getActivity());
		// When branding is already done, the task finishes synchronously without a trip through
		// the executor.
		if (!policy.isDynamicBrandingDone()) {
			AsyncExecutor.execute(new Runnable() {

				@Override
				public void run() {
					applyBranding();
					// Runs on the executor thread after applyBranding, whether or not an activity
					// was attached.
					finish();
				}

			});
		} else {
			this.finish();
		}

	}

	@Override
	public void finish() {
		// Without an activity the notification is left alone, but super.finish still runs.
		Activity act = getActivity();
		if (act != null) {
			NotificationTray notifTray = NotificationTray.getInstance(act);
			notifTray.cancel(act.getResources().getInteger(
					R.integer.ws_ntf_corrupt_settings_id));
		}
		super.finish();
	}

	
	private static final String DYNA_BRANDING_TASK_FG = "DynamicBrandingTaskFragment";

}
