/*
 * Exposes a bound AIDL registration entry point that checks the caller's signature and lets one
 * call run at a time. It then settles EULA acceptance and either registers in the background with
 * supplied credentials, opens a foreground activation screen, or starts dynamic branding and
 * schedules a deferred-registration check. Static fields guarded by mSync hold the busy flags, the
 * pending credential and the result that activities hand back. startForegroundRegistration and
 * startEulaAndWait block the binder thread until setResultCode or setResultCodeAndWait clears
 * waitForResult. onUnbind clears isProcessing and wakes any thread parked in setResultCodeAndWait.
 */
package com.zenrivio.oobe;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.intel.android.log.Logger;
import com.intel.android.service.ServiceManager;
import com.zenrivio.activation.DeferredRegistrationCheckReminder;
import com.zenrivio.activation.WelcomeActivity;
import com.zenrivio.app.InternalIntent;
import com.zenrivio.license.LicenseManagerDelegate;
import com.zenrivio.oobe.BackgroundRegistrationError.ResultCode;
import com.zenrivio.oobe.aidl.IMMSOOBERegistration;
import com.zenrivio.oobe.aidl.RegResult;
import com.zenrivio.oobe.storage.OOBEConfigManager;
import com.zenrivio.schedule.DailyTrigger;
import com.zenrivio.schedule.ScheduleManagerDelegate;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.ConfigManager.Configuration;
import com.zenrivio.wsstorage.StateManager;
import com.ixsarix.utils.QuaveVexIntents;

public final class OOBEService extends Service {
	private static final String TAG = "OOBEService";
	/**
	 * Monitor for the busy flags and the result handshake; it is also the object waitForResult()
	 * waits on and the setters notify.
	 */
	private static Object mSync = new Object();
	/**
	 * Used only as a monitor: setResultCodeAndWait waits on it and onUnbind notifies it.
	 */
	private static Object mProcessEnd = new Object();
	/**
	 * True while an admitted initiateRegistration call runs; retrieveRegData exposes the
	 * credential only while it is set.
	 */
	private static boolean isProcessing = false;
	/**
	 * Set true just before an activity is launched, cleared by setResultCode or
	 * setResultCodeAndWait; waitForResult() spins on it.
	 */
	private static boolean waitForResult = false;
	private static ResultCode mResultCode = ResultCode.UNKNOWN;
	private static Credential mCredential = null;
	/**
	 * Checked after isProcessing, so it yields REG_IN_PROGRESS; other code can set it through
	 * setRegInProgress.
	 */
	private static boolean mRegInProgress = false;

	@Override
	public IBinder onBind(Intent intent) {
		if (Logger.isLoggable(TAG, Log.DEBUG)) {
			Logger.debug(TAG, "onBind");
		}
		// Every bind gets the same stub instance.
		return mIMMSOOBERegistration;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Once the client disconnects, a new call can be admitted and retrieveRegData returns
		// null.
		synchronized (mSync) {
			isProcessing = false;
		}
		synchronized (mProcessEnd) {
			// Lets setResultCodeAndWait return at once instead of after its one-second timeout.
			mProcessEnd.notifyAll();
		}
		return super.onUnbind(intent);
	}

