/*
 * Reads and writes scanner and schedule options as string values under the "SETTINGS" section of
 * the shared VsmConfig, covering realtime scanning, scheduled scans and scheduled updates. Boolean
 * options are stored as the strings from Boolean.toString and parsed back with
 * Boolean.parseBoolean. Reset methods write the bundled raw default config to a uniquely named
 * temporary file in the VSM home directory, parse it with CfgParser, copy selected keys into the
 * live config, and then delete the file. Schedule parameters are instead written as a whole
 * ScheduleConfig object.
 */
package com.zenrivio.securityscancontrol;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.intel.android.log.Logger;
import com.zenrivio.resources.R;
import com.zenrivio.utils.FileUtils;
import com.zenrivio.vsm.config.CfgParser;
import com.zenrivio.vsm.config.Customization;
import com.zenrivio.vsm.config.VsmConfig;
import com.zenrivio.vsm.config.VsmGlobal;
import com.zenrivio.vsmandroid.ScheduleTaskManager;

import java.io.File;
import java.util.Date;
import java.util.UUID;

public class SSControl_Settings 
{
	private final static String TAG = "SSControl_Settings";
	
	private Context mContext = null;

    private VsmConfig mConfigMgr = null;
    
	public SSControl_Settings(Context context)
	{
		// The application context is kept so that this object does not hold on to a shorter-lived
		// Activity or Service context.
		mContext = context.getApplicationContext();
        mConfigMgr = VsmConfig.getInstance(mContext);
	}
	
