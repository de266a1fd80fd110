/*
 * Decides where start-up goes when this task fragment runs. With silent activation enabled, it may
 * trigger silent activation, then posts a delayed jump to the main screen. Otherwise the license
 * type, activation state and forced-registration flag decide between finishing quietly (setting up
 * an open-ended trial on first run) and opening the activation screen. Every call also starts a
 * background thread for phone tasks. hMessage links execute and onDestroy so that a pending jump
 * can be cancelled.
 */
package com.zenrivio.activation.fragments;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.intel.android.log.Logger;
import com.intel.android.concurrent.UiThreadUtils;
import com.zenrivio.activation.DeferredRegistrationCheckReminder;
import com.zenrivio.app.InternalIntent;
import com.zenrivio.fragment.toolkit.TaskFragment;
import com.zenrivio.license.LicenseManagerDelegate;
import com.zenrivio.registration.storage.RegPolicyManager;
import com.zenrivio.registration.utils.SilentRegUtils;
import com.zenrivio.schedule.DailyTrigger;
import com.zenrivio.schedule.ScheduleManagerDelegate;
import com.zenrivio.wsstorage.ConfigManager;
import com.ixsarix.utils.CommonPhoneUtils;
import com.ixsarix.utils.QuaveVexIntents;

public class ActivationCheckFragment extends TaskFragment {

	static final String TAG = "ActivationCheckFragment";
	
	/**
	 * Launch failures are only logged as warnings, so one bad intent cannot abort the surrounding
	 * flow.
	 */
	private final void startActivityNoThrow(Intent intent) {
		try {
			startActivity(intent);
		} catch (Exception e) {
		    Logger.warn(TAG, "startActivityNoThrow", e);
		}
	}
	/**
	 * Passes the stored EULA acceptance value and the SKU period in days to silent activation. The
	 * client update service starts only when CLU is enabled.
	 */
	private void startSilentActivationAndClu(){
		ConfigManager configManager = ConfigManager.getInstance(getActivity());
		SilentRegUtils.initiateSilentActivation(getActivity(),configManager.getStringConfig(ConfigManager.Configuration.EULA_ACCEPTED),(configManager.getIntegerConfig(ConfigManager.Configuration.SKU_TIMEPERIOD_DAYS))); 
		//Start CLU
		if(configManager.getBooleanConfig(ConfigManager.Configuration.CLU_ENABLED)) {
			Intent cluintent = QuaveVexIntents.CLIENT_UPDATE_TASK.getIntent(getActivity());
			getActivity().startService(cluintent);
		}
		
	}
	/**
	 * Runs silent activation only when the EULA is suppressed and not yet valid. A device whose
	 * EULA is already valid skips it.
	 */
	private void startSilentActivationIfEulaSuppressed(){
		ConfigManager configManager = ConfigManager.getInstance(getActivity());
		boolean isEulaSuppressed = configManager.isEulaSuppressed();
		boolean isEulaValid = configManager.isEulaValid();
		if( isEulaSuppressed && !isEulaValid){
			startSilentActivationAndClu();
		}

	}

	/**
	 * The pending delayed navigation, kept so onDestroy can remove it before it fires.
	 */
	private Runnable hMessage = null;

	/**
	 * @see com.zenrivio.fragment.toolkit.TaskFragment#execute()
	 */
	@Override
	public void execute() {
		Activity activity = getActivity();
		// it's possible that by the time this call is issued, the activity has already been destroyed
		if (activity != null) {
			boolean showRegistration = true;
			ConfigManager configureManager = ConfigManager.getInstance(activity);
			if(configureManager != null) {
				if(configureManager.isSilentActivationEnabled() ) {
					if(configureManager.isEulaSuppressed()){
						Logger.debug(TAG, "In EULA Suppressed");
						startSilentActivationIfEulaSuppressed();
					}
					// Two seconds after posting, opens the main screen single-top and finishes the
					// hosting activity. No registration screen is shown on this path.
					hMessage = new Runnable() {
						@Override
						public void run() {
							startActivityNoThrow(InternalIntent.get(getActivity(),
									"mcafee.intent.action.main")
									.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
							getActivity().finish();
						}
					};
					UiThreadUtils.postDelayed(hMessage, 2000L);
					showRegistration = false;
				}else{

					LicenseManagerDelegate licenseManagerDelegate = new LicenseManagerDelegate(
							activity);
					int licenseType = licenseManagerDelegate.getSubscriptionType();
					if (Logger.isLoggable(TAG, Log.DEBUG)) {
						Logger.debug(TAG, "licenseType " + licenseType);
					}
					// License type 6 always leads to registration, ahead of the activation check.
					if (licenseType == 6) {
						showRegistration = true;
					} else {
						// Already activated: nothing to show, so the task just finishes.
						if (RegPolicyManager.getInstance(activity).isActivated()) {
							showRegistration = false;
							finish();
						} else {
							if (configureManager
									.getBooleanConfig(ConfigManager.Configuration.FORCE_REGISTRATION)) {
								showRegistration = true;
							} else {
								showRegistration = false;
								// set trial on first boot
								if (licenseType == 0) {
									// The trial runs to Long.MAX_VALUE. The duration is the whole
									// days between now and that end, at 86,400,000 ms per day.
									long now = System.currentTimeMillis();
									int duration = (int)((Long.MAX_VALUE - now) / 86400000L);

									ConfigManager.getInstance(activity).setSubscriptionInformation(
											5, 
											duration, 
											Long.MAX_VALUE,
											now, true);
									
									// Only a positive configured delay schedules the deferred
									// registration check; zero or negative skips scheduling.
									int registrationDelayDays = configureManager.getIntegerConfig(ConfigManager.Configuration.DEFERRED_REGISTRATION_EXPIRE_DAY);
									if(registrationDelayDays > 0){
										DailyTrigger dt = new DailyTrigger(registrationDelayDays, 0L);
										(new ScheduleManagerDelegate(activity)).set(
												"mfe.schedule.deferred.registration.check", dt, 
												new DeferredRegistrationCheckReminder());
										if (Logger.isLoggable(TAG, Log.DEBUG)) {
											Logger.debug(TAG, "schedule: " + dt);
										}
									}
								}
								finish();
							}
						}
					}
				}
			}
			if (showRegistration) {
				Logger.debug(TAG, "show registration");
				Intent intent = InternalIntent.get(activity, QuaveVexIntents.ACTIVATE_PHONE.toString());
				
				// Carries the OOBE flag from the launching intent to the activation screen; it
				// defaults to false when the extra is absent.
				final Intent currentActivityIntent = activity.getIntent();
				boolean bOOBEActivation = currentActivityIntent.getBooleanExtra(
						"IS_OOBE_ACTIVATION", false);
				if (Logger.isLoggable(TAG, Log.DEBUG)) {
					Logger.debug(TAG, "show registration isOOBE: " + bOOBEActivation);
				}
				
				if(currentActivityIntent != null && bOOBEActivation){
					intent.putExtra("IS_OOBE_ACTIVATION", true);		
				}

				startActivityNoThrow(intent);	
				activity.finish();

			}
		}
		(new Thread(new Runnable() {

			@Override
			public void run() {
				// Started on every execute call, even when the activity was already gone, so that
				// this work stays off the UI thread.
				CommonPhoneUtils.performBackgroundTasks(getActivity());
			}
		})).start();
	}
	
	@Override
	public void onDestroy() {
		// Removes the pending navigation so it cannot fire after this fragment is destroyed.
		if(hMessage != null) {
			UiThreadUtils.removeCallbacks(hMessage);
		}
		
		super.onDestroy();
	}
}
