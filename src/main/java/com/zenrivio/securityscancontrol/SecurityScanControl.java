/*
 * Gives one app-wide entry point that lets an MDM layer run scans and updates, read and change
 * scan settings, and list threats and logs. Most public methods first require the "vsm" license
 * feature and throw otherwise. Three inner observers turn scan-engine callbacks into events for
 * EventReportManager. Threat added and removed events go to it directly. Update and device-scan
 * events become integer codes that reportEvent posts on a background task. start() waits on a
 * worker until VirusScanMgr is enabled and then registers all three observers; stop() unregisters
 * them. mStarted, guarded by the instance lock, lets a stop() that comes during that wait cancel
 * the pending registration.
 */
package com.zenrivio.securityscancontrol;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.intel.android.concurrent.AsyncExecutor;
import com.intel.android.log.Logger;
import com.zenrivio.activitystack.ActivitySelectors;
import com.zenrivio.activitystack.ActivityStackDelegate;
import com.zenrivio.dsf.scan.core.InfectedObj;
import com.zenrivio.dsf.scan.core.ScanObj;
import com.zenrivio.engine.UpdateProfile;
import com.zenrivio.license.LicenseManagerDelegate;
import com.zenrivio.mdm.connmgr.IMdmEventListener;
import com.zenrivio.mdm.connmgr.Threat;
import com.zenrivio.utils.UpdateUtils;
import com.zenrivio.vsm.core.scan.VsmScanRequest;
import com.zenrivio.vsm.sdk.DeviceScanMgr;
import com.zenrivio.vsm.sdk.McsUpdateMgr;
import com.zenrivio.vsm.sdk.ThreatMgr;
import com.zenrivio.vsm.sdk.VirusScanMgr;