	/**
	 * Runs on a binder thread and can block while the EULA or activation screens are open, so the
	 * caller receives the final result synchronously.
	 */
	public IMMSOOBERegistration.Stub mIMMSOOBERegistration = new IMMSOOBERegistration.Stub() {
		@Override
		public RegResult initiateRegistration(Bundle registrationParam) {
			OOBEService service = OOBEService.this;

			boolean isSilent;
			if (Logger.isLoggable(TAG, Log.DEBUG)) {
				Logger.debug(TAG, "initiateRegistration called");
			}
			ResultCode rc = ResultCode.UNKNOWN;

			boolean isEulaAccepted;
			// A null bundle or a failed signature check skips all work and returns UNKNOWN.
			if (registrationParam != null) {
				String signature = registrationParam.getString("KEY");
				if (!OOBEAuth.verify(service, getCallingUid(), signature)) {
					Logger.debug(TAG, "Verification failed.");
				} else {
					// Test and set happen under one lock, so of two concurrent calls only one is
					// admitted and the other gets ERROR_PREVIOUS_CALL_RUNNING.
					synchronized (mSync) {
						if (isProcessing) {
							rc = ResultCode.ERROR_PREVIOUS_CALL_RUNNING;
						} else if (mRegInProgress) {
							rc = ResultCode.REG_IN_PROGRESS;
						} else {
							isProcessing = true;
							mRegInProgress = true;
						}
					}

					// Only the call that claimed both flags reaches here, and it clears them again
					// below.
					if (rc == ResultCode.UNKNOWN) {
						// Wait until the service framework has finished initializing
						ServiceManager.getInstance(getApplicationContext()).waitInitialization();

						ConfigManager cfg = ConfigManager
								.getInstance(service);
						// With no ConfigManager, rc stays UNKNOWN, but the flags are still
						// cleared.
						if (cfg != null) {
							boolean forceReg = cfg
									.getBooleanConfig(Configuration.FORCE_REGISTRATION);

							processOobeFlag(registrationParam);

							isEulaAccepted = registrationParam.getBoolean(
									"EULA_ACCEPTED", false);

							// An explicit IS_SILENT in the bundle overrides the stored
							// silent-registration setting.
							if (registrationParam.containsKey("IS_SILENT")) {
								isSilent = registrationParam.getBoolean(
										"IS_SILENT", false);
							} else {
								isSilent = OOBEConfigManager.getInstance(
										getApplicationContext())
										.isSilentRegistration();
							}

							// Acceptance from the bundle or from an earlier run is persisted, so
							// later calls skip the EULA screen.
							if (isEulaAccepted || RegUtils.isEulaAccepted(service)) {
								RegUtils.setEulaAccepted(service);
								mCredential = constructRegParam(registrationParam);
								rc = doRegistration(forceReg, isSilent);
							} else {
								if (isSilent) {
									if (Logger.isLoggable(TAG, Log.DEBUG)) {
										Logger.debug(TAG, "Eula is not accepted, return error");
									}
									// A silent call cannot show the EULA, so it fails here.
									rc = ResultCode.ERROR_MMS_EULA_NOT_ACCEPTED;
								} else {
									// The EULA flow's code is returned only if acceptance is still
									// missing afterwards; otherwise doRegistration's result
									// replaces it.
									rc = startEulaAndWait(service);
									if (RegUtils.isEulaAccepted(service)) {
										rc = ResultCode.UNKNOWN;
										RegUtils.setEulaAccepted(service);
										mCredential = constructRegParam(registrationParam);
										rc = doRegistration(forceReg,
												isSilent);
									}
								}
							}
						}

						synchronized (mSync) {
							isProcessing = false;
							mRegInProgress = false;
						}
					}
				}
			}
			// Code and description both come from rc, so a rejected signature reports UNKNOWN.
			RegResult result = new RegResult();
			result.setResultCode(rc.getResultcode());
			result.setResultDesc(rc.getResultcodeDesc());

			if (Logger.isLoggable(TAG, Log.DEBUG)) {
				Logger.debug(TAG, "OOBE returns " + result.getResultDesc());
			}

			return result;
		}
	};

	/**
	 * Returns null unless email and PIN are non-empty and at least one of password, activation
	 * code or serial key is; MSISDN is optional. For example, email, PIN and serial key give a
	 * Credential, while email and PIN alone give null, which doRegistration turns into a
	 * foreground screen or ERROR_INVALID_DATA.
	 */
	private Credential constructRegParam(Bundle registrationParam) {
		String activationCode = registrationParam
				.getString("ACTIVATION_CODE");
		String serialKey = registrationParam.getString("SERIAL_KEY");
		String email = registrationParam.getString("EMAIL");
		String password = registrationParam.getString("PASSWORD");
		String msisdn = registrationParam.getString("MSISDN");
		String pin = registrationParam.getString("PIN");

		if (TextUtils.isEmpty(email)
				|| TextUtils.isEmpty(pin)
				|| (TextUtils.isEmpty(password)
						&& TextUtils.isEmpty(activationCode) && TextUtils
						.isEmpty(serialKey))) {
			return null;
		}

		return new Credential(email, password, msisdn, pin, activationCode,
				serialKey);
	}

