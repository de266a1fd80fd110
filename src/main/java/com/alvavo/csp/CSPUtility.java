/*
 * Static entry points that each check through CSPPolicyManager that the EULA has been accepted,
 * prepare the environment once per process, then start one AsyncTask: initialize, get-app-info,
 * report-event or set-enrollment-data. When the check fails or the task cannot be started, the
 * entry point just logs and returns. getCulture and getPackageId build locale and package strings
 * that the event payloads reuse.
 */
package com.alvavo.csp;

import android.content.Context;
import android.text.TextUtils;

import com.intel.android.attributes.AttributesManager;
import com.intel.android.log.Logger;
import com.alvavo.csp.reportevent.CSPReportEventTask;
import com.alvavo.policy.CSPPolicyManager;
import com.zenrivio.csp.common.logging.LogUtils;
import com.zenrivio.csp.utils.EnvUtils;
import com.zenrivio.debug.DebugSettings;
import com.zenrivio.exceptions.UseConfigSpecificMethod;
import com.zenrivio.wsstorage.ConfigManager;
import com.ixsarix.utils.CommonPhoneUtils;

import java.util.Locale;

public class CSPUtility {

	private static final String TAG = "CSPUtility";
	/**
	 * Set on the first run of setupCSPEnvironment so that later calls skip the attribute lookup
	 * and the logging setup; volatile makes the write visible to other threads.
	 */
	private static volatile boolean sIsCSPEnvironmentInitialized = false;

	private static final String ATTRIBUTE_PATH = "isg.csp";
	private static final String ATTRIBUTE_SD_URL = "sd_url";

	public static void invokeCDCInitialize(Context mContext) {

		if (!CSPPolicyManager.getPolicyManager(mContext).hasEULABeenAccepted()) {
			Logger.debug(TAG, "invokecdcinit No eula");
			return;
		}

		// The environment is set up before the client ID check, so it happens even when that check
		// then stops the call.
		setupCSPEnvironment(mContext);

		try {
			CSPPolicyManager pm = CSPPolicyManager
					.getPolicyManager(mContext);
			// With no client ID, no task is started and the policy manager's initialized flag is
			// set to false.
			if (TextUtils.isEmpty(pm.getClientId())) {
				Logger.error(TAG,
						"CSP Client ID is empty, so cannot call CDCInitialize. ");
				pm.setCdcInitialized(false);
				return;
			}
			new CDCInitializeTask(mContext, null, Boolean.FALSE)
					.execute();
		} catch (Exception e) {
			Logger.debug(TAG, "Exception in starting intializeTask thread", e);
		}
	}

	public static void invokeGetAppInfo(Context mContext) {

		if (!CSPPolicyManager.getPolicyManager(mContext).hasEULABeenAccepted()) {
			Logger.debug(TAG, "invokegetap No eula");
			return;
		}

		setupCSPEnvironment(mContext);
		callGetAppInfoTask(mContext, "");
	}

	public static void invokeReportEvent(Context mContext, String param) {

		if (!CSPPolicyManager.getPolicyManager(mContext).hasEULABeenAccepted()) {
			Logger.debug(TAG, "invokereportevent No eula");
			return;
		}

		setupCSPEnvironment(mContext);

		try {
			new CSPReportEventTask(mContext, param, null, Boolean.FALSE)
					.execute();
		} catch (Exception e) {
			Logger.debug(TAG,
					"Exception in starting CSPReportEventTask thread", e);
		}
	}

	public static void invokeSetEnrollmentData(Context mContext) {

		if (!CSPPolicyManager.getPolicyManager(mContext).hasEULABeenAccepted()) {
			Logger.debug(TAG, "invokeSetEnrollmentData No eula");
			return;
		}

		setupCSPEnvironment(mContext);
		// The app id is read on the calling thread and handed to the task.
		String mCspAppId = ConfigManager.getInstance(mContext)
				.getCSPAppId();
		try {
			new CSPSetEnrollmentDataTask(mContext, null, mCspAppId, Boolean.FALSE).execute();
		} catch (Exception e) {
			Logger.debug(TAG,
					"Exception in starting setEnrollmentDataTask thread", e);
		}
	}

	private static void callGetAppInfoTask(Context mContext, String param) {
		try {
			new CSPGetAppInfoTask(mContext, param, null, "").execute();
		} catch (Exception e) {
			Logger.debug(TAG, "Exception in starting GetAppInfoTask thread",
					e);
		}
	}

	/**
	 * Language and country are joined with a hyphen: "en" with "US" gives "en-US", and an empty
	 * country leaves just "en".
	 */
	public static String getCulture() {
		String culture = "";
		String lang = Locale.getDefault().getLanguage();
		String country = Locale.getDefault().getCountry();
		if (country != null && !(country.length() == 0)) {
			lang = lang + "-";
			lang = lang + country;
		}
		culture = lang;
		return culture;
	}

	/**
	 * Falls back to CommonPhoneUtils when the config value is empty or the text "null", then keeps
	 * what lies after the first hyphen, up to the next comma. Example: "12-345,6" becomes "345,6"
	 * and then "345". With no hyphen, indexOf gives -1, so the start is 0 and the whole string is
	 * kept. A config error is logged and "" is returned.
	 */
	public static String getPackageId(Context context) {
		String packageId = "";
		try {
			packageId = ConfigManager.getInstance(context)
					.getConfig(ConfigManager.Configuration.AFFID_SKU_PAIR_UNIFIED).getValue();
			if (TextUtils.isEmpty(packageId)
					|| packageId.equalsIgnoreCase("null")) {
				packageId = CommonPhoneUtils.getAffIdSkuPair(context);
				if (packageId == null) {
					packageId = "";
				}
			}
			packageId = packageId
					.substring(packageId.indexOf("-") + 1, packageId.length());
			int commaIndex = packageId.indexOf(",");
			if (commaIndex >= 0) {
				packageId = packageId.substring(0, commaIndex);
			}
		} catch (UseConfigSpecificMethod e) {
			Logger.error(TAG, "Configuration error: " + e);
		}
		return packageId;
	}

	private static void setupCSPEnvironment(Context context) {
		// The flag is set before the work, so the setup is marked done even if a step below
		// throws.
		if (!sIsCSPEnvironmentInitialized) {
			sIsCSPEnvironmentInitialized = true;

			// Reads the sd_url attribute under isg.csp, which is null when absent; only a
			// non-empty value changes the environment.
			String envUrl = new AttributesManager(context).getAttributes(
					ATTRIBUTE_PATH).getString(ATTRIBUTE_SD_URL, null /*
																	 * Default
																	 */);

			if (!TextUtils.isEmpty(envUrl)) {
				Logger.debug(TAG, "Environment URL: " + envUrl);
				EnvUtils.setEnvironment(context, envUrl, true);
			}

			Logger.debug(
					TAG,
					"Debug enabled flag: "
							+ DebugSettings.getBoolean(context,
									"debuglog_enabled", false));
			Logger.debug(
					TAG,
					"Unsecured mode flag: "
							+ DebugSettings.getBoolean(context,
									"unsecured_mode", false));

			// CSP logging is switched on only when the debuglog_enabled debug setting is true.
			if (DebugSettings.getBoolean(context,
					"debuglog_enabled", false)) {
				Logger.debug(TAG, "Debug build. Switching on CSP logging.");
				LogUtils.setLoggingFlag(context, true, true);
			} else {
				Logger.debug(TAG, "Release build. Do not log anything.");
			}
		}
	}
}
