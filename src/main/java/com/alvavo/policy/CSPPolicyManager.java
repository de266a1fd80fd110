/*
 * Stores CSP and CDC policy values (client id, CDC-initialized flag, enrollment status, GetAppInfo
 * retries and service discovery URLs) under fixed keys, using the typed policy getters and setters
 * from StateManager. getPolicyManager lazily creates one process-wide instance and gives it the
 * application context. On creation it also calls generateKey and assigns a new DBAdapter to the
 * static StateManager.db. Later calls only fill in a missing context.
 */
package com.alvavo.policy;

import android.content.Context;

import com.intel.android.log.Logger;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.DBAdapter;
import com.zenrivio.wsstorage.StateManager;

public final class CSPPolicyManager extends StateManager {
	private final static String POLICY_CLIENT_ID = "CSP_CLIENT_ID";
	private final static String POLICY_CDC_INITIALIZE_STATUS = "CDC_INITIALIZE_STATUS";
	private final static String POLICY_ENROLLMENT_DATA_STATUS = "CSP_SET_ENROLLMENT_DATA_STATUS";
	private final static String POLICY_CSP_GETAPPINFO_RETRIES_LEFT = "CSP_GETAPPINFO_RETRIES_LEFT";
	private static final String POLICY_CSP_SERVICE_DISCOVERY_URLS = "CSP_SERVICE_DISCOVERY_URLS";

	/**
	 * This instance is shared by every caller and is created only inside the synchronized
	 * getPolicyManager.
	 */
	private static CSPPolicyManager instance = null;

	public String getClientId() {
		return getStringPolicy(POLICY_CLIENT_ID, "");
	}

	public void setGetAppInfoRetriesLeft(int retriesLeft) {
		setIntPolicy(POLICY_CSP_GETAPPINFO_RETRIES_LEFT, retriesLeft);
	}

	public void setClientId(String cliendid) {
		setStringPolicy(POLICY_CLIENT_ID, cliendid);
	}

	/**
	 * Set the status of set enrollment data.
	 */
	public void setEnrollmentDataStatus(boolean status) {
		setBooleanPolicy(POLICY_ENROLLMENT_DATA_STATUS, status);
	}

	/**
	 * Get the number of retries left for GetAppInfo to succeed
	 * 
	 * @return number of retries left
	 */
	public int getAppInfoRetriesLeft() {
		// When no value is stored, the default comes from ConfigManager's GetAppInfo retry
		// default.
		return getIntPolicy(POLICY_CSP_GETAPPINFO_RETRIES_LEFT, ConfigManager
				.getInstance(mContext).getCSPGetAppInfoRetryDefaultNumber());
	}

	public void setServiceDiscoveryUrls(String burls) {
		setStringPolicy(POLICY_CSP_SERVICE_DISCOVERY_URLS, burls);
	}

	private CSPPolicyManager(Context context) {
		super();
		Logger.d("PolicyManager", "init CSPPolicyManager");
		// The returned instance is discarded, so only the call's effect on StateManager is kept.
		StateManager.getInstance(context.getApplicationContext());
	}

	public static synchronized CSPPolicyManager getPolicyManager(Context context) {
		if (instance == null) {
			instance = new CSPPolicyManager(context);
			// mContext is set after construction and before generateKey, so key generation sees
			// the application context.
			instance.mContext = context.getApplicationContext();
			instance.generateKey();
			StateManager.db = new DBAdapter(context);
		} else {
			if (instance.mContext == null) {
				instance.mContext = context.getApplicationContext();
			}
		}
		return instance;
	}

	public void setCdcInitialized(boolean boo) {
		setBooleanPolicy(POLICY_CDC_INITIALIZE_STATUS, boo);
	}

	public boolean isCdcInitialized() {
		// Returns false when the flag has never been set.
		return getBooleanPolicy(POLICY_CDC_INITIALIZE_STATUS, false);
	}

	/**
	 * Returns the account id with "~" replaced by "-".
	 */
	@Override
	public String getEBizAccountID() {
		// Every "~" is replaced, so "a~b~c" becomes "a-b-c".
		return (super.getEBizAccountID().replace("~", "-"));
	}
}