	/**
	 * Verifies first. On success it resets retry data, stores the full credential and registers.
	 * On failure it stores only email and MSISDN, dropping the password, PIN and codes.
	 */
	private ResultCode doBackgroundRegistration(Credential cred) {
		ResultCode lResultCode = ResultCode.UNKNOWN;

		OOBERegManager manager = OOBERegManager.getInstance(this);
		lResultCode = manager.verifyCredential(cred);
		if (lResultCode == ResultCode.SUCCESS) {
			manager.resetRetryData();
			manager.saveCredentialsToPreferenceFile(cred);
			lResultCode = manager.doBackgroundRegistration(cred);
		} else {
			manager.saveCredentialsToPreferenceFile(new Credential(
					cred.getEmail(), null, cred.getMsisdn(), null, null, null));
		}

		return lResultCode;
	}

	/**
	 * Records subscription information that ends at Long.MAX_VALUE and starts now. Then, if a
	 * positive expiry-day count is configured, it schedules a daily check under a fixed key.
	 */
	private void doDeferredRegistration(Context context) {
		ConfigManager cfg = ConfigManager.getInstance(context);
        
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
        	Logger.debug(TAG, "new LicenseManagerDelegate(activity).getSubscriptionType(): "
                    + new LicenseManagerDelegate(context).getSubscriptionType());
        }
        
        long timeInFuture = System.currentTimeMillis();
        // Milliseconds left until Long.MAX_VALUE; dividing by 86400000 (milliseconds per day)
        // gives the day count passed below.
        long remainingTimeInMillis = Long.MAX_VALUE - timeInFuture;

        cfg.setSubscriptionInformation(5,
                (int) (remainingTimeInMillis / 86400000L),
                Long.MAX_VALUE, timeInFuture, true);
        
        int days = cfg.getIntegerConfig(Configuration.DEFERRED_REGISTRATION_EXPIRE_DAY);
        
