/*
 * Keeps a central protection status up to date for a registered user by watching three features:
 * web protection settings, app privacy configuration, and the virus scan engine's config, scan,
 * update and threat managers. initialize registers for license changes, loads the web settings and
 * then calls onLicenseChanged. That method recomputes the three static visibility flags, and
 * prepareForMonitoring then registers or unregisters this object's listeners for each feature to
 * match them. Most callbacks end by building an OverallStatusCommand from StatusUtils' current
 * codes and sending it. During a scan, removed() records threats in mActionThreat, and the scan's
 * onFinish counts, forwards and clears them.
 */
package com.zenrivio.sm;

import android.content.Context;
import android.util.AttributeSet;

import com.intel.android.concurrent.AsyncExecutor;
import com.intel.android.log.Logger;
import com.intel.android.storage.Storage;
import com.zenrivio.AppPrivacy.config.PrivacyConfigChangedListener;
import com.zenrivio.AppPrivacy.sdk.AppPrivacyMgr;
import com.zenrivio.android.mmssuite.SASettings;
import com.zenrivio.android.mmssuite.SAStorageAgent;
import com.zenrivio.component.Component;
import com.zenrivio.dsf.scan.core.InfectedObj;
import com.zenrivio.dsf.scan.core.ProgressReport;
import com.zenrivio.dsf.scan.core.ScanObj;
import com.zenrivio.dsf.scan.core.Threat;
import com.zenrivio.engine.UpdateProfile;
import com.zenrivio.license.LicenseManagerDelegate;
import com.zenrivio.license.LicenseObserver;
import com.zenrivio.mcs.engine.McsEngineUpdate;
import com.zenrivio.provider.User;
import com.zenrivio.resources.R;
import com.zenrivio.sm.commands.OverallStatusCommand;
import com.zenrivio.utils.LogUtils;
import com.zenrivio.utils.ScanUtils;
import com.zenrivio.vsm.cdw.VSMCDWObserver;
import com.zenrivio.vsm.config.VsmConfig;
import com.zenrivio.vsm.core.scan.VsmScanRequest;
import com.zenrivio.vsm.sdk.DeviceScanMgr;
import com.zenrivio.vsm.sdk.McsUpdateMgr;
import com.zenrivio.vsm.sdk.ThreatMgr;
import com.zenrivio.vsm.sdk.VirusScanMgr;
import com.zenrivio.vsm.storage.VSMConfigSettings;
import com.ixsarix.dataStorage.PolicyManager;

import java.util.LinkedList;
import java.util.List;