    /**
     * Check if Telephony is present in the device
     * @return true if message scan is not supported or Telephony is not present
     */
    private boolean isTelephonyFeatureDisabled() {
    	
        // If the message-scan feature is not enabled by customization, this returns true without
        // looking at the device hardware.
        boolean disableCheck = !Customization.getInstance(null).isFeatureEnabled(Customization.CustomizedFeature.FEATURE_SUPPORT_MESSAGE_SCAN);
        
        if (disableCheck)
        	return disableCheck;
        
        // Emulator builds whose model is "sdk" or "google_sdk" count as having telephony, so on
        // them this part returns false even without the system feature.
        return !mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)
	    		&& !Build.MODEL.equals("sdk")
	    		&& !Build.MODEL.equals("google_sdk");
    }
    
	
    /**
     * Enable or disable realtime on-access scanner
     */
	public void enableRealtimeScan(boolean enabled) 
	{
		// Nothing is written when the state does not change. Disabling only writes OasSwitch and
		// leaves PackageScan and MessageScan as they were.
		if (isRealtimeScanEnabled() != enabled) {
			setValueString("SETTINGS", "OasSwitch", Boolean.toString(enabled));
			
			if (enabled) {
				boolean packageScanEnabled = mConfigMgr.getBoolValue("SETTINGS", "PackageScan", false);
				
				// When enabling without telephony, only PackageScan is forced on. With telephony,
				// both flags are forced on only if both were off, so a prior choice of one of them
				// is kept. Missing keys read as false.
				if (isTelephonyFeatureDisabled()) {
					if(packageScanEnabled == false)
						setValueString("SETTINGS", "PackageScan", Boolean.toString(enabled));
				}
				else {
					boolean messageScanEnabled = mConfigMgr.getBoolValue("SETTINGS", "MessageScan", false);
					if (packageScanEnabled == false && messageScanEnabled == false) {
						setValueString("SETTINGS", "PackageScan", Boolean.toString(enabled));
						setValueString("SETTINGS", "MessageScan", Boolean.toString(enabled));
					}
				}
				
			}
		}
	}
	
	/**
	 * Enable schedule scan
	 */
	public void enableScheduledScan(boolean enabled)
	{
		setValueString("SETTINGS", "OssSwitch", Boolean.toString(enabled));
	}
	
	public void enableScheduledupdate(boolean enabled)
	{
		setValueString("SETTINGS", "OsuSwitch", Boolean.toString(enabled));
	}
	
	CfgParser getCfgParser(String fileName) {
		// The file name is appended directly to the VSM home path, with no separator added here.
		String filePath = VsmGlobal.getVSMHome(mContext) + fileName;
		return new CfgParser(filePath);
	}
	
	String getCfgTempFile() {
		// Builds a name-based UUID from the decimal string of the current time in milliseconds, so
		// two calls within the same millisecond produce the same file name.
		return "cfg_" + UUID.nameUUIDFromBytes(Long.toString(new Date().getTime()).getBytes()).toString();
	}
	
	String getValueString(String section, String key) {
		return mConfigMgr.getValue(section, key);
	}	
	
	/**
	 * Check if OAS is enabled
	 */
	public boolean isRealtimeScanEnabled() 
	{
		// A missing key reads as enabled, while any stored value other than a case-insensitive
		// "true" reads as disabled.
		String oas = getValueString("SETTINGS", "OasSwitch");
		if (oas != null)
			return Boolean.parseBoolean(oas);
		
		return true;
	}

	public boolean isScheduledScanEnabled()
	{
        String oss = getValueString("SETTINGS", "OssSwitch");
        if (oss != null)
        {
        	return Boolean.parseBoolean(oss);
        }
        else
        {
        	// When there is no explicit switch, the interval decides: a missing value means off, 1
        	// means off, and any other number means on. Since setScheduledScan stores days + 2,
        	// days = 0 gives 2, which reads as on. A non-numeric value throws
        	// NumberFormatException.
        	String strIntervalDays = mConfigMgr.getValue("SETTINGS", "OssInterval");
        	if (strIntervalDays == null)
        		return false;
        	return Integer.parseInt(strIntervalDays) != 1;
        }
	}
	
	public boolean isScheduledUpdateEnabled() 
	{
        String osu = getValueString("SETTINGS", "OsuSwitch");
        if (osu != null)
        {
        	return Boolean.parseBoolean(osu);
        }
        else
        {
        	// This uses the same fallback as isScheduledScanEnabled, applied to OsuInterval.
        	String strIntervalDays = mConfigMgr.getValue("SETTINGS", "OsuInterval");
        	if (strIntervalDays == null)
        		return false;
        	return Integer.parseInt(strIntervalDays) != 1;
        }
	}
	
	/**
	 * Reset realtime scan settings
	 */
	public void resetRealtimeScan() 
	{
		String tempCfg = getCfgTempFile();
		
		// Only keys present in the bundled defaults are copied, so any key missing there keeps its
		// current live value.
		FileUtils.dumpRawFile(mContext, VsmGlobal.getVSMHome(mContext), tempCfg, R.raw.vsm_appcfg);
		CfgParser cfgParser = getCfgParser(tempCfg);
		
		String oasSwitch = cfgParser.getValue("SETTINGS", "OasSwitch");
		if (oasSwitch != null)
			setValueString("SETTINGS", "OasSwitch", oasSwitch);
		
		// MessageScan is restored only when the message-scan feature is enabled. Otherwise its
		// live value is left untouched.
		if (Customization.getInstance(null).isFeatureEnabled(Customization.CustomizedFeature.FEATURE_SUPPORT_MESSAGE_SCAN)) {
	        String message_scan = cfgParser.getValue("SETTINGS", "MessageScan");
			if (message_scan != null)
				setValueString("SETTINGS", "MessageScan", message_scan);
		}
		
        String pkg_scan = cfgParser.getValue("SETTINGS", "PackageScan");
		if (pkg_scan != null)
			setValueString("SETTINGS", "PackageScan", pkg_scan);

        String pup_scan = cfgParser.getValue("SETTINGS", "PupScan");
		if (pup_scan != null)
			setValueString("SETTINGS", "PupScan", pup_scan);
		
		File file = new File(VsmGlobal.getVSMHome(mContext)+tempCfg);
		file.delete();
	}

	/**
	 * Restores both the scan keys (Oss*) and the update keys (Osu*) together, so resetting either
	 * schedule also resets the other.
	 */
	void resetScheduleCfg() {
		String tempCfg = getCfgTempFile();
		
		FileUtils.dumpRawFile(mContext, VsmGlobal.getVSMHome(mContext), tempCfg, R.raw.vsm_appcfg);
		CfgParser cfgParser = getCfgParser(tempCfg);
		
		String oss = cfgParser.getValue("SETTINGS", "OssSwitch");
		if (oss != null)
			setValueString("SETTINGS", "OssSwitch", oss);
		
		String ossInterval = cfgParser.getValue("SETTINGS", "OssInterval");
		if (ossInterval != null)
			setValueString("SETTINGS", "OssInterval", ossInterval);
		
		String ossTriggerDate = cfgParser.getValue("SETTINGS", "OssTriggerDate");
		if (ossTriggerDate != null)
			setValueString("SETTINGS", "OssTriggerDate", ossTriggerDate);
		
		String ossTriggerTime = cfgParser.getValue("SETTINGS", "OssTriggerTime");
		if (ossTriggerTime != null)
			setValueString("SETTINGS", "OssTriggerTime", ossTriggerTime);
		
		String osu = cfgParser.getValue("SETTINGS", "OsuSwitch");
		if (osu != null)
			setValueString("SETTINGS", "OsuSwitch", osu);
		
		String osuInterval = cfgParser.getValue("SETTINGS", "OsuInterval");
		if (osuInterval != null)
			setValueString("SETTINGS", "OsuInterval", osuInterval);
		
		String osuTriggerDate = cfgParser.getValue("SETTINGS", "OsuTriggerDate");
		if (osuTriggerDate != null)
			setValueString("SETTINGS", "OsuTriggerDate", osuTriggerDate);
		
		String osuTriggerTime = cfgParser.getValue("SETTINGS", "OsuTriggerTime");
		if (osuTriggerTime != null)
			setValueString("SETTINGS", "OsuTriggerTime", osuTriggerTime);
		
		File file = new File(VsmGlobal.getVSMHome(mContext)+tempCfg);
		file.delete();
		
		// This runs last, after the default trigger dates and times have been written and the
		// temporary file has been deleted.
		ScheduleTaskManager.getInstance(mContext).randomizeScheduleTriggerTime();
	}
	
	/**
	 * Reset schedule scan settings
	 */
	public void resetScheduledScanSettings() 
	{	
		// This has the same effect as resetScheduledUpdateSettings, because both call
		// resetScheduleCfg.
		resetScheduleCfg();
	}	
	
	public void resetScheduledUpdateSettings() 
	{
		resetScheduleCfg();
	} 

	/**
	 * Set scheduled scan properties
	 * @param days schedule interval, stored as days + 2
	 * @param dayofWeek day of week, stored as dayofWeek + 1
	 * @param hour 0-23
	 * @param min 0-59
	 */
	public void setScheduledScan(int days, int dayofWeek, int hour, int min) 
	{	
		VsmConfig vsmConfig = VsmConfig.getInstance(mContext);
		VsmConfig.ScheduleConfig sched = vsmConfig.getScheduledScanConfig();
		// The method reads the current ScheduleConfig, changes it and writes it back. Values are
		// stored with offsets, and the trigger time is in seconds after midnight. For example,
		// days 0, dayofWeek 3, 14:30 gives interval 2, date 4 and time (14*60+30)*60 = 52200.
		sched.mInterval = days + 2;
		sched.mTriggerDate = dayofWeek + 1;
		sched.mTriggerTime = (hour * 60 + min) * 60;
		vsmConfig.setScheduledScanConfig(sched);
		
		// The message is built only when debug logging is enabled for this tag, which avoids
		// string work otherwise.
		if (Logger.isLoggable(TAG, Log.DEBUG))
		{
			StringBuilder sb = new StringBuilder();
			sb.append("setScheduledScan \n\t interval = ").append(days + 2);
			sb.append("\n\t weekDay = ").append(dayofWeek + 1);
			sb.append("\n\t hour = ").append(hour);
			sb.append("\n\t minute = ").append(min);
			Logger.debug(TAG, sb.toString());
		}
	}
	
	/**
	 * Set scheduled update properties
	 * @param days schedule interval, stored as days + 2
	 * @param dayofWeek day of week, stored as dayofWeek + 1
	 * @param hour 0-23
	 * @param min 0-59
	 */
	public void setScheduledUpdate(int days, int dayofWeek, int hour, int min)
	{
		VsmConfig vsmConfig = VsmConfig.getInstance(mContext);
		VsmConfig.ScheduleConfig sched = vsmConfig.getScheduledUpdateConfig();
		// The update schedule uses the same offsets and seconds encoding as setScheduledScan, but
		// applies them to the update ScheduleConfig.
		sched.mInterval = days + 2;
		sched.mTriggerDate = dayofWeek + 1;
		sched.mTriggerTime = (hour * 60 + min) * 60;
		vsmConfig.setScheduledUpdateConfig(sched);
		
		if (Logger.isLoggable(TAG, Log.DEBUG))
		{
			StringBuilder sb = new StringBuilder();
			sb.append("setScheduledUpdate \n\t interval = ").append(days + 2);
			sb.append("\n\t weekDay = ").append(dayofWeek + 1);
			sb.append("\n\t hour = ").append(hour);
			sb.append("\n\t minute = ").append(min);
			Logger.debug(TAG, sb.toString());
		}
	}	
	
	/**
	 * Make settings read-only (SettingsReadonly)
	 */
	public void setSettingReadOnly(boolean hideOptions) {
		// The flag is stored as "true" or "false" under SettingsReadonly.
		setValueString("SETTINGS", "SettingsReadonly", Boolean.toString(hideOptions));
	}
		
	public void setValueString(String section, String key, String value) 
	{
        // The singleton is fetched again on each call instead of using mConfigMgr.
        VsmConfig vsmConfig = VsmConfig.getInstance(mContext);
        vsmConfig.setValue(section, key, value);
	}
}
