/*
 * Wires the virus-scan feature into the component lifecycle. The constructor picks an init
 * builder, and initialize() hands it to VirusScanMgr, registers for license, locale and storage
 * callbacks, then runs onLicenseChanged once. onLicenseChanged is the central switch. With a
 * license it starts the global observer, the on-access launcher, end protection, the report
 * generator, cloud scan and detection-report settings, schedules and the PUP filter, and it runs
 * first-run or upgrade handling. Without one it stops or disables the observer, launcher, end
 * protection, report generator, cloud scan, detection reports and schedules. The static
 * mLicenseWasAvailable flag carries state between calls, and the storage and locale callbacks
 * re-apply telemetry and cloud locale settings later.
 */
package com.zenrivio.vsm;

import android.app.PendingIntent;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;

import com.intel.android.attributes.Attributes;
import com.intel.android.attributes.AttributesManager;
import com.intel.android.concurrent.AsyncExecutor;
import com.intel.android.debug.Tracer;
import com.intel.android.storage.StorageItem;
import com.intel.android.storage.Storage;
import com.intel.android.storage.StorageManager;
import com.zenrivio.cloudscan.mc20.CloudScanManager;
import com.zenrivio.cloudscan.mc20.ConfigMgr;
import com.zenrivio.cloudscan.mc20.InfectionReportManager;
import com.zenrivio.component.Component;
import com.zenrivio.license.LicenseManagerDelegate;
import com.zenrivio.license.LicenseObserver;
import com.zenrivio.notificationtray.NotificationHelperService;
import com.zenrivio.resources.R;
import com.zenrivio.share.manager.ShareManager;
import com.zenrivio.utils.FileUtils;
import com.zenrivio.utils.LocaleChangedManager;
import com.zenrivio.utils.LocaleChangedObserver;
import com.zenrivio.utils.LogUtils;
import com.zenrivio.utils.NotifyUtils;
import com.zenrivio.utils.UpdateUtils;
import com.zenrivio.utils.VsmInitScan;
import com.zenrivio.vsm.cdw.VSMCDWReportGenerator;
import com.zenrivio.vsm.config.Customization;
import com.zenrivio.vsm.config.VsmConfig;
import com.zenrivio.vsm.config.VsmGlobal;
import com.zenrivio.vsm.config.VsmProfileMgr;
import com.zenrivio.vsm.endprotection.VSMEndProtectionMgr;
import com.zenrivio.vsm.sdk.McsUpdateMgr;
import com.zenrivio.vsm.sdk.ThreatMgr;
import com.zenrivio.vsm.sdk.TrustedThreatMgr;
import com.zenrivio.vsm.sdk.VirusScanMgr;
import com.zenrivio.vsm.sdk.VsmInitBuilder;
import com.zenrivio.vsm.storage.VSMConfigSettings;
import com.zenrivio.vsmandroid.ScheduleTaskManager;
import com.zenrivio.vsmandroid.VsmSeparateDetectionLog;
import com.zenrivio.wsstorage.StateManager;
import com.ixsarix.utils.CommonPhoneUtils;

import java.lang.reflect.Constructor;
import java.util.Locale;

