/*
 * Runs a silent background registration for a Credential. It checks device and policy gates,
 * validates PIN, email and MSISDN, and records EULA acceptance. It then passes JSON registration
 * data to BackgroundRegistrationImpl while holding a partial wake lock. A static lock runs calls
 * from all instances one at a time, and any exception yields UNKNOWN with the wake lock released.
 */
package com.zenrivio.oobe;

import android.content.Context;
import android.os.PowerManager;
import android.util.Log;

import com.intel.android.log.Logger;
import com.zenrivio.oobe.BackgroundRegistrationError.ResultCode;
import com.zenrivio.oobe.storage.OOBEConfigManager;
import com.zenrivio.registration.storage.RegPolicyManager;
import com.ixsarix.utils.CommonPhoneUtils;
import com.ixsarix.utils.StringUtils2;

import org.json.JSONObject;

class SilentActivation {
	private static final String TAG = "IntentAdapter";
	private static final  Object mSyncObj = new Object();
	private final Context mContext;

	public SilentActivation(Context context) {
		mContext = context.getApplicationContext();
	}
	
	/**
	 * Gates are checked in order and the first failure wins: unsupported tablet, export not
	 * allowed, invalid MCC/MNC, background registration running, already activated. For example,
	 * an activated tablet without tablet support gets TABLET_NOT_SUPPORTED.
	 */
	private ResultCode isRegistrationAllowed(){
		ResultCode lResultCode = ResultCode.SUCCESS;
		if(true == CommonPhoneUtils.isTablet(mContext) &&
			!OOBEConfigManager.getInstance(mContext).isTabletSilentActivationSupported()){
			Logger.debug(TAG, "startBGRegistartion blocked for tablet");
			lResultCode = ResultCode.TABLET_NOT_SUPPORTED;
		}else if(!CommonPhoneUtils.isExportAllowed(mContext)){
			Logger.debug(TAG, "startBGRegistartion blocked for export compliant country");
			lResultCode = ResultCode.ERROR_EXPORT_COMPLIANT;
		}else if(!CommonPhoneUtils.isValidMccMnc(mContext)){
			Logger.debug(TAG, "startBGRegistartion not a valid mcc/mnc");
			lResultCode = ResultCode.ERROR_MCC_MNC_BLOCK;
		}else if(true == RegPolicyManager.getInstance(mContext).isBackgroundReg()){
			Logger.debug(TAG, "startBGRegistartion registration already in progress");
			lResultCode = ResultCode.REG_IN_PROGRESS;
		}else if(true == RegPolicyManager.getInstance(mContext).isActivated()){
			Logger.debug(TAG, "startBGRegistartion user already registered");
			lResultCode = ResultCode.ALREADY_REGISTERED;
		}else if(Logger.isLoggable(TAG, Log.DEBUG)){
			Logger.debug(TAG, "isRegAllowed lResultCode:" + lResultCode);
		}
		return lResultCode;
	}

	/**
	 * Valid only when the string parses as an int and has exactly six characters. "123456" passes,
	 * while "12345" and "12a456" fail; "-12345" also passes, since it is six characters and
	 * parses.
	 */
	private boolean isValidPIN(String pin) {
		boolean valid = false;
		if (!RegUtils.isEmpty(pin)) {
			try {
				Integer.parseInt(pin);
				if (pin.length() == 6) {
					valid = true;
				}
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
		Logger.debug(TAG, "validatePIN end :" + valid);
		return valid;
	}

	/**
	 * Checks PIN, then email, then MSISDN and returns the first error found.
	 */
	private ResultCode validateData(String msisdn, String pin, String email){
		Logger.debug(TAG, "validateData called");
		ResultCode lReturnVal = ResultCode.SUCCESS;
		if (!isValidPIN(pin)) {
			lReturnVal = ResultCode.ERROR_PIN;
		}else if (!StringUtils2.isValidEmail(email)) {
				lReturnVal = ResultCode.ERROR_EMAIL;
		}else if (RegUtils.isEmpty(msisdn)) {
			lReturnVal = ResultCode.ERROR_MSISDN;
		}else {
			CommonPhoneUtils.normalizeMsisdn(mContext,
					msisdn);
		}
		Logger.debug(TAG, "validateData end :" + lReturnVal);
		return lReturnVal;
	}

	public ResultCode startOOBERegistartion(Credential credential) {
		Logger.debug(TAG, "startBGRegistartion called");
		
		ResultCode lResultCode = ResultCode.UNKNOWN;
		PowerManager.WakeLock lWklock = null;
		try {
			// The lock is static, so calls through separate instances never overlap.
			synchronized (mSyncObj) {
				lResultCode = isRegistrationAllowed();
				if(ResultCode.SUCCESS == lResultCode){
					// The JSON is built before validation; if it throws, the catch below turns
					// that into UNKNOWN.
					JSONObject lRegData = credential.ToJson(mContext);

					lResultCode = validateData(credential.getMsisdn(), credential.getPin(), credential.getEmail());
					if(lResultCode == ResultCode.SUCCESS){
						RegUtils.setEulaAccepted(mContext);
						
						// Keep the CPU awake while the registration runs
						PowerManager pwrmgr = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
						// A partial wake lock keeps the CPU running even with the screen off.
						lWklock = pwrmgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "AutoLogin");

						lWklock.acquire();

						if(Logger.isLoggable(TAG, Log.DEBUG)){
							Logger.debug(TAG, "startRegistartion lRegData");
						}
						BackgroundRegistrationImpl lImpl = new BackgroundRegistrationImpl(mContext);
						
						lResultCode = lImpl.startRegistartion(lRegData);
					}
				}
			}
		} catch (Exception e) {
			Logger.warn(TAG, "startOOBERegistartion: ", e);
			lResultCode = ResultCode.UNKNOWN;
		} finally {
			// Runs on success, on error codes and on exceptions; isHeld avoids releasing a lock
			// that was never acquired.
			if (lWklock != null && lWklock.isHeld()) {
				lWklock.release();
			}
		}
		
		if(Logger.isLoggable(TAG, Log.DEBUG)){
			Logger.debug(TAG, "startBGRegistartion lResultCode:" + lResultCode);
		}
		return lResultCode;
	}
}