        // A zero or negative configured value schedules no check.
        if (days > 0) {
            DailyTrigger trigger = new DailyTrigger(days, 0L);
            ScheduleManagerDelegate scheduleManager = new ScheduleManagerDelegate(
                    context);

            scheduleManager.set(
                    "mfe.schedule.deferred.registration.check", trigger,
                    new DeferredRegistrationCheckReminder());

            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.debug(TAG, "schedule: " + trigger);
            }
        }
        
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.debug(TAG, "days: " + days);
        }
	}

	/**
	 * If forceReg is false, MMS initiation runs. If it is true: no credential gives a foreground
	 * screen when not silent and ERROR_INVALID_DATA when silent; a credential that is silent or
	 * has an activation code or serial key registers in the background; anything else, such as
	 * email, PIN and password in a non-silent call, shows the foreground screen.
	 */
	private ResultCode doRegistration(boolean forceReg, boolean isSilent) {
		ResultCode lResultCode = ResultCode.UNKNOWN;
		if (forceReg) {
			if (mCredential == null) {
				if (!isSilent) { // no credentials, show foreground reg
					lResultCode = startForegroundRegistration(this);
				}

				if (isSilent) {// silent registration requested without proper
								// data
					lResultCode = ResultCode.ERROR_INVALID_DATA;
				}
			} else if (isSilent || !TextUtils.isEmpty(mCredential.getActivationCode())
                    || !TextUtils.isEmpty(mCredential.getSerialKey())) {
				if (Logger.isLoggable(TAG, Log.DEBUG)) {
					Logger.debug(TAG,
							"is silent registration, do background registration now");
				}
				lResultCode = doBackgroundRegistration(mCredential);
			} else { // show foreground reg
				lResultCode = startForegroundRegistration(this);
			}
		} else {
			lResultCode = initiateMMS();
		}
		return lResultCode;
	}

	private ResultCode initiateMMS() {
		ResultCode resultCode = ResultCode.SUCCESS;
        LicenseManagerDelegate licenseManager = new LicenseManagerDelegate(
                this);
        int type = licenseManager.getSubscriptionType();
        // Only subscription type 0 starts branding; any other type returns
        // ERROR_ALREADY_ACTIVATED.
        if (type == 0) // start dynamic branding
        {
			BackgroundDynamicBranding branding = BackgroundDynamicBranding
					.getInstance(this);
			
			resultCode = branding.startDynamicBranding();
			// Deferred registration is set up only after branding reports SUCCESS.
			if (resultCode == ResultCode.SUCCESS) {
				doDeferredRegistration(this);
			}
        } else {
            resultCode = ResultCode.ERROR_ALREADY_ACTIVATED;
        }
        return resultCode;
	}

	public static boolean isOOBETriggerred() {
		synchronized (mSync) {
			return isProcessing;
		}
	}

	/**
	 * Both keys default to true, so a bundle without them gives 3; AP only gives 2 and VSM only
	 * gives 1.
	 */
	private void processOobeFlag(Bundle bundle) {
		boolean enableInitialScanForAP = bundle.getBoolean(
				"ENABLE_AP_INITIAL_SCAN", true);
		boolean enableInitialScanForVSM = bundle.getBoolean(
				"ENABLE_VSM_INITIAL_SCAN", true);
		int initOobeFlags = 0;
		if (enableInitialScanForAP) {
			initOobeFlags |= 2;
		}
		if (enableInitialScanForVSM) {
			initOobeFlags |= 1;
		}
		StateManager.getInstance(this).setOOBEFlags(initOobeFlags);
	}

	public static Credential retrieveRegData() {
		synchronized (mSync) {
			// Returns null whenever no call is admitted, and also when constructRegParam rejected
			// the bundle.
			return isProcessing ? mCredential : null;
		}
	}

	public static void setRegInProgress(boolean val) {
		synchronized (mSync) {
			mRegInProgress = val;
		}
	}

	/**
	 * Called by the launched activity to hand back its outcome; clearing the flag and notifying
	 * releases the thread in waitForResult().
	 */
	public static void setResultCode(ResultCode code) {
		synchronized (mSync) {
			mResultCode = code;
			waitForResult = false;
			mSync.notifyAll();
		}
	}

	/**
	 * Also waits up to one second on mProcessEnd, or less if onUnbind notifies it; an interrupt
	 * ends the wait quietly.
	 */
	public static void setResultCodeAndWait(ResultCode code) {
		synchronized (mSync) {
			mResultCode = code;
			waitForResult = false;
			mSync.notifyAll();
		}

		synchronized (mProcessEnd) {
			try {
				mProcessEnd.wait(1000l);
			} catch (InterruptedException intExp) {
			}
		}
	}

	private void waitForResult() {
		synchronized (mSync) {
			// The loop re-checks the flag, so a spurious wakeup or a logged interrupt does not end
			// the wait early.
			while (waitForResult) {
				try {
					mSync.wait();
				} catch (InterruptedException e) {
					Logger.debug(TAG, "", e);
				}
			}
		}
	}

	private ResultCode startForegroundRegistration(Context context) {
		ResultCode ret = ResultCode.UNKNOWN;

		// Cleared so that a result from an earlier flow is not returned.
		mResultCode = ResultCode.UNKNOWN;

		Logger.debug(TAG, "show registration");
		Intent intent = InternalIntent.get(context,
				QuaveVexIntents.ACTIVATE_PHONE.toString());
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		// The flag is raised before startActivity; if it were raised afterwards, a quickly posted
		// result would be overwritten and the wait would never end.
		synchronized (mSync) {
			waitForResult = true;
		}
		context.startActivity(intent);

		waitForResult();
		ret = mResultCode;

		if (ret == ResultCode.SUCCESS) {
			// bit 1: VSM initial scan, bit 2: AP initial scan
			int initOobeFlags = StateManager.getInstance(context).getOOBEFlags(3);
			StateManager.getInstance(context).setVSMInitialScanEnable(
					(initOobeFlags & 1) != 0);
			StateManager.getInstance(context).setAPInitialScanEnable(
					(initOobeFlags & 2) != 0);
		}
		return ret;
	}

	/**
	 * Same handshake with the welcome activity; the caller then re-checks whether the EULA was
	 * accepted.
	 */
	private ResultCode startEulaAndWait(Context context) {
		mResultCode = ResultCode.UNKNOWN;
		synchronized (mSync) {
			waitForResult = true;
		}
		Intent intent = new Intent(context, WelcomeActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
		waitForResult();

		return mResultCode;
	}
}
