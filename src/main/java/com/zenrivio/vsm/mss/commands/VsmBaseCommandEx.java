package com.zenrivio.vsm.mss.commands;

import android.content.Context;

import com.zenrivio.vsm.config.VsmConfig;
import com.zenrivio.vsm.sdk.ThreatMgr;
import com.zenrivio.vsm.sdk.VirusScanMgr;
import com.zenrivio.vsmandroid.ScheduleTaskManager;

import java.util.TimeZone;

/**
 * Adds the status report fields on top of VsmBaseCommand and caches the config.
 */
public abstract class VsmBaseCommandEx extends VsmBaseCommand {
	
	VsmConfig  mConfigMgr= null;
	Context mContext = null;
	String mActionScheduleScan = null;

	/**
	 * Status values of fields
	 */
	public static final int STATUS_RED =0;
	private static final int MALWARE_FOUND_REASON_CODE = 204;    // Malware Found
	public static final int STATUS_GREEN =3;
	
	// Constant names are sent as protocol field names
	public enum Keys {
		ost,
		re,
		ls,
		lu,
		ns
	};
	
	
	public VsmBaseCommandEx(Context context, String command) {
        super(context, command);
        mContext =  context.getApplicationContext();
        mConfigMgr = VsmConfig.getInstance(context);
    }
	
	/**
	 * Calculate the current protection state by checking if any type of auto scan is enabled 
	 * @param context
	 * @return 0 if all auto scans are enabled, 2 if none is enabled, 1 otherwise
	 */
	public static int getAutoScanState(Context context) {

		// Unset switches count as on. A mix of on and off switches keeps the value 1.
		int oaState = 1;
        VsmConfig vsmgr = VsmConfig.getInstance(context);
        boolean OAS = vsmgr.getBoolValue("SETTINGS", "OasSwitch", true);
        boolean OSS = vsmgr.getBoolValue("SETTINGS", "OssSwitch", true);
        boolean OSU = vsmgr.getBoolValue("SETTINGS", "OsuSwitch", true);
        if(OAS && OSS && OSU) {
        	oaState = 0;
        } else if(!OAS && !OSS && !OSU) {
        	oaState = 2;
        }

		return oaState;
	}

	/**
	 * Adds scan information to message.
	 *
	 * This function checks the no of viruses detected. If no viruses were detected, 
	 * the function indicates that the status is GREEN using the constant STATUS_GREEN.
	 * Otherwise, the function indicates that the status is RED using the constant STATUS_RED. 
	 * 
	 * @param context
	 *            application context.
	 */
	protected void addReportInfo(Context context) {
		
		ThreatMgr threatMgr = (ThreatMgr) VirusScanMgr.getInstance(context).getVsmMgr("sdk:ThreatMgr");
		// A missing ThreatMgr is reported as protected (green).
		boolean isProtectedState = threatMgr == null || threatMgr.getInfectedObjCount() <= 0; 

		int newcode = isProtectedState ? STATUS_GREEN : STATUS_RED;
		long nowTime = System.currentTimeMillis();
		// The offset is in seconds and includes daylight saving at this instant. For example,
		// UTC+9 gives 32400.
		long timezoneOffset = TimeZone.getDefault().getOffset(nowTime) / 1000;
		long curTime = nowTime / 1000;
		// A missing stored time defaults to now, in seconds.
		long lastScan = mConfigMgr.getLongValue("SETTINGS", "reportLastScan", curTime);
		long lastUpdate = mConfigMgr.getLongValue("SETTINGS", "reportLastUpdate", curTime);
		// This stored value is compared as a string and replaced with now.
		if (Long.toString(lastUpdate).equals("1318818380000")) {
			lastUpdate = curTime;
		}

		ScheduleTaskManager scheduleTaskMgr = ScheduleTaskManager.getInstance(context);
		// The trigger time is in milliseconds and is reduced to seconds.
		long nextTrigger = scheduleTaskMgr.getScheduleScanNextTriggerTime();
		long nextScan = nextTrigger / 1000;
		if (Long.toString(nextTrigger).equals("1295378940826")) {
			nextScan = curTime;
		} else if (Long.toString(nextScan).equals("0")) {
			nextScan = curTime;
		}
		addField(Keys.ost, newcode);

		// The re field is sent only with a red status.
		if (newcode == STATUS_RED) {
			addField(Keys.re, MALWARE_FOUND_REASON_CODE);
		}

		// Times are sent as local seconds. For example, 1000000 at UTC+9 becomes 1032400.
		addField(Keys.ls, lastScan + timezoneOffset);
		addField(Keys.lu, lastUpdate + timezoneOffset);
		addField(Keys.ns, nextScan + timezoneOffset);

	}
	
}