public class OverallStatusComponent implements Storage.Listener,
		PrivacyConfigChangedListener, Component, LicenseObserver,
		VsmConfig.ConfigChangeObserver, DeviceScanMgr.DeviceScanMgrObserver,
		McsUpdateMgr.McsUpdateObserver, ThreatMgr.ThreatObserver {
	private static final String TAG = OverallStatusComponent.class
			.getSimpleName();

	/**
	 * Static flags shared with StatusUtils, which returns NOT_AVAILABLE for a feature whose flag
	 * is false. Within this class only onLicenseChanged assigns them.
	 */
	public static boolean APP_PRIVACY_VISIBLE = false;
	public static boolean SITE_ADVISOR_VISIBLE = false;
	public static boolean VSM_VISIBLE = false;

	public static final String VSM_FEATURE_URI = "vsm";

	private SASettings mWebSettings;
	protected final Context mContext;
	/**
	 * Number of recorded actions equal to "1", recounted from mActionThreat at the end of each
	 * scan.
	 */
	int mObjectDeleted = 0;
	/**
	 * Filled by removed() only while a scan task is running; cleared when a scan starts and after
	 * it finishes.
	 */
	List<ActionThreatPair> mActionThreat = new LinkedList<ActionThreatPair>();
	/**
	 * 
	 * Stores a threat name and the action taken on it.
	 *
	 */
	public class ActionThreatPair {
		public String actionType = null;
		public String threatName = null;

		ActionThreatPair(String action, String name) {
			actionType = action;
			threatName = name;
		}
	}

	/**
	 * Only stores the context; nothing is registered until initialize runs.
	 */
	public OverallStatusComponent(Context context, AttributeSet attrs) {
		Logger.debug(TAG, "-------------------- OverallStatusComponent");
		mContext = context;
	}

	/*
	 * Monitoring AppPrivacy Status
	 */
	private void initAppPrivacyMonitoring() {
		AppPrivacyMgr appPrivacyMgr = AppPrivacyMgr.getInstance(mContext);
		appPrivacyMgr.registerConfigChangedListener(this);
	}

	/*
	 * Monitoring SiteAdvisor Status
	 */
	private void initSaMonitoring() {
		// mWebSettings stays null until initialize assigns it, so this registers nothing before
		// then.
		if (mWebSettings != null) {
			mWebSettings.registerOnStorageChangeListener(this);
		}
	}

	/**
	 * The managers are kept in fields so that stopVsmMonitoring unregisters the same instances
	 * later. Any manager that is null is skipped, both here and when stopping.
	 */
	private void initVsmMonitoring() {
		mVsmConfig = VsmConfig.getInstance(mContext);
		mVirusScanMgr = VirusScanMgr.getInstance(mContext);
		if (mVirusScanMgr != null) {
			mDeviceScanMgr = (DeviceScanMgr) mVirusScanMgr.getVsmMgr("sdk:DeviceScanMgr");
			mMcsUpdateMgr = (McsUpdateMgr) mVirusScanMgr.getVsmMgr("sdk:McsUpdateMgr");
			mThreatMgr = (ThreatMgr) mVirusScanMgr.getVsmMgr("sdk:ThreatMgr");
		}
		
		if (mVsmConfig != null) {
			Logger.debug(TAG, "register VsmConfig Observer For Command");
			mVsmConfig.registerConfigChangeObserver(this);
		}
		if (mDeviceScanMgr != null) {
			Logger.debug(TAG, "register DeviceScan Observer For Command");
			mDeviceScanMgr.registerDeviceScanMgrObserver(this);
		}
		if (mMcsUpdateMgr != null) {
			Logger.debug(TAG, "register Update Observer For Command");
			mMcsUpdateMgr.registerUpdateObserver(this);
		}
		if (mThreatMgr != null) {
			Logger.debug(TAG, "register Threat  Observer For Command");
			mThreatMgr.registerThreatChangeObserver(this);
		}

	}

	private void initWearableMonitoring() {
		WearableStatusMonitor.initwearableService(mContext, VsmConfig.getInstance(mContext));
	}

	/**
	 * Resets VSM configuration and settings, threat data, logs and web settings, then blanks the
	 * policy's wearable location and state and clears the OAS command flag.
	 */
	@Override
	public void clearUserData() {
		Logger.debug(TAG, "clearUserData");
		Logger.debug(TAG, " ------------------------- clearUserData -----");
		VsmConfig.getInstance(mContext).reset();
		VSMConfigSettings.reset(mContext);

		ThreatMgr threatMgr = (ThreatMgr) VirusScanMgr.getInstance(mContext)
				.getVsmMgr("sdk:ThreatMgr");
		if (threatMgr != null) {
			threatMgr.clearData();
		}

		LogUtils.clear(mContext);

		if (mWebSettings != null) {
			mWebSettings.reset();
		}

		PolicyManager.sharedInstance(mContext).setWrLocation("");
		PolicyManager.sharedInstance(mContext).setWrState("");
		PolicyManager.sharedInstance(mContext).setOASCommandStatus(false);
	}

	@Override
	public List<String> getCaredContentTypes() {
		// No content types are declared; callers receive null, not an empty list.
		return null;
	}

	/**
	 * OverallStatus is initialized here
	 */
	@Override
	public void initialize() {
		// mWebSettings is assigned before onLicenseChanged runs, because initSaMonitoring skips
		// registration while it is null.
		Logger.debug(TAG, "initialize");
		/*
		 * register the listener for license changes
		 */
		new LicenseManagerDelegate(mContext).registerLicenseObserver(this);
		PolicyManager.sharedInstance(mContext).setWrState("");
		PolicyManager.sharedInstance(mContext).setWrLocation("");
		mWebSettings = SAStorageAgent.getSettings(mContext);
		Logger.debug(TAG, "---------------- OverallStatusComponent");
		onLicenseChanged();
		initWearableMonitoring();
		PolicyManager.sharedInstance(mContext).setOASCommandStatus(false);
	}

	/**
	 * AppPrivacy status is updated here
	 */
	@Override
	public void onConfigChanged(String key) {
		// Only the app privacy OAS key triggers a send. The command still carries all three
		// current status codes, not just the app privacy one.
		if ("apconfig_oas_status".equals(key)) {
			if (User.getBoolean(mContext, "user_registered")) {
				Logger.debug(TAG,
						"os --------------- for AP status Command Completed!");
				OverallStatusCommand osc = new OverallStatusCommand(mContext,
						StatusUtils.getSaStatus(mContext),
						StatusUtils.getOasStatus(mContext, mVsmConfig),
						StatusUtils.getApStatus(mContext), VSM_VISIBLE);
				osc.send(null);
			} else {
				Logger.debug(TAG,
						"User ---------------  is not registered. Do not send os for AP !");
			}
		}
	}

	private VsmConfig mVsmConfig = null;
	private VirusScanMgr mVirusScanMgr = null;
	private DeviceScanMgr mDeviceScanMgr = null;
	private McsUpdateMgr mMcsUpdateMgr = null;
	private ThreatMgr mThreatMgr = null;

	@Override
	public void onConfigChanged(String key, String value) {
		// Passes only the key on; onSettingChanged sends only for keys that
		// StatusUtils.isSupportedSetting accepts.
		onSettingChanged(key);
	}

	@Override
	public void onClean(DeviceScanMgr.DeviceScanTask dvt, ScanObj obj, int status) {
	}

	@Override
	public void onFail(DeviceScanMgr.DeviceScanTask dvt) {
	}

	/**
	 * Example: if removed() recorded three threats during the scan, each with action "1",
	 * mObjectDeleted becomes 3 and is passed on with that list.
	 */
	@Override
	public void onFinish(DeviceScanMgr.DeviceScanTask dvt, int status,
			List<InfectedObj> threatList) {
		Logger.debug(TAG, "CmdScanObserver onFinish()");

		if (null != dvt) {
			ProgressReport report = dvt.getProgressReport();
			if (report != null) {
				onScanCompleted(status, report.itemsScanned,
						report.itemsInfected);
			}

			mObjectDeleted = 0;
			for (ActionThreatPair objType : mActionThreat) {
				if (objType.actionType.equals("1")) {
					mObjectDeleted++;
				}
			}
			
			// Forwarding needs both a VsmScanRequest and a progress report; without a report the
			// scan counts are unknown.
			if(dvt.getRequest() instanceof VsmScanRequest && null != report){
				VSMCDWObserver.getInstance(mContext).ScanCompletedCDW(status, (int)report.itemsScanned, (int)report.itemsInfected, 
						mObjectDeleted, threatList, ((VsmScanRequest)dvt.getRequest()).fullScan, mActionThreat);
			}
			// Cleared here so the next scan's counts start from an empty list.
			mActionThreat.clear();
		}
	}

	@Override
	public void onFinish(McsUpdateMgr.McsUpdateTask mut) {
		McsEngineUpdate engineUpdate = McsEngineUpdate.getInstance();
		String VsmDefVer = engineUpdate.getVersion();
		// A Succeeded status maps to 0 and every other status maps to 1.
		onUpdateCompleted(
				McsUpdateMgr.Status.Succeeded == mut.getUpdateStatus() ? 0 : 1,
				VsmDefVer);
	}

	/**
	 * License is updated here
	 */
	@Override
	public void onLicenseChanged() {
		Logger.debug(TAG, " ------------------------- license changed -----");
		// For an unregistered user all three flags become false, so every listener is removed and
		// every status reads NOT_AVAILABLE.
		if (true == User.getBoolean(mContext,
				"user_registered")) {
			// A feature counts as visible only if the license reports it as both visible and
			// enabled.
			APP_PRIVACY_VISIBLE = new LicenseManagerDelegate(mContext)
					.isFeatureVisible(mContext
							.getString(R.string.feature_aa))
					&& new LicenseManagerDelegate(mContext)
							.isFeatureEnabled(mContext
									.getString(R.string.feature_aa));
			SITE_ADVISOR_VISIBLE = new LicenseManagerDelegate(mContext)
					.isFeatureVisible(mContext
							.getString(R.string.feature_sa))
					&& new LicenseManagerDelegate(mContext)
							.isFeatureEnabled(mContext
									.getString(R.string.feature_sa));
			VSM_VISIBLE = new LicenseManagerDelegate(mContext)
					.isFeatureVisible(VSM_FEATURE_URI)
					&& new LicenseManagerDelegate(mContext)
							.isFeatureEnabled(VSM_FEATURE_URI);
		} else {
			APP_PRIVACY_VISIBLE = SITE_ADVISOR_VISIBLE = VSM_VISIBLE = false;
		}

		// Runs after the flags are set, so the registered listeners always follow the newly
		// computed license state.
		prepareForMonitoring();
	}

	@Override
	public void onProgress(McsUpdateMgr.McsUpdateTask task) {
	}

	@Override
	public void onReport(DeviceScanMgr.DeviceScanTask task, ScanObj obj) {
	}

	@Override
	public void onStart(DeviceScanMgr.DeviceScanTask dvt) {
		Logger.debug(TAG, "CmdScanObserver onStart()");
		mActionThreat.clear();
	}

	@Override
	public void onStart(McsUpdateMgr.McsUpdateTask mcs) {
		Logger.debug(TAG, "Vsm CmdUpdateObserver onStart()");
	}

	/*
	 * OverallStatus Corresponding Changes are made here
	 */
	@Override
	public void onStorageChanged(Storage storage, String key) {
		// The registration check comes before the key check, so an unregistered user gets a log
		// line for every key.
		if (true == User.getBoolean(mContext,
				"user_registered")) {
			if (key.equals("protection")) {
				OverallStatusCommand osc = new OverallStatusCommand(mContext,
						StatusUtils.getSaStatus(mContext),
						StatusUtils.getOasStatus(mContext, mVsmConfig),
						StatusUtils.getApStatus(mContext), VSM_VISIBLE);
				osc.send(null);
				Logger.debug(TAG,
						"os --------------- for WP status Command Completed!");
			}
		} else {
			Logger.debug(TAG,
					"User ---------------  is not registered. Do not send os for WP Command!");
		}
	}

	@Override
	public void onThreatDetected(DeviceScanMgr.DeviceScanTask task, InfectedObj infectedObj) {
	}

	/*
	 * Report the overall status when a threat is detected
	 */
	@Override
	public void added(Threat threat) {
		String name = threat.getInfectedObjType() + ": "
				+ threat.getInfectedObjName() + " ("
				+ threat.getInfectedObjID() + ")";
		String t_name = threat.getName();
		// An empty or null threat name is replaced by a placeholder string resource before
		// reporting.
		onMalwareDetection(name, t_name == null || t_name.length() == 0 ? mContext
				.getString(R.string.vsm_str_empty_value) : t_name,
				threat.getType().ordinal(), 0, 1);
	}

	@Override
	public void changed(Threat oldThreat, Threat newThreat) {
	}

	/*
	 * Store threat name from analysis list
	 */
	@Override
	public void removed(Threat threat) {
		// Removals are recorded only during a running scan, tagged with action "1", so the scan's
		// onFinish can count them as deletions.
		if (mActionThreat != null && ScanUtils.hasRunningScanTask(mContext)) {

			String t_name = threat.getName();

			t_name = t_name == null || t_name.length() == 0 ? mContext
					.getString(R.string.vsm_str_empty_value) : t_name;

			mActionThreat.add(new ActionThreatPair(String.valueOf(1), t_name));
		}
		// Once no scan is running and no infected objects remain, a fresh status is sent.
		if (!ScanUtils.hasRunningScanTask(mContext)
				&& mThreatMgr.getInfectedObjCount() == 0) {
			onMalwareDetection(null, null, 0, 0, 0);
		}
	}

	@Override
	public void reportUpdateProfile(UpdateProfile profile) {
	}

	/**
	 * 
	 * This will start/stop the monitoring of the registered components when
	 * registration changes or component state changed
	 */
	private void prepareForMonitoring() {
		// Each feature is switched on or off on its own, according to its flag.
		if (VSM_VISIBLE) {
			initVsmMonitoring();
		} else {
			stopVsmMonitoring();
		}

		if (SITE_ADVISOR_VISIBLE) {
			initSaMonitoring();
		} else {
			stopSaMonitoring();
		}

		if (APP_PRIVACY_VISIBLE) {
			initAppPrivacyMonitoring();
		} else {
			stopAppPrivacyMonitoring();
		}
	}

	private void stopAppPrivacyMonitoring() {
		AppPrivacyMgr appPrivacyMgr = AppPrivacyMgr.getInstance(mContext);
		appPrivacyMgr.unregisterConfigChangedListener(this);
	}

	private void stopSaMonitoring() {
		if (mWebSettings != null) {
			mWebSettings.unregisterOnStorageChangeListener(this);
		}
	}

	private void stopVsmMonitoring() {
		if (mVsmConfig != null) {
			mVsmConfig.unregisterConfigChangeObserver(this);
		}
		if (mDeviceScanMgr != null) {
			mDeviceScanMgr.unregisterDeviceScanMgrObserver(this);
		}
		if (mMcsUpdateMgr != null) {
			mMcsUpdateMgr.unregisterUpdateObserver(this);
		}
		if (mThreatMgr != null) {
			mThreatMgr.unregisterThreatChangeObserver(this);
		}
	}

	private void sendOverallStatus() {
		// The status codes are read on the calling thread; only building and sending the command
		// runs on the background executor.
		final int saSta = StatusUtils.getSaStatus(mContext);
		final int oasSta = StatusUtils.getOasStatus(mContext, mVsmConfig);
		final int apSta = StatusUtils.getApStatus(mContext);
		AsyncExecutor.execute(new Runnable() {
			@Override
			public void run() {
				// Exceptions from building or sending are caught inside the task, so they do not
				// escape the background run.
				try {
					OverallStatusCommand osc = new OverallStatusCommand(
							mContext, saSta, oasSta, apSta, VSM_VISIBLE);
					osc.send(null);
					Logger.debug(TAG,
							"os --------------- OS Command firing is Completed!");
				} catch (Exception ex) {
				}
			}
		});
	}

	private void onMalwareDetection(Object... params) {
		if (true == User.getBoolean(mContext,
				"user_registered")) {
			OverallStatusCommand osc = new OverallStatusCommand(mContext,
					StatusUtils.getSaStatus(mContext),
					StatusUtils.getOasStatus(mContext, mVsmConfig),
					StatusUtils.getApStatus(mContext), VSM_VISIBLE);
			osc.send(null);
			Logger.debug(TAG,
					"os --------------- for Detection Command Completed!");
		} else {
			Logger.debug(TAG,
					"User ---------------  is not registered. Do not send os for Detection Command!");
		}
	}

	private void onScanCompleted(Object... params) {
		if (true == User.getBoolean(mContext,
				"user_registered")) {
			// Converts milliseconds to whole seconds by integer division; for example, 5999 ms
			// becomes 5.
			long millis = System.currentTimeMillis() / 1000L;
			// Saved as a decimal string under SETTINGS/reportLastScan before the status is sent.
			mVsmConfig.setValue("SETTINGS",
					"reportLastScan", Long.valueOf(millis).toString());
			sendOverallStatus();
		} else {
			Logger.debug(TAG,
					"User ---------------  is not registered. Do not send os for Scan Command!");
		}
	}

	private void onSettingChanged(Object... params) {
		if (true == User.getBoolean(mContext,
				"user_registered")) {
			// Only a String first argument is treated as a setting key; any other input is
			// ignored.
			if ((params.length > 0) && (params[0] instanceof String)) {
				String key = (String) params[0];
				if (StatusUtils.isSupportedSetting(key)) {
					Logger.debug(TAG,
							"os ---------------- for Scan settings Change Completed!");
					sendOverallStatus();
				}
			}
		} else {
			Logger.debug(TAG,
					"User ---------------  is not registered. Do not send os settings Command!");
		}
	}

	private void onUpdateCompleted(Object... params) {
		if (true == User.getBoolean(mContext,
				"user_registered")) {
			// Only the update time in seconds is recorded here; unlike a finished scan, no status
			// command is sent.
			long millis = System.currentTimeMillis() / 1000L;
			mVsmConfig.setValue("SETTINGS",
					"reportLastUpdate", Long.valueOf(millis)
							.toString());
		} else {
			Logger.debug(TAG,
					"User ---------------  is not registered. Do not send os for Update Command!");
		}
	}

}