import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class SecurityScanControl 
{
	/**
	 * Application context set once in the constructor; the inner observers read it to look up
	 * managers and EventReportManager.
	 */
	private Context mContext = null;	
	
	private final static String TAG = "SecurityScanControl";

	/**
	 * Read and written only inside synchronized blocks on this instance, so start(), stop() and
	 * the start worker agree on whether monitoring is wanted.
	 */
	private boolean mStarted;

	/**
	 * One instance for the life of the singleton, so stopEventMonitor unregisters the same object
	 * that startEventMonitor registered.
	 */
	private final ThreatEventObserver mThreatObserver = new ThreatEventObserver();
	
	/**
	 * Forwards threat additions and removals to EventReportManager on the thread that delivers the
	 * callback, without going through reportEvent; changes to an existing threat are ignored.
	 */
	private class ThreatEventObserver implements ThreatMgr.ThreatObserver
	{
		public void added(com.zenrivio.dsf.scan.core.Threat threat) 
		{
			EventReportManager eventManager = EventReportManager.getInstance(mContext);
			eventManager.reportThreatFound(threat);			
		}

		public void changed(com.zenrivio.dsf.scan.core.Threat threat, com.zenrivio.dsf.scan.core.Threat newthreat) 
		{
		}

		public List<String> getCaredContentTypes() 
		{
			return null;
		}

		public void removed(com.zenrivio.dsf.scan.core.Threat threat) 
		{
			EventReportManager eventManager = EventReportManager.getInstance(mContext);
			eventManager.reportThreatRemove(threat);			
		}	
	}	
	
	private final UpdateEnvetObserver mUpdateObserver = new UpdateEnvetObserver();
	// The update event codes are the values of the android.R constants used below.
	private class UpdateEnvetObserver implements McsUpdateMgr.McsUpdateObserver
	{
		/**
		 * The manager this observer registered with; it is kept so stop unregisters from that same
		 * instance, and null means not registered, so a second stop does nothing.
		 */
		McsUpdateMgr mMgr = null;

		/**
		 * Reports a code only when the request is an UpdateUtils.UpdateRequest whose updateTrigger
		 * matches one of the four names. Any other request gets "unknown", which matches no
		 * branch, so id stays 0 and nothing is sent. For example, "UpdateManual" reports
		 * android.R.attr.label.
		 */
		public void onStart(McsUpdateMgr.McsUpdateTask task) 
		{
			McsUpdateMgr.McsUpdateRequest request = task.getUpdateRequest();
			if(request != null) 
			{
				String trigger = "unknown";
				if(request instanceof UpdateUtils.UpdateRequest)
				{
					trigger = ((UpdateUtils.UpdateRequest)request).updateTrigger;
				}
				
				int id = 0;
				if("UpdateSchedule".equals(trigger)) 
				{
					id = android.R.id.checkbox;
				} 
				else if("UpdateManual".equals(trigger)) 
				{
					id = android.R.attr.label;
				} 
				else if("UpdateRemote".equals(trigger)) 
				{
					id = android.R.string.copy;
				} 
				else if("UpdateInitial".equals(trigger)) 
				{
					id = android.R.drawable.alert_light_frame;
				}
					
				if(id != 0) 
				{
					SecurityScanControl.this.reportEvent(id, null);					
				}
			}
		}

		public void onProgress(McsUpdateMgr.McsUpdateTask task) 
		{
		}

		/**
		 * Chooses the code by status first and trigger second, so each status and trigger pair has
		 * its own code. For example, a Failed "UpdateRemote" task reports
		 * android.R.string.httpErrorUnsupportedScheme. Any status other than the three handled, or
		 * an unmatched trigger, leaves id at 0 and reports nothing.
		 */
		public void onFinish(McsUpdateMgr.McsUpdateTask task) 
		{
			McsUpdateMgr.McsUpdateRequest request = task.getUpdateRequest();
			if(request != null) 
			{
				String trigger = "unknown";
				if(request instanceof UpdateUtils.UpdateRequest)
				{
					trigger = ((UpdateUtils.UpdateRequest)request).updateTrigger;
				}
				
				McsUpdateMgr.Status result = task.getUpdateStatus();
				int id = 0;
				if(result == McsUpdateMgr.Status.Succeeded) 
				{
					if("UpdateSchedule".equals(trigger)) 
					{
						id = android.R.id.empty;
					} 
					else if("UpdateManual".equals(trigger)) 
					{
						id = android.R.attr.manageSpaceActivity;
					} 
					else if("UpdateRemote".equals(trigger)) 
					{
						id = android.R.string.defaultVoiceMailAlphaTag;
					} 
					else if("UpdateInitial".equals(trigger)) 
					{
						id = android.R.drawable.btn_default;
					}
				} 
				else if(result == McsUpdateMgr.Status.Canceled) 
				{
					if("UpdateSchedule".equals(trigger)) 
					{
						id = android.R.id.content;
					} 
					else if("UpdateManual".equals(trigger)) 
					{
						id = android.R.attr.icon;
					} 
					else if("UpdateRemote".equals(trigger)) 
					{
						id = android.R.string.copyUrl;
					} 
					else if("UpdateInitial".equals(trigger)) 
					{
						id = android.R.drawable.arrow_down_float;
					}
				}
				else if(result == McsUpdateMgr.Status.Failed) 
				{
					if("UpdateSchedule".equals(trigger)) 
					{
						id = android.R.id.icon2;
					} else if("UpdateManual".equals(trigger)) 
					{
						id = android.R.attr.writePermission;
					} 
					else if("UpdateRemote".equals(trigger)) 
					{
						id = android.R.string.httpErrorUnsupportedScheme;
					} 
					else if("UpdateInitial".equals(trigger)) 
					{
						id = android.R.drawable.btn_plus;
					}
				}

				if(id != 0) 
				{
					SecurityScanControl.this.reportEvent(id, null);					
				}
			}
		}

		public void reportUpdateProfile(UpdateProfile profile) 
		{
		}

		/**
		 * If the "sdk:McsUpdateMgr" lookup returns null, nothing is registered and mMgr stays
		 * null, so the later stop is a no-op.
		 */
		public void startUpdateEventMonitor() 
		{
			mMgr = (McsUpdateMgr)VirusScanMgr.getInstance(mContext).getVsmMgr("sdk:McsUpdateMgr");
			if(mMgr != null) 
			{
				mMgr.registerUpdateObserver(this);
			}			
		}

		public void stopUpdateEventMonitor() 
		{
			if(mMgr != null) 
			{
				mMgr.unregisterUpdateObserver(this);
				mMgr = null;
			}
		}	
	}

	private final OdsEventObserver mOdsObserver = new OdsEventObserver();
	/**
	 * Maps device-scan lifecycle callbacks to integer event codes, keyed by the request's
	 * scanType. Per-object report, detection and clean callbacks are left empty.
	 */
	public class OdsEventObserver implements DeviceScanMgr.DeviceScanMgrObserver
	{
		public OdsEventObserver()
		{
		}

		/**
		 * A request that is not a VsmScanRequest is treated as "unknown", and an unmatched or null
		 * scanType keeps id at 0, so no event is sent. For example, "DeviceScanSchedule" sends
		 * 33685505.
		 */
		public void onStart(DeviceScanMgr.DeviceScanTask task) 
		{
			DeviceScanMgr.DeviceScanRequest request = task.getRequest();
			if(request != null) 
			{
				String trigger = "";				
				if(request instanceof VsmScanRequest) 
				{
					trigger = ((VsmScanRequest)request).scanType;
					if (Logger.isLoggable("SecurityScanControl", Log.DEBUG)) { Logger.debug("SecurityScanControl", "trigger:" + trigger); }
				}				
				else
				{
					trigger = "unknown";
				}
				
				int id = 0;
				
				if("DeviceScanManual".equals(trigger)) 
				{
					id = 33619969;
				}
				else if("DeviceScanRemote".equals(trigger)) 
				{
					id = 33816577;
				}
				else if("DeviceScanSchedule".equals(trigger)) 
				{
					id = 33685505;
				}
				else if("DeviceScanInitial".equals(trigger)) 
				{
					id = 34078721;
				}
				else if("OasScanInsertion".equals(trigger)) 
				{
					id = 35651585;
				}
				else if("OasScanBoot".equals(trigger)) 
				{
					id = 34603009;
				}
				
				if(id != 0) 
				{
					SecurityScanControl.this.reportEvent(id, null);
				}
			}
		}

		/**
		 * Uses the same six trigger names as onStart but a separate code for each; any trigger
		 * outside those six reports nothing.
		 */
		public void onFail(DeviceScanMgr.DeviceScanTask task) 
		{
			DeviceScanMgr.DeviceScanRequest request = task.getRequest();
			if(request != null) 
			{
				String trigger = "";				
				if(request instanceof VsmScanRequest) 
				{
					trigger = ((VsmScanRequest)request).scanType;
				}				
				else
				{
					trigger = "unknown";
				}
				
				int id = 0;
				if("DeviceScanManual".equals(trigger)) 
				{
					id = 33619976;
				}
				else if("DeviceScanRemote".equals(trigger)) 
				{
					id = 33816584;
				}
				else if("DeviceScanSchedule".equals(trigger)) 
				{
					id = 33685512;
				}
				else if("DeviceScanInitial".equals(trigger)) 
				{
					id = 34078728;
				}
				else if("OasScanInsertion".equals(trigger)) 
				{
					id = 35651592;
				}
				else if("OasScanBoot".equals(trigger)) 
				{
					id = 34603016;
				}
				
				if(id != 0) 
				{
					SecurityScanControl.this.reportEvent(id, null);					
				}
			}
		}

		/**
		 * Only result values 6 and 4 produce an event; any other result, or an unmatched trigger,
		 * leaves id at 0. For example, a "DeviceScanManual" task finishing with 4 sends 33619970.
		 */
		public void onFinish(DeviceScanMgr.DeviceScanTask task, int result, List<InfectedObj> infectedObjs) 
		{
			DeviceScanMgr.DeviceScanRequest request = task.getRequest();
			if(request != null) 
			{
				String trigger = "";				
				if(request instanceof VsmScanRequest) 
				{
					trigger = ((VsmScanRequest)request).scanType;
				}				
				else
				{
					trigger = "unknown";
				}
				
				int id = 0;
				if(result == 6) 
				{
					if("DeviceScanManual".equals(trigger)) 
					{
						id = 33619972;
					}
					else if("DeviceScanRemote".equals(trigger)) 
					{
						id = 33816580;
					}
					else if("DeviceScanSchedule".equals(trigger)) 
					{
						id = 33685508;
					}
					else if("DeviceScanInitial".equals(trigger)) 
					{
						id = 34078724;
					}
					else if("OasScanInsertion".equals(trigger)) 
					{
						id = 35651588;
					}
					else if("OasScanBoot".equals(trigger)) 
					{
						id = 34603012;
					}					
				}
				else if(result == 4)	
				{
					if("DeviceScanManual".equals(trigger)) 
					{
						id = 33619970;
					}
					else if("DeviceScanRemote".equals(trigger)) 
					{
						id = 33816578;
					}
					else if("DeviceScanSchedule".equals(trigger)) 
					{
						id = 33685506;
					}
					else if("DeviceScanInitial".equals(trigger)) 
					{
						id = 34078722;
					}
					else if("OasScanInsertion".equals(trigger)) 
					{
						id = 35651586;
					}
					else if("OasScanBoot".equals(trigger)) 
					{
						id = 34603010;						
					}
				}
				
				if(id != 0) 
				{
					SecurityScanControl.this.reportEvent(id, null);					
				}
			}			
		}

		public void onReport(DeviceScanMgr.DeviceScanTask task, ScanObj obj) 
		{
		}

		public void onThreatDetected(DeviceScanMgr.DeviceScanTask task, InfectedObj obj) 
		{
		}

		public void onClean(DeviceScanMgr.DeviceScanTask task, ScanObj obj, int cleanResult) 
		{
		}		
		
		/**
		 * Unlike the update observer, this does not keep the manager; stopScanEventMonitor looks
		 * it up again to unregister.
		 */
		public void startScanEventMonitor() 
		{
			DeviceScanMgr mgr = (DeviceScanMgr)VirusScanMgr.getInstance(mContext).getVsmMgr("sdk:DeviceScanMgr");
			if(mgr != null) 
			{
				mgr.registerDeviceScanMgrObserver(this);
			}			
		}
		
		public void stopScanEventMonitor() 
		{
			DeviceScanMgr mgr = (DeviceScanMgr)VirusScanMgr.getInstance(mContext).getVsmMgr("sdk:DeviceScanMgr");
			if(mgr != null) 
			{
				mgr.unregisterDeviceScanMgrObserver(this);
			}			
		}	
	}	

	/**
	 * Volatile, so the double-checked null test in getInstance sees a fully built instance.
	 */
	private static volatile SecurityScanControl sInstance = null;
	/**
	 * Only the first caller's context is used; the context passed on later calls is ignored once
	 * the instance exists.
	 */
	public static SecurityScanControl getInstance(Context context)
	{
		if (sInstance == null)
		{
			synchronized (SecurityScanControl.class)
			{
				if (sInstance == null)
				{
					sInstance = new SecurityScanControl(context);
				}
			}
		}

		return sInstance;
	}

	private SecurityScanControl(Context context)
	{
		// Keeps the application context rather than the caller's, so the long-lived singleton does
		// not hold on to a shorter-lived Context.
		mContext = context.getApplicationContext(); 		
	}

	private static final int INVALID_EVENT = 0;

	/**
	 * Posts the report to AsyncExecutor, so observer callbacks return without waiting on
	 * EventReportManager; every caller in this class passes null data.
	 */
	private void reportEvent(final int event, final String data)
	{
		AsyncExecutor.execute(new Runnable()
			{
				@Override
				public void run()
				{
					EventReportManager mr = EventReportManager.getInstance(mContext);
					mr.reportActionEvent(event, data);
				}
			}, 1);
	}

	/**
	 * The license check runs before the scan helper is built, so a disabled feature throws without
	 * starting anything.
	 */
	public void RunOnDemandScan() throws Exception
	{		
    	checkVSMFeatureEnabled();
		new SSControl_Scan(mContext, false).startScan();
	}

	public void RunUpdate() throws Exception
	{
    	checkVSMFeatureEnabled();
		new SSControl_Update(mContext, false).runUpdate();
	}
	
    /**
     * Used as a guard by most public methods. It throws a plain Exception whose message the
     * callers see when the "vsm" feature is off.
     */
    void checkVSMFeatureEnabled() throws Exception
    {
		LicenseManagerDelegate licMgr = new LicenseManagerDelegate(mContext);
		if (licMgr.isFeatureEnabled("vsm") == false)
		{
			throw new Exception("Security Scan component is disabled.");
		}
    }

	public void enableRealtimeScan(boolean enable) throws Exception 
	{
    	checkVSMFeatureEnabled();
    	SSControl_Settings settings = new SSControl_Settings(mContext);
		settings.enableRealtimeScan(enable);
	}

	public void enableScheduledScan(boolean enable) throws Exception 
	{
    	checkVSMFeatureEnabled();
		SSControl_Settings settings = new SSControl_Settings(mContext);
		settings.enableScheduledScan(enable);
	}

	public void enableScheduledupdate(boolean enable) throws Exception 
	{
    	checkVSMFeatureEnabled();
		SSControl_Settings settings = new SSControl_Settings(mContext);
		settings.enableScheduledupdate(enable);
	}
	
	/**
	 * Flattens threats across all infected objects. For each object identifier from ThreatMgr, it
	 * converts every threat with ThreatUtils.transferThreat, so an object with two threats adds
	 * two entries. A null object list or a null threat list is skipped, so the result can be empty
	 * but is never null.
	 */
	public List<Threat> getAllThreats() throws Exception
	{
    	checkVSMFeatureEnabled();
		VirusScanMgr mgr = VirusScanMgr.getInstance(mContext);
		ThreatMgr ThreatMgr = (ThreatMgr) mgr.getVsmMgr("sdk:ThreatMgr");
		List<String> infectedObjs = ThreatMgr.getAllInfectedObjList();
		List<Threat> result = new LinkedList<Threat>();
		
		if(infectedObjs != null) 
		{
			for(String obj : infectedObjs) 
			{
				List<com.zenrivio.dsf.scan.core.Threat> objThreats = ThreatMgr.getThreatInObject(obj);
				if (objThreats != null)
				{
					for(com.zenrivio.dsf.scan.core.Threat threat : objThreats) 
					{
						Threat tt = ThreatUtils.transferThreat(mContext, threat);	
						result.add(tt);
					}	
				}
			}
		}

		if (Logger.isLoggable("SecurityScanControl", Log.DEBUG)) { Logger.debug(TAG, "Transfered threats : " + result); }
		
		return result;
	}
	
	/**
	 * Returns the versionName of this app's own package; a failure from getPackageInfo propagates
	 * to the caller.
	 */
	public String getAppVersion() throws Exception
	{
    	checkVSMFeatureEnabled();
		PackageManager pm = mContext.getPackageManager();
		PackageInfo pkg = pm.getPackageInfo(mContext.getPackageName(), 0); 
		return pkg.versionName;
	}
	
	public long getLastScanTime() throws Exception
	{
    	checkVSMFeatureEnabled();
		SSControl_Scan scan = new SSControl_Scan(mContext, false);
		return scan.getLastScanTime();
	}

	public long getLastSignatureCheckTime() throws Exception 
	{
    	checkVSMFeatureEnabled();
		SSControl_Update update = new SSControl_Update(mContext, false);
		return update.getLastSignatureCheckTime();
	}
	
	public long getLastUpdate() throws Exception
	{
    	checkVSMFeatureEnabled();
		SSControl_Update update = new SSControl_Update(mContext, false);
		return update.getLastUpdateTime();
	}
	
	/**
	 * Reads the default locale at call time; otherwise the same as the overload that takes a
	 * locale.
	 */
	public List<SecurityScanLog> getSecurityLogs() throws Exception
	{
    	checkVSMFeatureEnabled();
		Locale locale = Locale.getDefault();
		SSControl_Log log = new SSControl_Log(mContext);
		return log.getSecurityLogs(locale);
	}
	
	public List<SecurityScanLog> getSecurityLogs(Locale locale) throws Exception 
	{
    	checkVSMFeatureEnabled();
		SSControl_Log log = new SSControl_Log(mContext);
		return log.getSecurityLogs(locale);
	}

	public String getSignatureVersion() throws Exception
	{
    	checkVSMFeatureEnabled();
		SSControl_Update update = new SSControl_Update(mContext, false);
		return update.getSignatureVersion();
	}

	public boolean isRealtimeScanEnabled() throws Exception 
	{
    	checkVSMFeatureEnabled();
		SSControl_Settings settings = new SSControl_Settings(mContext);
		return settings.isRealtimeScanEnabled();
	}

	/**
	 * Uses the same license test as checkVSMFeatureEnabled but returns false instead of throwing;
	 * it does not reflect whether start() has run.
	 */
	public boolean isRunning() 
	{
		LicenseManagerDelegate licMgr = new LicenseManagerDelegate(mContext);
		return licMgr.isFeatureEnabled("vsm");
	}

	public boolean isScheduledScanEnabled() throws Exception 
	{
    	checkVSMFeatureEnabled();
		SSControl_Settings settings = new SSControl_Settings(mContext);
		return settings.isScheduledScanEnabled();
	}

	public boolean isScheduledUpdateEnabled() throws Exception 
	{
    	checkVSMFeatureEnabled();
		SSControl_Settings settings = new SSControl_Settings(mContext);
		return settings.isScheduledUpdateEnabled();
	}

	public void registerEventListener(IMdmEventListener listener) throws Exception 
	{
    	checkVSMFeatureEnabled();
    	EventReportManager mg = EventReportManager.getInstance(mContext); 
    	mg.registerListener(listener);
	}

	public void resetRealtimeScanSettings() throws Exception 
	{
    	checkVSMFeatureEnabled();
		SSControl_Settings settings = new SSControl_Settings(mContext);
		settings.resetRealtimeScan();
	}

	public void resetScheduledScanSettings() throws Exception 
	{
    	checkVSMFeatureEnabled();
		SSControl_Settings settings = new SSControl_Settings(mContext);
		settings.resetScheduledScanSettings();
	}

	public void resetScheduledUpdateSettings() throws Exception 
	{
    	checkVSMFeatureEnabled();
		SSControl_Settings settings = new SSControl_Settings(mContext);
		settings.resetScheduledUpdateSettings();
	}

	/**
	 * Passes the four values to SSControl_Settings unchanged; no range checks are made here.
	 */
	public void setScheduledScan(int day, int hour, int minute, int rand) throws Exception 
	{
    	checkVSMFeatureEnabled();
		SSControl_Settings settings = new SSControl_Settings(mContext);
		settings.setScheduledScan(day, hour, minute, rand);
	}

	public void setScheduledUpdate(int day, int hour, int minute, int rand) throws Exception 
	{
    	checkVSMFeatureEnabled();
		SSControl_Settings settings = new SSControl_Settings(mContext);
		settings.setScheduledUpdate(day, hour, minute, rand);
	}
	
	/**
	 * Has no license check, so it still takes effect while the "vsm" feature is disabled.
	 */
	public void setSettingsReadOnly(boolean readonly) 
	{
		SSControl_Settings settings = new SSControl_Settings(mContext);
		settings.setSettingReadOnly(readonly);
	}

	/**
	 * Returns at once. A repeat call while started is ignored, and registration happens later on
	 * the executor thread.
	 */
	public void start() {
		synchronized (this) {
			if (mStarted) return;
			mStarted = true;
		}

		Logger.debug(TAG, "Start VSM");

		AsyncExecutor.execute(new Runnable() {
			@Override
			public void run() {
				// Polls once a second, rechecking mStarted each time, so a stop() during the wait
				// ends the loop. Registration runs while holding the lock, so a concurrent stop()
				// waits for it and unregisters afterwards. Any exception, including an interrupt,
				// is swallowed and mStarted stays true, so a further start() does nothing until
				// stop() runs.
				try {
					VirusScanMgr mgr = VirusScanMgr.getInstance(mContext);
					while (!mgr.isEnabled()) {
						synchronized (SecurityScanControl.this) {
							if (!mStarted) return;
						}
						Thread.sleep(1000L);
					}
					synchronized (SecurityScanControl.this) {
						if (mStarted) startEventMonitor();
					}
				} catch (Exception e) {
				}
			}
		}, 1);
	}

	/**
	 * Public and blocking: it sleeps in one-second steps until the engine is enabled. When called
	 * from start() that wait has already passed. It then registers the threat, update and scan
	 * observers in that order.
	 */
	public void startEventMonitor() throws InterruptedException {
		Logger.debug(TAG, "startEventMonitor");

		VirusScanMgr mgr = VirusScanMgr.getInstance(mContext);
		while (!mgr.isEnabled()) {
			Thread.sleep(1000L);
		}
		ThreatMgr ThreatMgr = (ThreatMgr) mgr.getVsmMgr("sdk:ThreatMgr");
		if(ThreatMgr != null) {
			ThreatMgr.registerThreatChangeObserver(mThreatObserver);
		}

		mUpdateObserver.startUpdateEventMonitor();
		mOdsObserver.startScanEventMonitor();
	}

	/**
	 * Clears the flag under the lock before unregistering, so a start() worker still polling will
	 * stop at its next check.
	 */
	public void stop() {
		synchronized (this) {
			if (!mStarted) return;
			mStarted = false;
		}

		stopEventMonitor();
		// Finishes every activity tracked by ActivityStackDelegate once monitoring is off.
		new ActivityStackDelegate(this.mContext).finishActivities(ActivitySelectors.Any);
	}

	/**
	 * Does not wait for the engine to be enabled. Each of the three parts is skipped if its
	 * manager is not found or the observer is not registered.
	 */
	public void stopEventMonitor() {
		Logger.debug(TAG, "Stop VSM Event Listener");

		VirusScanMgr mgr = VirusScanMgr.getInstance(mContext);
		ThreatMgr ThreatMgr = (ThreatMgr) mgr.getVsmMgr("sdk:ThreatMgr");
		if(ThreatMgr != null) 
			ThreatMgr.unregisterThreatChangeObserver(mThreatObserver);
		
		mUpdateObserver.stopUpdateEventMonitor();
		mOdsObserver.stopScanEventMonitor();
	}

	/**
	 * Removes a listener added by registerEventListener, and needs the same license check.
	 */
	public void unregisterEventListener(IMdmEventListener listener) throws Exception 
	{
    	checkVSMFeatureEnabled();
    	EventReportManager mg = EventReportManager.getInstance(mContext); 
    	mg.unregisterListener(listener);
	}
}