public class VSMComponent implements Storage.Listener, Component,
		LicenseObserver, LocaleChangedObserver {
	/**
	 * The feature identifier of current component.
	 */
	public static final String VSM_FEATURE_URI = "vsm";
	private static final String TAG = "VSMComponent";
	private static final String ATTRIBUTES_NODE_VSM = "com.zenrivio.vsm";
	private static final String ATTRIBUTES_KEY_DISABLE_END_PROTECTION = "disableEndProtection";

	private static final String ATTRIBUTES_NODE = "com.zenrivio.cloudscan";
	private static final String ATTRIBUTES_KEY_SCAN_SERVER_URL = "serverUrl";
	private static final String ATTRIBUTES_KEY_SCAN_SERVER_KEY = "serverKey";
	private static final String ATTRIBUTES_KEY_DET_SERVER_URL = "detServerUrl";
	private static final String ATTRIBUTES_KEY_DET_SERVER_KEY = "detServerKey";
	private static final String ATTRIBUTES_KEY_ENHANCE_SCAN = "enhanceScanAPI";
	/**
	 * Static, so it is shared by every instance in the process. It records whether the previous
	 * onLicenseChanged saw a valid license. It starts false, so the first licensed call counts as
	 * a move from unlicensed to licensed.
	 */
	private static boolean mLicenseWasAvailable = false;

	/**
	 * The context of application
	 */
	protected final Context mContext;
	/**
	 * Handed to VirusScanMgr.init in initialize(). It is never null, because createBuilder falls
	 * back to the default builder.
	 */
	private final VsmInitBuilder mBuilder;

	/**
	 * Creates a new instance.
	 * 
	 * @param context
	 *            The context
	 * @param attrs
	 *            The set of attributes
	 */
	public VSMComponent(Context context, AttributeSet attrs) {
		Tracer.d(TAG, "VSMComponent");
		// The application context is kept instead of the passed context, so the component does not
		// hold the caller's context for its whole life.
		mContext = context.getApplicationContext();
		mBuilder = createBuilder(context, attrs);
	}

	/**
	 * Reads a class name from the "builder" attribute and creates it by reflection through a
	 * (Context, AttributeSet) constructor. Any failure is logged and swallowed, and the default
	 * builder is used instead. Failures include a null attrs, an unknown class, a missing
	 * constructor, a throwing constructor, or a class that is not a VsmInitBuilder
	 * (ClassCastException). An absent attribute also leads to the default.
	 */
	private final static VsmInitBuilder createBuilder(Context context,
			AttributeSet attrs) {
		VsmInitBuilder obj = null;
		try {
			String stmp = attrs.getAttributeValue(null, "builder"); //$NON-NLS-1$
			if (stmp != null) {
				Class<?> cls = context.getClassLoader().loadClass(stmp);
				Constructor<?> cons = cls.getConstructor(Context.class,
						AttributeSet.class);
				obj = (VsmInitBuilder) cons.newInstance(context, attrs);
			}
		} catch (Exception e) {
			Tracer.d(TAG, "createBuilder()", e); //$NON-NLS-1$
		}

		if (obj == null) {
			obj = new DefaultVSMComponentBuilder(context, attrs);
		}
		return obj;
	}

	/**
	 * VirusScanMgr is initialised with the builder before onLicenseChanged, which calls setEnable
	 * and getVsmMgr on it. The direct onLicenseChanged call applies the current license state at
	 * once rather than waiting for an observer callback.
	 */
	@Override
	public void initialize() {
		Tracer.d(TAG, "initialize");
		VirusScanMgr.getInstance(mContext).init(mBuilder);
		final LicenseManagerDelegate lmd = new LicenseManagerDelegate(mContext);
		lmd.registerLicenseObserver(this);
		LocaleChangedManager.getInstance(mContext).addObserver(this);

		// Detect license and start work if the license is available.
		onLicenseChanged();
		
		// The listener is attached only when the returned item is a Storage. Otherwise
		// onStorageChanged is never called for this storage.
		StorageItem store = new StorageManager(mContext).getStorage("vsm.cfg");
		if (store instanceof Storage) {
			((Storage) store).registerOnStorageChangeListener(this);
		}
		
	}

	@Override
	public void onLicenseChanged() {
		Tracer.d(TAG, "onLicenseChanged");
		final LicenseManagerDelegate lmd = new LicenseManagerDelegate(mContext);
		final boolean LicenseIsAvailable = lmd.isFeatureEnabled(VSM_FEATURE_URI);
		if (LicenseIsAvailable) {
			Tracer.d(TAG, "License is valid.");
			VirusScanMgr vsmMgr = VirusScanMgr.getInstance(mContext);
			vsmMgr.setEnable(true);
			// Register global listener
			VSMGlobalObserver glob = VSMGlobalObserver.getInstance(mContext);
			glob.start();

            VsmConfig cfg = VsmConfig.getInstance(mContext);
            boolean isSeparateLog = cfg.getBoolValue("SETTINGS",
                    "SeparateLog", false);
            if (isSeparateLog) {
                // Log manager for redirecting all vsm detection log
                // to another separate log file.
                VsmSeparateDetectionLog loger = VsmSeparateDetectionLog
                        .getInstance(this.mContext);
                if (loger != null) {
                    loger.enable();
                }
            }

			final VSMOasLauncher launcher = VSMOasLauncher.getInstance(mContext);
			launcher.start();

			// Both flags default to false. So on the first licensed start the toast (status text
			// followed by the "on" text) is shown, and oas_enable_toast_shown is written as the
			// string "true". Setting oas_enable_toast_suppressed to true skips the toast without
			// marking it shown.
			boolean isEnableSuppressed = VSMConfigSettings.getBoolean(mContext,
					"oas_enable_toast_suppressed", false);
			boolean isEnableShown = VSMConfigSettings.getBoolean(mContext,
					"oas_enable_toast_shown", false);
			// Show the real-time scan enabled toast once, unless suppressed.
			if (isEnableSuppressed == false && isEnableShown == false) {
				StringBuilder enable = new StringBuilder();
				enable.append(mContext.getString(R.string.vsm_auto_scan_status));
				enable.append(mContext.getString(R.string.state_on));
				showToast(enable.toString());
				VSMConfigSettings.setString(mContext,
						"oas_enable_toast_shown",
						Boolean.toString(true));
			}

			final VsmInitScan scan = VsmInitScan.getInstance(mContext);
			scan.setEnable(StateManager.getInstance(mContext).isVSMInitialScanEnable());

			// ThreatMgr may be null here. The notification shows only when the previous call saw
			// no license, such as on first start or when a license comes back, and at least one
			// infected object exists.
			ThreatMgr tMgr = (ThreatMgr) vsmMgr.getVsmMgr("sdk:ThreatMgr");
			if (mLicenseWasAvailable == false && tMgr != null) {
				if (tMgr.getInfectedObjCount() > 0) {
					NotifyUtils.showNotify(mContext, false);
				}
			}
			// start end protection
			initEndProtection();

			VSMCDWReportGenerator.getInstance(mContext).start();
			
			// Runs after the scan services above are started and before cloud scan is set up. On
			// first run or upgrade it installs or merges configuration and queues the initial
			// update.
			checkAppLaunch();
			
			initCloudScan();
			
			initDetectReprot();
			
			// start schedule service.
			ScheduleTaskManager.getInstance(mContext).init();

			// Looked up again because the first lookup may have returned null. The PUP filter is
			// changed only when a ThreatMgr exists.
			if (tMgr == null) {
				tMgr = (ThreatMgr) vsmMgr.getVsmMgr("sdk:ThreatMgr");
			}
			if (tMgr != null) {
				// With PupScan true, which is the default when the key is absent, the PUP filter
				// is removed by its content-type string. With false, a new VSMPUPFilter is added.
				if (VsmConfig.getInstance(mContext).getBoolValue(
						"SETTINGS", "PupScan", true)) {
					tMgr.removeThreatFilter(VSMPUPFilter.getContentTypeString());
				} else {
					tMgr.addThreatFilter(new VSMPUPFilter());
				}
			}

			ShareManager shareManager = ShareManager.getInstance(mContext);
			// The share threshold falls back to 1 when vsm_share_threshold is unset.
			int threshold = VSMConfigSettings.getInt(mContext,
					"vsm_share_threshold", 1);
			shareManager.setThreshold("vsm_share", threshold);
			
			mLicenseWasAvailable = true;
		} else {
			Tracer.d(TAG, "License is invalid.");
			// This branch runs every time the license is found invalid, even when it was already
			// invalid. So each stop and deinit call below can run repeatedly. The flag reset at
			// the end makes the next valid license count as a move from unlicensed to licensed
			// again.
			deInitEndProtection();
			VSMCDWReportGenerator.getInstance(mContext).stop();
			// Reset state
			NotifyUtils.hideNotify(this.mContext);
			
			// Unregister global listener
			VSMOasLauncher launcher = VSMOasLauncher.getInstance(mContext);
			launcher.stop();
			VSMGlobalObserver glob = VSMGlobalObserver.getInstance(mContext);
			glob.stop();
			VirusScanMgr.getInstance(mContext).setEnable(false);
			
			deinitCloudScan();
			deinitDetectReprot();
			ScheduleTaskManager.getInstance(mContext).deinit();
			mLicenseWasAvailable = false;
		}
	}

	@Override
	public void onLocaleChanged() {
		// The level check avoids building the log string when debug logging is off.
		if (Tracer.isLoggable(TAG, Log.DEBUG)) {
			Tracer.d(TAG,
					"locale changed to " + Locale.getDefault().getLanguage());
		}
		// The notification is re-posted and the cloud query locale is set to the new default on
		// the async executor, not on the calling thread.
		AsyncExecutor.submit(new Runnable() {
			@Override
			public void run() {
				NotifyUtils.showNotify(VSMComponent.this.mContext, false);
				
				// Change locale for cloud scan query
				CloudScanManager cloudMgr = CloudScanManager.getInstance(mContext);
				ConfigMgr cfgMgr = cloudMgr.getConfigMgr();
				cfgMgr.setLocale(Locale.getDefault());
			}
		});
	}

	/**
	 * Resets both configuration stores, the asf.storage storage, threat and trusted-threat data,
	 * logs, the app reputation cache and profile data. It does not itself change license state or
	 * stop any started service.
	 */
	@Override
	public void clearUserData() {
		Tracer.d(TAG, "clearUserData");
		VsmConfig cfg = VsmConfig.getInstance(mContext);
		cfg.reset();
		VSMConfigSettings.reset(mContext);

		StorageManager sf = new StorageManager(mContext);
		Storage store = sf.getStorage("asf.storage");
		store.reset();
		
		ThreatMgr tMgr = (ThreatMgr) VirusScanMgr.getInstance(mContext).getVsmMgr("sdk:ThreatMgr");
		if (tMgr != null) {
			tMgr.clearData();
		}
		
		TrustedThreatMgr trustedTMgr = (TrustedThreatMgr) VirusScanMgr.getInstance(mContext).getVsmMgr("sdk:TrustedThreatMgr");
		if (trustedTMgr != null) {
			trustedTMgr.clearData();
		}

		LogUtils.clear(mContext);

		// Clear cloud scan cache
		CloudScanManager cloudMgr = CloudScanManager.getInstance(mContext);
		cloudMgr.getAppReputationMgr().clearData();

		VsmProfileMgr.resetData(mContext);
	}
	
	/**
	 * Synchronized on this, so two concurrent callers cannot both run first-run or upgrade
	 * handling. Branches are checked in the order first run, upgrade, downgrade, and at most one
	 * runs per call.
	 */
	private void checkAppLaunch() {
		synchronized (this) {
			if (VsmGlobal.isAppRunFirstTime(mContext)) {
				// Prepare default configuration
				VsmConfig.getInstance(mContext).installDefaultConfig(0);
				VsmConfig.getInstance(mContext).setValue("APP", "AppRun", //$NON-NLS-1$
						"true");
				VsmGlobal.saveVerCode(mContext);
				requestInitialUpdate();
				ScheduleTaskManager.getInstance(mContext)
						.randomizeScheduleTriggerTime();
				boolean isEnableProfile = VSMConfigSettings
						.getBoolean(
								mContext,
								"enable_vsm_profile",
								false);
				boolean isInitProfileDialog = VSMConfigSettings
						.getBoolean(mContext,
								"enable_init_vsm_profile_dialog",
								false);
				// Profile setup runs only when enable_vsm_profile is true and
				// enable_init_vsm_profile_dialog is false. Both default to false, so by default no
				// profile is set up.
				if (isEnableProfile == true && isInitProfileDialog == false) {
					VsmProfileMgr.initProfile(mContext);
				}
			} else if (VsmGlobal.isAppUpgraded(mContext)) {
				// Load customization
				Customization.getInstance(mContext).loadCutomizations(mContext);
				// Update configuration
				mergeCfgFile();
                // Set default schedule types where missing
                upgradeScheduleType();
				
                // After customizations load, the bundled config is merged and missing schedule
                // types are filled. Then logs are cleared, the version code is saved,
                // FirstUpdateIsRun is set to "false", and the initial update is queued.
                LogUtils.clear(mContext);
				VsmGlobal.saveVerCode(mContext);
				VsmConfig.getInstance(mContext).setValue("APP",
						"FirstUpdateIsRun", "false");
				requestInitialUpdate();
			} else if (VsmGlobal.isAppDowngraded(mContext)) {
				LogUtils.clear(mContext);
			}
		}
	}
	
	/**
	 * Copies the bundled raw config into the VSM home directory as a temporary file. The file is
	 * named after the live config file plus ".new.tmp". It is merged into the live config and then
	 * deleted. The merge and remove paths join the home directory and file name by plain string
	 * concatenation.
	 */
	private void mergeCfgFile() {
		Tracer.d(TAG, "mergeCfgFile");
		String cfgNameOnce = VsmConfig.getInstance(mContext).getFileName() + ".new.tmp"; //$NON-NLS-1$

		FileUtils.dumpRawFile(mContext, VsmGlobal.getVSMHome(mContext),
				cfgNameOnce, R.raw.vsm_appcfg);

		VsmConfig.getInstance(mContext).mergeCfgFile(
				VsmGlobal.getVSMHome(mContext) + cfgNameOnce);
		// Remove temporary configuration file
		FileUtils.removePath(VsmGlobal.getVSMHome(mContext) + cfgNameOnce);
	}
	
	/**
	 * Submitted to the async executor, so checkAppLaunch, which holds the lock, does not wait for
	 * the update. The update starts only when McsUpdateMgr exists and reports no running update.
	 * Otherwise the request is dropped, not queued.
	 */
	private void requestInitialUpdate() {
		// Start initial MCS update
		AsyncExecutor.submit(new Runnable() {
			@Override
			public void run() {

				VirusScanMgr vsmMgr = VirusScanMgr.getInstance(mContext);
				McsUpdateMgr mgr = (McsUpdateMgr) vsmMgr
						.getVsmMgr("sdk:McsUpdateMgr");
				boolean bIsStart = false;
				if (mgr != null) {
					if (mgr.getRunningMcsUpdate() == null) {
						bIsStart = true;
					}
				}

				if (bIsStart == true) {
					Tracer.d(TAG, "start initial MCS update."); //$NON-NLS-1$

					final VsmConfig cfg = VsmConfig.getInstance(mContext);
					UpdateUtils.UpdateRequest req = new UpdateUtils.UpdateRequest(
							"UpdateInitial",
							2, cfg.getSDBUpdateURL(),
							cfg.getMCSUpdateURL(), null);
					mgr.startMcsUpdate(req, null);
				}
			}
		});
	}
	
	/**
	 * Shows the message by sending a PendingIntent built for the notification helper service. A
	 * null intent means nothing is shown, and a cancelled intent is only logged.
	 */
	private void showToast(final String msg) {

		NotificationHelperService.PendingIntentBuilder builder = new NotificationHelperService.PendingIntentBuilder(
				mContext, 0);

		builder.setToast(msg);

		PendingIntent pIntent = builder.getPendingIntent();
		if (pIntent != null) {
			try {
				pIntent.send();
			} catch (PendingIntent.CanceledException ce) {
				Tracer.e(TAG, "", ce);
			}
		}
	}
	
	/**
	 * Returns true if this feature is enabled.
	 * 
	 * @param context
	 *            the context
	 * @return True is enabled.
	 */
	public static boolean isFeatureEnabled(Context context) {
		final LicenseManagerDelegate lmd = new LicenseManagerDelegate(context);
		return lmd.isFeatureEnabled(VSM_FEATURE_URI);
	}
	
	/**
	 * End protection starts unless the ATTRIBUTES_NODE_VSM node sets disableEndProtection to true.
	 * A missing node leaves it enabled.
	 */
	private void initEndProtection() {
		// The attribute key to identify if the end protection is disabled
		boolean isDisableEndProtection = false;

		Attributes attrs = new AttributesManager(
				mContext).getAttributes(ATTRIBUTES_NODE_VSM);

		if (attrs != null) {
			// Check if the end protection is disabled
			isDisableEndProtection = attrs.getBoolean(
					ATTRIBUTES_KEY_DISABLE_END_PROTECTION, false);
		}

		if (!isDisableEndProtection) {
			VSMEndProtectionMgr.getInstance(mContext).init();
		}
	}
	
	/**
	 * Here a missing attribute node counts as disabled. So deinit is called only when the node
	 * exists and disableEndProtection is false or absent.
	 */
	private void deInitEndProtection() {
		// The attribute key to identify if the end protection is disabled
		boolean isDisableEndProtection = false;

		Attributes attrs = new AttributesManager(
				mContext).getAttributes(ATTRIBUTES_NODE_VSM);

		if (attrs != null) {
			// Check if the end protection is disabled
			isDisableEndProtection = attrs.getBoolean(
					ATTRIBUTES_KEY_DISABLE_END_PROTECTION, false);
		} else {
			isDisableEndProtection = true;
		}

		if (!isDisableEndProtection) {
			VSMEndProtectionMgr.getInstance(mContext).deinit();
		}
	}
	
	/**
	 * Sets the infection-report server on the cloud ConfigMgr. The built-in URL and key are
	 * replaced by detServerUrl and detServerKey from the ATTRIBUTES_NODE node when present. Each
	 * early return leaves detection reporting unconfigured. Telemetry state is applied before the
	 * server, locale and affiliate ID are set.
	 */
	private void initDetectReprot() {
		if (mContext == null) {
			return;
		}

		InfectionReportManager mgr = InfectionReportManager.getInstance(mContext);
		if (mgr == null) {
			return;
		}
		
		CloudScanManager cloudMgr = CloudScanManager.getInstance(mContext);
		if (cloudMgr == null) {
			return;
		}

		ConfigMgr cfgMgr = cloudMgr.getConfigMgr();
		if (cfgMgr == null) {
			return;
		}

		String url = "https://cloud.example/det";
		String key = "YOUR_DET_SERVER_KEY";

		Attributes attrs = new AttributesManager(mContext)
				.getAttributes(ATTRIBUTES_NODE);

		// Check if the URL is set
		url = attrs.getString(ATTRIBUTES_KEY_DET_SERVER_URL, url);
		// Check if the key is set
		key = attrs.getString(ATTRIBUTES_KEY_DET_SERVER_KEY, key);

		updateSignatureTelemetryState();

		CloudScanManager.CloudServerInfo server = new CloudScanManager.CloudServerInfo();
		server.url = url;
		server.key = key;
		cfgMgr.setInfectionServer(server);
		cfgMgr.setLocale(Locale.getDefault());
		cfgMgr.setAffID(CommonPhoneUtils.getAffId(mContext));
	}

	/**
	 * Follows the same pattern as initDetectReprot for the scan server, using serverUrl and
	 * serverKey. It first enables trust reputation, which deinitCloudScan turns off again.
	 */
	private void initCloudScan() {
		if (mContext == null) {
			return;
		}

		CloudScanManager mgr = CloudScanManager.getInstance(mContext);
		if (mgr == null) {
			return;
		}

		ConfigMgr cfgMgr = mgr.getConfigMgr();
		if (cfgMgr == null) {
			return;
		}

		mgr.enableTrustReputation();

		String url = "https://cloud.example/aa";
		String key = "YOUR_SCAN_SERVER_KEY";

		Attributes attrs = new AttributesManager(mContext)
				.getAttributes(ATTRIBUTES_NODE);

		// Check if the URL is set
		url = attrs.getString(ATTRIBUTES_KEY_SCAN_SERVER_URL, url);
		// Check if the key is set
		key = attrs.getString(ATTRIBUTES_KEY_SCAN_SERVER_KEY, key);

		CloudScanManager.CloudServerInfo server = new CloudScanManager.CloudServerInfo();
		server.url = url;
		server.key = key;
		cfgMgr.setScanServer(server);
		cfgMgr.setLocale(Locale.getDefault());
		cfgMgr.setAffID(CommonPhoneUtils.getAffId(mContext));

		// Enable or disable the enhanced cloud scan
		boolean enhanceScan = Boolean.parseBoolean(attrs.getString(
				ATTRIBUTES_KEY_ENHANCE_SCAN, Boolean.toString(true)));
		if (enhanceScan) {
			cfgMgr.enableCloudScanEnhance();
		} else {
			cfgMgr.disableCloudScanEnhance();
		}
	}

	private void deinitCloudScan() {
		CloudScanManager mgr = CloudScanManager.getInstance(mContext);
		if (mgr != null) {
			mgr.disableTrustReputation();
		}
	}
	
	/**
	 * Turns reporting and signature telemetry off whatever enable_signature_telemetry holds.
	 * updateSignatureTelemetryState applies the stored setting again on the next licensed start.
	 */
	private void deinitDetectReprot() {
		InfectionReportManager mgr = InfectionReportManager.getInstance(mContext);
		if (mgr != null) {
			mgr.enable(false);
		}
		VirusScanMgr vMgr = VirusScanMgr.getInstance(mContext);
		vMgr.setSignatureTelemetryEnabled(false);
	}
	
	/**
	 * enable_signature_telemetry defaults to true. The one value drives both VirusScanMgr and the
	 * infection report manager, so the two stay in step.
	 */
	private void updateSignatureTelemetryState() {
		boolean enabledSigTelemetry = VSMConfigSettings.getBoolean(
				mContext,
				"enable_signature_telemetry", true);
		
		VirusScanMgr vMgr = VirusScanMgr.getInstance(mContext);
		vMgr.setSignatureTelemetryEnabled(enabledSigTelemetry);
		
		InfectionReportManager mgr = InfectionReportManager.getInstance(mContext);
		if (mgr != null) {
			mgr.enable(enabledSigTelemetry);
		}
	}
	
	/**
	 * Only the telemetry key is acted on. It is applied whether or not the license is currently
	 * valid.
	 */
	@Override
	public void onStorageChanged(Storage store, String name) {
		if("enable_signature_telemetry".equals(name)) {
			updateSignatureTelemetryState();
		}
	}
	
	private void upgradeScheduleType() {
	    VsmConfig cfg = VsmConfig.getInstance(mContext);
	    // -35434565 serves only as a "key missing" default. When OsuType or OssType reads back as
	    // that value, it is set to 2, and any other existing value is kept.
	    int type = cfg.getIntValue("SETTINGS", "OsuType", -35434565);
	    if (type == -35434565) {
	        cfg.setValue("SETTINGS", "OsuType", String.valueOf(2));
	    }
	    
	    type = cfg.getIntValue("SETTINGS", "OssType", -35434565);
	    if (type == -35434565) {
	        cfg.setValue("SETTINGS", "OssType", String.valueOf(2));
	    }
	}

}
